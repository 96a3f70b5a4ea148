package beldetia.marvin.beans;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.GridBagView;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * MViewPane is a scrollable Marvin bean which can show multiple molecules.
 *
 * @see MarvinPane
 */
public class MViewPane extends MarvinPane implements ActionListener {

    private static final long serialVersionUID = -4430811090653077262L;

    static Class mViewPaneClass;

    static {
        // The class object is looked up once and cached in mViewPaneClass before the properties
        // resource is read relative to it.
        readResources(mViewPaneClass==null ?
          (mViewPaneClass = loadClass("beldetia.marvin.beans.MViewPane")) :
          mViewPaneClass, "MViewPane.properties");
    }

    /**
     * Creates a <tt>MViewPane</tt> with default user settings.
     */
    public MViewPane() {
        this(null);
    }

    public MViewPane(UserSettings settings) {
        super(settings);
        // The panel is created before init so that init receives it. This pane registers as a
        // property change listener only after init has run.
        molPanel = new ViewPanel(null, 2, settings);
        init(molPanel);
        molPanel.addPropertyChangeListener(this);
    }

    /**
     * Fills a container with the save as menu.
     * <p>This is a part of the methods that construct a menubar of the
     * Marvin view pane component.</p>
     *
     * @param    menu_     a Container.
     * @see         #makeSaveImageMenu(Container)
     */
    public void makeSaveAsMenu(Container menu_) {
        ((ViewPanel) molPanel).makeSaveAsMenu(menu_, false, null);
    }

    /**
     * Fills a container with the save image menu.
     * <pre>
     * The public methods that construct a menubar of the Marvin view pane component:
     *
     * + makeSaveAsMenu(Container menu_)
     * + makeSaveImageMenu(Container menu_)
     * + makeEditMenu(Container menu_)
     * + makeViewMenu(Container menu_)
     * + makeToolsMenu()
     * + makeHelpMenu(Container menu_)
     * </pre>
     *
     * @param    menu_     a Container.
     *
     * @see         #makeSaveAsMenu(Container)
     */
    public void makeSaveImageMenu(Container menu_) {
        molPanel.makeSaveImageMenu(menu_, null);
    }

    /**
     * Fills a container with the edit menu.
     * @see #makeSaveAsMenu(Container)
     */
    public void makeEditMenu(Container menu_) {
        ((ViewPanel) molPanel).makeEditMenu(menu_, false, null);
    }

    /**
     * Fills a container with the view menu.
     * @see #makeSaveAsMenu(Container)
     */
    public void makeViewMenu(Container menu_) {
        ViewPanel panel_ = (ViewPanel) molPanel;
        JMenu submenu_;

        menu_.add(submenu_ = molPanel.createTransformMenu(true));
        molPanel.addTransformViewMenuItems(submenu_, true, null);

        panel_.addAnimationMenu(menu_, false, -1, null);
        menu_.add(new JSeparator());

        molPanel.addViewSubmenus(menu_, false, null);

        submenu_ = new JMenu("Rescale Cells");
        submenu_.setMnemonic('R');

        JMenuItem mi_;
        // The action command strings must match the ones tested in actionPerformed, or the menu
        // items do nothing.
        submenu_.add(mi_ = new JMenuItem("Separately"));
        mi_.setActionCommand("scaleCellsSeparately");
        mi_.setMnemonic('S');
        mi_.addActionListener(this);
        submenu_.add(mi_ = new JMenuItem("Uniformly"));
        mi_.setActionCommand("scaleCellsUniformly");
        mi_.setMnemonic('U');
        mi_.addActionListener(this);
        menu_.add(submenu_);
        
        menu_.add(new JSeparator());
        panel_.addMSpaceMenuItem(menu_, false, null);
    }

    /**
     * Adds the tools menu to the menu bar.
     * Returns the created menu so that the user can extend it with
     * additional behavior.
     * @see #makeSaveAsMenu(Container)
     */
    public JMenu makeToolsMenu() {
        return molPanel.addToolsMenu(null, null);
    }

    /**
     * Fills a container with the help menu.
     * @see #makeSaveAsMenu(Container)
     */
    public void makeHelpMenu(Container menu_) {
        molPanel.makeHelpMenu(menu_, false, null);
    }

    /**
     * This method is necessary for listening to view menu ActionEvents. Don't
     * use this method directly.
     */
    public void actionPerformed(ActionEvent ev) {
        String cmd = ev.getActionCommand();
        if (cmd != null) {
            if (cmd.equals("scaleCellsSeparately")) {
                scaleCellsSeparately();
            } else if (cmd.equals("scaleCellsUniformly")) {
                // A one-shot Swing Timer runs the scaling on the event dispatch thread at least 20
                // ms later, so the menu action returns before the progress dialog is created.
                final Timer timer = new Timer(20,
                        new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                scaleCellsUniformly();
                            }
                        }
                );
                timer.setRepeats(false);
                timer.start();
            }
        }
    }

    private void scaleCellsSeparately() {
        ViewPanel panel = (ViewPanel)molPanel;
        // The hourglass brackets the change; auto scaling is switched off before the tab scale is
        // set.
        panel.beginHourglass();
        panel.setAutoTabScale(false);
        panel.setTabScale(-1);
        panel.endHourglass();
    }

    private void scaleCellsUniformly() {
        Thread scaling;
        final ViewPanel panel = (ViewPanel)molPanel;
        // The monitor is handed to the best-scale calculation so the user can follow a long
        // computation over many cells.
        final MDialogProgressMonitor monitor = new MDialogProgressMonitor(panel, "Calculating best scale");
        panel.beginHourglass();
        // The best scale is computed on a separate thread so the event dispatch thread stays free
        // while the monitor is shown.
        scaling = new Thread() {
            public void run() {
                try {
                    double fScale = panel.getBestTabScale(monitor);
                    panel.setAutoTabScale(true);
                    panel.setTabScale(fScale);
                } finally {
                    // Running in finally ends the hourglass even when the scale calculation
                    // throws. The call is posted back to the event dispatch thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            panel.endHourglass();
                        }
                    });
                }
            }
        };
        scaling.start();
    }

    /**
     * This method is for compatibility.
     * @see #setAtomSetSeq
     */
    public boolean setSetSeq(int ndx, int atomId, int lineId) {
        return setAtomSetSeq(ndx, atomId, lineId);
    }

    /**
     * Returns the leftmost visible cell index.
     *
     * @see #setTopLeftIndex(int cellIndex_)
     */
    public int getTopLeftIndex() {
        return ((ViewPanel)molPanel).getViewHandler().getTopLeft();
    }

    /**
     * Scrolls to the cell specified.
     *
     * @param cellIndex_ the absolute cell index
     * @see #getTopLeftIndex()
     */
    public void setTopLeftIndex(int cellIndex_) {
        ((ViewPanel)molPanel).getViewHandler().setTopLeft(cellIndex_);
    }

    /**
     * This method can be used to get the component of the cell
     * (in MViewPane this is a Canvas).
     * @param cellIndex_ the visible cell index.
     */
    public JComponent getCanvasComponent(int cellIndex_) {
        return getVisibleCellComponent(cellIndex_);
    }

    /**
     * This method can be used to get the component of one of the
     * currently visible cells.
     * @param visibleCellIndex_ the visible cell index.
     * @return cell component object or null if there is no view handler.
     * @see #getVisibleCellCount()
     * @see #getVisibleCellIndex(int)
     */
    public JComponent getVisibleCellComponent(int visibleCellIndex_) {
        ViewHandler handler = ((ViewPanel)molPanel).getViewHandler();
        if (handler != null) {
            // The handler works with absolute indexes, so the visible index is converted first.
            return handler.getCanvas(getAbsoluteCellIndex(visibleCellIndex_));
        } else {
            return null;
        }
    }

    /**
     * Returns the number of cells that are currently being
     * visualized by Marvin.
     *
     * @return cell count or zero
     */
    public int getVisibleCellCount() {
        ViewHandler vh = ((ViewPanel)molPanel).getViewHandler();
        // Only a GridBagView can report visible canvases; any other handler, or none, yields 0.
        return vh != null && vh instanceof GridBagView ?
            ((GridBagView)vh).getVisibleCanvasCount() : 0;
    }

    /**
     * Gets the visible index of a cell.
     *
     * @param absoluteCellIndex_ the absolute cell index
     */
    public int getVisibleCellIndex(int absoluteCellIndex_) {
        return ((ViewPanel)molPanel).getVisibleCellIndex(absoluteCellIndex_);
    }

    /**
     * Gets the absolute index of a cell.
     *
     * @param visibleCellIndex_ the visible cell index
     */
    public int getAbsoluteCellIndex(int visibleCellIndex_) {
        return ((ViewPanel)molPanel).getAbsoluteCellIndex(visibleCellIndex_);
    }

    public int getAbsoluteCellIndex(JComponent canvas_) {
        return ((ViewPanel)molPanel).getAbsoluteCellIndex(canvas_);
    }

    /**
     * Returns the animation mode.
     * @return 'all', any row-major cell indexes or null.
     */
    public String getAnimated() {
        // Without a panel there is no animation state, so null is returned instead of throwing.
        if(molPanel == null) return null;
        return ((ViewPanel)molPanel).getAnimated();
    }

    /**
     * Determines if the molecule in the specified cell is animated.
     * @param cellIndex_ the specified cell index.
     */
    public boolean isAnimated(int cellIndex_) throws ArrayIndexOutOfBoundsException {
        if(molPanel == null) return false;
        return ((ViewPanel)molPanel).isAnimated(cellIndex_);
    }

    public boolean setAtomSetSeq(int ndx, int atomId, int lineId) {
        // Any failure, including a missing view handler, is printed and reported as false rather
        // than thrown.
        try {
            ((ViewPanel)molPanel).getViewHandler().setAtomSetSeq(ndx, atomId, lineId);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public void setAnimated(boolean b) {
        // true maps to "all" and false to "off"; both go through the same string path as per-cell
        // animation.
        setAnimated(b ? "all" : "off");
    }

    /**
     * Sets the animation for a specified cell.
     *
     * @param animator_ true to enable animation
     * @param cellIndex_ the specified cell index.
     */
    public void setAnimated(int cellIndex_, boolean animator_) {
        // The range is checked against getCellCount() before anything is passed to the panel.
        if (cellIndex_ < 0 || cellIndex_ >= getCellCount()) {
            throw new ArrayIndexOutOfBoundsException("Invalid cell index:"+cellIndex_);
        }
        // A negative string means "stop animating this cell". It encodes -(index + 1) so that cell
        // 0 becomes "-1" and stays distinguishable from enabling cell 0; cell 3 becomes "-4".
        if (animator_ == true)
            setAnimated((new Integer(cellIndex_)).toString());
        else
            setAnimated((new Integer((cellIndex_+1)*(-1))).toString());
    }

    private void setAnimated(String anim_) {
        if(molPanel != null)
            ((ViewPanel)molPanel).animate(anim_);
    }

    /**
     * Get all the documents which are inside this bean.
     */
    public MDocument[] getDocuments() {
        return ((ViewPanel)molPanel).getDocuments();
    }

    public MDocStorage getDocStorage() {
        return ((ViewPanel)molPanel).getViewHandler().getStorage();
    }

    public Molecule[][] getMols() {
        MDocument[] docs = getDocuments();
        // The result has one row per document; a null document gives a null row instead of an
        // empty array.
        Molecule[][] res = new Molecule[docs.length][];
        for (int i = 0; i < res.length; i++) {
             res[i] = docs[i] != null ?
                 docs[i].getPrimaryMolecules() :
                 null;
        }
        return res;
    }

    /**
     * Returns a copy of the main molecule kept in a cell.
     * The returned copy has the <em>expanded rgroups</em> property, not the
     * compressed one.
     * @see #getDocuments()
     */
    public Molecule getM(int cellIndex_) {
        MDocument doc = ((ViewPanel)molPanel).getDocument(cellIndex_);
        if (doc == null)
            return null;

        // A cell with a document but no primary molecule returns null. Otherwise the main molecule
        // is cloned and marked as not contracted, matching the expanded R-group form described
        // above.
        Molecule m = doc.getPrimaryMolecule();
        if (m != null) {
            m = doc.cloneMainMolecule();
            m.setGUIContracted(false);
        }
        return m;
    }

    /**
     * Sets the custom molecule(s) at the specified position.
     * @see #setM(int, Molecule[] mols)
     * @see #getM(int)
     */
    public void setM(int cellIndex_, Molecule mol_) {
        ((ViewPanel)molPanel).setM(cellIndex_, mol_);
    }

    /**
     * Sets the custom molecule(s) at the specified position.
     * @see #setM(int, Molecule mol_)
     * @see #getM(int)
     */
    public void setM(int cellIndex_, Molecule[] mols_) {
        // Molecules handed in are marked contracted before the panel loads them; a null array is
        // passed through unchanged.
        if (mols_ != null) {
            for (int i = 0; i < mols_.length; i++)
                mols_[i].setGUIContracted(true);
        }
        ((ViewPanel)molPanel).molLoaded(mols_, cellIndex_);
    }

    public String getM(int cellIndex_, String format_) {
        try {
            // SecurityException is reported through the panel's firewall handler and turned into a
            // null result.
            Molecule m = getM(cellIndex_);
            return m != null ? m.toFormat(format_) : null;
        } catch (SecurityException e) {
            molPanel.firewallError(e, null);
            return null;
        }
    }

    public void setM(int cellIndex_, String mData_){
        setM(cellIndex_, mData_, null);
    }

    /**
     * Sets a molecule given in <tt>mData_</tt> into the cell specified with
     * <tt>cellIndex_</tt>.
     * @param cellIndex_ the absolute index of the cell
     * @param mData_ the molecule data
     */
    public void setM(int cellIndex_, String mData_, String mime_) {
         // Set up an empty molfile.
        if (mData_ == null || mData_.equals("") || mData_.equals(" ")) {
            // Only null, "" and a single space are replaced; other whitespace-only strings are
            // passed to the panel as they are.
            mData_ = "\n  Marvin  07140517162D          \n\n  0  0"
                + "  0  0  0  0            999 V2000\nM  END\n";
        }
        ((ViewPanel)molPanel).setM(cellIndex_, mData_, mime_);

    }

    public void setM(int cellIndex_, File file, String mime_) {
        ((ViewPanel)molPanel).setM(cellIndex_, file, mime_);
    }

    /**
     * Gets the document of a specified cell
     * @return The document.
     */
    public MDocument getDocument(int cellIndex_){
        // Returns the cell's own document, or null if the cell holds none.
        return ((ViewPanel)molPanel).getDocument(cellIndex_);
    }

    /**
     * Sets the document.
     */
    public void setDocument(int cellIndex_, MDocument doc) {
        Molecule m = null;
        if (doc != null) {
            // a document may have more than one molecule
            m = (Molecule)doc.getMainMoleculeGraph();
        }

        // Only the main molecule graph is set into the cell; a null document sets a null molecule.
        setM(cellIndex_, m);
    }

    /**
     * Returns the label text of the specified cell.
     * @see #getT(int)
     * @see #getC(int)
     */
    public String getL(int cellIndex_) {
        return ((ViewPanel)molPanel).getL(cellIndex_);
    }

    /**
     * Sets the label text of the specified cell.
     * @see #setT(int, String)
     * @see #setC(int, boolean)
     */
    public void setL(int cellIndex_, String labelText_) {
        ((ViewPanel)molPanel).setL(cellIndex_, labelText_);
    }

    /**
     * Returns the checked state of the specified cell.
     * @see #getL(int)
     * @see #getT(int)
     */
    public boolean getC(int cellIndex_) {
        return ((ViewPanel)molPanel).getC(cellIndex_);
    }

    /**
     * Sets the checked state of the specified cell.
     * @see #setL(int, String)
     * @see #setT(int, String)
     */
    public void setC(int cellIndex_, boolean checked_) {
        ((ViewPanel)molPanel).setC(cellIndex_, checked_);
    }

    /**
     * Sets the action of button B of the specified cell.
     * @see #setL(int, String)
     * @see #setT(int, String)
     * @see #setC(int, boolean)
     */
    public void setActionB(int cellIndex_, String action_) {
        ((ViewPanel)molPanel).setActionB(cellIndex_, action_);
    }

    /**
     * Sets the action of button C of the specified cell.
     * @see #setL(int, String)
     * @see #setT(int, String)
     * @see #setC(int, boolean)
     */
    public void setActionC(int cellIndex_, String action_) {
        ((ViewPanel)molPanel).setActionC(cellIndex_, action_);
    }

    /**
     * Returns the title text of the specified cell.
     * @see #getL(int)
     * @see #getC(int)
     */
    public String getT(int cellIndex_) {
        return ((ViewPanel)molPanel).getT(cellIndex_);
    }

    /**
     * Sets the title text of the specified cell.
     * @see #setL(int, String)
     * @see #setC(int, boolean)
     */
    public void setT(int cellIndex_, String titleText_) {
        ((ViewPanel)molPanel).setT(cellIndex_, titleText_);
    }

    /**
     * Returns the cell count of the view pane.
     */
    public int getCellCount() {
        return ((ViewPanel)molPanel).getCellCount();
    }

    /**
     * Returns the navmode.
     * @see #setNavmode(String mode_)
     */
    public String getNavmode() {
        return molPanel.getNavmode();
    }

    /**
     * Sets the navigation mode of the bean.
     * @see #getNavmode()
     */
    public void setNavmode(String mode_) {
        molPanel.setNavmode(mode_);
    }

    /**
     * Returns the editable property of the canvases.
     * @see #setEditable(int mode_)
     */
    public int getEditable() {
        return ((ViewPanel)molPanel).getEditable();
    }

    /**
     * Sets the editable property of all canvases.
     * @param mode_ the editable mode
     * @see #getEditable()
     */
    public void setEditable(int mode_) {
        ((ViewPanel)molPanel).setEditable(mode_);
    }

    /**
     * Determines whether the cells of the view pane can be selected.
     *
     * @see #setSelectable(boolean select_)
     */
    public boolean isSelectable() {
        return ((ViewPanel)molPanel).isSelectable();
    }

    /**
     * Sets the selectable property of the view pane.
     *
     * @param select_ If <tt>true</tt> the user can select the cells.
     *
     * @see #isSelectable()
     */
    public void setSelectable(boolean select_) {
        ((ViewPanel)molPanel).setSelectable(select_);
    }

    /**
     * Returns the selected index property.
     *
     * @see #setSelectedIndex(int)
     */
    public int getSelectedIndex() {
        return ((ViewPanel)molPanel).getSelectedCellIndex();
    }

    /**
     * Sets the selected index property.
     *
     * @param selected_ Index of the selected cell.
     *
     * @see #getSelectedIndex()
     */
    public void setSelectedIndex(int selected_) {
        ((ViewPanel)molPanel).setSelectedCellIndex(selected_);
    }

    /**
     * Gets the size of the space between the cells.
     *
     * @return spacing in pixels
     * @see #setBorderWidth(int)
     */
    public int getBorderWidth() {
        return ((ViewPanel)molPanel).getBorderWidth();
    }

    /**
     * Sets the size of the space between the cells.
     *
     * @param spc_ spacing in pixels
     * @see #getBorderWidth()
     */
    public void setBorderWidth(int spc_) {
        ((ViewPanel)molPanel).setBorderWidth(spc_);
    }

    /**
     * Gets the number of frames per seconds.
     *
     * @return frames/seconds
     * @see #setAnimFPS(double)
     */
    public double getAnimFPS() {
        return ((ViewPanel)molPanel).getAnimFPS();
    }

    /**
     * Sets the number of frames per seconds.
     *
     * @param fps_
     * @see #getAnimFPS()
     */
    public void setAnimFPS(double fps_) {
        ((ViewPanel)molPanel).setAnimFPS(fps_);
    }

    /**
     * Gets the delay between two snapshots.
     *
     * @return delay in seconds
     * @see #setAnimDelay(double)
     */
    public double getAnimDelay() {
        return ((ViewPanel)molPanel).getAnimDelay();
    }

    /**
     * sets the delay between two snapshots.
     *
     * @param delay_ delay in seconds
     * @see #getAnimDelay()
     */
    public void setAnimDelay(double delay_) {
        ((ViewPanel)molPanel).setAnimDelay(delay_);
    }

    /**
     * Returns true if all molecules are animated sync.
     */
    public boolean isAnimSync() {
        return ((ViewPanel)molPanel).isAnimSync();
    }

    /**
     * Sets the molecules in the entire view will be animated sync or async.
     */
    public void setAnimSync(boolean sync_) {
        ((ViewPanel)molPanel).setAnimSync(sync_);
    }

    /**
     * Gets the window scale.
     *
     * @return the scale
     * @see #setWinScale(double)
     */
    public double getWinScale() {
        return ((ViewPanel)molPanel).getWinScale();
    }

    /**
     * Sets the window scale.
     *
     * @param scale_
     * @see #getWinScale()
     */
    public void setWinScale(double scale_) {
        ((ViewPanel)molPanel).setWinScale(scale_);
    }

    public double getTabScale() {
        return ((ViewPanel)molPanel).getTabScale(false);
    }


    public double getTabScale(int cellIndex_) {
        return ((ViewPanel)molPanel).getTabScale(cellIndex_);
    }

    /**
     * Sets the tab scale.
     */
    public void setTabScale(double scale_) {
        ((ViewPanel)molPanel).setTabScale(scale_);
    }
    
    public double getBestTabScale(int cellIndex_) {
        return ((ViewPanel)molPanel).getBestTabScale(cellIndex_);
    }

    public double getBestTabScale() {
        // No progress monitor is passed when the best scale is requested directly.
        return ((ViewPanel)molPanel).getBestTabScale(null);
    }
    
    
    /**
     * Returns the auto tab scale property.
     */
    public boolean getAutoTabScale() {
        return ((ViewPanel)molPanel).getAutoTabScale();
    }

    /**
     * Sets the autoscale property.
     * @param b If true then uses the same scaling factor on
     *          each cell.
     *
     * @see #getAutoTabScale()
     */
    public void setAutoTabScale(boolean b) {
        ((ViewPanel)molPanel).setAutoTabScale(b);
    }

    /**
     * Print out the current window.
     */
    public void print(){
        ((ViewPanel)molPanel).print();
    }

    public void applyRotationMatrix(int cellIndex_) {
        MolPainter painter = ((ViewPanel)molPanel).getPainter(cellIndex_);
        MDocument doc = ((ViewPanel)molPanel).getDocument(cellIndex_);
        Molecule[] mols = doc != null ? doc.getAllNonEmptyMolecules() : null;

        if (painter == null || mols == null)
            return;

        // Getting the current rotation matrix.
        CTransform3D correction = new CTransform3D();
        // The painter's current view transform; it is changed in place and set back at the end.
        CTransform3D rotMat = painter.getRTransform();

        // Setting up the rotation matrix for transforming the molecules.
        correction.setIdentity();
        // Only the 3x3 rotation part is copied. The rest stays identity, so translation is
        // dropped, and the scale is forced to 1 so the molecules are rotated but not resized.
        correction.m00 = rotMat.m00;
        correction.m01 = rotMat.m01;
        correction.m02 = rotMat.m02;
        correction.m10 = rotMat.m10;
        correction.m11 = rotMat.m11;
        correction.m12 = rotMat.m12;
        correction.m20 = rotMat.m20;
        correction.m21 = rotMat.m21;
        correction.m22 = rotMat.m22;
        correction.setScale(1);

        // Transform the molecules.
        for (int i = 0; i < mols.length; ++i) {
            // The rotation is baked into the atom coordinates of every non-empty molecule in the
            // cell.
            mols[i].transform(correction);
        }

        // Calculate the difference and set it as a rotation matrix.
        correction.invert();
        // Multiplying by the inverse rotation removes what is now in the coordinates, so the cell
        // is drawn in the same orientation as before.
        rotMat.mul(correction);
        painter.setRTransform(rotMat);
    }

    /**
     * Applies the rotation matrices of all the cells.
     * (eg: 3D structures can be rotated by user control).
     */
    public void applyRotationMatrices() {
        // Apply rotation matrix on every molecules.
        int cellcount = getCellCount();
        for (int i = 0; i < cellcount; ++i) {
            applyRotationMatrix(i);
        }
    }

    /**
     * Returns the current index.
     * @return 0 if there is only one cell, otherwise the selected cell index
     */
    private int getCurrentIndex() {
        ViewPanel p = (ViewPanel)molPanel;
        return p.getCellCount() == 1 ? 0 : p.getSelectedCellIndex();
    }

    /**
     * Opens the sketch editor.
     */
    public boolean openSketcher(int index) {
        return ((ViewPanel)molPanel).openSketcher(index);
    }

    /**
     * Opens a viewer for the molecule in the specified cell.
     */
    public boolean openWindow(int index) {
        return ((ViewPanel)molPanel).openViewer(index);
    }

    /**
     * Tries to close the window of the specified cell.
     * @param cellIndex_ the absolute cell index.
     */
    public void closeWindow(int cellIndex_) {
        ((ViewPanel)molPanel).setWinmode(0, cellIndex_);
    }

    public void destroySketcher() {
        ((ViewPanel)molPanel).destroySketcher();
    }

    public boolean isDetachable() {
        return ((ViewPanel)molPanel).isDetachable();
    }

    public void setDetachable(boolean detec) {
        ((ViewPanel)molPanel).setDetachable(detec);
    }

    public AbstractButton getVisibleButtonB(int cellIndex) {
        return ((ViewPanel)molPanel).getVisibleButtonB(cellIndex);
    }

    public AbstractButton getVisibleButtonC(int cellIndex) {
        return ((ViewPanel)molPanel).getVisibleButtonC(cellIndex);
    }

    public int indexOfButtonC(AbstractButton button) {
        return ((ViewPanel)molPanel).indexOfButtonC(button);
    }

    public int indexOfButtonB(AbstractButton button) {
        return ((ViewPanel)molPanel).indexOfButtonB(button);
    }

    /**
     * Writes the state in a fixed order that readExternal must mirror field by field. The layout
     * is: a format version, the parameter string, the superclass state, editable, border width, a
     * flag word, the optional animation string, the selected index, four scales and timings, and
     * then each document.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Format version; readExternal refuses anything above 1 and treats version 0 documents
        // differently.
        out.writeInt(1);

        // DataOutput.writeUTF throws UTFDataFormatException if the encoded parameter string
        // exceeds 65535 bytes.
        out.writeUTF(getParams());
        super.writeExternal(out);
        out.writeShort(getEditable());
        out.writeInt(getBorderWidth());

        // clumps the booleans together to 1 int, they will be expanded on
        // the reading side:
        final int selectable = 1 << 0;
        final int detachable = 1 << 1;
        final int isAnimSync = 1 << 2;
        final int isAutotabscale = 1 << 3;
        final int isAnimated = 1 << 4;

        // The bit positions must stay identical to the ones decoded in readExternal. Bit 4 does
        // not carry a setting: it records whether an animation string follows the flag word.
        int bools = 0;  //bit field for booleans
        if(isSelectable())  bools |= selectable;
        if(isDetachable())  bools |= detachable;
        if(isAnimSync())    bools |= isAnimSync;
        if(getAutoTabScale())bools|= isAutotabscale;

        String animatedIdx = getAnimated();
        if (animatedIdx != null) bools |= isAnimated;

        out.writeInt(bools);
        // The animation string is written only when getAnimated() is not null, so the reader reads
        // it only when bit 4 is set.
        if ((bools & isAnimated) != 0) out.writeUTF(animatedIdx);
        out.writeInt(getSelectedIndex());

        out.writeDouble(getAnimFPS());
        out.writeDouble(getAnimDelay());
        out.writeDouble(getWinScale());
        out.writeDouble(getTabScale());

        MDocument[] docs = getDocuments();
        if (docs == null)
            out.writeInt(0);
        else {
            out.writeInt(docs.length);

            ViewPanel panel = (ViewPanel)molPanel;
            CTransform3D tempTransform = new CTransform3D();
            for (int i = 0; i < docs.length; ++i) {
                MDocument doc = docs[i];
                MMoleculeMovie mmp = doc.getMoleculeMovie();

                int movieSize = mmp!=null ? mmp.getMoleculeCount() : 0;
                // The count covers the main molecule plus the movie frames, so a document without
                // a movie writes 1, and one with 3 frames writes 4.
                movieSize++;
                out.writeInt(movieSize);

                // the main molecule is followed by the movie frames
                writeMol(out, (Molecule)doc.getMainMoleculeGraph());
                // Runs movieSize - 1 times, so mmp is never touched when the document has no
                // movie.
                for (int j = 0; j < movieSize - 1; ++j) {
                    writeMol(out, mmp.getMolecule(j));
                }
                // transformation matrix
                MolPainter painter = panel.getPainter(i);
                // The transform is written as 16 floats per document, after that document's
                // molecules.
                painter.getRTransform(tempTransform);
                tempTransform.write16floats(out);
            }
        }
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The version read here decides how the per-document molecule counts are interpreted
        // further down.
        int ver = in.readInt();
        if(ver > 1) throw new IOException(
            "Cannot deserialize MViewPane with future version ("+ver+")");

        // Reads are in exactly the order writeExternal writes them; reordering either side
        // corrupts every later field.
        setParams(in.readUTF());
        super.readExternal(in);
        setEditable(in.readShort());
        setBorderWidth(in.readInt());

        //decode bool bitfield:
        final int selectable = 1 << 0;  //get selectable bool from the 0th bit
        final int detachable = 1 << 1;
        final int isAnimSync = 1 << 2;
        final int isAutotabscale = 1 << 3;
                final int isAnimated = 1 << 4;
                // Each flag is applied separately; when bit 4 is clear no string is read and the
                // animation setting is left as it is.
                int bools = in.readInt();
        setSelectable((bools & selectable) != 0);
        setDetachable((bools & detachable) != 0);
        setAnimSync((bools & isAnimSync) != 0);
        setAutoTabScale((bools & isAutotabscale) != 0);
        if ((bools & isAnimated) != 0) {
            String animatedIdx = in.readUTF();
            setAnimated(animatedIdx);
        }

        setSelectedIndex(in.readInt());

        setAnimFPS(in.readDouble());
        setAnimDelay(in.readDouble());
        setWinScale(in.readDouble());
        setTabScale(in.readDouble());

        int n = in.readInt();
        CTransform3D tempTransform = new CTransform3D();

        MDocument doc;
        ViewPanel panel = (ViewPanel)molPanel;
        for (int i = 0; i < n; ++i) {
            // For version 1 this count includes the main molecule, matching the increment in
            // writeExternal.
            int movieSize = in.readInt();
            Molecule mainMol = readMol(in);
            // A count of 1 means the cell holds only the main molecule and no movie.
            if (movieSize == 1)
                doc = new MDocument(mainMol);
            else {
                // Version 1 counts the main molecule, so one is removed to get the frame count,
                // e.g. 4 becomes 3 frames. Version 0 keeps the count as read and leaves the main
                // molecule graph unset.
                if (ver > 0) --movieSize;
                Molecule[] imgs = new Molecule[movieSize];
                for (int j = 0; j < movieSize; ++j) {
                    imgs[j] = readMol(in);
                }
                doc = new MDocument(imgs);
                if (ver > 0) doc.setMainMoleculeGraph(mainMol);
            }
            // Only the main molecule graph of the rebuilt document reaches the cell, because
            // setDocument passes just that graph to setM.
            setDocument(i, doc);

            // transformation matrix
            tempTransform.read16floats(in);
            // The painter for cell i is fetched after the document has been set into that cell.
            MolPainter painter = panel.getPainter(i);
            painter.setRTransform(tempTransform);
        }
    }

    public void setEnabled(boolean b_) {
        super.setEnabled(b_);
        // Enabling or disabling the pane also applies to the Marvin menubar and each of its
        // top-level menus, if there is one.
        JMenuBar menubar = MolPanel.getMarvinMenuBar(this);
        if (menubar != null) {
            menubar.setEnabled(b_);
            for (int i = 0; i < menubar.getMenuCount(); ++i) {
                JMenu menu = menubar.getMenu(i);
                // JMenuBar.getMenu returns null for a component that is not a JMenu, so those
                // entries are skipped.
                if (menu != null)
                    menu.setEnabled(b_);
            }
        }
    }

    public boolean isDraggable() {
        return ((ViewPanel)molPanel).isDraggable();
    }
    public void setDraggable(boolean b) {
        ((ViewPanel)molPanel).setDraggable(b);
    }

    /**
     * Turns the checked ClassNotFoundException into an Error, so the lookup can be used inside the
     * static initializer.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
