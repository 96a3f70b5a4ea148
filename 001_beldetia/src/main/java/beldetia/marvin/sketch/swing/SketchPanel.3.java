package beldetia.marvin.sketch.swing;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.common.swing.ToggleButtonActionGroup;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SelectSM;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.TemplateSet;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuListener;

public class SketchPanel extends MolPanel implements MouseListener, ActionListener, AdjustmentListener, ComponentListener, WindowListener, MenuListener {
    private ToggleButtonActionGroup selectionMoveActions;
    private SketchCanvas sketchCanvas = null;
    private transient KeyboardInput keyboardInput;
    /** Large template handler */
    private TemplateSetHandler largeTmplHandler = null;

    JCheckBoxMenuItem[] tmplCheckBoxMenuItems;
    ReactionButton reactionButton;

    private boolean scrlpos;
    private CallbackIface rlogicDialog = null;
    private CallbackIface groupCreationDialogHandler = null;
    private CallbackIface attachDataDialogHandler = null;

    /**
     * Last event whose source was a menu item or an Action; it is passed on to the canvas for
     * radio-button menu items.
     */
    private transient ActionEvent lastAction = null;

    /**
     * Dispatches on the action command; the hourglass started here is ended in the finally block
     * below.
     */
    public void actionPerformed(ActionEvent aEvent) {
        Object obj = aEvent.getSource();
        if (obj instanceof JMenuItem || obj instanceof Action) {
            lastAction = aEvent;
        }
        MAction action = obj instanceof MAction ? (MAction) obj : null;

        PointedObject pob = null;
        MolAtom at = null;
        MolBond bnd = null;
        Sgroup sgroup = null;

        MolEditor editor = sketchCanvas.getEditor();
        Molecule mol = editor.getMol();
        int selectionParts = 0;

        if (editor.hasSelection()) {
            // With a selection, mol is the selected part; the "pov" image export and the peptide
            // format reset use this mol, not the whole molecule.
            mol = editor.getMolSelection();
            selectionParts = 131073;
        }

        // A target carried by the MAction takes precedence over the object the editor remembers
        // for its menu.
        pob = (action == null) ? null : (PointedObject) action.getCurrentTarget();
        if (pob == null) {
            pob = editor.getObjectForMenu();
        }

        if (pob != null) {
            if (pob instanceof AtomPO) {
                at = ((AtomPO) pob).getAtom();
                // An atom that stands for a contracted Sgroup also yields that Sgroup, so the
                // Sgroup commands act on it.
                if (at instanceof SgroupAtom) {
                    sgroup = ((SgroupAtom) at).getSgroup();
                }
            } else if (pob instanceof BondPO) {
                bnd = ((BondPO) pob).getBond();
            } else if (pob instanceof SgroupPO) {
                sgroup = ((SgroupPO) pob).getSgroup();
            }
        }

        beginHourglass();
        super.actionPerformed(aEvent);

        try {
            String cmd = aEvent.getActionCommand();
            // A null command becomes "", which matches none of the string tests below instead of
            // throwing.
            if (cmd == null) {
                cmd = "";
            }
            CallbackIface iface = null;

            // The dialog module is loaded once and kept in the field, so later calls reuse the
            // same instance.
            if (cmd.equals("rlogic")) {
                iface = this.rlogicDialog;
                if (iface == null) {
                    iface = (CallbackIface) MarvinModule.load("sketch.swing.RlogicDialog", this);
                    iface.callback("setSketchPanel", this);
                    this.rlogicDialog = iface;
                }
                iface.callback("show", editor.getMol());
            } else if (cmd.equals("undo")) {
                // Undo and redo run under the panel lock.
                synchronized (getMolPanelLock()) {
                    sketchCanvas.undo();
                }
            } else if (cmd.equals("redo")) {
                synchronized (getMolPanelLock()) {
                    sketchCanvas.redo();
                }
            } else if (cmd.equals("new")) {
                editor.edit(19);
                editor.edit(13, false);
                MDocument doc = editor.getDocument();
                if (doc != null) {
                    PageSettings pageSettings = doc.getPageSettings();
                    Molecule docMol = editor.getMol();
                    if (docMol != null) {
                        docMol.setName("");
                    }
                    // The page settings are reset only for a multi-page document; the document
                    // name is cleared either way.
                    if (pageSettings.isMultiPageEnabled()) {
                        pageSettings.reset();
                        updateStatusBarSettings(pageSettings);
                    }
                }
                sketchCanvas.repaint();

                mbuttonfit();
                updateControls();
            } else if (cmd.equals("close")) {
                if (!isExitCanceled()) {
                    setWinmode(false);
                }
            } else if (cmd.equals("open")) {
                openMolfile(null, null);
            } else if (cmd.equals("save") || cmd.equals("saveAs")) {
                saveMolfile(null, null, cmd, editor.getMol(), editor.getPainter(), false);
            } else if (cmd.startsWith("saveimg") || cmd.startsWith("postimg")) {
                // Both prefixes "saveimg" and "postimg" are 7 characters, so the rest is the
                // format, lowercased; for example "saveimgPNG" gives "png" in save mode.
                String format = cmd.substring(7).toLowerCase();
                String mode = cmd.startsWith("saveimg") ? "save" : "post";
                if (format.equals("pov")) {
                    showSaveImageDialog(mol, null, "pov", mode, null, 0.0, null, null);
                } else {
                    sketchCanvas.saveImage(format, mode);
                }
            } else if (cmd.equals("print")) {
                try {
                    (new Thread("MolPanelPrintJob") {
                        public void run() {
                            printMolPanel();
                        }
                    }).start();
                } finally {
                    beginHourglass();
                }
            } else if (cmd.equals("selectAll")) {
                synchronized (getMolPanelLock()) {
                    pressButton(new SelectSM(getEditor()), false);
                    sketchCanvas.selectAll();
                }
                updateSketcherMenus();
            } else if (cmd.equals("cut") || cmd.startsWith("copy")) {
                int clipOp;
                if (cmd.equals("cut")) {
                    clipOp = 3;
                } else if (cmd.equals("copyOle")) {
                    clipOp = 4;
                } else if (cmd.equals("copySMILES")) {
                    clipOp = 2;
                } else {
                    clipOp = 1;
                }
                clipboardOp(clipOp);
            } else if (cmd.equals("paste")) {
                paste();
            } else if (cmd.equals("source")) {
                editSource(editor.getDocument(), 0, editor.getPainter());
            } else if (cmd.equals("clean2d") || cmd.equals("clean3d")) {
                cleanActionPerformed(cmd, 0);
            } else if (cmd.startsWith("clean2d-")) {
                cleanActionPerformed("clean2d", 0);
            } else if (cmd.startsWith("clean3d-")) {
                cleanActionPerformed("clean3d", 0);
            } else if (cmd.equals("clean2dWedgeBonds")) {
                clean2dWedgeBonds();
            } else if (cmd.equals("clean3dSelConf")) {
                clean3dSelConf();
            } else if (cmd.equals("hflip")) {
                editor.edit(16);
                sketchCanvas.repaint();
                mbuttonfit();
            } else if (cmd.equals("vflip")) {
                editor.edit(17);
                sketchCanvas.repaint();
                mbuttonfit();
            } else if (cmd.startsWith("aromatize")) {
                sketchCanvas.aromatize(getUserSettings().getAromatizeMethod());
            } else if (cmd.equals("dearomatize")) {
                sketchCanvas.dearomatize();
            } else if (cmd.equals("regenBonds")) {
                startTimer("regenBonds0");
            } else if (cmd.equals("hydrogenize")) {
                sketchCanvas.hydrogenize(11, true);
            } else if (cmd.equals("dehydrogenize")) {
                sketchCanvas.hydrogenize(11, false);
            } else if (cmd.equals("mapAtoms")) {
                sketchCanvas.mapAtoms();
            } else if (cmd.equals("unmapAtoms")) {
                sketchCanvas.unmapAtoms();
            } else if (cmd.equals("reactionGroupFrags")) {
                editor.edit(15, reactionButton.getIndex());
            } else if (cmd.equals("createGroup")) {
                iface = this.groupCreationDialogHandler;
                if (iface == null) {
                    iface = (CallbackIface) MarvinModule.load("sketch.swing.GroupCreationDialog", this);
                    iface.callback("setSketchPanel", this);
                    this.groupCreationDialogHandler = iface;
                }
                iface.callback("show", editor.getMol());
            } else if (cmd.startsWith("abbrevgroup.")) {
                selectAbbrevGroup(cmd.substring(12));
                editor.copyDefaultSetColor();
            } else if (cmd.equals("expandSgroup") ||
                    cmd.equals("contractSgroup") ||
                    cmd.equals("ungroupSgroup") ||
                    cmd.equals("removeSgroup")) {

                if (sgroup != null) {
                    // The index is taken in the whole molecule, not in the selection held by mol.
                    int idx = editor.getMol().indexOf(sgroup);
                    if (cmd.equals("contractSgroup")) {
                        editor.edit(17, idx);
                    } else if (cmd.equals("expandSgroup")) {
                        editor.edit(18, idx);
                    } else if (cmd.equals("ungroupSgroup")) {
                        editor.edit(19, idx);
                    } else if (cmd.equals("removeSgroup")) {
                        editor.edit(20, idx);
                    }
                } else if (cmd.equals("ungroupSgroup")) {
                    editor.edit(22);
                    // Only the ungroup of the whole selection resets a peptide input format to
                    // "mrv".
                    if (mol.getInputFormat().startsWith("peptide")) {
                        mol.setInputFormat("mrv");
                    }
                } else {
                    // Without a pointed Sgroup, contract and remove both fall through to the same
                    // edit code, 20.
                    editor.edit(cmd.equals("expandSgroup") ? 21 : 20);
                }

                updateSketcherMenus();
                sketchCanvas.repaint();
                setScrollbars();
                mbuttonfit();
            } else if (cmd.equals("attachData")) {
                iface = this.attachDataDialogHandler;
                if (iface == null) {
                    iface = (CallbackIface) MarvinModule.load("sketch.swing.AttachDataDialog", this);
                    iface.callback("setSketchPanel", this);
                    this.attachDataDialogHandler = iface;
                }
                // Attach and edit share one cached dialog; attach clears the data Sgroup and
                // passes action 12, while edit passes the current data Sgroup and action 13.
                iface.callback("setDataSgroup", null);
                iface.callback("setEditorAction", new Integer(12));
                iface.callback("show", editor.getMol());
            } else if (cmd.equals("editData")) {
                iface = this.attachDataDialogHandler;
                if (iface == null) {
                    iface = (CallbackIface) MarvinModule.load("sketch.swing.AttachDataDialog", this);
                    iface.callback("setSketchPanel", this);
                    this.attachDataDialogHandler = iface;
                }
                iface.callback("setDataSgroup", editor.getDataSgroupObject());
                iface.callback("setEditorAction", new Integer(13));
                iface.callback("show", editor.getMol());
            } else if (cmd.equals("deleteData")) {
                DataSgroup dsgroup = editor.getDataSgroupObject();
                if (dsgroup != null) {
                    editor.edit(19, editor.getMol().indexOf(dsgroup));
                    updateSketcherMenus();
                    sketchCanvas.repaint();
                }
            } else if (cmd.equals("formatMolecule")) {
                // The target is the selection when it is not empty, otherwise the atom or bond
                // under the popup; any other pointed object leaves it null.
                Object mov = null;
                SelectionMolecule mcurrsel = editor.getSelectionMolecule();

                if (mcurrsel.isEmpty()) {
                    PointedObject o = getCanvas().getObjectForPopup();
                    if (o == null) {
                        // mov stays null
                    } else {
                        if (o instanceof AtomPO) {
                            mov = ((AtomPO) o).getAtom();
                        } else if (o instanceof BondPO) {
                            mov = ((BondPO) o).getBond();
                        }
                    }
                } else {
                    mov = mcurrsel;
                }

                // Unlike the dialogs above, this one is loaded anew on every call.
                iface = (CallbackIface) MarvinModule.load("sketch.swing.FormatMoleculeDialog", this);
                iface.callback("setSketchPanel", this);
                iface.callback("setMolecule", mov);
                iface.callback("show", null);
                repaint();
            } else if (cmd.equals("format")) {
                Object mov = null;
                SelectionMolecule mcurrsel = editor.getSelectionMolecule();
                if (mcurrsel.isEmpty()) {
                    PointedObject o = getCanvas().getObjectForPopup();
                    if (o == null) {
                        // mov stays null
                    } else {
                        if (o instanceof AtomPO) {
                            mov = ((AtomPO) o).getAtom();
                        } else if (o instanceof BondPO) {
                            mov = ((BondPO) o).getBond();
                        }
                    }
                } else {
                    mov = mcurrsel;
                }

                MObject[] sel = editor.getSelectedMObjects();
                // The dialog opens only when objects are selected, but the panel is repainted
                // either way.
                if (sel.length != 0) {
                    iface = (CallbackIface) MarvinModule.load("sketch.swing.FormatDialog", this);
                    if (iface != null) {
                        iface.callback("setSketchPanel", this);
                        iface.callback("setMObjects", sel);
                        iface.callback("setMolecule", mov);
                        iface.callback("show", null);
                    }
                }
                repaint();
            } else if (cmd.equals("absc")) {
                editor.edit(13, true);
                updateControls();
            } else if (cmd.equals("delabsc")) {
                editor.edit(13, false);
                updateControls();
            } else if (cmd.startsWith("openMView")) {
                // Passes true only when the command ends with "3D".
                setMarvinViewVisible(cmd.endsWith("3D"));
            } else if (cmd.equals("openMSpace")) {
                try {
                    openMSpace();
                } catch (Throwable t) {
                    error("Error opening MarvinSpace", t);
                }
            } else if (cmd.startsWith("plugin_")) {
                pluginActionPerformed(cmd, 0);
            } else {
                String modulename;
                // A command naming a plugged module switches the sketch mode, and this check comes
                // before the toggle and menu branches.
                if ((modulename = getMObjectPlugger().getModuleName(cmd)) != null) {
                    setSketchMode(editor.loadSM(modulename, this), false, false, false,
                            true);
                } else if (cmd.endsWith("LookAndFeel")) {
                    // nothing to do for look-and-feel commands
                } else if (obj instanceof ToggleButtonAction) {
                    boolean selected = ((ToggleButtonAction) obj).isSelected();
                    if (cmd.equals("moreVisible")) {
                        synchronized (getMolPanelLock()) {
                            setMoreVisible0(selected);
                        }
                        // Returning early skips the selection-move and template steps below, but
                        // the finally block still ends the hourglass.
                        return;
                    } else if (cmd.equals("toolbarVisible")) {
                        setToolbarVisible0(selected);
                    } else if (cmd.equals("detachMode")) {
                        synchronized (getMolPanelLock()) {
                            // Window mode, button mode and detach state are changed together under
                            // the panel lock.
                            setWinmode(selected);
                            setButtonmode(selected);
                            // The parent is validated so its layout reflects the new window and
                            // button modes.
                            Container parent = getParent();
                            if (parent != null) {
                                parent.validate();
                            }
                            if (applet != null) {
                                JMenuBar menubar = applet.getJMenuBar();
                                if (menubar != null) {
                                    menubar.repaint();
                                }
                            }
                            setDetached0(selected);
                            sketchCanvas.updateEditMenu();
                        }
                    }
                } else if (obj instanceof JRadioButtonMenuItem) {
                    try {
                        // The radio item is a menu item, so lastAction holds this same event when
                        // it is forwarded to the canvas.
                        sketchCanvas.actionPerformed(lastAction);
                    } catch (java.lang.ClassCastException x) {
                        // ignored
                    }
                } else if (cmd.equals("documentSettings")) {
                    iface = (CallbackIface) MarvinModule.load("common.swing.DocumentSettings", this);
                    if (iface != null) {
                        iface.callback("setDocument", editor.getDocument());
                        iface.callback("setSketchPanel", this);
                        iface.callback("setSketchCanvas", sketchCanvas);
                        iface.callback("show", null);
                    }
                } else if (cmd.equals("fitPageWidth")) {
                    fitPageWidth(editor.getDocument().getPageSettings());
                } else if (cmd.equals("fitPageHeight")) {
                    fitPageHeight(editor.getDocument().getPageSettings());
                } else if (cmd.equals("fitPage")) {
                    fitPage(editor.getDocument().getPageSettings());
                } else if (cmd.equals("previousPage")) {
                    previousPage(editor.getDocument().getPageSettings());
                } else if (cmd.equals("nextPage")) {
                    nextPage(editor.getDocument().getPageSettings());
                } else if (cmd.equals("firstPage")) {
                    firstPage(editor.getDocument().getPageSettings());
                } else if (cmd.equals("lastPage")) {
                    lastPage(editor.getDocument().getPageSettings());
                } else if (cmd.equals("goToPage")) {
                    goToPage(editor.getDocument().getPageSettings());
                } else if (cmd.equals("goToPageFromMenu")) {
                    iface = (CallbackIface) MarvinModule.load("common.swing.IntegerDialog", this);
                    if (iface != null) {
                        iface.callback("setDocument", editor.getDocument());
                        iface.callback("setSketchPanel", this);
                        iface.callback("setSketchCanvas", sketchCanvas);
                        iface.callback("show", null);
                    }
                } else if (cmd.equals("resetView")) {
                    resetView();
                } else if (cmd.equals("fit")) {
                    iface = (CallbackIface) MarvinModule.load("common.swing.Fit", this);
                    if (iface != null) {
                        iface.callback("setSketchPanel", this);
                        iface.callback("show", null);
                    }
                }
            }
            // This runs after the dispatch chain whatever branch matched, so any command starting
            // with "selectionMove" also updates the move mode.
            if (cmd.startsWith("selectionMove")) {
                setSelectionMoveMode();
            }

            // Called for every event; it does nothing unless the source is one of the template
            // check box items.
            templateMenuAction(obj);
        } catch (SecurityException x) {
            // Security exceptions from any command are reported as a firewall error.
            firewallError(x, null);
        } finally {
            endHourglass();
        }
    }

    private void resetView() {
        MolEditor editor = sketchCanvas.getEditor();
        MDocument doc = editor.getDocument();
        // The selected page is remembered before the reset and restored afterwards; page 0 is used
        // when multi-page is off.
        int selpage = 0;
        if (editor.isMultipageEnabled()) {
            PageSettings pageSettings = doc.getPageSettings();
            selpage = pageSettings.getSelectedPage();
        }
        MolPainter painter = editor.getPainter();
        painter.resetMolPainter();
        sketchCanvas.reset();
        keyboardInput.clear();
        backToSketching(true);
        painter.setBoundsFor(doc);
        autoScale();
        // The fixed scale set here replaces the one autoScale chose.
        setScale(26.4);
        // The flag is cleared before setScrollbars runs.
        scrlpos = false;
        setScrollbars();
        if (editor.isMultipageEnabled()) {
            // The page is fitted both before and after the selected page is restored.
            fitPage(doc.getPageSettings());
            doc.getPageSettings().setSelectedPage(selpage);
            fitPage(doc.getPageSettings());
        }
    }

    private void openMSpace() throws Exception {
        CallbackIface msv = loadMSpaceViewer();
        JDialog dialog = getMSpaceDialog(msv);
        msv.callback("setSketchPanel", this);

        dialog.setVisible(true);
        // The viewer receives a clone of the canvas molecule; an Exception it returns is rethrown
        // to the caller.
        Object ret = msv.callback("addMoleculeToEmptyCell", sketchCanvas.getMol().cloneMolecule());
        if (ret != null && ret instanceof Exception) {
            throw (Exception) ret;
        }

    }

    private void setSelectionMoveMode() {
        MolEditor editor = getEditor();
        int mode = 0;
        int idx = selectionMoveActions.getSelectedIndex();
        // Selected indexes 0, 1 and 2 map to move modes 1, 2 and 3; any other index leaves mode 0
        // and nothing changes.
        if (idx == 0) {
            mode = 1;
        } else if (idx == 1) {
            mode = 2;
        } else if (idx == 2) {
            mode = 3;
        }
        if (mode != 0) {
            backToSketching(false);
            editor.setMoveMode(mode, true);
            sketchCanvas.repaint();
        }
    }

    private void templateMenuAction(Object obj) {
        synchronized (getMolPanelLock()) {
            // Assumes tmplCheckBoxMenuItems and tmplcards have at least one entry for each
            // template set.
            int nr = largeTmplHandler.getSetCount();

            for (int i = 0; i < nr; i++) {
                if (obj == tmplCheckBoxMenuItems[i]) {
                    TemplateSet tmplSet = largeTmplHandler.getSet(i);
                    if (((JCheckBoxMenuItem) obj).getState()) {
                        // A set whose card has no components is loaded here; a set already loaded
                        // only has its panel shown again.
                        if (largeTmplHandler.tmplcards[i].getComponentCount() == 0) {
                            // The loader id is 0x10100 plus the set index; for example set 2 gives
                            // 0x10102 (65794).
                            startLoader(tmplSet.getPath(), null, 1 * 0x10100 + i, false);
                        } else {
                            changeTmplPanel(i, false);
                        }
                    } else {
                        tmplSet.getFrameCBI().callback("hide", null);
                    }
                    // Only the first matching item is handled.
                    break;
                }
            }
        }
    }

    /**
     * Returns the set of template molecules displayed on this panel as a
     * molecule array.
     *
     * @param tmplPanel the panel which contains the template buttons.
     */
    public Molecule[] getTemplateMolecules(JPanel tmplPanel) {
        // The first pass counts the template buttons so the array has exactly that length; other
        // components are skipped.
        int nr = 0;
        for (int i = 0; i < tmplPanel.getComponentCount(); i++) {
            if (tmplPanel.getComponent(i) instanceof TemplateButton) {
                nr++;
            }
        }
        // An empty panel or one without template buttons gives an empty array; for example 5
        // components holding 3 buttons give 3 molecules in component order.
        Molecule[] ret = new Molecule[nr];
        int j = 0;
        for (int i = 0; i < tmplPanel.getComponentCount(); i++) {
            Component comp = tmplPanel.getComponent(i);
            if (comp instanceof TemplateButton) {
                TemplateButton button = (TemplateButton) comp;
                ret[j++] = button.getMol();
            }
        }
        return ret;
    }
}
