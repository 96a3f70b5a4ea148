/*
 * Shows a modal dialog for choosing one page of a multi-page document by its number, and is set up
 * through callback calls keyed by strings. Callers pass in the document and whichever of the
 * sketch panel, view frame, view panel and canvases they have. The "show" call then builds the
 * dialog, owned by the nearest enclosing frame or dialog, and opens it on a short timer. The typed
 * number is checked when the text field loses focus and is written into the cloned page settings.
 * OK hands those settings to the document and recentres and repaints the attached canvas, while
 * Cancel just closes.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.ActionButton;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * Dialog that allows the user to go to a particular page in
 * the document panel.
 */
public class IntegerDialog implements CallbackIface, ActionListener, FocusListener {
	
	private JDialog 		dialog 			= null;
	/**
	 * Names the job for the timer handler in actionPerformed; only "show" is used, and it opens
	 * the dialog.
	 */
	private String  		timerTask 		= null;
	private MAction			okAction;
	private MAction			cancelAction;
	private	JTextField		textField;
	/**
	 * Result of the last focus-lost check on the page field; OK applies the settings only while it
	 * is true.
	 */
	private boolean			isValueProper	= true;
	/**
	 * Working settings obtained by clone() in setDocument; edits go here and reach the document
	 * only on OK.
	 */
	private PageSettings	pageSettings	= null;
	private MDocument		document;

	/**
	 * Repainted after OK whenever a sketch panel is set, so it has to be supplied together with
	 * the sketch panel.
	 */
	private SketchCanvas	sketchCanvas	= null;
	private	SketchPanel		sketchPanel		= null;

	private MViewFrame		viewFrame		= null;
	private ViewPanel		viewPanel		= null;
	private ViewCanvas		viewCanvas		= null;
	
	private	static final ResourceBundle RESOURCES;

	static {
		// Every label comes from this bundle, so if it is missing the code prints a message and
		// ends the whole JVM.
		ResourceBundle bundle = null;
		try {
			bundle = MolPanel.getResourceBundle(IntegerDialog.class.getName());
		} catch (MissingResourceException e) {
			System.err.println("IntegerDialog.properties not found");
			System.exit(1);
		}
		RESOURCES = bundle;
	}
		
	/**
	 * Both actions report back to this object, which tells them apart by their action commands
	 * "ok" and "cancel".
	 */
	public IntegerDialog() {
		okAction		= new MAction("ok", MolPanel.GRESOURCES.getString("ok"));
		okAction.addActionListener(this);
		cancelAction	= new MAction("cancel", MolPanel.GRESOURCES.getString("cancel"));
		cancelAction.addActionListener(this);
	}
	
	//CallbackIface implementation
    public Object callback(String method, Object param) {
		// Dispatches on the method name; unknown names are ignored and every call returns null.
		// "show" needs setDocument and one owner component (sketch panel, view frame or view
		// panel) to have been set first, because init reads pageSettings and looks up the owner
		// from them.
		if (method.equals("setSketchPanel")) {
			sketchPanel = (SketchPanel)param;
        } else if (method.equals("setViewFrame")) {
			viewFrame = (MViewFrame)param;
        } else if (method.equals("setViewPanel")) {
			viewPanel = (ViewPanel)param;
        } else if (method.equals("show")) {
			init();
			dialog.pack();
			timerTask = "show";
			// The modal dialog is opened from a one-shot 20 ms timer rather than here, so callback
			// returns before setVisible blocks until the dialog is closed.
			Timer showTimer = new Timer(20, this);
	        showTimer.setRepeats(false);
	        showTimer.start();
        } else if (method.equals("setDocument")) {
			document = (MDocument)param;
			// The dialog edits the object returned by clone(), and hands it to the document only
			// when OK is pressed.
			pageSettings = (PageSettings)document.getPageSettings().clone();
	    } else if (method.equals("setSketchCanvas")) {
			sketchCanvas = (SketchCanvas)param;
		} else if (method.equals("setViewCanvas")) {
			viewCanvas = (ViewCanvas)param;
		}
    
		return null;
	}
	
	/**
     * Initializes the layout of the only one dialog.
     */    
    private void init() {
    	Component comp = null;
        
        // Owner candidates are tried in this order: sketch panel, then view frame, then view
        // panel.
        if(sketchPanel!=null)	
        	comp = (Component)sketchPanel;
        
        else if(viewFrame!=null)		
        	comp = (Component)viewFrame;
        
        else if(viewPanel!=null)	
        	comp = (Component)viewPanel;

        // walk up to the enclosing frame or dialog to use as owner
        for (; (comp != null) && !(comp instanceof Frame) && !(comp instanceof Dialog);
             comp = comp.getParent()
        )
        {
            ;
        }
        // The true argument makes the dialog modal to the window that was found.
        if (comp instanceof Dialog) {
            dialog = new JDialog((Dialog)comp, true);
        }
        else if (comp instanceof Frame) {
            dialog = new JDialog((Frame)comp, true);
        }
        
		dialog.setTitle(RESOURCES.getString("goToPage"));
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        Container cont = dialog.getContentPane();
        GridBagLayout gbl = new GridBagLayout();
        cont.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.insets.bottom = 0;
        
        // The editor row takes all extra height (weighty 1) and the button row below gets none
        // (weighty 0), which keeps the buttons at the bottom.
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(addEditorPanel(), gbc);

        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.top = 2;
        gbc.insets.bottom = 1;
        gbc.weighty = 0;
        
        gbc.gridy++;
        gbl.setConstraints(addOkCancelPanel(), gbc);
    }

    /**
     * Builds the prompt label and the page field. The label shows the valid range as 1 up to
     * columns times rows, so 2 columns and 3 rows give "(1...6):".
     */
    private Component addEditorPanel() {
        JPanel panel = new JPanel();
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        
        gbc.insets.right = 10;
        gbc.insets.left  = 10;
       
        gbl.setConstraints(
            panel.add(new JLabel(RESOURCES.getString("enterPageNumber")+"("+
            				1 +"..."+ (pageSettings.getColumnCount()*pageSettings.getRowCount()) +")"+":")),
            gbc
        );
        
        gbc.gridx++;
        panel.add(textField = new JTextField(5));
        // Selected pages are stored from zero and shown from one, so stored page 0 appears as 1.
        textField.setText(String.valueOf(pageSettings.getSelectedPage()+1));
        textField.addFocusListener(this);
        gbl.setConstraints(textField, gbc);
        
        dialog.getContentPane().add(panel);
        return panel;
    }

    /**
     * Adds OK and Cancel buttons to the dialog.
     */
    private Component addOkCancelPanel() {
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        panel.add(new ActionButton(okAction));
        panel.add(new ActionButton(cancelAction));
        return panel;
    }
    
    //FocusListener
    public void focusGained(FocusEvent e) {
    }
    /**
     * Checks the page field whenever it loses focus. Text that is not an integer leaves val at 0,
     * which fails the range test. With 2 columns and 3 rows, typing 4 passes and stores selected
     * page 3. Typing 7 or 0 marks the value improper and leaves the settings unchanged.
     */
    public void focusLost(FocusEvent e) {
    	Object obj = e.getSource();
    	isValueProper = true;
    	if(obj instanceof JTextField) {
    		JTextField tf = (JTextField)obj;
    		int val = 0;
    		
			try
			{
				val = Integer.valueOf(tf.getText()).intValue();
			}
			catch (NumberFormatException exc) {}
    		
    		
    		
    		if(tf==textField) {

    			if( (val>0) && (val<=(pageSettings.getColumnCount()*pageSettings.getRowCount())) ) {
    				pageSettings.setSelectedPage((val-1));
    				textField.setText(String.valueOf(val));
    			}
    			else isValueProper = false;
    		}
    	}
    }

    //ActionListener implementation
    public void actionPerformed(ActionEvent e) {
    	// Handles both the one-shot show timer and the OK and Cancel actions.
    	Object src = e.getSource();
    	
    	if (src instanceof Timer) {
			if (timerTask.equals("show")) {
				dialog.setVisible(true);
			}
		}
    	else if (src instanceof MAction) {
            String action = e.getActionCommand();
            if (action.equals("ok")) {
                if(isValueProper) {
                	// This is the only point where the edited settings replace the document's page
                	// settings.
                	document.setPageSettings(pageSettings);
                	dialog.dispose();
                	
                	// The sketch branch also needs sketchCanvas to be set, and the view branch
                	// uses viewFrame when the canvas sits in a window.
                	if(sketchPanel!=null) {
                		sketchPanel.centraliseSelectedPage(pageSettings);
                		sketchCanvas.repaint();
                		sketchPanel.updateStatusBarSettings(pageSettings);
                	}

                	if(viewCanvas!=null) {
	        			viewCanvas.centralize(pageSettings);
	        			if(viewCanvas.isInWin())
	        				viewFrame.updateStatusBarSettings(pageSettings);
		        		viewCanvas.repaint();	        		
        			}
                }
                else {
                	JOptionPane.showMessageDialog(dialog, RESOURCES.getString("errorMessage"), 
	    				RESOURCES.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);
                }
            }
            else if (action.equals("cancel")) {
                dialog.dispose();
            }
            // Cleared after every OK or Cancel, so a later OK is accepted only after the field has
            // been checked again on focus loss.
            isValueProper = false;
        }
    }
}
