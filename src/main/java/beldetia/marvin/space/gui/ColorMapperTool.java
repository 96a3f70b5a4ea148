/*
 * Swing strip that lets the user set the value range of a surface colour map and pick one of its
 * built-in palettes. Each change goes to the GraphicScene as a named event followed by a refresh.
 * The sliders drive stateChanged, which turns positions into low and high thresholds. The min and
 * max fields drive propertyChange, which stores the bounds that this slider mapping scales by. The
 * constructor must run create() before addMouseListener(), because the click handler is attached
 * to the palette swatch that create() builds; the panel starts disabled until setEnabled(true) is
 * called.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.SurfaceColoring;
import beldetia.marvin.util.ColorPaletteUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColorMapperTool extends JPanel implements ChangeListener,PropertyChangeListener{
        public static final float FONTSIZE=9f;
        private JSlider lowSlider;
	private JSlider highSlider;
	private JFormattedTextField min;
	private JFormattedTextField max;
	private JFormattedTextField low;
	private JFormattedTextField high;

        JLabel palette;

	private JLabel minlabel;
	private JLabel maxlabel;
	private JLabel lowlabel;
	private JLabel highlabel;

	MSpaceDialog paletteDialog=null;
	private JComboBox combo;

	/**
	 * Current range bounds, shown in the min and max fields; the low slider scales between minimum
	 * and 0 and the high slider between 0 and maximum.
	 */
	private double minimum=-.5;
	private double maximum=.5;
	
	/**
	 * Last threshold sent as Palette.Lower; it starts at 0 to match the low slider's initial
	 * position.
	 */
	private double lowv=0.0;
	
	private double highv=0.0;
	
	private  boolean initialized=false;
	private boolean enabled=true;		
	/**
	 * Index passed to SurfaceColoring.getBuiltInPalette when drawing the swatch, and used as the
	 * combo's initial selection.
	 */
	private int currentPalette=0;
	private GraphicScene graphicScene;

	public ColorMapperTool(GraphicScene gl){
		super();
		this.graphicScene=gl;
		create();
		createPaletteDialog();
		addMouseListener();
		
	}

	public ColorMapperTool(GraphicScene gl,double minimum,double maximum){
		super();
		this.graphicScene=gl;
		this.minimum=minimum;
		this.maximum=maximum;


		create();
		createPaletteDialog();
		addMouseListener();
	}

	private void create(){

		this.setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
		Dimension sliderDimension=new Dimension(48,20);
		// The low slider starts at 50, the end that maps to 0, and the high slider starts at 0, so
		// both thresholds begin at 0.
		lowSlider=new JSlider(SwingConstants.HORIZONTAL,0,50,50);
		lowSlider.setMaximumSize(sliderDimension);
		lowSlider.setPreferredSize(sliderDimension);
		lowSlider.setMinimumSize(sliderDimension);

		highSlider=new JSlider(SwingConstants.HORIZONTAL,0,50,0);
		highSlider.setMaximumSize(sliderDimension);
		highSlider.setPreferredSize(sliderDimension);
		highSlider.setMinimumSize(sliderDimension);

		Dimension fieldDimension=new Dimension(50,42);
		Dimension labelDimension=new Dimension(50,21);
		
		JPanel minPanel=new JPanel();
		minPanel.setLayout(new BoxLayout(minPanel,BoxLayout.Y_AXIS));
		
		min=new JFormattedTextField();
		// These initial setValue calls run before the property listeners are attached further
		// down, so building the panel sends no events to the scene.
		min.setValue(new Double(minimum));
		min.setHorizontalAlignment(JFormattedTextField.RIGHT);
		minlabel=new JLabel("Min");
		minlabel.setFont(minlabel.getFont().deriveFont(FONTSIZE));
		minPanel.add(minlabel);
		minPanel.add(min);
		
		
		JPanel maxPanel=new JPanel();
		maxPanel.setLayout(new BoxLayout(maxPanel,BoxLayout.Y_AXIS));
		
		max=new JFormattedTextField();
		max.setValue(new Double(maximum));
		max.setHorizontalAlignment(JFormattedTextField.RIGHT);
		maxlabel=new JLabel("Max");
		maxlabel.setFont(maxlabel.getFont().deriveFont(FONTSIZE));
		maxPanel.add(maxlabel);
		maxPanel.add(max);

		
		JPanel lowPanel=new JPanel();
		lowPanel.setLayout(new BoxLayout(lowPanel,BoxLayout.Y_AXIS));
		
		low=new JFormattedTextField();
		low.setValue(new Double(lowv));
		
		low.setHorizontalAlignment(JFormattedTextField.RIGHT);
		lowlabel=new JLabel("Low");
		
		lowlabel.setFont(lowlabel.getFont().deriveFont(FONTSIZE));
		lowPanel.add(lowlabel);
		lowPanel.add(low);
		
		
		JPanel highPanel=new JPanel();
		
		highPanel.setLayout(new BoxLayout(highPanel,BoxLayout.Y_AXIS));
		high=new JFormattedTextField();
		
		high.setValue(new Double(highv));
		
		high.setHorizontalAlignment(JFormattedTextField.RIGHT);
		highlabel=new JLabel("High");
		highlabel.setFont(highlabel.getFont().deriveFont(FONTSIZE));
		highPanel.add(highlabel);
		highPanel.add(high);
		
		
		Dimension palDim=new Dimension(93,5);
		
		
		
		palette=new JLabel();
		
		// The swatch is drawn once here for palette 0 and redrawn whenever the palette changes.
		palette.setIcon(drawPalette());
		palette.setForeground(Color.BLUE);
		palette.setMinimumSize(palDim);
		palette.setMaximumSize(palDim);
		palette.setPreferredSize(palDim);
		
		JPanel paletteLabelPanel=new JPanel();
		paletteLabelPanel.setLayout(new BoxLayout(paletteLabelPanel,BoxLayout.X_AXIS));
		paletteLabelPanel.add(palette);
		
		paletteLabelPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));

		
		JPanel sliderPanel=new JPanel();
		sliderPanel.setLayout(new BoxLayout(sliderPanel,BoxLayout.X_AXIS));
		sliderPanel.add(lowSlider);
		
		sliderPanel.add(highSlider);
		sliderPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		
		JPanel middlePanel=new JPanel();
		
		middlePanel.setLayout(new BoxLayout(middlePanel,BoxLayout.Y_AXIS));
		middlePanel.add(Box.createRigidArea(new Dimension(0,5)));
		middlePanel.add(paletteLabelPanel);
		middlePanel.add(Box.createVerticalGlue());
		middlePanel.add(sliderPanel);

		

		// Only the sliders and the min/max fields are listened to; the low and high fields are
		// display-only and edits to them are never read back.
		lowSlider.addChangeListener(this);
		highSlider.addChangeListener(this);
		min.addPropertyChangeListener(this);
		max.addPropertyChangeListener(this);
		
		JPanel jj=new JPanel();
		
		jj.setLayout(new BoxLayout(jj,BoxLayout.X_AXIS));
		jj.add(minPanel);
		jj.add(lowPanel);
		jj.add(middlePanel);
		jj.add(highPanel);
		jj.add(maxPanel);
		
		this.add(jj);
		Dimension dim=new Dimension(300,40);
		

		this.setPreferredSize(dim);
		this.setMaximumSize(dim);
		
		Border border=BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),BorderFactory.createEmptyBorder(1,1,1,1));
		this.setBorder(border);
		
		// This disables every control, because the enabled flag starts true and the guard in
		// setEnabled only skips calls that change nothing.
		setEnabled(false);
		initialized=true;
	
	}

	/**
	 * Toggles the sliders, fields, labels and palette swatch together and keeps its own flag,
	 * which isEnabled reports; a repeated call with the same value does nothing.
	 */
	public void setEnabled(boolean enable){
		if (enabled==enable){
			return;
		}
		enabled=enable;
		lowSlider.setEnabled(enabled);
		highSlider.setEnabled(enabled);
		min.setEnabled(enabled);
		max.setEnabled(enabled);
		low.setEnabled(enabled);	
		high.setEnabled(enabled);
		
		minlabel.setEnabled(enabled);
		maxlabel.setEnabled(enabled);
		lowlabel.setEnabled(enabled);
		highlabel.setEnabled(enabled);
		
		palette.setEnabled(enabled);
	}
	public boolean isEnabled(){
		return enabled;
	}

	/**
	 * min.setValue fires a value property event when the value differs, so propertyChange also
	 * stores it, sends Palette.Minimum and refreshes the scene.
	 */
	public void setMinimum(double val){
		minimum=val;
		min.setValue(new Double(val));	
	}
	public void setMaximum(double val){
		maximum=val;
		max.setValue(new Double(val));	
	}
	
	/**
	 * Redraws the swatch later on the event thread, so this may be called from any thread; the
	 * dialog's combo selection is left unchanged.
	 */
	public void setPalette(int id){
		if (currentPalette==id){
			return;
		}
		else {
			currentPalette=id;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					palette.setIcon(drawPalette());
				}
			});
			
		}
	}
		
	public void stateChanged(ChangeEvent ce) {
	try {
		Object s=ce.getSource();
		if(s==lowSlider){
			// slider range 0..50 maps onto minimum..0
			double mult=-minimum/50.00;
			// With minimum -0.5, mult is 0.01, so position 20 gives lowv -0.3 and position 50
			// gives 0.
			lowv=minimum+mult*lowSlider.getValue();
			low.setValue(new Double(lowv));
			// The threshold is sent as its decimal string, formed by string concatenation.
			graphicScene.processEvent("Palette.Lower", lowv+"");
			graphicScene.getEventHandler().refresh();		
		}	
		else if (s==highSlider){
			// slider range 0..50 maps onto 0..maximum
			highv= maximum/ 50.00*(double) highSlider.getValue();
			// With maximum 0.5, position 25 gives highv 0.25 and position 50 gives the full
			// maximum.
			high.setValue(new Double(highv));
			try {
				graphicScene.processEvent("Palette.Upper", highv+"");
				graphicScene.getEventHandler().refresh();
			} catch (Exception ee){
				ee.printStackTrace();
				}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
			
	}
	
	/**
	 * Any property event from the min or max field, not only value changes, re-reads the field's
	 * current number, stores it and resends it to the scene.
	 */
	public void propertyChange(PropertyChangeEvent pce){
		try {
		Object orig=pce.getSource();
		if(orig==min){
			minimum=((Number)min.getValue()).doubleValue();
			Number lowValue=(Number)low.getValue();
			// Only the displayed low field is clamped to the new minimum; lowv and the slider
			// position keep their values until the slider next moves.
			if(lowValue.doubleValue()<minimum){
				low.setValue(new Double(minimum));
			}
			
			graphicScene.processEvent("Palette.Minimum", minimum+"");
			graphicScene.getEventHandler().refresh();
		}
		else if(orig==max){
			maximum=((Number)max.getValue()).doubleValue();
			Number highValue=(Number)high.getValue();
			if(highValue.doubleValue()>maximum){
				high.setValue(new Double(maximum));
			}
			graphicScene.processEvent("Palette.Maximum", this.maximum+"");
			
			graphicScene.getEventHandler().refresh();
		}
		 } catch (Exception e){
		   	e.printStackTrace();
		 }
	}
	
	
	/**
	 * Builds a 93x10 transparent image that shows the current built-in palette. Each pair of
	 * neighbouring colours gets a gradient segment ss = 94/(n-1) pixels wide, using integer
	 * division. With 5 colours, ss is 23, so segments start at 0, 23, 46 and 69, and the last
	 * segment is 25 pixels wide.
	 */
	private ImageIcon drawPalette(){
		ImageIcon imgIcon=new ImageIcon();
		BufferedImage image = new BufferedImage(93, 10, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d =image.createGraphics();
		g2d.setBackground(new Color(0, 0, 0, 0));
		byte[][] p=SurfaceColoring.getBuiltInPalette(currentPalette);
		
		int ss=94/(p.length-1);
		for (int i=0;i<p.length-1;i++){
		
			
			// The gradient runs from (i*ss,0) to ((i+1)*ss,1), so the colour changes mostly along
			// x across each segment.
			g2d.setPaint(new GradientPaint(i*ss,0,getAWTColor(p[i]),(i+1)*ss,1,getAWTColor(p[i+1])));
			if(i==p.length-2){
				// last segment fills the remaining width
				g2d.fillRect(i*ss,0,94-i*ss,10);
			}
			else{
				g2d.fillRect(i*ss,0,ss,10);
				
			}
		}
				
		imgIcon.setImage(image);
		return imgIcon;
	}
	
	private Color getAWTColor(byte[] rgb) {
		return new Color(rgb[0] * 2, rgb[1] * 2, rgb[2] * 2);
		// byte goes from -128 to 127 !
		//  also it is interpreted as a signed value
	}

	private void addMouseListener(){		
		palette.addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent e){
				// Clicks are ignored while the tool is disabled, because the swatch shares the
				// panel's enabled state.
				if(!palette.isEnabled()) return;
				if(palette.contains(e.getX(),e.getY())){
					paletteDialog.setVisible(true);
				}
			}

		});
		palette.setToolTipText("Click to change palette");
	}
	private void createPaletteDialog(){

		// The dialog is built and packed once; Ok and Cancel only hide and dispose it, and a later
		// click shows the same dialog again.
		paletteDialog=new MSpaceDialog(graphicScene);
		paletteDialog.setTitle("Change palette");
		paletteDialog.getContentPane().setLayout(new BoxLayout(paletteDialog.getContentPane(),BoxLayout.Y_AXIS));

		JPanel paletteCombo=new JPanel();
		paletteCombo.setLayout(new BoxLayout(paletteCombo,BoxLayout.X_AXIS));
		// The combo lists the built-in palette names, and the selected item is mapped back to an
		// index by getBuiltInPaletteId.
		combo=new JComboBox(ColorPaletteUtil.getBuiltInPalettes());
		combo.setSelectedIndex(currentPalette);
		
		paletteCombo.add(Box.createHorizontalGlue());
		paletteCombo.add(Box.createRigidArea(new Dimension(50,0)));
		paletteCombo.add(combo);
		paletteCombo.add(Box.createRigidArea(new Dimension(50,0)));
		paletteCombo.add(Box.createHorizontalGlue());

		JButton cancel=new JButton("Cancel");
		
		cancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				paletteDialog.setVisible(false);
				paletteDialog.dispose();
		   }
		});
		JButton ok=new JButton("Ok");
		ok.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				// Ok and Apply both update the index, redraw the swatch, send Surface.Palette with
				// the palette name and refresh the scene; only Ok then closes the dialog.
				currentPalette=ColorPaletteUtil.getBuiltInPaletteId(combo.getSelectedItem());
				palette.setIcon(drawPalette());
				graphicScene.processEvent("Surface.Palette", (String) combo.getSelectedItem());
				
				
				graphicScene.refresh();
				paletteDialog.setVisible(false);
				paletteDialog.dispose();
		  }
		});
		JButton apply=new JButton("Apply");
		apply.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				currentPalette=ColorPaletteUtil.getBuiltInPaletteId(combo.getSelectedItem());
				palette.setIcon(drawPalette());
				graphicScene.processEvent("Surface.Palette", (String) combo.getSelectedItem());
				
				
				graphicScene.refresh();
		  }
		});
		// Pressing Enter in the dialog triggers Ok.
		paletteDialog.getRootPane().setDefaultButton(ok);
		 JPanel bottomPanel=new JPanel();

		 bottomPanel.setLayout(new BoxLayout(bottomPanel,BoxLayout.X_AXIS));
		 bottomPanel.add(Box.createHorizontalGlue());
		 bottomPanel.add(Box.createRigidArea(new Dimension(20,0)));
		 bottomPanel.add(ok);
		 bottomPanel.add(Box.createRigidArea(new Dimension(20,0)));
		 bottomPanel.add(cancel);
		 bottomPanel.add(Box.createRigidArea(new Dimension(20,0)));
		 bottomPanel.add(apply);
		 bottomPanel.add(Box.createRigidArea(new Dimension(20,0)));
		 bottomPanel.add(Box.createHorizontalGlue());

		 paletteDialog.getContentPane().add(Box.createVerticalGlue());
		 paletteDialog.getContentPane().add(Box.createRigidArea(new Dimension(0,30)));
		 paletteDialog.getContentPane().add(paletteCombo);
		 paletteDialog.getContentPane().add(Box.createRigidArea(new Dimension(0,30)));
		 paletteDialog.getContentPane().add(bottomPanel);
		 paletteDialog.getContentPane().add(Box.createRigidArea(new Dimension(0,15)));
		 paletteDialog.getContentPane().add(Box.createVerticalGlue());

		 paletteDialog.pack();

	}

}
