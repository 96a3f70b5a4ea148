/*
 * Shows a set of template molecule buttons in a dialog next to a sketch panel, so that picking a
 * button sets the sketch panel's drawing mode to that template. The owner drives it through
 * callback: "createAndShow" builds the dialog around a supplied button panel, and "show" and
 * "hide" open or close it. Showing the main dialog and the column-count dialog is deferred through
 * one-shot Swing timers, and actionPerformed decides which to open from two pending counters. A
 * combo box picks whether a template's S-groups are expanded, contracted or ungrouped. When
 * editable, a menu also offers saving, insert or add mode, and re-laying the buttons into a given
 * number of columns.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MoleculeSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateButton;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * This class implements all the needed functionality when user wants to drag ready fragments from a 
 * user defined set(template) of molecules.
 *TemplateFrame is launched by the CallBack method.
 */
public class TemplateFrame implements CallbackIface, ActionListener, ItemListener, WindowListener, KeyListener, ContainerListener
{
	/**
	 * An integer code for stored group, that will stay expanded
	 * when dragged into sketch window.
	 * @see #ungroupOrContractSketchMode
	 */
	public static final int GROUP_EXPAND = 0;
	/**
	 * An integer code for stored group, that will stay contracted
	 * when dragged into sketch window.
	 * @see #ungroupOrContractSketchMode
	 */
	public static final int GROUP_CONTRACT = 1;
	/**
	 * An integer code for stored group, that will be ungrouped
	 * when dragged into sketch window.
	 * @see #ungroupOrContractSketchMode
	 */
	public static final int GROUP_UNGROUP = 2;

	/**
	 * Pending "show" requests; a positive value makes the next timer event show the templates
	 * dialog, and closeMe resets it to zero.
	 */
	private int  showMe=0;
	/**
	 * Pending column-dialog requests; when the timer fires it is checked before showMe, and
	 * closeSizeDialog resets it.
	 */
	private int  showSizeDialog=0;
	
	private SketchPanel sketchPanel;
	private JPanel tmplsPanel;
	private JDialog tmplsDialog;
	private JCheckBoxMenuItem groupmis;
	/**
	 * Its item order "Expand", "Contract", "Ungroup" matches the indices 0, 1, 2 of the GROUP_
	 * constants, so selected indices and states are used interchangeably.
	 */
	private JComboBox sgroupStateCombo=null;
	private JDialog sizeDialog;
	private JTextField sizeDialogColumnsTxt;
	private JButton sizeDialogOkay;
	private boolean editable;
	/**
	 * Starts false, matching the "Add New Items" menu item that createAndShow selects by default;
	 * it is pushed to every template button.
	 */
	private boolean insertOption=false;
	private MAction saveAction;
	private MAction closeAction;
	private MAction helpAction;
	
	private static final ResourceBundle RESOURCES = MolPanel.getResourceBundle(TemplateFrame.class.getName());
	
	private static Font normalfnt = new Font("Times", Font.BOLD, 14);

	/**
	 * Creates an empty TemplateFrame.
	 */
	public TemplateFrame()
	{
		// Each action is bound to the platform command key plus W, S or H, and reports here under
		// the command names "close", "save" and "help".
		editable = false;
  		closeAction = new MAction("close", MolPanel.GRESOURCES.getString("close"), beldetia.marvin.util.SwingUtil.getCommandKeyStroke(KeyEvent.VK_W));
		closeAction.addActionListener(this);
		saveAction = new MAction("save", MolPanel.GRESOURCES.getString("save"), beldetia.marvin.util.SwingUtil.getCommandKeyStroke(KeyEvent.VK_S));
		saveAction.addActionListener(this);
  		helpAction = new MAction("help", MolPanel.GRESOURCES.getString("help"), beldetia.marvin.util.SwingUtil.getCommandKeyStroke(KeyEvent.VK_H));
		helpAction.addActionListener(this);
	}

	/**
	 * The implementation of the {@link beldetia.marvin.util.CallbackIface CallbackIface}
	 * interface. 
	 */
	public Object callback(String methodName, Object param)
	{
		// For "createAndShow" the parameter must be an Object[] of title, template button panel,
		// sketch panel, a checkbox menu item and a Boolean editable flag, in that order.
		if(methodName.equals("createAndShow"))
		{
			Object[] params = (Object[])param;

			String title = (String) params[0];
			tmplsPanel = (JPanel) params[1];
			sketchPanel = (SketchPanel) params[2];
			initTemplateButtons();
			setTemplateButtonProperties();
			groupmis = (JCheckBoxMenuItem) params[3];
			editable = ((Boolean) params[4]).booleanValue();
			// Walks up the component tree from the sketch panel to its enclosing window, which
			// becomes the dialog's owner.
			Component parent_window = sketchPanel;
			while(parent_window != null && !(parent_window instanceof Window))
				parent_window = parent_window.getParent();
			if(parent_window instanceof Dialog)
			{
				// The JDialog constructor that takes an AWT Dialog is looked up by reflection and
				// used only if found; otherwise tmplsDialog stays null and the walk continues up
				// to an enclosing Frame.
				try
				{
					Class jDialogClass = Class.forName("javax.swing.JDialog");
					Class awtDialogClass = Class.forName("java.awt.Dialog");
					Constructor[] constructors = jDialogClass.getConstructors();
					for(int i = 0; i < constructors.length && tmplsDialog == null; i ++)
					{
						Class[] paramTypes = constructors[i].getParameterTypes();
						if(paramTypes.length == 1 && paramTypes[0] == awtDialogClass)
						{
							Object[] args = new Object[1];
							args[0] = parent_window;
							tmplsDialog = (JDialog)constructors[i].newInstance(args);
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if(tmplsDialog == null)
					while(parent_window != null && !(parent_window instanceof Frame))
						parent_window = parent_window.getParent();
			}
			if(parent_window instanceof Frame)
				tmplsDialog = new JDialog((Frame) parent_window);
			Color bg = sketchPanel.getBackground();
			Color fg = sketchPanel.getForeground();
			tmplsDialog.setBackground(bg);
			tmplsDialog.setForeground(fg);
			tmplsDialog.addWindowListener(this);

			// The menu bar (file, options and help) exists only for editable template sets; a
			// read-only set gets just the combo and the Close button.
			if(editable)
			{
	  			JMenuBar bar = new JMenuBar();
	  			tmplsDialog.setJMenuBar(bar);
				JMenu menu;
	  			bar.add(menu = MolPanel.createMenuG("file", true));
				saveAction.addTo(menu, 0, null);
				closeAction.addTo(menu, 0, null);
	  			bar.add(menu = MolPanel.createMenuG("optionsMenu", true));
				ButtonGroup bgroup = new ButtonGroup();
				JMenuItem mitem;
	  			menu.add(mitem = new JRadioButtonMenuItem("Insert New Items"));
				mitem.setActionCommand("option.insert");
				mitem.addActionListener(this);
				bgroup.add(mitem);
	  			menu.add(mitem = new JRadioButtonMenuItem("Add New Items"));
				mitem.setActionCommand("option.add");
				mitem.setSelected(true);
				mitem.addActionListener(this);
				bgroup.add(mitem);
	  			menu.addSeparator();
	  			menu.add(mitem = new JMenuItem("Set Number of Columns"));
				mitem.setMnemonic('C');
				mitem.addActionListener(this);
				mitem.setActionCommand("option.size");
	  			bar.add(menu = MolPanel.createMenuG("help", true));
				helpAction.addTo(menu, 0, null);
			}

			tmplsDialog.setTitle(title);//Setting the Title
			GridBagLayout gbag = new GridBagLayout();
			GridBagConstraints gbcon = new GridBagConstraints();
			Container dialogContentPane = tmplsDialog.getContentPane();
			
			dialogContentPane.setBackground(bg);
			dialogContentPane.setForeground(fg);

			// Row 0 holds the template panel across both columns with all the extra space; row 1
			// holds the S-group combo and the Close button side by side.
			dialogContentPane.setLayout(gbag);
			gbcon.gridx = 0;
			gbcon.gridy = 0;
			gbcon.gridwidth = 2;
			gbcon.fill = GridBagConstraints.BOTH;
			gbcon.weightx = 1; 
			gbcon.weighty = 1;
			gbag.setConstraints(tmplsPanel,gbcon);
			dialogContentPane.add(tmplsPanel);
			// Listening for added children lets buttons created later, for example by setSize, get
			// the insert option and item listener too.
			tmplsPanel.addContainerListener(this);
			gbcon.gridy++;
			gbcon.gridwidth = 1; 
			sgroupStateCombo = new JComboBox(new String[]{"Expand","Contract","Ungroup"});
			sgroupStateCombo.setActionCommand("sgroupState");
			sgroupStateCombo.addItemListener(this);
			dialogContentPane.add(sgroupStateCombo);
			gbag.setConstraints(sgroupStateCombo, gbcon);
			// Initialises the combo from the currently selected template, if there is one; with
			// none selected the combo is disabled.
			setSgroupStateCombo(true);
			gbcon.gridx++;
	        JButton tmpbtn = new JButton("Close");
			tmpbtn.setBackground(bg);
			tmpbtn.setForeground(fg);
	        tmpbtn.setMnemonic('c');
	        tmpbtn.addActionListener(this);
			tmpbtn.setActionCommand("close");
	        dialogContentPane.add(tmpbtn);
			gbag.setConstraints(tmpbtn,gbcon);
			tmplsDialog.pack();
			// setLocationRelativeTo is called by reflection and any failure is ignored, so the
			// dialog then keeps its default position.
			try
			{
				Object[] objs = new Object[1];
				objs[0] = sketchPanel;
				Method method = tmplsDialog.getClass().getMethod("setLocationRelativeTo", new Class[] {
						Class.forName("java.awt.Component") });
				method.invoke(tmplsDialog, objs);
			}
			catch(Exception e){}

			callback("show", null);
		}else if(methodName.equals("getWindow"))
			return tmplsDialog;
		else if(methodName.equals("show"))
		{
			// Showing waits for a 20 ms one-shot timer so that the window is packed and shown from
			// a later event; the timer event arrives in actionPerformed.
			showMe++;
			Timer timer = new Timer(20, this);
		    timer.setRepeats(false);
			timer.start();
		}else if(methodName.equals("hide"))
		{
			closeMe();
		}

		return null;
	}

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		String command = e.getActionCommand();
		// Timer events carry no action command, which is how they are told apart from button and
		// menu events.
		if(command==null)
		{
			if(src instanceof Timer)
				if(showSizeDialog>0)
					showSetSizeDialog();
				else if(showMe>0)
				{
					tmplsDialog.pack();
					sketchPanel.showWindow(tmplsDialog);
				}
		}else if(command.equals("close"))
			closeMe();
		else if(command.equals("save"))
		{
			Molecule[] mols = sketchPanel.getTemplateMolecules(tmplsPanel);
			sketchPanel.showMultiMoleculeSaveDialog(mols);
		}else if(command.equals("help"))
			showHelp();
		else if(command.equals("option.size"))
		{
			showSizeDialog++;
			Timer timer = new Timer(20, this);
		    timer.setRepeats(false);
			timer.start();;
		}else if(command.equals("option.insert"))
			setInsertOption(true);
		else if(command.equals("option.add"))
			setInsertOption(false);
		else if(command.equals("sizeDialog.cancel"))
			closeSizeDialog();
		else if(src == sizeDialogOkay)
		{
			if(isColumnsAcceptable())
				setSize();
			else
				sizeDialogOkay.setEnabled(false);
		}else if(src == sizeDialogColumnsTxt && isColumnsAcceptable())
			setSize();
	}

	/**
	 * Events from the combo carry the command "sgroupState" and push its choice to the selected
	 * template; template button events instead read the selected template back into the combo.
	 */
	public void itemStateChanged(ItemEvent evt)
	{
		Object src = evt.getSource();
		String command;
		if(src instanceof JComboBox)
			command = ((JComboBox)src).getActionCommand();
		else
			command = ((AbstractButton)src).getActionCommand();
		setSgroupStateCombo(command == null || !command.equals("sgroupState"));
	}

	public void windowOpened(WindowEvent e)
	{
	}

	/**
	 * One listener serves both dialogs, so the event source selects which one to close.
	 */
	public synchronized void windowClosing(WindowEvent e)
	{
		Object src = e.getSource();
		if(src == tmplsDialog)
			closeMe();
		else if(src == sizeDialog)
			closeSizeDialog();
	}

	public void windowClosed(WindowEvent e)
	{
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	public void windowActivated(WindowEvent e)
	{
	}

	public void windowDeactivated(WindowEvent e)
	{
	}

	/**
	 * Unchecks the owner's menu item, hides the dialog, clears pending shows and also closes any
	 * open column dialog.
	 */
	private void closeMe()
	{
		groupmis.setSelected(false);
		sketchPanel.hideWindow(tmplsDialog);
		showMe = 0;
		closeSizeDialog();
	}

    /**
     * The hourglass is ended in the finally block, so it is cleared on every exit, including the
     * SecurityException path.
     */
    protected void showHelp()
    {
        sketchPanel.beginHourglass();

        JApplet jApplet = sketchPanel.getApplet();

        try
        {
            CallbackIface helpIface = null;
            URL url;
			String helpFile = RESOURCES.getString("helpFile");
            // Outside an applet the help file is read as a classpath resource from the root and
            // shown in the Help module; inside an applet it is resolved against the code base and
            // opened in a new browser window.
            if(jApplet == null)
            {
				url = getClass().getResource("/"+helpFile);
                helpIface = (CallbackIface)MarvinModule.load("common.swing.Help", sketchPanel);
                helpIface.callback("setMolPanel", sketchPanel);
                helpIface.callback("showURL", url);
            }
            else
            {
				URL baseUrl = jApplet.getCodeBase();
		        try
		        {
		            url = new URL(baseUrl, helpFile);

					AppletContext context = jApplet.getAppletContext();
					context.showDocument(url, "_blank");
    			}
				catch(MalformedURLException err)
				{
					err.printStackTrace();
				}
            }
            return;
        }
        catch(SecurityException se)
        {
			sketchPanel.firewallError(se, null);
			return;
        }
        finally
		{
			sketchPanel.endHourglass();
		}
    }
	
	/**
	 * Can be called whether or not the column dialog is open, and always clears the pending
	 * request counter.
	 */
	private void closeSizeDialog()
	{
		if(sizeDialog != null)
		{
			sizeDialog.setVisible(false);
			sizeDialog.dispose();
			sizeDialog = null;
		}
		showSizeDialog = 0;
	}

	/**
	 * The dialog is modal, so setVisible at the end blocks until it is closed through OK, Cancel,
	 * Escape or the window's close box.
	 */
	private void showSetSizeDialog()
	{
		sizeDialog = new JDialog(tmplsDialog);
		sizeDialog.setModal(true);
		Container dialogContentPane = sizeDialog.getContentPane();
		GridBagLayout gbag = new GridBagLayout();
		GridBagConstraints gbcon = new GridBagConstraints();
		dialogContentPane.setLayout(gbag);
		FontMetrics fmetrics = sketchPanel.getFontMetrics(sketchPanel.getFont());
		gbcon.gridx = 0;
		gbcon.gridy = 0;
		gbcon.ipadx = fmetrics.stringWidth("aa");
		JLabel label = new JLabel("Columns:");
		gbcon.gridx = 0;
		gbag.setConstraints(dialogContentPane.add(label), gbcon);
		// The field starts with the current column count, fully selected so that typing replaces
		// it.
		int count = countColumns();
		sizeDialogColumnsTxt = new JTextField(String.valueOf(count));
		sizeDialogColumnsTxt.setName("sizeDialog.columnsTxt");
		sizeDialogColumnsTxt.addActionListener(this);
		SketchPanel.allowKeyListener(sizeDialogColumnsTxt, this);
		sizeDialogColumnsTxt.selectAll();
		gbcon.fill = GridBagConstraints.BOTH;
		gbcon.gridx = 1;
		gbag.setConstraints(dialogContentPane.add(sizeDialogColumnsTxt), gbcon);
        gbcon.gridy++;
        gbcon.gridx = 0;
        gbcon.gridwidth = 2; 
        gbcon.fill = GridBagConstraints.BOTH;
        gbcon.weightx = 1;
		JPanel buttonsPanel = new JPanel();
        gbag.setConstraints(dialogContentPane.add(buttonsPanel),gbcon);
        sizeDialogOkay = new JButton("OK");
		sizeDialogOkay.setActionCommand("sizeDialog.okay");
        sizeDialogOkay.setMnemonic('O');
        sizeDialogOkay.addActionListener(this);
        buttonsPanel.add(sizeDialogOkay);
        JButton button = new JButton("Cancel");
		button.setActionCommand("sizeDialog.cancel");
		button.setMnemonic('C');
		button.addActionListener(this);
        buttonsPanel.add(button);

		sizeDialog.addWindowListener(this);
		sizeDialog.pack();
		try
		{
			Object[] objs = new Object[1];
			objs[0] = sketchPanel;
			Method method = sizeDialog.getClass().getMethod("setLocationRelativeTo", new Class[] {
					Class.forName("java.awt.Component") });
			method.invoke(sizeDialog, objs);
		}
		catch(Exception e){}

		sizeDialog.setVisible(true);
	}

	/**
	 * Writes the chosen state only to templates whose molecule has S-groups; any state other than
	 * expand or contract is stored as "ungroup".
	 */
	private void setSgroupStatePropertyInTemplates(int state) {
		String sgroupState;
		if(state == GROUP_EXPAND)
			sgroupState = "expand";
		else if(state == GROUP_CONTRACT)
			sgroupState = "contract";
		else
			sgroupState = "ungroup";

		for(int i = 0; i < tmplsPanel.getComponentCount(); i++) {
			TemplateButton tmpltbtn = (TemplateButton)tmplsPanel.getComponent(i);
			Molecule mol = tmpltbtn.getMol();
			if(mol.getSgroupCount()!=0) {
				mol.setProperty("sgroupState",sgroupState);
			}
		}
	}

	/**
	 * Acts on the first selected template only; the loop index is checked after the loop so that
	 * when nothing is selected the combo is disabled.
	 */
	private void setSgroupStateCombo(boolean setCombo)
	{
		int i=0;
		for(i=0;i<tmplsPanel.getComponentCount();i++)
		{
			TemplateButton tmpltbtn = (TemplateButton) tmplsPanel.getComponent(i);
			if(tmpltbtn.isSelected())
			{
				Molecule mol = tmpltbtn.getMol();
				boolean hasSgroups = mol.getSgroupCount() != 0;
				sgroupStateCombo.setEnabled(hasSgroups);
				if(setCombo) {
					// A molecule without "sgroupState" falls back to the "ungroup" property:
					// "true" gives ungroup, any other value gives expand, and the old property is
					// then cleared; with neither present the default is ungroup.
					String sgroupState = mol.getProperty("sgroupState");
					if(sgroupState == null) {
						String ungroup = mol.getProperty("ungroup");
						if(ungroup != null) {
							sgroupState = ungroup.equals("true") ? "ungroup" : "expand";
							mol.setProperty("ungroup", null);
						}
						else
							sgroupState = "ungroup";
						// The derived state is saved only on molecules that actually have
						// S-groups.
						if(hasSgroups)
							mol.setProperty("sgroupState", sgroupState);
					}
					int state;
					if (sgroupState.equals("ungroup"))
						state = GROUP_UNGROUP;
					else if (sgroupState.equals("contract"))
						state = GROUP_CONTRACT;
					else
						state = GROUP_EXPAND;
					ungroupOrContractSketchMode(tmpltbtn, state);
					// If this changes the selection, Swing fires itemStateChanged from the combo,
					// which comes back here with setCombo false and so also writes the state to
					// every template with S-groups.
					sgroupStateCombo.setSelectedIndex(state);
				}
				else if(hasSgroups) {
					int state = sgroupStateCombo.getSelectedIndex();
					ungroupOrContractSketchMode(tmpltbtn, state);
					setSgroupStatePropertyInTemplates(state);
				}
				break;
			}
		}
		if(i==tmplsPanel.getComponentCount())
			sgroupStateCombo.setEnabled(false);
	}

	/**
	 * Only MoleculeSM modes are changed, and always on a clone of the button's mode; the clone
	 * becomes both the button's current mode and the sketch panel's mode.
	 */
	private void ungroupOrContractSketchMode(TemplateButton tb, int state) {
		SketchMode sm = tb.getSketchMode();
		if (sm != null && sm instanceof MoleculeSM) {
			if (state == GROUP_EXPAND) {
				sm = (SketchMode)sm.clone();
				Molecule mol = sm.getMol();
				removeSgroupLigands(mol);
			}
			else if (state == GROUP_UNGROUP) {
				sm = (SketchMode)sm.clone();
				Molecule mol = sm.getMol();
				mol.ungroupSgroups();
			}
			else {// GROUP_CONTRACT
				sm = (SketchMode)sm.clone();
				Molecule mol = sm.getMol();
				mol.contractSgroups();
				removeSgroupLigands(mol);
				mol.setLocation(mol.calcCenter());
			}
			tb.setCurrentSketchMode(sm);
			sketchPanel.setSketchMode(sm, false, false, false, false);
		}
	}

	/**
	 * getSgroupLigands may return null, in which case nothing is removed.
	 */
	private static void removeSgroupLigands(Molecule mol) {
		MolAtom[] atoms = mol.getSgroupLigands();
		if (atoms != null)
			for (int i = 0; i < atoms.length; i++)
				mol.removeNode(atoms[i]);
	}

	public void keyPressed(KeyEvent e)
	{
	}

    /**
     * In the column field, Escape closes the dialog and any other key re-checks the text to enable
     * or disable OK.
     */
    public void keyReleased(KeyEvent e)
	{
		if(e.getSource() == sizeDialogColumnsTxt) {
			if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
					closeSizeDialog();
			else
				sizeDialogOkay.setEnabled(isColumnsAcceptable());
		}
	}

	public void keyTyped(KeyEvent e)
	{
	}

	/**
	 * Accepts whole numbers from 1 up to the number of template buttons; anything non-numeric,
	 * such as an empty field, is rejected.
	 */
	private boolean isColumnsAcceptable()
	{
		try
		{
			int count = Integer.parseInt(sizeDialogColumnsTxt.getText());
			return count > 0 && count <= tmplsPanel.getComponentCount();
		}catch(NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * Needs columns greater than zero, which isColumnsAcceptable guarantees before this is called
	 * from the dialog.
	 */
	private void setSize()
	{
		try
		{
			int columns = Integer.parseInt(sizeDialogColumnsTxt.getText());
			GridBagLayout gbag = (GridBagLayout) tmplsPanel.getLayout();
			int col=-1;
			int row=-1;
			int i = tmplsPanel.getComponentCount();
			GridBagConstraints gbcon;
			for (int j = 0; j < i; j++)
			{
				TemplateButton tmpltbtn = (TemplateButton) tmplsPanel.getComponent(j);
				Molecule mol = tmpltbtn.getMol();
				gbcon = gbag.getConstraints(tmpltbtn);
				// True exactly when j is a multiple of columns, starting a new row; with 5 buttons
				// and 2 columns the cells are (0,0), (1,0), (0,1), (1,1), (0,2).
				if(j/columns*columns==j)
				{
					col=0;
					row++;
				}else
					col++;
				gbcon.gridx=col;
				gbcon.gridy=row;
				gbag.setConstraints(tmpltbtn,gbcon);
				tmpltbtn.invalidate();
				tmpltbtn.repaint();
			}
			// When there are fewer buttons than columns, empty templates fill the first row up to
			// the column count, and i grows so the marking loop below covers them.
			for(int j=i;j<columns;j++)
			{
				TemplateButton tmpltbtn = sketchPanel.createTemplateButton(editable);
				tmpltbtn.setMol(new Molecule());
				gbcon = new GridBagConstraints();
				gbcon.gridx = j;
				gbcon.gridy = 0;
				gbcon.gridwidth = 1;
				gbcon.gridheight = 1;
				gbcon.fill = GridBagConstraints.BOTH;
				gbcon.weighty = 1;
				gbcon.weightx = 1;
				tmplsPanel.add(tmpltbtn);
				gbag.setConstraints(tmpltbtn,gbcon);
				i++;
			}
			// Marks with "E" the last button of each full row, where j+1 is a multiple of columns;
			// with 5 buttons and 2 columns that is j = 1 and 3, and the lone button of the last
			// row is left unmarked.
			for (int j = 0; j < i; j++)
				((TemplateButton) tmplsPanel.getComponent(j)).getMol().setProperty("endrow",
																				   (j + 1) / columns * columns == (j + 1) ? "E" : null);
			tmplsDialog.pack();
			// A number that fails to parse leaves the layout as it was, and the column dialog is
			// closed either way.
			sketchPanel.templateChanged(tmplsPanel,false);
		}catch(NumberFormatException e)
		{
		}
		closeSizeDialog();
	}

	/**
	 * The column count is the largest gridx among the buttons plus one; an empty panel gives 1.
	 */
	private int countColumns()
	{
		GridBagLayout gbag = (GridBagLayout) tmplsPanel.getLayout();
		int count=0;
		for (int i = 0; i < tmplsPanel.getComponentCount(); i++)
		{
			GridBagConstraints gbcon = gbag.getConstraints((TemplateButton) tmplsPanel.getComponent(i));
			if(gbcon.gridx>count)
				count=gbcon.gridx;
		}
		return count+1;
	}

	private void initTemplateButtons()
	{
		Container cont = tmplsPanel;
		for(int i=0; i<cont.getComponentCount(); i++)
		{
			TemplateButton tmpltbtn = (TemplateButton) cont.getComponent(i);
			// Removing before adding keeps exactly one registration of this listener, however
			// often the method runs.
			tmpltbtn.removeItemListener(this);
			tmpltbtn.addItemListener(this);
		}
	}

	private void setTemplateButtonProperties(Component comp)
	{
		TemplateButton tmpltbtn = (TemplateButton) comp;
		tmpltbtn.setInsertOption(insertOption);
		tmpltbtn.removeItemListener(this);
		tmpltbtn.addItemListener(this);
	}

	private void setTemplateButtonProperties()
	{
		Container cont = tmplsPanel;
		for(int i=0; i<cont.getComponentCount(); i++)
			setTemplateButtonProperties(cont.getComponent(i));
	}

	/**
	 * Changing the mode is pushed at once to every existing template button.
	 */
	private void setInsertOption(boolean b)
	{
		insertOption = b;
		setTemplateButtonProperties();
	}

	public void componentAdded(ContainerEvent evt)
	{
		setTemplateButtonProperties(evt.getChild());
	}

	public void componentRemoved(ContainerEvent evt)
	{
	}
}
