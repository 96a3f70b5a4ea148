package beldetia.marvin.sketch.swing;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.common.swing.ToggleButtonActionGroup;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MObjectPlugger;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.TemplateSet;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MTextBox;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.event.MenuListener;

/**
 * JMSketch and Sketcher JApplet user interface.
 * 
 * MarvinView 2D and 3D applets are launched from <i>View</i> menu.
 */
public class SketchPanel extends MolPanel implements MouseListener,
        ActionListener, AdjustmentListener, ComponentListener, WindowListener,
        MenuListener {

    public static final ResourceBundle RESOURCES;

    private transient Object abbrevGroupLock = new Object();

    /**
     * Canvas of this panel, if it is contained.
     */
    private SketchCanvas sketchCanvas = null;

    /**
     * Keyboard input handler.
     */
    private transient KeyboardInput keyboardInput;

    /**
     * Mol painter for the multi button.
     */
    private MolPainter mpainter = null;

    /**
     * TemplateSet loader and accessor.
     */
    private TemplateSetHandler largeTmplHandler = null;

    private JMenu editSgroupMenu = null;

    private JMenu groupsMenu = null;

    private JMenu pagesMenu;

    /**
     * Indexed by template set index, as filled in by addTemplateMenuItems.
     */
    JCheckBoxMenuItem[] tmplCheckBoxMenuItems;

    private boolean scrlpos;

    private MObjectPlugger getMObjectPlugger() {
        // Requires sketchCanvas to be set.
        return sketchCanvas.getEditor().getMObjectPlugger();
    }

    /**
     * Creates the toplevel menu bar of the Sketcher applet.
     */
    protected JMenuBar createSketcherMenuBar() {
        JMenuBar jmb = new JMenuBar();

        makeFileMenu(jmb);
        makeEditMenu(jmb, true);
        makePagesMenu(jmb);
        jmb.add(createViewMenu());
        jmb.add(createInsertMenu());

        addToolsMenu(jmb, null);

        JMenu hm = addHelpMenu(jmb, false, null);
        hm.setName("help");
        return jmb;
    }

    /**
     * Creates a menu bar holding only the "View" and "Help" menus.
     */
    protected JMenuBar createViewButtonMenuBar() {
        JMenuBar jmb = new JMenuBar();
        jmb.add(createViewMenu());

        JMenu hm = addHelpMenu(jmb, false, null);
        hm.setName("help");
        return jmb;
    }

    public void makePagesMenu(JMenuBar jmb) {
        // The menu is filled and listened to even when it is not put on the bar. It goes on the
        // bar only for a document with page settings enabled.
        pagesMenu = createMenu("pages");
        pagesMenu.addMenuListener(this);
        // Needs sketchCanvas to be set. The edit menu checks it for null, but this method does
        // not.
        MDocument doc = sketchCanvas.getEditor().getDocument();
        if (doc != null && doc.getPageSettings().isEnabled()) {
            jmb.add(pagesMenu);
        }
        fitPageWidthAction.addTo(pagesMenu, 0);
        fitPageHeightAction.addTo(pagesMenu, 0);
        fitPageAction.addTo(pagesMenu, 0);
        pagesMenu.addSeparator();
        previousPageAction.addTo(pagesMenu, 0);
        nextPageAction.addTo(pagesMenu, 0);
        firstPageAction.addTo(pagesMenu, 0);
        lastPageAction.addTo(pagesMenu, 0);
        goToPageFromMenuAction.addTo(pagesMenu, 0);
    }

    /**
     * Creates and returns the "View" menu.
     */
    public JMenu createViewMenu() {
        JMenu menu = createMenu("view");
        menu.setName("view");
        JMenu transformMenu = createTransformMenu(false);
        menu.add(transformMenu);
        addTransformViewMenuItems(transformMenu, false, null);

        addViewSubmenus(menu, false, null);
        menu.addSeparator();

        // MarvinView menu items, only if the viewer is available and this panel is not embedded
        boolean isView = false;
        // Probes whether the viewer class is on the classpath. If it is missing, isView stays
        // false.
        try {
            Class.forName("beldetia.marvin.view.swing.ViewPanel");
            // Viewer items are offered only when this panel has no parent panel.
            isView = getParentMolPanel() == null;
        } catch (ClassNotFoundException cne) {
        }

        if (isView) {
            openMView2dAction.addTo(menu, 0);
            openMView3dAction.addTo(menu, 0);
        }

        addMSpaceMenuItem(menu, false, null);

        if (applet != null) {
            // The class name must be exactly "JMSketch"; other applet classes never get the detach
            // item.
            if (applet.getClass().getName().equals("JMSketch")) {
                windowSketcherAction.addTo(menu, 0);
                if (isDetached()) {
                    Dimension appsz = applet.getSize();
                    // When detached, the sketcher window item is enabled only if the applet is at
                    // least 400 by 300.
                    windowSketcherAction.setEnabled(appsz.width >= 400
                            && appsz.height >= 300);
                }
            }
        }

        windowMoreAction.addTo(menu, 0);
        toolbarVisibleAction.addTo(menu, 0);

        return menu;
    }

    public JMenu createInsertMenu() {
        // insert menu
        JMenu insertMenu = createMenu("insert");
        // largeTmplHandler must be set before this menu is built, because it is dereferenced here.
        if (largeTmplHandler.getSetCount() > 0) {
            JMenu templateMenu = SwingUtil.createMenu(RESOURCES, "insertTemplateMenuLabel");
            insertMenu.add(templateMenu);

            // Sets 128 to 254 are listed first, then sets 0 to 126; each range end is exclusive. A
            // separator goes between the two groups only if the first group added at least one
            // item.
            int basicIdx = addTemplateMenuItems(templateMenu, 128, 255);
            if (basicIdx != 0) {
                templateMenu.addSeparator();
            }
            addTemplateMenuItems(templateMenu, 0, 127);
        }
        JMenu abbrevGroupMenu = SwingUtil.createMenu(RESOURCES, "insertGroupMenuLabel");
        insertMenu.add(abbrevGroupMenu);

        initAbbrevGroupsMenu(abbrevGroupMenu);
        groupsMenu = abbrevGroupMenu;

        addMObjectPlugins(insertMenu);

        return insertMenu;
    }

    private int addTemplateMenuItems(JMenu cat, int from, int to) {
        int cnt = 0;
        // Stops at the set count even when the range is larger. tmplCheckBoxMenuItems is indexed
        // by set index, so it must hold at least getSetCount() slots. Slots for null sets stay
        // null.
        for (int i = from; i < to && i < largeTmplHandler.getSetCount(); ++i) {
            TemplateSet ts = largeTmplHandler.getSet(i);
            if (ts == null) {
                continue;
            }
            String tmplName = ts.getName();
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(tmplName);
            tmplCheckBoxMenuItems[i] = item;
            // A set flagged as a separator gets a separator just above its own item.
            if (ts.isSeparator()) {
                cat.addSeparator();
            }
            cat.add(item);
            item.addActionListener(this);
            CallbackIface fc = ts.getFrameCBI();
            Window frame = null;
            // The item starts checked only if the set's window exists and is currently showing.
            if (fc != null) {
                frame = (Window) fc.callback("getWindow", null);
            }
            if (frame != null) {
                if (frame.isShowing()) {
                    item.setState(true);
                }
            }
            // Only items actually added are counted. Null sets skipped above do not count.
            ++cnt;
        }
        return cnt;
    }

    protected void addTransformMenuItems(JMenu menu, boolean popup, boolean addEditAddRemove) {
        MolEditor editor = getEditor();
        // When nothing is selected, the whole document decides which items are offered.
        MDocument doc = editor.getSelectionDocument();
        if (doc.isEmpty()) {
            doc = editor.getDocument();
        }
        MoleculeGraph mainmol = doc.getMainMoleculeGraph();
        // In a popup, moving or rotating needs at least two selected points.
        boolean disableTrf3DMove = popup && editor.getSelectedPointCount() <= 1;
        // Flip is hidden only for a lone atom or an empty molecule in a single-object document,
        // and only in a popup or the full edit menu. From the plain edit menu it is always
        // offered.
        boolean disableFlip = doc.getObjectCount() <= 1
                && (mainmol.isEmpty() || mainmol.isAtom())
                && (popup || addEditAddRemove);

        if (!disableTrf3DMove) {
            int fl = popup ? 44 : 0;
            selectionMoveActions.addTo(menu, 0, fl | 0x80);
        } else if (addEditAddRemove) {
            addTransformViewMenuItems(menu, popup, null);
        }

        if (!disableFlip) {
            // A separator is added only between two groups that are both present.
            if (disableTrf3DMove && addEditAddRemove) {
                menu.addSeparator();
            }
            addEditFlipMenu(menu, popup, null);
        }

        if (!disableTrf3DMove && addEditAddRemove) {
            if (!disableFlip) {
                menu.addSeparator();
            }
            addTransformViewMenuItems(menu, popup, null);
        }
    }

    public void makeFileMenu(JMenuBar jmb) {
        JMenu menu = createMenu("file");
        jmb.add(menu);
        newAction.addTo(menu, 0);
        openAction.addTo(menu, 0);
        closeAction.addTo(menu, 0);
        menu.addSeparator();
        saveAction.addTo(menu, 0);
        saveAsAction.addTo(menu, 0);
        addSaveImageMenu(menu, null);
        menu.addSeparator();
        documentSettingsAction.addTo(menu, 0);
        printAction.addTo(menu, 0);
    }

    public void makeEditMenu(JMenuBar jmb, boolean addEditAddRemove) {
        JMenu menu = createMenu("edit");
        jmb.add(menu);
        undoAction.addTo(menu, 0);
        redoAction.addTo(menu, 0);
        menu.addSeparator();
        addClipboardMenuItems(menu, false, addEditAddRemove, null);
        menu.addSeparator();

        JMenu transformMenu = createTransformMenu(false);
        menu.add(transformMenu);
        addTransformMenuItems(transformMenu, false, false);
        if (addEditAddRemove) {
            addEditCleanMenu(menu, false, null);
        }
        if (addEditAddRemove) {
            menu.add(new JSeparator());
            addEditAddMenu(menu, false, null);
            addEditRemoveMenu(menu, false, null);
            menu.add(new JSeparator());
            addEditBondsMenu(menu, false, null);
            JMenu sgroupMenu = addEditSgroupMenu(menu, false, null);
            editSgroupMenu = sgroupMenu;
            // Group creation goes to the top of the submenu, and a separator at index 1 sets it
            // apart. Ungroup is appended at the end after its own separator.
            groupCreateAction.insertTo(sgroupMenu, 0, 16);
            sgroupMenu.insertSeparator(1);
            sgroupMenu.addSeparator();
            sgroupUngroupAction.addTo(sgroupMenu, 0);

            JMenu reactionMenu = SwingUtil.createMenu(RESOURCES, "reactionMenuLabel", true);
            menu.add(reactionMenu);
            addEditReactionMenuItems(reactionMenu, false);
            addEditAttributesMenu(menu, false, null);
        }

        getFormatMoleculeAction().addTo(menu, 0);

        menu.add(new JSeparator());
        getEditSourceAction().addTo(menu, 0);
        menu.addSeparator();
        getEditPreferencesAction().addTo(menu, 0);

        // The canvas may not exist yet, in which case its edit menu update is skipped.
        if (sketchCanvas != null) {
            sketchCanvas.updateEditMenu();
        }
    }

    void addClipboardMenuItems(Container menu, boolean popup,
            boolean addCopySmiles, Object target) {
        int fl = popup ? 44 : 0;

        MolEditor ed = getEditor();
        MDocument doc = ed.getSelectionDocument();
        MoleculeGraph mainmol = doc.getMainMoleculeGraph();

        getCopyAction().addTo(menu, fl, target);
        // From the menu bar, copying as SMILES is offered whenever addCopySmiles is set. In a
        // popup it also needs a simple molecule or a full selection, and a non-empty main
        // molecule.
        if (addCopySmiles
                && (!popup || (doc.isSimpleMolecule() || ed.isAllSelected())
                        && !mainmol.isEmpty())) {
            getCopySMILESAction().addTo(menu, fl, target);
        }
        cutAction.addTo(menu, fl, target);
        // In a popup, paste and select all are offered only when nothing is selected.
        if (!popup || doc.isEmpty()) {
            getPasteAction().addTo(menu, fl, target);
        }
        if (!popup || doc.isEmpty()) {
            selectAllAction.addTo(menu, fl, target);
        }
    }

    private void createMButtonPainter(Molecule mol, Dimension dim) {
        // A separate common object is built, so display options changed later on the button
        // painter do not reach the panel's own painter.
        MolPainterCommon par = new MolPainterCommon();
        par.setDispopts(painterCommon.getDispopts());
        MolPainter ph = new MolPainter(par);
        ph.setAtomSize(getUserSettings().getAtomSize());
        if (mol != null) {
            ph.setBoundsFor(mol, false);
        }
        if (dim != null) {
            // When a size is given, the painter is scaled so the molecule fills it.
            ph.setScreen(dim);
            ph.setScale(ph.maxScale(dim));
        }
        mpainter = ph;
    }

    /**
     * Copies the current selection in the text box (if any).
     * 
     * @return <code>true</code> if something has been copied into the clipboard
     */
    private boolean copyInTextBox() {
        // A null result means there is no text selection, so nothing is copied and false is
        // returned.
        String txtStr = keyboardInput.getTemporaryTextClipboardContents();
        if (txtStr != null) {
            StringSelection sel = new StringSelection(txtStr);
            getMClipboard().setContents(sel, null);
            return true;
        }
        return false;
    }

    /**
     * Pastes the current selection into a text box
     * 
     * @param tbox
     *            a textbox
     * @return <code>true</code> if something has been pasted from the clipboard
     */
    private boolean pasteInTextBox(MTextBox tbox) {
        // A null text box returns false without touching the canvas.
        if (tbox != null) {
            CallbackIface molSelection = (CallbackIface) MarvinModule
                    .load("common.swing.MolSelection", this);
            String txt = (String) molSelection.callback("pasteString",
                    new Object[] { new Integer(getDebug()), this });
            if (txt != null) {
                tbox.addString(txt);
                // The pasted text is recorded in the undo history before the repaint.
                getEditor().historize();
                sketchCanvas.repaint();
                return true;
            }
            // If the clipboard gave no text, the canvas is reset and false is returned.
            sketchCanvas.reset();
        }
        return false;
    }

    /**
     * Adjust current scale to zoom molecule to the sketch area.
     */
    public void autoScale() {
        // The button painter is built once, on first use.
        if (mpainter == null) {
            createMButtonPainter(null, null);
            MolPainterCommon c = mpainter.getCommon();
            // This flag is added only when 3D atom symbols are hidden.
            if (!c.isAtomSymbolsVisible3D()) {
                c.setDispopts(c.getDispopts() | 0x400);
            }
            c.setImplicitH("all");
        }
        Molecule mol;
        mol = sketchCanvas.getMol();
        Dimension dim = sketchCanvas.getSize();
        // A canvas that has not been laid out yet has zero area. It is left as is, so subtracting
        // the scrollbar extent cannot make its size negative.
        if (dim.width * dim.height > 0) {
            dim.width -= getScrollbarExt();
            dim.height -= getScrollbarExt();
        }

        MolEditor editor = getEditor();
        // The button painter above is created even when there is no molecule, so later calls find
        // it in place. Without a molecule the scale and scrollbars are left untouched.
        if (mol == null) {
            return;
        }
        if (mol.getGraphUnion().getAtomCount() > 0) {
            mpainter.setBoundsFor(mol, false);
            if (editor.isMultipageEnabled()) {
                Dimension rect = mpainter.calcMolMultipageBoundingRectangle(editor.getDocument());
                setMaxScale(dim, rect);
            } else {
                setScale(mpainter.maxScale(dim));
            }
        } else {
            // With no atoms, the scale only changes in multipage mode, where the page rectangle is
            // fitted. Otherwise the current scale is kept.
            if (editor.isMultipageEnabled()) {
                Dimension rect = mpainter.calcMolMultipageRectangle(editor.getDocument());
                setMaxScale(dim, rect);
            }
        }
        // The flag is cleared before the scrollbars are recomputed for the new scale.
        scrlpos = false;
        setScrollbars();
    }

    /**
     * Fits rect into dim by the tighter axis, then enlarges by 1.54. For example, dim 800x600 and
     * rect 400x400 give ratios 2.0 and 1.5, so the scale is 1.54 * 1.5 = 2.31.
     */
    private void setMaxScale(Dimension dim, Dimension rect) {
        double xy = (double) dim.width / rect.width;
        double yy = (double) dim.height / rect.height;
        // The smaller ratio wins, so the rectangle fits both ways.
        xy = (xy > yy) ? yy : xy;
        // nifty little scaleFactor... 1.54
        setScale(1.54 * xy);
    }

    /**
     * Runs the 2D wedge bond cleaning on the current molecule.
     */
    protected void clean2dWedgeBonds() {
        clean2dWedgeBonds(0, getMol());
    }

    /**
     * Runs the 3D conformation cleaning on the current molecule.
     */
    protected void clean3dSelConf() {
        clean3dSelConf(0, getMol());
    }

    public void updateConformerGrinvCC(Molecule mol) {
        calcConformersUpdateGrinvCC(mol);
    }

    private void initActions() {
        newAction = new MAction("new", GRESOURCES.getString("new"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_DELETE));
        openAction = new MAction("open", GRESOURCES.getString("open"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_O));
        closeAction = new MAction("close", GRESOURCES.getString("close"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_W));
        // Close is available only when not running inside an applet.
        closeAction.setEnabled(applet == null);
        saveAction = new MAction("save", GRESOURCES.getString("save"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_S));
        // Save As uses the platform menu shortcut key plus Shift.
        saveAsAction = new MAction("saveAs", GRESOURCES.getString("saveAs"),
                KeyStroke.getKeyStroke(KeyEvent.VK_S,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK));
        printAction = new MAction("print", GRESOURCES.getString("print"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_P));

        undoAction = new MAction("undo", GRESOURCES.getString("undo"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_Z));
        redoAction = new MAction("redo", GRESOURCES.getString("redo"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_Y));

        // Cut has two strokes: command+X and Shift+Delete.
        cutAction = createAction("cut", GRESOURCES.getString("cut"),
                new KeyStroke[] {
                        SwingUtil.getCommandKeyStroke(KeyEvent.VK_X),
                        KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,
                                KeyEvent.SHIFT_MASK) });

        selectAllAction = new MAction("selectAll",
                GRESOURCES.getString("selectAll"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_A));
        hflipAction = new MAction("hflip",
                RESOURCES.getString("flipHorizontalLabel"));
        vflipAction = new MAction("vflip",
                RESOURCES.getString("flipVerticalLabel"));
        groupCreateAction = new MAction("createGroup",
                RESOURCES.getString("groupCreateLabel"));
        sgroupExpandAction = new MAction("expandSgroup",
                RESOURCES.getString("sgroupExpandLabel"));
        sgroupContractAction = new MAction("contractSgroup",
                RESOURCES.getString("sgroupContractLabel"));
        sgroupUngroupAction = new MAction("ungroupSgroup",
                RESOURCES.getString("sgroupUngroupLabel"));
        sgroupRemoveAction = new MAction("removeSgroup",
                RESOURCES.getString("sgroupRemoveLabel"));
        attachDataAction = new MAction("attachData",
                RESOURCES.getString("attachDataLabel"));
        editDataAction = new MAction("editData",
                RESOURCES.getString("editDataLabel"));
        deleteDataAction = new MAction("deleteData",
                RESOURCES.getString("deleteDataLabel"));
        formatAction = new MAction("format",
                RESOURCES.getString("formatLabel"));
        formatMoleculeAction = new MAction("formatMolecule",
                RESOURCES.getString("formatMoleculeLabel"));
        mapAtomsAction = new MAction("mapAtoms",
                RESOURCES.getString("mapAtomsLabel"));
        unmapAtomsAction = new MAction("unmapAtoms",
                RESOURCES.getString("mapAtomsLabel"));
        reactionGroupFragsAction = new MAction("reactionGroupFrags",
                RESOURCES.getString("reactionGroupFragsLabel"));
        attributeAbscAction = new MAction("absc",
                RESOURCES.getString("attributeAbscLabel"));
        deleteAbscAction = new MAction("delabsc",
                RESOURCES.getString("attributeAbscLabel"));
        attributeRlogicAction = new MAction("rlogic",
                RESOURCES.getString("attributeRlogicLabel"));
        openMView2dAction = new MAction("openMView2D",
                RESOURCES.getString("openMView2dLabel"));
        openMView3dAction = new MAction("openMView3D",
                RESOURCES.getString("openMView3dLabel"));
        windowSketcherAction = new ToggleButtonAction("detachMode",
                RESOURCES.getString("windowSketcherLabel"));
        windowMoreAction = new ToggleButtonAction("moreVisible",
                RESOURCES.getString("windowMoreLabel"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_M));
        toolbarVisibleAction = new ToggleButtonAction("toolbarVisible",
                RESOURCES.getString("toolbarVisibleLabel"));
        // The toolbar starts out visible, so its toggle starts selected.
        toolbarVisibleAction.setSelected(true);

        selectionMoveActions = new ToggleButtonActionGroup("selectionMove",
                new String[] { "selectionMoveTranslate", "selectionMoveRotZ",
                        "selectionMoveRot3D" },
                MStringTokenizer.getStringArrayRC("selectionMoveLabels",
                        RESOURCES));
        selectionMoveActions.setAccelerator(0,
                KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 0));
        selectionMoveActions.setAccelerator(1,
                KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 0));
        selectionMoveActions.setAccelerator(2,
                KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 0));

        documentSettingsAction = new MAction("documentSettings", GRESOURCES.getString("documentSettings"),
                null);

        fitPageWidthAction = new MAction("fitPageWidth", GRESOURCES.getString("fitPageWidth"),
                null);
        fitPageHeightAction = new MAction("fitPageHeight", GRESOURCES.getString("fitPageHeight"),
                null);
        fitPageAction = new MAction("fitPage", GRESOURCES.getString("fitPage"),
                null);
        previousPageAction = new MAction("previousPage", GRESOURCES.getString("previousPage"),
                null);
        nextPageAction = new MAction("nextPage", GRESOURCES.getString("nextPage"),
                null);
        firstPageAction = new MAction("firstPage", GRESOURCES.getString("firstPage"),
                null);
        lastPageAction = new MAction("lastPage", GRESOURCES.getString("lastPage"),
                null);
        goToPageFromMenuAction = new MAction("goToPageFromMenu", GRESOURCES.getString("goToPageFromMenu"),
                null);
        fitAction = new MAction("fit", GRESOURCES.getString("fit"),
                null);
    }

    private void initTransient() {
        // Java serialization does not restore transient fields, so the lock has to be rebuilt here
        // after an object is read back.
        abbrevGroupLock = new Object();
    }

    private MAction newAction;

    private MAction openAction;

    private MAction closeAction;

    private MAction saveAction;

    private MAction saveAsAction;

    private MAction printAction;

    private MAction undoAction;

    private MAction redoAction;

    private MAction cutAction;

    private MAction selectAllAction;

    private MAction hflipAction;

    private MAction vflipAction;

    private MAction attributeAbscAction;

    private MAction deleteAbscAction;

    private MAction attributeRlogicAction;

    private MAction groupCreateAction;

    private MAction attachDataAction;

    private MAction editDataAction;

    private MAction deleteDataAction;

    private MAction formatAction;

    private MAction formatMoleculeAction;

    private MAction documentSettingsAction;

    private MAction fitPageWidthAction;

    private MAction fitPageHeightAction;

    private MAction fitPageAction;

    private MAction fitAction;

    private MAction previousPageAction;

    private MAction nextPageAction;

    private MAction firstPageAction;

    private MAction lastPageAction;

    private MAction goToPageFromMenuAction;

    private MAction sgroupExpandAction;

    private MAction sgroupContractAction;

    private MAction sgroupUngroupAction;

    private MAction sgroupRemoveAction;

    private MAction mapAtomsAction;

    private MAction unmapAtomsAction;

    private MAction reactionGroupFragsAction;

    private ToggleButtonAction windowSketcherAction;

    private ToggleButtonAction windowMoreAction;

    private ToggleButtonAction toolbarVisibleAction;

    private MAction openMView2dAction;

    private MAction openMView3dAction;

    private ToggleButtonActionGroup selectionMoveActions;
}
