/*
 * Builds and runs a modal preferences dialog for a MolPanel and writes the chosen values back to
 * that panel and its UserSettings. A caller first passes the panel with callback("setMolPanel"),
 * then callback("show"); show builds a five-tab dialog whose builders copy current settings into
 * widgets and fields, then a one-shot Swing Timer calls back into actionPerformed, which runs
 * showDialog. showDialog blocks on the modal dialog and afterwards restores the look and feel;
 * only when OK closed it does it apply the widgets and the validated numeric fields to the panel.
 * Numeric text fields are checked in focusLost, which keeps the last positive value per field and
 * sets the flag that makes OK do nothing.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.ActionButton;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CopyOptConstants;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.SwingUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 *  A modal dialog providing interface to customize certain properties associated with
 *  MolPanel instances. Based upon UserSettings.
 *
 */
public class Preferences
    implements CallbackIface, ActionListener, FocusListener, DispOptConsts, CopyOptConstants  {
        
    private final static boolean DEFAULT_SKETCH_VALENCEERR = true;
    private final static boolean DEFAULT_SKETCH_REACTIONERR = true;

    /**
     *  Localized resources.
     */
    private final static ResourceBundle RESOURCES;

    /**
     * Filled in the static initializer with one plain 12-point Font per name in FONT_NAMES, keyed
     * by that name.
     */
    private final static Hashtable FONT_HASH;
    /**
     * The three Java logical font family names, which every runtime maps to a real font.
     */
    private final static String[] FONT_NAMES;


    /**
     * Set only through callback("setMolPanel"); init, every panel builder and showDialog
     * dereference it, so it must be set before "show".
     */
    private MolPanel molPanel;

    /**
     * Rebuilt by each init, with the window containing molPanel as its modal owner.
     */
    private JDialog dialog = null;

    private JTabbedPane tabbedPane;

    /**
     * showDialog sets this to true before showing, and only the OK branch of actionPerformed
     * clears it, so both Cancel and closing the window leave it true and discard all edits except
     * the save format.
     */
    private boolean canceled;

    /**
     * Raised by focusLost when a numeric field holds a non-positive or unparsable value; while it
     * is true the OK command is ignored. It is cleared by the next focusLost and by any action
     * event that is neither a Timer nor an MAction.
     */
    private boolean badvalue = false;

    /**
     * Both buttons share one ButtonGroup; showDialog tests only the first, so anything other than
     * the first selected maps to the second value.
     */
    private JRadioButton bondsDownWedgeMDLRB;
    private JRadioButton bondsDownWedgeDaylightRB;

    /**
     * Button i in either array corresponds to ANYBOND_STYLES[i], which is how restoreDefaults and
     * showDialog turn a selection back into a style string.
     */
    private JRadioButton[] bondsViewAnyBondRB;
    private JRadioButton[] bondsSketchAnyBondRB;

    /**
     * Works in points, where 12 points stands for an atom size of 0.4 in UserSettings.
     */
    private FontAttrPanel atomFontPanel;

    /**
     * Each Val field holds the last accepted positive value for its text field; showDialog applies
     * these fields, not the text, so text that has not lost focus yet is not read.
     */
    private double bondSpacingVal;
    private JTextField bondSpacingTF;

    private double wireThicknessVal;
    private JTextField wireThicknessTF;

    private double threedimStickwVal;
    private JTextField threedimStickwTF;
        
    private double threedimRadiusVal;
    private JTextField threedimRadiusTF;

    private JCheckBox sketchValenceErrCB;
    private JCheckBox sketchReactionErrCB;
    private JCheckBox sketchBondDraggedAlongCB;

    /**
     * Their action commands ("ok", "cancel", "restoreDefaults") are the strings actionPerformed
     * dispatches on.
     */
    private MAction okAction;
    private MAction cancelAction;
    private MAction restoreDefaultsAction;

    private boolean sketchBondDraggedAlongVal;

    private JCheckBox copyAsStructureCB;

    private JCheckBox copyAsTextCB;
    private JCheckBox copyAsImageBitmapCB;
    private JCheckBox copyAsImageEmfCB;
    private JCheckBox copyAsImagePdfCB;
    private JCheckBox copyAsHtmlCB;

    /**
     * Created only when skins are enabled; its items are the IDs in skinIds, which skinClassNames
     * turns back into class names.
     */
    private JComboBox appearanceSkinCombo;
    private JComboBox defaultSaveFormatCombo;

    /**
     * Parallel to the items of defaultSaveFormatCombo, so a combo index selects the filter whose
     * format gets stored; null until the Appearance tab has been built.
     */
    private MolFileFilter[] mff = null;

    /**
     * Both stay null unless skins are enabled; skinIds lists each distinct look-and-feel ID that
     * could be activated, in install order, and skinClassNames maps each ID to the class that
     * produced it.
     */
    private static String[] skinIds = null;
    private static Hashtable skinClassNames = null;

    /**
     * Tells the Timer branch of actionPerformed what deferred job to run; callback sets it to
     * "show" just before starting the timer.
     */
    private String timerTask = null;
    private static final String jver = System.getProperty("java.version");

    /**
     * Static field initializers and static blocks run in source order, so this records the look
     * and feel in effect before the static block lets initSkins try the others; restoreDefaults
     * returns the skin combo to its ID.
     */
    public static final LookAndFeel DEFAULT_LOOKANDFEEL = UIManager.getLookAndFeel();



    /**
     * Runs once at class load: loads the localized bundle, fills the font tables and, when skins
     * are enabled, scans the installed looks and feels.
     */
    static
    {

        ResourceBundle res = null;

        try
        {
            res = MolPanel.getResourceBundle(Preferences.class.getName());
        }
        catch (MissingResourceException ex)
        {
            System.err.println("Preferences.properties not found");
            // Every panel builder reads RESOURCES, so instead of continuing with a null bundle the
            // whole process ends with status 1.
            System.exit(1);
        }

        RESOURCES = res;

        FONT_NAMES = new String[3];

        FONT_NAMES[0] = "Serif";
        FONT_NAMES[1] = "SansSerif";
        FONT_NAMES[2] = "Monospaced";


        FONT_HASH = new Hashtable();

        for (int i = 0; i < FONT_NAMES.length; i++)
        {
            FONT_HASH.put(FONT_NAMES[i], new Font(FONT_NAMES[i], Font.PLAIN, 12));
        }

        if (Environment.isSkinEnabled())
            initSkins();
    }


    /**
     * LookAndFeelInfo gives only a name and a class, so each installed look and feel is activated
     * briefly to ask for its ID. Only the first class reporting a given ID is kept, so two entries
     * with the same ID give one combo item. A class that fails to activate is skipped silently and
     * never offered. The original look and feel is put back after every attempt, so the global
     * UIManager state is unchanged when the scan ends.
     */
    private static void initSkins()
    {
        
        UIManager.LookAndFeelInfo[] lfinfo = UIManager.getInstalledLookAndFeels();
        LookAndFeel orig = UIManager.getLookAndFeel();
        Vector allids = new Vector();

        skinClassNames = new Hashtable();

        for (int i = 0; i < lfinfo.length; i++)
        {
            try
            {
                UIManager.setLookAndFeel(lfinfo[i].getClassName());

                String id = UIManager.getLookAndFeel().getID();

                // Deduplicates by ID: with two entries reporting the same ID, only the first class
                // is stored under it.
                if (allids.indexOf(id) < 0)
                {
                    allids.addElement(id);
                    skinClassNames.put(id, lfinfo[i].getClassName());
                }
            }
            catch (Exception ex) {}

            // Restores the original even after a failed attempt; a failure here is only reported,
            // and the loop goes on.
            try
            {
                UIManager.setLookAndFeel(orig);
            }
            catch (Exception ex)
            {
                System.err.println("Error during test LookAndFeel's");
            }
        }
        skinIds = new String[allids.size()];
        allids.copyInto(skinIds);
    }


    /**
     * Only the three actions are created here; all widgets are built later by init, so a fresh set
     * exists each time the dialog is shown.
     */
    public Preferences()
    {
        okAction = new MAction("ok", MolPanel.GRESOURCES.getString("ok"));
        okAction.addActionListener(this);
        cancelAction = new MAction("cancel", MolPanel.GRESOURCES.getString("cancel"));
        cancelAction.addActionListener(this);
        restoreDefaultsAction = new MAction("restoreDefaults", MolPanel.GRESOURCES.getString("restoreDefaults"));
        restoreDefaultsAction.addActionListener(this);
    }

    /**
     *  This method implements the CallbackIface interface.
     */
    public Object callback(String command, Object value)
    {
        // Handles "setMolPanel", which stores the panel, and "show", which builds the dialog and
        // schedules its display; any other command is ignored, and null is always returned.
        if (command.equals("setMolPanel"))
        {
            molPanel = (MolPanel) value;
        }
        else if (command.equals("show"))
        {
            init();
            dialog.pack();
            try
            {
                // Called by reflection with every exception swallowed, so if the method is absent
                // or fails the dialog keeps its default position.
                JDialog.class.getMethod("setLocationRelativeTo", new Class[] {Component.class}).
                        invoke(dialog, new Object[] {molPanel});
            }
            catch (Exception ex)
            {
                // ignore exceptions
            }
            // The timer fires once after 20 ms and reaches actionPerformed, which reads timerTask;
            // because of this, callback returns before the modal setVisible starts blocking.
            timerTask = "show";

            // Show the dialog later from the event dispatch thread
            Timer t = new Timer(20, this);
            t.setRepeats(false);
            t.start();
        }
        return null;
    }


    /**
     *  Initialization of the Preferences window.
     */
    private void init()
    {
        // Walks up the parent chain to the nearest Window, whose kind picks the JDialog
        // constructor; true makes the dialog modal to that owner.
        Component c = molPanel;

        while (c != null && !(c instanceof Window))
        {
            c = c.getParent();
        }

        if (c instanceof Dialog)
        {
            dialog = new JDialog((Dialog) c, true);
        }
        else if (c instanceof Frame)
        {
            dialog = new JDialog((Frame) c, true);
        }

        ResourceBundle res = RESOURCES;

        dialog.setTitle(res.getString("Preferences"));

        Container contentPane = dialog.getContentPane();

        GridBagLayout gbl = new GridBagLayout();

        contentPane.setLayout(gbl);

        // The tab pane takes the first grid row and grows in both directions; the button row below
        // it keeps weighty 0 and so stays at its preferred height.
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();

        gbc.weightx = 1.0D;
        gbc.weighty = 1.0D;

        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.insets.bottom = 0;

        gbc.gridy++;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;

        // Each builder assigns the widget fields that actionPerformed and showDialog later read,
        // and sets the component name that restoreDefaults matches, so all tabs have to be built
        // before the dialog is shown.
        tabbedPane = new JTabbedPane();
        tabbedPane.add(res.getString("Appearance"),
            createAppearancePanel());
        tabbedPane.add(res.getString("Bonds"), createBondsPanel());
        tabbedPane.add(res.getString("Sketching"), createSketchingPanel());
        tabbedPane.add(res.getString("Copy"), createCopyPanel());
	tabbedPane.add(res.getString("Licenses"), createLicensesPanel());

        gbl.setConstraints(tabbedPane, gbc);
        contentPane.add(tabbedPane);

        // Button row: it stretches only horizontally, sits at the bottom and takes no extra
        // vertical space.
        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.top = 2;
        gbc.insets.bottom = 1;
        gbc.weighty = 0.0D;
        gbc.gridy++;

        // addOkCancelPanel has already added the panel to the content pane, so only its
        // constraints are set here.
        JPanel buttonPanel = addOkCancelPanel(dialog);

        gbl.setConstraints(buttonPanel, gbc);
    }


    /**
     *  Preferences window contains an OK, a Cancel and a Restore defaults button.
     *  They are added to the bottom of the window by this method.
     */
    private JPanel addOkCancelPanel(JDialog dialog)
    {
        // Adds the panel to the content pane itself; the caller gets it back only to set its
        // layout constraints.
        JPanel panel = new JPanel();

        dialog.getContentPane().add(panel);
        panel.add(new ActionButton(okAction));
        panel.add(new ActionButton(cancelAction));
        panel.add(new ActionButton(restoreDefaultsAction));

        return panel;
    }

    /* ==================== Appearance ======================*/

    /**
     *  Creates the Appearance tab panel. It is resopnsible to manage the "look and feel" of the user interface.
     *
     * @see MolPanel#setSkin 
     */
    private JPanel createAppearancePanel()
    {
        JPanel dialogPanel = new JPanel();
        JPanel panel;

        // restoreDefaults uses this name to tell which tab is visible.
        dialogPanel.setName("appearance");

        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        GridBagLayout gbl;

        dialogPanel.setLayout(gbl = new GridBagLayout());
        /*-- Skin combo --*/
        gbc.fill = GridBagConstraints.BOTH;
        // Layout: the skin panel takes column 0 over three rows, the atom font, bond and
        // ball-and-stick panels stack in column 1, and the save-format panel takes column 2 over
        // three rows.
        gbc.gridheight = 3;

         if (Environment.isSkinEnabled())
        {
            panel = createAppearanceGUIPanel();
            gbl.setConstraints(dialogPanel.add(panel), gbc);
        }

        gbc.weightx = 1.0D;
        gbc.weighty = 1.0D;

        gbc.gridx++;
        gbc.gridheight = 1;

        UserSettings us = molPanel.getUserSettings();
        String fgname = fontName(us.getAtomFont());
        // Maps the stored atom size to a font size at 12 points per 0.4; for example, 0.4 gives
        // 12.0 and 0.5 gives 15.0. showDialog applies the inverse.
        double size = 12.0 * (us.getAtomSize() / 0.4);
        atomFontPanel = new FontAttrPanel(RESOURCES.getString("Appearance.AtomSymbols"),
        5, fgname, Font.PLAIN, size, null, null, null);
        gbl.setConstraints(dialogPanel.add(atomFontPanel), gbc);

        gbc.gridy++;
        gbl.setConstraints(dialogPanel.add(createAppearanceBondPanel()), gbc);

        gbc.gridy++;
        gbl.setConstraints(dialogPanel.add(createAppearanceBallAndStickPanel()), gbc);

        // Moves to the third column and back to the top row for the save-format panel.
        gbc.gridx++;
        gbc.gridy = 0;
        gbc.gridheight = 3;
        panel = SwingUtil.createSubPanel(RESOURCES.getString("Appearance.defaultSaveFormat_Label"));
        panel.setName("saveSettingsIntoMRV");
        GridBagLayout gbl2 = new GridBagLayout();
        panel.setLayout(gbl2);
        GridBagConstraints gbc2 = SwingUtil.createTopLeftConstraints();
        gbc2.fill = GridBagConstraints.HORIZONTAL;
        gbc2.weightx = 1.0;

        StringBuffer sb = new StringBuffer();
        // Do not change the order: a later matching entry overrides the initial selection
        sb.append("mrv "); // should be the first one
        sb.append(" cxsmiles cxsmarts abbrevgroup");
        sb.append(" csmol cssdf csrdf csrxn");
        sb.append(" cml");
        sb.append(" cube");
        sb.append(" inchi");
        sb.append(" name");
        sb.append(" mol mol:V3 sdf rdf rxn rxn:V3");
        sb.append(" peptide:1 peptide:3");
        sb.append(" pdb smiles smarts");
        sb.append(" mol2 sybyl xyz");

        // Splits on whitespace, so the double spaces between the appended parts give no empty
        // tokens; with the list as written there are 26 filters.
        StringTokenizer st = new StringTokenizer(sb.toString());

        mff = new MolFileFilter[st.countTokens()];

        String descs[] = new String[mff.length];
        String defFer = molPanel.getUserSettings().getDefaultSaveFormat();
        // Stays 0 when no filter's format equals the stored default, so the first token is then
        // preselected; the test uses getFormat, not the raw token.
        int initNr = 0;

        for (int i = 0; i < mff.length; i++)
        {
            mff[i] = new MolFileFilter(st.nextToken());
            descs[i] = mff[i].getDescription();
            if (defFer.equals(mff[i].getFormat()))
            {
                initNr = i;
            }
        }
        gbc2.gridy++;
        JPanel subPanel = new JPanel();
        
        // Two-row grid: the label sits above the combo.
        subPanel.setLayout(new GridLayout(2,1));
        subPanel.add(new JLabel(RESOURCES.getString("Appearance.defaultSaveFormat_Label")+":"));
        subPanel.add(defaultSaveFormatCombo = new JComboBox(descs));
        defaultSaveFormatCombo.setSelectedIndex(initNr);
        panel.add(subPanel);
        gbc2.fill = GridBagConstraints.NONE;
        gbl2.setConstraints(subPanel, gbc2);



        gbl.setConstraints(dialogPanel.add(panel), gbc);

        return dialogPanel;
    }


    /**
     *  Bond-related appearance settings are being managed in the Preferences window in one of the sections.
     *  This method creates one of these sections, which contains bond spacing and wire thickness settings.
     */
    private JPanel createAppearanceBondPanel()
    {
        // Copies the current settings into the Val fields first, so focusLost has a value to
        // restore if an entry is rejected.
        UserSettings us = molPanel.getUserSettings();
        ResourceBundle res = RESOURCES;
        JPanel panel = SwingUtil.createSubPanel(res.getString(
                    "Appearance.Bonds"));
        bondSpacingVal = us.getBondSpacing();
        wireThicknessVal = us.getWireThickness();
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);

        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 10;
        gbl.setConstraints(panel.add(
                new JLabel(res.getString("Appearance.bondSpacing") + ":")), gbc);
        bondSpacingTF = new JTextField(5);
        panel.add(bondSpacingTF);
        // String concatenation uses Double.toString, so 0.18 shows as "0.18".
        bondSpacingTF.setText("" + bondSpacingVal);
        // Registering this object for focus events makes focusLost validate the field each time
        // the user leaves it.
        bondSpacingTF.addFocusListener(this);
        gbc.weightx = 1.0D;
        gbc.weighty = 1.0D;

        gbc.gridx++;
        gbl.setConstraints(bondSpacingTF, gbc);
        gbc.weightx = 0.0D;
        gbc.weighty = 0.0D;

        gbc.gridx = 0;
        gbc.gridy++;
        gbl.setConstraints(panel.add(
                new JLabel(res.getString("Appearance.wireThickness") + ":")), gbc);
        wireThicknessTF = new JTextField(5);
        panel.add(wireThicknessTF);
        wireThicknessTF.setText("" + wireThicknessVal);
        wireThicknessTF.addFocusListener(this);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridx++;
        gbl.setConstraints(wireThicknessTF, gbc);
        return panel;
    }


    /**
     *  Bond-related appearance settings are being managed in the Preferences window in one of the sections.
     *  This method creates one of these sections, which contains ball and stick settings.
     */
    private JPanel createAppearanceBallAndStickPanel()
    {
        UserSettings us = molPanel.getUserSettings();
        ResourceBundle res = RESOURCES;
        JPanel panel = SwingUtil.createSubPanel(res.getString(
                    "Appearance.BallAndStick"));
        // Same pattern as the bond panel: the current values go into the Val fields, and each text
        // field is validated in focusLost.
        threedimStickwVal = us.getStickThickness();
        threedimRadiusVal = us.getBallRadius();
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);

        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 10;
        gbl.setConstraints(panel.add(new JLabel(res.getString("Appearance.stickDiameter") + ":")), gbc);
        threedimStickwTF = new JTextField(5);
        panel.add(threedimStickwTF);
        threedimStickwTF.setText("" + threedimStickwVal);
        threedimStickwTF.addFocusListener(this);
        gbc.gridx++;
        gbl.setConstraints(threedimStickwTF, gbc);
        gbc.gridx = 0;gbc.gridy++;
        gbl.setConstraints(panel.add(
                new JLabel(res.getString("Appearance.ballRadius") + ":")), gbc);
        threedimRadiusTF = new JTextField(5);
        gbc.weightx = 1.0D;
        gbc.weighty = 1.0D;
        gbc.gridx++;
        gbl.setConstraints(threedimRadiusTF, gbc);
        panel.add(threedimRadiusTF);
        threedimRadiusTF.setText("" + threedimRadiusVal);
        threedimRadiusTF.addFocusListener(this);
        return panel;
    }

    /**
     *  This panel contains the look and feel selection combo box.
     */
    private JPanel createAppearanceGUIPanel()
    {
        // The combo's action command routes selection changes to setLookAndFeelForDialog, so a
        // chosen skin is previewed on the dialog while it is open.
        ResourceBundle res = RESOURCES;
        JPanel subPanel = SwingUtil.createSubPanel(res.getString(
                    "Appearance.UserInterface"));
        GridBagLayout the_gbl;
        GridBagConstraints subPanelGBC = SwingUtil.createTopLeftConstraints();

        subPanel.setLayout(the_gbl = new GridBagLayout());
        subPanelGBC.insets.right = 10;

        LookAndFeel originalLookAndFeel = UIManager.getLookAndFeel();

        the_gbl.setConstraints(subPanel.add(
                new JLabel(
                    res.getString("Appearance.LookAndFeel") +
                    ":")), subPanelGBC);

        subPanelGBC.weightx = 1.0D;
        subPanelGBC.weighty = 1.0D;

        subPanelGBC.gridx++;
        appearanceSkinCombo = new JComboBox(skinIds);
        subPanel.add(appearanceSkinCombo);
        the_gbl.setConstraints(appearanceSkinCombo, subPanelGBC);
        appearanceSkinCombo.setActionCommand("appearanceSkin");
        appearanceSkinCombo.addActionListener(this);
        // Starts on the active look and feel; when that ID is not among skinIds, a non-editable
        // combo keeps its current selection.
        appearanceSkinCombo.setSelectedItem(originalLookAndFeel.getID());

        return subPanel;
    }


    /*-- end of Appearance --*/


    /* ==================== Bonds ======================*/

    /**
     *  The Bonds tab contains several panels. The creation of them is managed by
     *  this method.
     */
    private JPanel createBondsPanel()
    {
        JPanel dialogPanel = new JPanel();

        // restoreDefaults uses this name to tell which tab is visible.
        dialogPanel.setName("bonds");

        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        GridBagLayout gbl;

        dialogPanel.setLayout(gbl = new GridBagLayout());

        gbc.weightx = 1.0D;
        gbc.weighty = 1.0D;
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(dialogPanel.add(createBondsDownWedgePanel()), gbc);
        gbc.gridx++;
        gbl.setConstraints(dialogPanel.add(createBondsAnyBondPanel()), gbc);

	
        return dialogPanel;
    }

    /**
     *  The Bonds panel is to be divided into two parts. The first part manages the
     *  display style of the flat down wedge bonds on the screen.
     */
    private JPanel createBondsDownWedgePanel()
    {
        // The initial selection compares the stored down-wedge string with each button's value; a
        // string that matches neither leaves both unselected.
        UserSettings us = molPanel.getUserSettings();
        ResourceBundle res = RESOURCES;
        JPanel dialogPanel = SwingUtil.createSubPanel(res.getString(
                    "downWedgeTitle"));
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        GridBagLayout gbl;

        dialogPanel.setLayout(gbl = new GridBagLayout());

        // Wraps the text at 33 characters and moves gbc down one row for the buttons.
        addDescription(res.getString("downWedgeDesc"), dialogPanel, gbc, 33);

        String downWedge = us.getDownWedge();

        dialogPanel.add(bondsDownWedgeMDLRB = new JRadioButton(res.getString("downWedgeMDL"),
                downWedge.equals("mdl")));
        gbc.insets.top = 5;
        gbc.insets.right = 10;
        gbl.setConstraints(bondsDownWedgeMDLRB, gbc);
        dialogPanel.add(bondsDownWedgeDaylightRB = new JRadioButton(res.getString("downWedgeDaylight"),
                downWedge.equals("daylight")));
        gbc.gridy++;
        gbc.insets.top = 0;

        gbc.weightx = 1.0D;
        gbc.weighty = 1.0D;
        gbl.setConstraints(bondsDownWedgeDaylightRB, gbc);
        ButtonGroup bg = new ButtonGroup();

        bg.add(bondsDownWedgeMDLRB);
        bg.add(bondsDownWedgeDaylightRB);

        return dialogPanel;
    }

    /**
     *  The second part of the Bonds panel manages the sketch and view the any bond drawing style on the screen.
     */
    private JPanel createBondsAnyBondPanel()
    {
        ResourceBundle res = RESOURCES;
        UserSettings us = molPanel.getUserSettings();
        JPanel dialogPanel = SwingUtil.createSubPanel(res.getString(
                    "anyBondTitle"));
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        GridBagLayout gbl;

	


        dialogPanel.setLayout(gbl = new GridBagLayout());
        // The description spans both columns; the sketcher and viewer sub-panels then sit side by
        // side below it.
        gbc.gridwidth = 2;
        addDescription(res.getString("anyBondDesc"), dialogPanel, gbc, 40);
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.weightx = 1.0D;
        gbc.weighty = 1.0D;
        gbc.insets.top = 5;
        // The radio arrays are assigned inside the call so that the fields exist once the
        // sub-panels have filled them.
        gbl.setConstraints(dialogPanel.add(
                createBondsAnyBondSubPanel(res.getString("InSketcher"),
                        bondsSketchAnyBondRB = new JRadioButton[ANYBOND_STYLES.length],
                        us.getSketchAnyBond())),
                    gbc);
        gbc.gridx++;
        gbl.setConstraints(dialogPanel.add(
                createBondsAnyBondSubPanel(res.getString("InViewer"),
                        bondsViewAnyBondRB = new JRadioButton[ANYBOND_STYLES.length],
                        us.getViewAnyBond())),
                    gbc);
	
        return dialogPanel;
    }

    /**
     *  This is another subpanel of the Bonds panel. It has a title.
     */
    private JPanel createBondsAnyBondSubPanel(String title, 
                                              JRadioButton[] rb,
                                              String defaultAnyBond)
    {
        ResourceBundle res = RESOURCES;
        JPanel dialogPanel = SwingUtil.createSubPanel(title);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        GridBagLayout gbl;

        dialogPanel.setLayout(gbl = new GridBagLayout());

        // Button i gets labels[i] and starts selected when defaultAnyBond equals
        // ANYBOND_STYLES[i]; the three labels are filled from the resource keys in that index
        // order.
        String[] labels = new String[ANYBOND_STYLES.length];

        labels[0] = res.getString("anyBondAuto");
        labels[1] = res.getString("anyBondDashed");
        labels[2] = res.getString("anyBondSolid");

        ButtonGroup bg = new ButtonGroup();

        // Each button goes into the caller's array, one shared group and the next grid row.
        for (int i=0; i<rb.length; i++)
        {
            dialogPanel.add(rb[i] = new JRadioButton(
                    labels[i],
                    defaultAnyBond.equals(ANYBOND_STYLES[i])));
            gbl.setConstraints(rb[i], gbc);
            bg.add(rb[i]);
	    gbc.gridy++;
        }

        return dialogPanel;
    }


    /*-- end of Bonds --*/


    /* ==================== Sketching ======================*/

    /**
     *  The Sketching tab contains several panels. The creation of them is managed by
     *  this method.
     */
    private JPanel createSketchingPanel()
    {
        JPanel dialogPanel = new JPanel();

        // restoreDefaults uses this name to tell which tab is visible.
        dialogPanel.setName("sketch");

        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        GridBagLayout gbl;

        gbc.fill = GridBagConstraints.BOTH;
        dialogPanel.setLayout(gbl = new GridBagLayout());
        gbl.setConstraints(dialogPanel.add(createSketchingErrorPanel()), gbc);
        gbc.weightx = 1.0D;
        gbc.weighty = 1.0D;
        gbc.gridx++;
        gbl.setConstraints(dialogPanel.add(createSketchingBondDraggedAlongPanel()), gbc);

        return dialogPanel;
    }


    /**
     * The two checkboxes start from the stored visibility flags and are read directly by
     * showDialog on OK.
     */
    private JPanel createSketchingErrorPanel()
    {
        ResourceBundle res = RESOURCES;
        UserSettings us = molPanel.getUserSettings();
        JPanel panel = SwingUtil.createSubPanel(res.getString(
                    "ErrorHighlighting"));
        GridBagLayout gbl = new GridBagLayout();

        panel.setLayout(gbl);

        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 10;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        panel.add(sketchValenceErrCB = new JCheckBox(res.getString("ValenceErrors"),
                 us.isValenceErrorVisible()));
        gbl.setConstraints(sketchValenceErrCB, gbc);
        gbc.gridy++;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        panel.add(sketchReactionErrCB = new JCheckBox(res.getString("ReactionErrors"),
                us.isReactionErrorVisible()));
        gbl.setConstraints(sketchReactionErrCB, gbc);

        return panel;
    }


    private JPanel createSketchingBondDraggedAlongPanel()
    {
        ResourceBundle res = RESOURCES;
        JPanel panel = SwingUtil.createSubPanel(res.getString(
                    "ShowObject"));
        GridBagLayout gbl = new GridBagLayout();

        panel.setLayout(gbl);

        panel.add(sketchBondDraggedAlongCB = new JCheckBox(res.getString(
                    "BondInHand")));

        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 10;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbl.setConstraints(sketchBondDraggedAlongCB, gbc);

        // Toggling the checkbox reaches actionPerformed under this command, which calls
        // setSketchBondDraggedAlong so the field follows the checkbox.
        sketchBondDraggedAlongCB.setActionCommand("sketchBondDraggedAlong");
        sketchBondDraggedAlongCB.addActionListener(this);

        UserSettings us = molPanel.getUserSettings();
        // Goes through the same setter as user toggles, so the checkbox and
        // sketchBondDraggedAlongVal start out equal.
        setSketchBondDraggedAlong(us.isBondDraggedAlong());

        return panel;
    }


    /*-- end of Sketching --*/
  
    
    
  private JPanel createLicensesPanel() {
    // The button loads a separate module by name through MarvinModule.load and asks it, through
    // its callback, to show itself for molPanel; this tab has no settings to apply or restore.
    ResourceBundle bundle = RESOURCES;
    JPanel panel = new JPanel();
    panel.setName("licenses");
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();

    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.gridwidth = 1;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = new Insets(10, 10, 10, 10);

    gbl.setConstraints(panel, gbc);
    panel.setLayout(gbl);

    JButton licenseButton = new JButton(bundle.getString("LicenseHandler"));

    licenseButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e) {
        ((CallbackIface)MarvinModule.load("common.swing.LicenseHandlerDialog", molPanel)).callback("show", molPanel);
      }
    });
    panel.add(licenseButton);
    return panel;
  }


    /* ==================== Copy =======================*/

    private JPanel createCopyPanel()
    {
        ResourceBundle res = RESOURCES;

        // Each checkbox starts from a substring test on the stored option string; for example,
        // "text,emf" checks Text and EMF and leaves Bitmap unchecked.
        String copyOpts = molPanel.getUserSettings().getCopyOpts();
        JPanel subPanel = SwingUtil.createSubPanel(res.getString("CopyHeader"));
        GridBagLayout the_gbl;
        GridBagConstraints subPanelGBC = SwingUtil.createTopLeftConstraints();
        // The tab component is this sub-panel, so its name is the one restoreDefaults matches.
        subPanel.setName("copy");

        subPanel.setLayout(the_gbl = new GridBagLayout());
        subPanelGBC.fill = GridBagConstraints.HORIZONTAL;
        subPanelGBC.weightx = 1.0;
        subPanelGBC.insets.right = 10;


        // Always checked and disabled, and showDialog leaves it out of the option string it
        // builds.
        copyAsStructureCB = new JCheckBox(res.getString("CopyAsStructure"), true);
        copyAsStructureCB.setActionCommand("copyAsStructure");
        copyAsStructureCB.setEnabled(false);
        subPanel.add(copyAsStructureCB);
        the_gbl.setConstraints(copyAsStructureCB, subPanelGBC);
        subPanelGBC.gridy++;

        subPanelGBC.weighty = 0.0D;
        copyAsTextCB = new JCheckBox(res.getString("CopyAsText"),
                copyOpts.indexOf("text") != -1);
        copyAsTextCB.setActionCommand("copyAsText");
        subPanel.add(copyAsTextCB);
        the_gbl.setConstraints(copyAsTextCB, subPanelGBC);
        subPanelGBC.gridy++;
        copyAsImageBitmapCB = new JCheckBox(res.getString("CopyAsImageBitmap"),
                (copyOpts.indexOf("bitmap") != -1));
        // Only the enabled state depends on support; a disabled box can still start checked, and
        // its state still goes into the option string on OK.
        copyAsImageBitmapCB.setEnabled(UserSettings.isSupportedCopyOpt("bitmap"));
        copyAsImageBitmapCB.setActionCommand("copyAsImageBitmap");
        subPanel.add(copyAsImageBitmapCB);
        the_gbl.setConstraints(copyAsImageBitmapCB, subPanelGBC);
        subPanelGBC.gridy++;
        copyAsImageEmfCB = new JCheckBox(res.getString("CopyAsImageEmf"),
                copyOpts.indexOf("emf") != -1);
        copyAsImageEmfCB.setEnabled(UserSettings.isSupportedCopyOpt("emf"));
        copyAsImageEmfCB.setActionCommand("copyAsImageEmf");
        subPanel.add(copyAsImageEmfCB);
        the_gbl.setConstraints(copyAsImageEmfCB, subPanelGBC);

        // gridwidth and gridheight 0 equal GridBagConstraints.REMAINDER, making the help panel the
        // last item in its row and its column; its weighty of 2.0 gives it the spare height.
        subPanelGBC.gridx = 1;
        subPanelGBC.gridy = 0;
        subPanelGBC.gridheight = 0;
        subPanelGBC.gridwidth = 0;
        subPanelGBC.weightx = 0.0;
        subPanelGBC.weighty = 2.0;
        subPanelGBC.insets.right = 1;
        subPanelGBC.fill = GridBagConstraints.BOTH;
        JPanel copyHelpPanel = createCopyHelpPanel();

        subPanel.add(copyHelpPanel);
        the_gbl.setConstraints(copyHelpPanel, subPanelGBC);

        return subPanel;
    }


    /**
     *  Returns panel containing help information for the Copy tab
     *
     *@return    Panel with help information
     */
    private JPanel createCopyHelpPanel()
    {
         // The help text is wrapped at 40 characters in a panel of its own, which createCopyPanel
         // places beside the checkboxes.
         JPanel dialogPanel = new JPanel();
        
        dialogPanel.setLayout(new GridBagLayout());
        GridBagConstraints subPanelGBC = SwingUtil.createTopLeftConstraints();
        subPanelGBC.weighty = 2.0;
         addDescription(RESOURCES.getString("CopyHelp"), dialogPanel, subPanelGBC, 40);
        
        return dialogPanel;
    }
    /*-- end of Copy --*/



    /**
     *  This is the main event handler method of this module.
     */
    public void actionPerformed(ActionEvent event)
    {
        // Dispatches on the kind of source: the one-shot display timer, the three dialog actions,
        // or the skin combo and drag checkbox.
        Object source = event.getSource();

        if (source instanceof Timer)
        {
            if (timerTask.equals("show"))
            {
                showDialog();
            }
        }
        else if (source instanceof MAction)
        {
            String command = event.getActionCommand();

            // OK does nothing while badvalue is set. Otherwise it stores the save format in
            // UserSettings at once, unlike the other settings, then hides the dialog, which
            // returns showDialog from its blocking setVisible.
            if (command.equals("ok"))
            {
                if (badvalue == false)
                {

                    // Covers the case where the Appearance tab has not built the filters; the
                    // combo index picks the filter because the two arrays are parallel.
                    if (mff != null)
                    {
                        
                        String selectedFormat = mff[defaultSaveFormatCombo.getSelectedIndex()].getFormat();
                        if (!selectedFormat.equals(molPanel.getUserSettings().getDefaultSaveFormat()))
                        {    
                            molPanel.getUserSettings().setDefaultSaveFormat(selectedFormat);
                        }
                    }
                    dialog.setVisible(false);
                    canceled = false;
                }
            }
            else if (command.equals("cancel"))
            {
                // canceled keeps the true value showDialog gave it, so nothing more is applied.
                dialog.setVisible(false);
            }
            else if (command.equals("restoreDefaults"))
            {
                // Resets only the widgets of the visible tab, found by component name; nothing
                // reaches molPanel until OK. A tab with none of the names handled below, such as
                // Licenses, is left as it is.
                Component selectedComponent = tabbedPane.getSelectedComponent();
                String compName = (selectedComponent != null)?selectedComponent.getName():"";

                if (compName.equals("bonds"))
                {
                    // The first down-wedge button and the first any-bond style in both columns.
                    bondsDownWedgeMDLRB.setSelected(true);
                    bondsDownWedgeDaylightRB.setSelected(false);
                    bondsSketchAnyBondRB[0].setSelected(true);
                    bondsViewAnyBondRB[0].setSelected(true);
                }
                else if (compName.equals("appearance"))
                {
                    String selectedFormat; 
                    if (Environment.isSkinEnabled())
                    {
                        // Returns to the look and feel captured at class load and previews it on
                        // the dialog at once.
                        appearanceSkinCombo.setSelectedItem(DEFAULT_LOOKANDFEEL.getID());
                        setLookAndFeelForDialog();
                    }
                    // The save-format combo goes back to the format stored in UserSettings, found
                    // by matching each filter's format; if none matches, the combo is left as it
                    // is.
                    selectedFormat = molPanel.getUserSettings().getDefaultSaveFormat();
                    for (int i = 0; i < mff.length; i++)
                    {
                        if (mff[i].getFormat().equals(selectedFormat))
                        {
                            defaultSaveFormatCombo.setSelectedIndex(i);
                            break;
                        }
                    }
                    atomFontPanel.setSelectedFontFamily(fontName(MolPainterCommon.DEFAULT_BASE_FONT));
                    // 12 points becomes an atom size of 0.4 when showDialog applies it.
                    atomFontPanel.setSelectedSize(12.0);

                    // Both the Val fields and the text are reset, so focusLost and showDialog see
                    // the same values.
                    bondSpacingVal = 0.18;
                    bondSpacingTF.setText("" + bondSpacingVal);

                    wireThicknessVal = 0.064;
                    wireThicknessTF.setText("" + wireThicknessVal);
                    
                    threedimStickwVal = 0.1;
                    threedimStickwTF.setText("" + threedimStickwVal);
                    
                    threedimRadiusVal = 0.5;
                    threedimRadiusTF.setText("" + threedimRadiusVal);
                }
                else if (compName.equals("sketch"))
                {
                    sketchValenceErrCB.setSelected(true);
                    sketchReactionErrCB.setSelected(true);
                    sketchBondDraggedAlongCB.setSelected(true);
                }
                else if (compName.equals("copy"))
                {
                    String defCopyOpts = UserSettings.getDefaultCopyOpts();

                    // A null default is treated as an empty string, which unchecks all three
                    // options.
                    if (defCopyOpts == null)
                    {
                        defCopyOpts = "";
                    }

                    copyAsTextCB.setSelected(defCopyOpts.indexOf("text") != -1);
                    copyAsImageBitmapCB.setSelected(defCopyOpts.indexOf("bitmap") != -1);
                    copyAsImageEmfCB.setSelected(defCopyOpts.indexOf("emf") != -1);

                }

            }
        }
        else
        {
            // The sources here are the skin combo and the drag checkbox, each told apart by its
            // action command.
            String cmd = event.getActionCommand();

            if (cmd.equals("appearanceSkin"))
            {
                if (Environment.isSkinEnabled())
                    setLookAndFeelForDialog();
            }
            else if (cmd.equals("sketchBondDraggedAlong"))
            {
                setSketchBondDraggedAlong(((JCheckBox) source).isSelected());
            }
            else if (cmd.equals("copyHelp"))
            {
                molPanel.showPage("doc/user/datatransfer.html");
            }
            // Any such event also clears a pending invalid-value flag.
            badvalue = false;
        }
    }


    /**
     *  Makes the dialog visible, and manages the result of the dialog after its closing.
     *  When the Cancel button was pressed, then the dialog box must be canceled with
     *  all the changes in the user settings being reverted. When the OK button was pressed,
     *  then this method must propagate down all the changes to the MolPanel objects.
     */
    private void showDialog()
    {
        // Preset to true so that every way of closing other than OK counts as a cancel.
        canceled = true;
        String ori = null;

         // Records the active look-and-feel ID before showing, so the previews done during editing
         // can be undone afterwards.
         if (Environment.isSkinEnabled())
            ori = UIManager.getLookAndFeel().getID();

        // Blocks here until OK or Cancel hides the modal dialog or the user closes it; dispose
        // then frees its native resources.
        dialog.setVisible(true);
        dialog.dispose();

        String sn = null;
        
        if (Environment.isSkinEnabled())
        { 
            // The selection is read before the original look and feel is restored. If restoring
            // fails, the stack trace is printed and the process ends; on OK, the chosen skin's
            // class is then handed to molPanel.setSkin.
            sn = (String) appearanceSkinCombo.getSelectedItem();

            try
            {
                UIManager.setLookAndFeel((String) skinClassNames.get(ori));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                System.exit(1);
            }
        }

        if (canceled)
        {
            return;
        }

        if (Environment.isSkinEnabled())
        {
            String lookandfeelClassName = (String) skinClassNames.get(sn);
            molPanel.setSkin(lookandfeelClassName);
        }


        // Only the first button is tested, so any other state writes the second value.
        molPanel.setDownWedge(bondsDownWedgeMDLRB.isSelected() ? "mdl" : "daylight");

        // The first selected button decides the style; with none selected the setter is not
        // called.
        for (int i=0; i<bondsSketchAnyBondRB.length; i++)
            if( bondsSketchAnyBondRB[i].isSelected())
            {
                molPanel.setSketchAnyBond(ANYBOND_STYLES[i]);
                break;
            }
        for (int i=0; i<bondsViewAnyBondRB.length; i++)
            if(bondsViewAnyBondRB[i].isSelected())
            {
                molPanel.setViewAnyBond(ANYBOND_STYLES[i]);
                break;
            }

	molPanel.setAnyBond(molPanel.getDefaultAnyBond());

        // Only the family is taken from the font panel; the point size goes through setAtomsize as
        // 0.4 × size / 12, so 15 points gives 0.5 and 9 points gives 0.3.
        molPanel.setAtomFont(new Font(atomFontPanel.getSelectedFontFamily(),Font.PLAIN, 12));

        molPanel.setAtomsize((0.4 * atomFontPanel.getSelectedSize())
                / 12.0);
        // These are the Val fields last accepted by focusLost, not the current text.
        molPanel.setBondSpacing(bondSpacingVal);
        molPanel.setWireThickness(wireThicknessVal);
        molPanel.setStickThickness(threedimStickwVal);
        molPanel.setBallRadius(threedimRadiusVal);

        molPanel.setValenceErrorVisible(sketchValenceErrCB.isSelected());
        molPanel.setReactionErrorVisible(sketchReactionErrCB.isSelected());

        molPanel.setBondDraggedAlong(sketchBondDraggedAlongCB.isSelected());

        UserSettings us = molPanel.getUserSettings();
        // Builds a comma list in the fixed order text, bitmap, emf; for example, Text and EMF
        // checked give "text,emf", and nothing checked gives "". This is stored in UserSettings,
        // not passed to molPanel.
        String copyOpts = "";

        if (copyAsTextCB.isSelected())
        {
            copyOpts = copyOpts.equals("") ? "text" : copyOpts + "," + "text";
        }

        if (copyAsImageBitmapCB.isSelected())
        {
            copyOpts = copyOpts.equals("") ? "bitmap" :
                copyOpts + "," + "bitmap";
        }

        if (copyAsImageEmfCB.isSelected())
        {
            copyOpts = copyOpts.equals("") ? "emf" :
                copyOpts + "," + "emf";
        }

        us.setCopyOpts(copyOpts);

    }


    /**
     *  Sets whether the bond in hand must be visible or not when sketching.
     */
    private void setSketchBondDraggedAlong(boolean flag)
    {
        // Keeps the checkbox and its mirror field equal; setting the checkbox here fires no action
        // event.
        sketchBondDraggedAlongCB.setSelected(flag);
        this.sketchBondDraggedAlongVal = flag;
    }


    /**
     *  Sets the look and feel style of the dialog based on the selected skin.
     */
    private void setLookAndFeelForDialog()
    {
        // Switches the global UIManager look and feel, which affects the whole application until
        // showDialog restores the original. The dialog's components are updated, except on
        // runtimes whose version string starts with "1.5", and the dialog is then repacked. A
        // failure is only printed and leaves the combo selection as it is.
        String sn = (String) appearanceSkinCombo.getSelectedItem();

        try
        {
            UIManager.setLookAndFeel((String) skinClassNames.get(sn));
            if (!jver.startsWith("1.5"))
                SwingUtilities.updateComponentTreeUI(dialog);
            dialog.pack();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }
    /**
     * Nothing happens on focus gain; validation runs only when a field loses focus.
     */
    public void focusGained(FocusEvent e){}

    /**
     * Applies only to the four numeric fields; focus losses on other components return early. Text
     * that fails to parse becomes -1 and is treated like zero or a negative number: the last
     * accepted value is written back and an error box appears. For example, "abc" restores the
     * previous text, while "1e-1" is accepted and rewritten as "0.1".
     */
    public void focusLost(FocusEvent e)
    {
        Object source = e.getSource();
        // Cleared first so that a valid edit also lifts the block left by an earlier rejected one.
        badvalue = false;

        if (source instanceof JTextField)
        {
            JTextField tf = (JTextField) source;
            double value = -1.0D;

            try
            {
                value = Double.valueOf(tf.getText()).doubleValue();
            }
            catch (NumberFormatException ex)
            {}

            if (!((tf == bondSpacingTF) || (tf == wireThicknessTF) || (tf == threedimStickwTF) || (tf == threedimRadiusTF)))
                return;

            // An accepted value is written back through Double.toString, so the field always shows
            // the form that will be applied.
            if (value > 0.0D)
            {
                if (tf == bondSpacingTF)
                {
                    bondSpacingVal = value;
                    bondSpacingTF.setText("" + value);
                }
                else if (tf == wireThicknessTF)
                {
                    wireThicknessVal = value;
                    wireThicknessTF.setText("" + value);
                }
                else if (tf == threedimStickwTF)
                {
                    threedimStickwVal = value;
                    threedimStickwTF.setText("" + value);
                }
                else if (tf == threedimRadiusTF)
                {
                    threedimRadiusVal = value;
                    threedimRadiusTF.setText("" + value);
                }
            }
            else
            {
                if (tf == bondSpacingTF)
                {
                    bondSpacingTF.setText("" + bondSpacingVal);
                }
                else if (tf == wireThicknessTF)
                {
                    wireThicknessTF.setText("" + wireThicknessVal);
                }
                else if (tf == threedimStickwTF)
                {
                    threedimStickwTF.setText("" + threedimStickwVal);
                }
                else if (tf == threedimRadiusTF)
                {
                    threedimRadiusTF.setText("" + threedimRadiusVal);
                }
                // Set before the message appears so that OK stays ignored until a later focus loss
                // or a non-dialog action clears it.
                badvalue = true;
                JOptionPane.showMessageDialog(dialog,
                        "Positive number expected.", "Invalid value",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     *  Adds a piece of descriptor text to the specified panel.
     *  The text is automatically wrapped.
     */
    private void addDescription(String description, JPanel dialogPanel,
                                GridBagConstraints gbc, int maxLineLength)
    {
        // The panel must already use a GridBagLayout, since the cast depends on it; gbc.gridy is
        // advanced so the caller's next component lands below the text.
        GridBagLayout gbl = (GridBagLayout) dialogPanel.getLayout();
        JTextArea l = new JTextArea(wrapString(description, maxLineLength));

        l.setEditable(false);
        l.setFont(molPanel.getSmallFont());
        l.setBackground(dialogPanel.getBackground());
        gbl.setConstraints(dialogPanel.add(l), gbc);
        gbc.gridy++;
    }

    /**
     *  Reformats a piece of text so that the text will be wrapped. The
     *  maximum line length is specified by the maxLineLength parameter.
     *  Unlike in HTML, the \n character in the text enforces a line break.
     */
    private static String wrapString(String text, int maxLineLength)
    {
        // Splits on spaces only and greedily fills lines. A word ending in a line break counts one
        // character shorter and resets the line length after it. The separating space is not part
        // of the overflow test, so a line can reach maxLineLength + 1 characters. Example with 7:
        // "aaa bbb ccc" gives "aaa bbb", then "ccc" on a new line, because 7 + 3 is over 7.
        StringTokenizer st = new StringTokenizer(text, " ");
        StringBuffer sb = new StringBuffer();
        int linelen = 0;

        while (st.hasMoreTokens())
        {
            String nextword = st.nextToken();
            boolean newLine = false;
            int len = nextword.length();

            if (nextword.endsWith("\n"))
            {
                len--;
                newLine = true;
            }

            if (linelen + len > maxLineLength)
            {
                sb.append('\n');
                linelen = 0;
            }
            else if (linelen > 0)
            {
                sb.append(' ');
                linelen++;
            }

            sb.append(nextword);
            linelen += len;

            if (newLine)
            {
                linelen = 0;
            }
        }

        return sb.toString();
    }


    /**
     *  Returns the family name of the specified font
     */
    private static String fontName(Font font)
    {
        // Delegates to GraphicsUtil; the result is used both to fill and to reset the family shown
        // in the atom font panel.
        return GraphicsUtil.getFontFamily(font);
    }
}
