/*
 * Builds a Swing tool bar for a 3D scene with three groups of toggle buttons (measurement, ligand
 * control, pharmacophore placement), two dual-thumb sliders for depth cue and clipping planes, an
 * iso-value spinner and a color mapper. The constructor wires each widget to the GraphicScene,
 * either as a named event through processEvent or as a call on its event handler, usually followed
 * by refresh. Each toggle listener first clears the other two groups with measureOff, controlOff
 * or pharmacophoreOff, so at most one mode button across all groups stays selected. The buttons
 * come from field initializers, so they exist before the constructor body runs and registers
 * listeners on them.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicScene;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.gnf.jext.swing.JDualThumbSlider;

public class JMSpaceToolBar extends JToolBar
{
	/**
	 * Point size for the titled-border fonts of the slider and spinner panels.
	 */
	public static final float FONTSIZE = 9f;

	/**
	 * The second argument becomes the button's action command, which the measure and control
	 * listeners pass to the event handler to name the mode.
	 */
	private JToggleButton distanceMonitor = makeNavigationButton("images/distance.png",
										   "Distance", "Measure distance of two atoms",
										   "Distance");
	private JToggleButton angleMonitor = makeNavigationButton("images/angle.png",
										   "Angle", "Measure angle of three atoms",
										   "Angle");
	private JToggleButton dihedralMonitor = makeNavigationButton("images/dihedral.png",
										   "Dihedral", "Measure dihedral of four atoms",
										   "Dihedral");
	private JToggleButton trControl = makeNavigationButton("images/move.png",
											 "Shift", "Translate a ligand in the space",
											 "Shift");
	private JToggleButton rotControl = makeNavigationButton("images/rotate.png",
											 "Rotate", "Rotate a ligand in the space",
											 "Rotate");
	private JToggleButton resizeControl = makeNavigationButton("images/resize.png",
											 "Resize", "Resize a resizable object (pharmacophore sphere, arrow)",
											 "Resize");
	private JToggleButton pharmacophorePoint = makeNavigationButton("images/php.png",
											 "Point", "Place pharmacophore point on a selected atom",
											 "Place PHP");
	private JToggleButton pharmacophoreArrow = makeNavigationButton("images/pha.png",
											 "Arrow", "Place pharmacophore arrow on a selected atom",
											 "Place PHA");

	public ColorMapperTool paletteChooser;
	private JDualThumbSlider fogSlider;
	private JDualThumbSlider clipSlider;
	public JSpinner isoValue;
	/**
	 * Last iso value sent to the scene; the spinner listener compares against it to drop change
	 * events that leave the value as it was.
	 */
	float iv;

	public JMSpaceToolBar(final GraphicScene graphicScene)
	{
		super();
		// Used as both preferred and maximum size, so the tool bar layout cannot stretch the
		// titled panels wider than 100 by 45.
		Dimension preferredSize = new Dimension(100, 45);
		Dimension sliderSize = new Dimension(90,10);

        JPanel fogPanel = new JPanel();
        TitledBorder title1 = BorderFactory.createTitledBorder("Depth cue");
        Font font = title1.getTitleFont();
        Font font2 = font.deriveFont(FONTSIZE);
        title1.setTitleFont(font2);
        fogPanel.setBorder(title1);
        fogPanel.setLayout(new BoxLayout(fogPanel, BoxLayout.X_AXIS));
		fogPanel.setPreferredSize(preferredSize);
		fogPanel.setMaximumSize(preferredSize);
        fogSlider = new JDualThumbSlider();
        // Depth-cue range runs from -60 to 60, with the near and far thumbs starting at 0 and 40.
        fogSlider.setMinimum(-60);
        fogSlider.setMaximum(60);
        fogSlider.setMinValue(0);
        fogSlider.setMaxValue(40);

        JPanel clipPanel = new JPanel();
        TitledBorder title2 = BorderFactory.createTitledBorder("Clipping planes");
        title2.setTitleFont(title2.getTitleFont().deriveFont(FONTSIZE));
        clipPanel.setBorder(title2);
        clipPanel.setLayout(new BoxLayout(clipPanel, BoxLayout.X_AXIS));
		clipPanel.setPreferredSize(preferredSize);
        clipPanel.setMaximumSize(preferredSize);
        clipSlider = new JDualThumbSlider();
        // Clipping range runs from -110 to 200, with the near and far thumbs starting at -60 and
        // 150.
        clipSlider.setMinimum(-110);
        clipSlider.setMaximum(200);
        clipSlider.setMinValue(-60);
        clipSlider.setMaxValue(150);

        JPanel isoSurfacePanel = new JPanel();
        TitledBorder title3 = BorderFactory.createTitledBorder("Isosurface");
        title3.setTitleFont(title3.getTitleFont().deriveFont(FONTSIZE));
        isoSurfacePanel.setBorder(title3);
        isoSurfacePanel.setLayout(new BoxLayout(isoSurfacePanel, BoxLayout.X_AXIS));
        isoSurfacePanel.setPreferredSize(preferredSize);
        isoSurfacePanel.setMaximumSize(preferredSize);
		// Spinner starts at 0.025 and is limited to 0.001 through 1.0 in steps of 0.005; iv is set
		// to the same 0.025 so the first real change is the first one forwarded.
		isoValue = new JSpinner(new SpinnerNumberModel(0.025, 0.001, 1.0, 0.005));
		isoValue.setMaximumSize(new Dimension(100, 23));
		iv = 0.025f;
		isoValue.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e)
			{
				float value = ((Number) isoValue.getValue()).floatValue();
				// skip events that do not change the iso value
				if (iv == value)
					return;
				iv = value;
				// The float is sent as text, for example "0.03" after one step up from 0.025.
				graphicScene.processEvent("Surface.IsoValue", iv + "");
				graphicScene.getEventHandler().refresh();
			}
		});
		// Starts disabled; isoValue is a public field, so enabling it is left to code outside this
		// class.
		isoValue.setEnabled(false);
		isoSurfacePanel.add(isoValue);

		setRollover(true);

		add(distanceMonitor);
		add(angleMonitor);
		add(dihedralMonitor);
		addSeparator();
		add(trControl);
		add(rotControl);
		add(resizeControl);
		addSeparator();
		add(pharmacophorePoint);
		add(pharmacophoreArrow);
		addSeparator();
		fogPanel.add(fogSlider);
		fogPanel.setSize(fogPanel.getWidth(), 32);
		add(fogPanel);
		clipPanel.add(clipSlider);
		clipPanel.setSize(clipPanel.getWidth(), 32);
		add(clipPanel);
		addSeparator();
		add(isoSurfacePanel);
		addSeparator();
		paletteChooser = new ColorMapperTool(graphicScene);
		add(paletteChooser);

		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton toggle = (JToggleButton)e.getSource();
				controlOff();
				pharmacophoreOff();
				// The clicked button keeps its own state and the other two are cleared, so
				// clicking a selected button again leaves the whole group off. The
				// non-short-circuit & gives the same result as && here.
				angleMonitor.setSelected(toggle == angleMonitor & toggle.isSelected());
				distanceMonitor.setSelected(toggle == distanceMonitor & toggle.isSelected());
				dihedralMonitor.setSelected(toggle == dihedralMonitor & toggle.isSelected());
				// The handler gets the action command, such as "Distance", together with whether
				// that mode was turned on or off.
				graphicScene.getEventHandler().measure(toggle.getActionCommand(), toggle.isSelected());
			}
		};

		ActionListener phL = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JToggleButton toggle = (JToggleButton)e.getSource();
				measureOff();
				controlOff();
				pharmacophorePoint.setSelected(toggle == pharmacophorePoint & toggle.isSelected());
				pharmacophoreArrow.setSelected(toggle == pharmacophoreArrow & toggle.isSelected());
				// Only the clicked button decides which placement call runs; its selection state
				// tells the handler to start or stop placing.
				if (toggle == pharmacophorePoint)
				{
					graphicScene.getEventHandler().placePharmacophorePoint(toggle.isSelected());
				}
				else if (toggle == pharmacophoreArrow)
				{
					graphicScene.getEventHandler().placePharmacophoreArrow(toggle.isSelected());
				}
			}
		};

		ActionListener controlActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				JToggleButton toggle = (JToggleButton)e.getSource();
				measureOff();
				pharmacophoreOff();
				trControl.setSelected(toggle == trControl && toggle.isSelected());
				rotControl.setSelected(toggle == rotControl && toggle.isSelected());
				resizeControl.setSelected(toggle == resizeControl && toggle.isSelected());
				graphicScene.getEventHandler().control(toggle.getActionCommand(), toggle.isSelected());
				// Unlike the measure listener, a control change is followed by an immediate scene
				// refresh.
				graphicScene.getEventHandler().refresh();
			}
		};

		ChangeListener depthCueListener = new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				// Both thumbs are sent on every change, so the scene always receives a consistent
				// near and far pair even when only one thumb moved.
				graphicScene.processEvent("Depthcue.Near", "" + fogSlider.getMinValue());
				graphicScene.processEvent("Depthcue.Far", "" + fogSlider.getMaxValue());
				graphicScene.getEventHandler().refresh();
			}
		};

		PropertyChangeListener depthCuePropertyChangeListener = new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent pevt)
			{
				// Property events whose old or new value is null are ignored, and no scene events
				// are sent for them.
				if (pevt.getOldValue()==null || pevt.getNewValue()==null)
					return;
				graphicScene.processEvent("Depthcue.Near", "" + fogSlider.getMinValue());
				graphicScene.processEvent("Depthcue.Far", "" + fogSlider.getMaxValue());
				graphicScene.getEventHandler().refresh();
			}
		};

		ChangeListener clippingListener = new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				graphicScene.processEvent("Clipping.Near", "" + clipSlider.getMinValue());
				graphicScene.processEvent("Clipping.Far", "" + clipSlider.getMaxValue());
				graphicScene.getEventHandler().refresh();
			}
		};

		PropertyChangeListener clippingPropertyChangeListener = new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent pevt)
			{
				if (pevt.getOldValue()==null || pevt.getNewValue()==null)
					return;
				graphicScene.processEvent("Clipping.Near", "" + clipSlider.getMinValue());
				graphicScene.processEvent("Clipping.Far", "" + clipSlider.getMaxValue());
				graphicScene.getEventHandler().refresh();
			}
		};

		distanceMonitor.addActionListener(l);
		angleMonitor.addActionListener(l);
		dihedralMonitor.addActionListener(l);
		pharmacophorePoint.addActionListener(phL);
		pharmacophoreArrow.addActionListener(phL);
		trControl.addActionListener(controlActionListener);
		rotControl.addActionListener(controlActionListener);
		resizeControl.addActionListener(controlActionListener);
		// Each slider gets both a change listener and a property change listener, so whichever
		// kind of event the slider fires, the scene is updated.
		fogSlider.addChangeListener(depthCueListener);
		fogSlider.addPropertyChangeListener(depthCuePropertyChangeListener);
		clipSlider.addChangeListener(clippingListener);
		clipSlider.addPropertyChangeListener(clippingPropertyChangeListener);
	}

	/**
	 * Maps an integer step to an iso value: 0 gives 0.005, 1 to 8 give 0.005 times (step + 1), for
	 * example 4 gives 0.025, and 9 or more add 0.01 per step from 0.05, for example 12 gives 0.08.
	 */
	private float getIsoValue(int value)
	{
		if (value == 0)
			return 0.005f;
		else if (value < 9)
			return 0.005f * (value + 1);
		else
			return 0.05f + (value - 9) * 0.01f;
	}

	/**
	 * setSelected does not fire ActionEvents, so clearing buttons here does not notify the event
	 * handler for the buttons turned off.
	 */
	public void measureOff()
	{
		distanceMonitor.setSelected(false);
		angleMonitor.setSelected(false);
		dihedralMonitor.setSelected(false);
	}

	public void controlOff()
	{
		trControl.setSelected(false);
		rotControl.setSelected(false);
		resizeControl.setSelected(false);
	}

	public void pharmacophoreOff()
	{
		pharmacophorePoint.setSelected(false);
		pharmacophoreArrow.setSelected(false);
	}

	/**
	 * The argument is a delta, not a position: with the near thumb at -60, a value of 10 moves it
	 * to -50.
	 */
	public void setNearClipValue(int value)
	{
		clipSlider.setMinValue(clipSlider.getMinValue() + value);
	}

	//Make a toggle button with an icon, or with text if the icon is missing.
	protected JToggleButton makeNavigationButton(String imageName, String actionCommand,
								  String toolTipText, String altText) {
        //Look for the image.
        URL imgURL = GraphicScene.class.getResource(imageName);
        //Create and initialize the button.
        JToggleButton button = new JToggleButton();
        // The action command is set whether or not the icon loads, since the listeners rely on it
        // rather than on the label.
        button.setActionCommand(actionCommand);
        button.setToolTipText(toolTipText);
        // The image path is resolved relative to GraphicScene's package through getResource, which
        // yields null when the file is absent, and then the text label is used instead.
        if (imgURL != null) {                      //image found
            button.setIcon(new ImageIcon(imgURL));
            // A one-pixel margin keeps icon buttons compact in the tool bar.
            button.setMargin(new Insets(1, 1, 1, 1));
        } else {                                     //no image found
            button.setText(altText);
        }
        return button;
    }
}
