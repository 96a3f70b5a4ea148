package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.common.swing.ToggleButtonActionGroup;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.TemplateSet;
import beldetia.marvin.util.CallbackIface;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.MenuListener;

public class SketchPanel extends MolPanel
 implements MouseListener, ActionListener, AdjustmentListener, ComponentListener, WindowListener, MenuListener {
    public static final ResourceBundle RESOURCES;

    private MAction newAction;
    private MAction openAction;
    private MAction closeAction;
    private MAction saveAction;
    private MAction saveAsAction;
    private MAction printAction;
    private MAction cutAction;

    private MAction undoAction;
    private MAction redoAction;

    private MAction selectAllAction;

    private MAction attributeAbscAction;
    private MAction deleteAbscAction;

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

    private ToggleButtonAction windowSketcherAction;
    private ToggleButtonAction windowMoreAction;

    private MAction vflipAction;
    private MAction hflipAction;

    private MAction attributeRlogicAction;

    private MAction reactionGroupFragsAction;
    private MAction[] mObjectActions = null;

    private MAction openMView2dAction;
    private MAction openMView3dAction;

    private ToggleButtonAction toolbarVisibleAction;
    private ToggleButtonActionGroup selectionMoveActions;

    private SketchCanvas sketchCanvas = null;

    private boolean undetachByX = true;//closing the detached frame also returns to button mode
    private JFrame mframe = null;

    private TemplateSetHandler largeTmplHandler = null;
    JCheckBoxMenuItem[] tmplCheckBoxMenuItems;

    private CallbackIface moreWindow;
    private CallbackIface rlogicDialog = null;

    private transient long lastExitDialogTime = -1000;
    private transient int lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;

    /**
     * The canvas is read into a local before super.startstop runs, so the canvas stopped or given
     * popups is the one present on entry. A panel with no canvas yet only gets the superclass
     * behaviour.
     */
    public void startstop(boolean inrun) {
        synchronized (getMolPanelLock()) {
            SketchCanvas sc = sketchCanvas;
            super.startstop(inrun);
            if (sc != null) {
                if (inrun) {
                    sc.stop();
                } else {
                    sc.initPopups();
                }
            }
        }
    }

    @Override
    public void closeWindows() {
        setMoreVisible(false);
        // largeTmplHandler must be set before this is called. Its template array and
        // tmplCheckBoxMenuItems are indexed in parallel, so item i is the menu entry for template
        // set i.
        TemplateSet[] tmpls = largeTmplHandler.tmpls;
        for (int i = 0; i < tmpls.length; ++i) {
            if (tmpls[i] != null) {
                CallbackIface cbi = tmpls[i].getFrameCBI();
                if (cbi != null) {
                    cbi.callback("hide", null);
                    // The frame callback is cleared after hiding, so a later closeWindows skips
                    // this set. The menu check box is only unticked for sets that actually had a
                    // frame.
                    tmpls[i].setFrameCBI(null);
                    JCheckBoxMenuItem cbmi = tmplCheckBoxMenuItems[i];
                    if (cbmi != null) {
                        cbmi.setState(false);
                    }
                }
            }
        }
        super.closeWindows();
    }

    private int showIsSaveDialog() {
        return JOptionPane.showConfirmDialog(this,
                RESOURCES.getString("exitQuestion"),
                RESOURCES.getString("exitQuestionTitle"),
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);
    }

    public boolean isExitCanceled() {
        // Applets and nested panels never ask the save question, so exit is never canceled for
        // them.
        if (applet != null || getParentMolPanel() != null) {
            return false;
        }
        boolean ret = false;
        MolEditor me = sketchCanvas.getEditor();
        // Only an edited, non-empty editor asks. An empty structure exits without a prompt.
        if (me.hasChangedByEditing() && !me.isEmpty()) {
            // With YES_OPTION 0, NO_OPTION 1 and CANCEL_OPTION 2, a stored yes or no answer
            // suppresses any further dialog and lets the exit go on. A call within 100 ms of the
            // last dialog reuses its answer. The initial time of -1000 and the initial cancel
            // answer make the first call always ask.
            if (System.currentTimeMillis() - lastExitDialogTime < 100
                    || lastExitDialogAnswer < JOptionPane.CANCEL_OPTION) {
                // no new question right after the previous one or after
                // an answer other than cancel
                ret = lastExitDialogAnswer == JOptionPane.CANCEL_OPTION;
            } else {
                int ans = showIsSaveDialog();
                lastExitDialogTime = System.currentTimeMillis();
                lastExitDialogAnswer = ans;
                if (ans == JOptionPane.YES_OPTION) {
                    saveMolfile(getFile(), null, "save", me.getMol(), me.getPainter(), false, false);
                    // If the save did not complete, the stored answer becomes cancel. The exit is
                    // then refused, and a call more than 100 ms later asks again.
                    if (!isSavedBeforeExit) {
                        lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;
                        ret = true;
                    }
                } else if (ans != JOptionPane.NO_OPTION) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    public void destroy() {
        removePropertyChangeListener(sketchCanvas);
        super.destroy();
    }

    public void exit() {
        exit(true);
    }

    public void exit(boolean turnOffJVM) {
        UserSettings us = getUserSettings();
        // The background is kept separately for 3D and for all other clean dimensions.
        if (getCleanDim() == 3) {
            us.setSketchMolbg3d(getMolbg());
        } else {
            us.setSketchMolbg2d(getMolbg());
        }
        // The colour scheme is only written back when it was changed from the GUI.
        if (colorSchemeChangedFromGUI) {
            us.setSketchColorScheme(getColorScheme());
        }
        us.setSketchImplicitH(getImplicitH());
        // Settings are stored before the superclass exit, which may turn off the JVM when
        // turnOffJVM is true.
        super.exit(turnOffJVM);
    }

    public void paint(Graphics g) {
        // Validating first lays out the children before they are painted.
        validate();
        super.paint(g);
    }

    public void addActionListener(ActionListener l) {
        synchronized (getMolPanelLock()) {
            super.addActionListener(l);
            // mObjectActions must be filled in by now, since its null default would fail in the
            // loop. Every action here must also appear in removeActionListener, or a listener
            // stays attached after removal.
            addActionListenerToMyActions(l);
        }
    }

    // adds the listener to the panel's own actions
    private final void addActionListenerToMyActions(ActionListener l) {
        newAction.addActionListener(l);
        openAction.addActionListener(l);
        closeAction.addActionListener(l);
        saveAction.addActionListener(l);
        saveAsAction.addActionListener(l);
        printAction.addActionListener(l);
        undoAction.addActionListener(l);
        redoAction.addActionListener(l);
        cutAction.addActionListener(l);
        selectAllAction.addActionListener(l);
        hflipAction.addActionListener(l);
        vflipAction.addActionListener(l);
        attributeAbscAction.addActionListener(l);
        deleteAbscAction.addActionListener(l);
        attributeRlogicAction.addActionListener(l);
        groupCreateAction.addActionListener(l);
        sgroupExpandAction.addActionListener(l);
        sgroupContractAction.addActionListener(l);
        sgroupUngroupAction.addActionListener(l);
        sgroupRemoveAction.addActionListener(l);
        attachDataAction.addActionListener(l);
        editDataAction.addActionListener(l);
        deleteDataAction.addActionListener(l);
        formatAction.addActionListener(l);
        formatMoleculeAction.addActionListener(l);
        mapAtomsAction.addActionListener(l);
        unmapAtomsAction.addActionListener(l);
        reactionGroupFragsAction.addActionListener(l);
        windowSketcherAction.addActionListener(l);
        windowMoreAction.addActionListener(l);
        toolbarVisibleAction.addActionListener(l);

        for (int i = 0; i < mObjectActions.length; ++i) {
            mObjectActions[i].addActionListener(l);
        }

        openMView2dAction.addActionListener(l);
        openMView3dAction.addActionListener(l);

        selectionMoveActions.addActionListener(l);

        documentSettingsAction.addActionListener(l);

        fitPageWidthAction.addActionListener(l);
        fitPageHeightAction.addActionListener(l);
        fitPageAction.addActionListener(l);
        previousPageAction.addActionListener(l);
        nextPageAction.addActionListener(l);
        firstPageAction.addActionListener(l);
        lastPageAction.addActionListener(l);
        goToPageFromMenuAction.addActionListener(l);
        fitAction.addActionListener(l);
    }

    public void removeActionListener(ActionListener l) {
        synchronized (getMolPanelLock()) {
            super.removeActionListener(l);
            newAction.removeActionListener(l);
            openAction.removeActionListener(l);
            closeAction.removeActionListener(l);
            saveAction.removeActionListener(l);
            saveAsAction.removeActionListener(l);
            printAction.removeActionListener(l);
            undoAction.removeActionListener(l);
            redoAction.removeActionListener(l);
            cutAction.removeActionListener(l);
            selectAllAction.removeActionListener(l);
            hflipAction.removeActionListener(l);
            vflipAction.removeActionListener(l);
            attributeAbscAction.removeActionListener(l);
            deleteAbscAction.removeActionListener(l);
            attributeRlogicAction.removeActionListener(l);
            groupCreateAction.removeActionListener(l);
            sgroupExpandAction.removeActionListener(l);
            sgroupContractAction.removeActionListener(l);
            sgroupUngroupAction.removeActionListener(l);
            sgroupRemoveAction.removeActionListener(l);
            attachDataAction.removeActionListener(l);
            editDataAction.removeActionListener(l);
            deleteDataAction.removeActionListener(l);
            formatAction.removeActionListener(l);
            formatMoleculeAction.removeActionListener(l);
            mapAtomsAction.removeActionListener(l);
            unmapAtomsAction.removeActionListener(l);
            reactionGroupFragsAction.removeActionListener(l);
            windowSketcherAction.removeActionListener(l);
            windowMoreAction.removeActionListener(l);
            toolbarVisibleAction.removeActionListener(l);

            for (int i = 0; i < mObjectActions.length; ++i) {
                mObjectActions[i].removeActionListener(l);
            }

            openMView2dAction.removeActionListener(l);
            openMView3dAction.removeActionListener(l);

            selectionMoveActions.removeActionListener(l);

            documentSettingsAction.removeActionListener(l);
            fitPageWidthAction.removeActionListener(l);
            fitPageHeightAction.removeActionListener(l);
            fitPageAction.removeActionListener(l);
            previousPageAction.removeActionListener(l);
            nextPageAction.removeActionListener(l);
            firstPageAction.removeActionListener(l);
            lastPageAction.removeActionListener(l);
            goToPageFromMenuAction.removeActionListener(l);
            fitAction.removeActionListener(l);
        }
    }

    //WindowListener implementation of SketchPanel

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
        synchronized (getMolPanelLock()) {
            Object source = e.getSource();
            if (source == mframe) {
                // Closing the detached frame always leaves window mode. It also leaves button mode
                // only when undetachByX is set and the sketcher window action is enabled.
                setWinmode(false);
                if (undetachByX && windowSketcherAction.isEnabled()) {
                    setButtonmode(false);
                }
                if (applet != null && isMyTemplatesEnabled()) {
                    // Passing false keeps the JVM running when the panel is hosted by an applet.
                    exit(false);
                }
            } else if (source == moreWindow.callback("getWindow", null)) {
                setMoreVisible(false);
                // Focus goes back to the canvas once the extra window is hidden.
                changeFocus(sketchCanvas);
            }
        }
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void closeRlogicDialog(Window rlda) {
        // The window is unregistered before the reference is dropped.
        unregWindow(rlda);
        rlogicDialog = null;
    }

    public void closeGroupCreationDialog(Window gcda) {
        unregWindow(gcda);
        // Controls are refreshed and the canvas repainted, because the dialog may have changed the
        // structure.
        updateControls();
        sketchCanvas.repaint();
    }

    public void closeAttachDataDialog(Window adda) {
        unregWindow(adda);
        updateControls();
        sketchCanvas.repaint();
    }

    private void paste() {
        MolEditor me = getEditor();
        // Emptiness is checked before clipboardOp, since the paste would fill the molecule. A null
        // editor leaves doautoscale false, so me is never dereferenced below when it is null.
        boolean doautoscale = false;
        if (me != null) {
            doautoscale = me.getMol() == null;
            if (!doautoscale) {
                doautoscale = me.getMol().isEmpty();
            }
        }
        clipboardOp(0);
        if (doautoscale) {
            Rectangle r = me.getPainter().getBoundsFor(me.getDocument(), 26.4);
            Dimension d = sketchCanvas.getSize();
            // Autoscaling happens only when the pasted content was placed into an empty or null
            // molecule and its bounds exceed the canvas in width or height.
            if (r.width > d.width || r.height > d.height) {
                autoScale();
            }
        }
    }

}
