package beldetia.marvin.sketch.swing;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.TemplateSet;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MTextBox;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuListener;
import javax.swing.plaf.ToolBarUI;
import javax.swing.plaf.basic.BasicToolBarUI;

public class SketchPanel extends MolPanel 
                         implements MouseListener, ActionListener, 
				    AdjustmentListener, ComponentListener,
			            WindowListener, MenuListener {

        private MAction undoAction;
        private MAction redoAction;
        private MAction hflipAction;
        private MAction vflipAction;
        private MAction attributeAbscAction;
        private MAction deleteAbscAction;
        private MAction attributeRlogicAction;
        private MAction attachDataAction;
        private MAction deleteDataAction;
        private MAction mapAtomsAction;
        private MAction unmapAtomsAction;
        private MAction reactionGroupFragsAction;
        private ToggleButtonAction windowSketcherAction;
        private ToggleButtonAction toolbarVisibleAction;

        private SketchCanvas sketchCanvas = null;
	private transient KeyboardInput keyboardInput;
        private boolean hasmenubar = true;
        private boolean hasbuttonmenubar = true;

        private JFrame mframe = null;

        private MolButton mbutton = null;
        private MolPainter mpainter = null;

        private TemplateSetHandler toolTmplHandler = null;
        private TemplateSetHandler largeTmplHandler = null;

        private String xtmplsFile = null;
	private String abbrevGroupsFile = null;

        private JMenuBar currentSketcherMenuBar = null;
        private JMenuBar viewButtonMenuBar = null;

        private JMenu editSgroupMenu = null;

        private JMenuItem reactionGroupFragsMenuItem = null;

	MainToolBar bigbar = new MainToolBar();
	
	BondButton bondButton;
  	MolButton undoButton;
  	MolButton redoButton;
    
    private CallbackIface moreWindow;

        private boolean scrlpos;

	private Font bsfont = new Font("SansSerif", Font.BOLD, 10);
        private JRootPane rootPane;

      private transient DnD sketchDnD = null;

      public void
      updateControls() {
          MolEditor editor = sketchCanvas.getEditor();
          setCleanDim(editor.getMolDim());
          updateSketcherMenus();
          setEnabledAbsMenuItem();

          synchronized(getMolPanelLock()) {
          boolean bVal = editor.isUndoEnabled();
          undoAction.setEnabled(bVal);
	  // The undo and redo buttons may be absent; the actions are updated regardless.
	  if (undoButton != null) {
	      undoButton.setEnabled(bVal);
	  }
	  bVal = editor.isRedoEnabled();
          redoAction.setEnabled(bVal);
	  if (redoButton != null) {
	      redoButton.setEnabled(bVal);
	  }
	  enableCopy(editor.hasSelection());
	  Molecule pc = editor.getPiece();
	  // A plain bond piece (not an arrow) selects the bond button. Every other button is released
	  // first, including those in moreWindow, so only it stays selected.
	  if (pc != null && pc.isBond() && !pc.getBond(0).isArrow()) {
	      releaseAll(bondButton);
              if (moreWindow != null) {
                  moreWindow.callback("releaseAll", null);
              }
              bondButton.setSelected(true);
	  }
          unmapAtomsAction.setEnabled((getEditor()).hasMappedAtom());
	  }
	  mbuttonfit();
      }

    protected void
    clean(int mode) {
        MolEditor editor = getEditor();
	this.sketchCanvas.clean(getCleanDim());
	// Scroll position is kept only for a partial selection. Nothing selected or everything
	// selected counts as no partial selection.
	scrlpos = editor.hasSelection() && !editor.isAllSelected();
	setScrollbars();
	mbuttonfit();
    }

    protected boolean
    regenBonds(int dim) {
    	boolean ret = super.regenBonds(dim);
    	// A successful regeneration is passed to the editor as an edit of the current molecule.
    	if (ret) {
    	    MolEditor editor = getEditor();
    	    editor.edit(4, editor.getMol());
    	}
    	return ret;
    }

    protected void
    initCursor() {
            synchronized(getMolPanelLock()) {
	super.initCursor(this);
	super.initCursor(applet);
	}
    }

    protected void repaintMols() {
        // The field is read once into a local, so the null check and the repaint see the same
        // canvas.
        SketchCanvas cvs = this.sketchCanvas;
	if (cvs != null) {
           cvs.repaint();
	}
    }

    protected void repaintStatusBar() {
       MolEditor editor = this.getEditor();
        if (editor != null) {
	   MDocument doc = editor.getDocument();
	   if (doc != null) {
	       updateStatusBarSettings(doc.getPageSettings());
	   }
        }
    }

    public JMenu addEditAddMenu(Container editMenu, boolean isSubMenu,
					      Object controller) {
        JMenu addMenu = super.addEditAddMenu(editMenu, isSubMenu, controller);
        // With a submenu the mask becomes 64 | 0x2c = 108. The top-level menu uses 64 alone.
        int shortcutMask = 64;
        if (isSubMenu) {
            shortcutMask |= 0x2c;
        }
        mapAtomsAction.addTo(addMenu, shortcutMask, controller);
	attachDataAction.addTo(addMenu, shortcutMask, controller);

	attributeAbscAction.addTo(addMenu, shortcutMask, controller);
        setEnabledAbsMenuItem();

	return addMenu;
    }


    public JMenu addEditRemoveMenu(Container editMenu, boolean isSubMenu,
					      Object controller) {
        JMenu removeMenu = super.addEditRemoveMenu(editMenu, isSubMenu, controller);
	int shortcutMask = 64;

        if (isSubMenu) {
            shortcutMask |= 0x2c;
        }
       
        unmapAtomsAction.addTo(removeMenu, shortcutMask, controller);
        unmapAtomsAction.setEnabled((getEditor()).hasMappedAtom());

        deleteDataAction.addTo(removeMenu, shortcutMask, controller);
        deleteDataAction.setEnabled((getEditor()).hasDataSgroup());

        deleteAbscAction.addTo(removeMenu, shortcutMask, controller);
        setEnabledAbsMenuItem();

        return removeMenu;
    }


    void addEditFlipMenu(Container editMenu, boolean isSubMenu, 
						 Object controller) {
        JMenu flipmenu = createMenuG("flip", !isSubMenu);
	editMenu.add(flipmenu);

        // 44 is 0x2c, the same submenu mask the add and remove menus OR into their own.
        int shortcutMask = (isSubMenu) ? 44 : 0;
	hflipAction.addTo(flipmenu, shortcutMask, controller);
	vflipAction.addTo(flipmenu, shortcutMask, controller);
    }

    void addEditReactionMenuItems(Container editMenu, boolean isSubMenu) {
        int shortcutMask = (isSubMenu) ? 44 : 0;
	JMenuItem item = (JMenuItem)reactionGroupFragsAction.addTo(editMenu, shortcutMask, null);
	setReactionGroupFragsMenuItem(item, !isSubMenu);

	// Only the top-level item is kept in the field. Submenu copies are configured but not tracked.
	if (!isSubMenu) {
	    this.reactionGroupFragsMenuItem = item;
	}
    }

    void addEditAttributesMenu(Container editMenu, boolean isSubMenu,
					  Object controller) {
        JMenu attrmenu = createMenuG("attributes", !isSubMenu);
        int shortcutMask = (isSubMenu) ? 44 : 0;
	editMenu.add(attrmenu);
	// A one-atom probe molecule built from MolAtom(115) is offered to isAllowed. The R-logic item
	// is added only if the editor accepts it.
	MolAtom ma = new MolAtom(115);
	Molecule m = new Molecule(null, ma);
        if ((getEditor()).isAllowed(m)) {
	    attributeRlogicAction.addTo(attrmenu, shortcutMask, controller);
	}

    }

    /**
     * When nothing is selected, the whole molecule decides. Otherwise each selected part decides
     * on its own: parts already marked absolute enable removing the mark, and unmarked parts
     * enable adding it.
     */
    private void setEnabledAbsMenuItem() {
        MolEditor editor = sketchCanvas.getEditor();
        MoleculeGraph mol = sketchCanvas.getMol();

        SelectionMolecule sel = editor.getSelectionMolecule();

        if (sel.isEmpty()) {
            if (mol.isAbsStereo()) {
                deleteAbscAction.setEnabled(true);
                attributeAbscAction.setEnabled(false);
                if (mol instanceof RgMolecule) {
                    RgMolecule rmol = (RgMolecule)mol;
                    if (rmol.getRgroupCount() > 0) {
                        // With an absolute root, adding the mark is enabled only if some R-group
                        // member still lacks it. If every member has it, adding stays disabled
                        // from the line above.
                        if (rmol.getRoot().isAbsStereo()) {

                            int rgptr = rmol.getRgroupCount();
                            for (int i = 0; i < rgptr; i++) {
                                int mptr = rmol.getRgroupMemberCount(i);
                                for (int j = 0; j < mptr; j++) {
                                    Molecule m = rmol.getRgroupMember(i, j);
                                    if (!m.isAbsStereo()) {
                                        attributeAbscAction.setEnabled(true);
                                        return;
                                    }
                                }
                            }
                        }
                        else attributeAbscAction.setEnabled(true);
                    }
                }
            }
            else {
                if (mol instanceof RgMolecule) {
                     RgMolecule rmol = (RgMolecule)mol;
                     if (rmol.getRgroupCount() > 0) {
                         if (rmol.getRoot().isAbsStereo()) {
                             deleteAbscAction.setEnabled(true);
                             attributeAbscAction.setEnabled(true);
                         }
                         else {
                             int rgptr = rmol.getRgroupCount();
                             for (int i = 0; i < rgptr; i++) {
                                 int mptr = rmol.getRgroupMemberCount(i);
                                 for (int j = 0; j < mptr; j++) {
                                     Molecule m = rmol.getRgroupMember(i, j);
                                     if (m.isAbsStereo()) {
                                         deleteAbscAction.setEnabled(true);
                                         attributeAbscAction.setEnabled(true);
                                         return;
                                     }
                                 }
                             }
                             // Neither the root nor any R-group member carries the absolute mark,
                             // so there is nothing to remove.
                             deleteAbscAction.setEnabled(false);
                             attributeAbscAction.setEnabled(true);
                         }
                     }
                     else {
                         deleteAbscAction.setEnabled(false);
                         attributeAbscAction.setEnabled(true);
                     }
                }
                else {
                    deleteAbscAction.setEnabled(false);
                    attributeAbscAction.setEnabled(true);
                }
            }
        }
        else {
            if (sel.isAbsStereo()) {
                deleteAbscAction.setEnabled(true);
                attributeAbscAction.setEnabled(false);
                return;
            }

            if (mol instanceof RgMolecule) {
                RgMolecule rmol = (RgMolecule)mol;
                boolean selctr = false;
                boolean selst = false;


                if (rmol.getRgroupCount() > 0) {
                    Molecule m = rmol.getRoot();

                    // Root and members are checked alike. A selection mixing marked and unmarked
                    // parts enables both actions.
                    if (sel.contains(m) ) {
                        if (m.isAbsStereo()) {
                            selctr = true;
                        }
                        else selst = true;
                    }



                    int rgptr = rmol.getRgroupCount();
                    for (int i = 0; i < rgptr; i++) {
                        int mptr = rmol.getRgroupMemberCount(i);
                        for (int j = 0; j < mptr; j++) {
                            m = rmol.getRgroupMember(i, j);
                            if (sel.contains(m) ) {
                                if (m.isAbsStereo()) {
                                    selctr = true;
                                }
                                else selst = true;
                            }
                        }
                    }

                    if (selctr) deleteAbscAction.setEnabled(true);
                    else deleteAbscAction.setEnabled(false);
                    if (selst) attributeAbscAction.setEnabled(true);
                    else attributeAbscAction.setEnabled(false);
                    return;
                }
            }
            deleteAbscAction.setEnabled(false);
            attributeAbscAction.setEnabled(true);
        }
    }

    private void setDetached(boolean isDetach) {
        synchronized(getMolPanelLock()) {
            // Returning early when the mode is already set avoids a redundant detachMode event and
            // toggle.
            if (isDetached() == isDetach) {
                return;
            }
            windowSketcherAction.setSelected(isDetach);
            setDetached0(isDetach);
        }
    }

    private void setDetached0(boolean isDetach) {
        synchronized(getMolPanelLock()) {
            Boolean oldValue = new Boolean(!isDetach);
            Boolean newValue = new Boolean(isDetach);
            changeListeners.firePropertyChange("detachMode", oldValue, newValue);
        }
    }

    private boolean isToolbarVisible() {
        return toolbarVisibleAction.isSelected();
    }

    private void setToolbarVisible0(boolean visible) {
        synchronized (getMolPanelLock()) {
            Boolean oldValue = new Boolean(!visible);
            Boolean newValue = new Boolean(visible);

            // Orientation is read before removal so a vertical toolbar is put back on the WEST
            // side and a horizontal one on the NORTH side.
            boolean vertical = bigbar.toolbar.getOrientation() == JToolBar.VERTICAL;

            ToolBarUI ui = bigbar.toolbar.getUI();
            // A floating toolbar is docked or undocked through its UI. It is removed from the
            // panel only when hiding.
            if (ui instanceof BasicToolBarUI && ((BasicToolBarUI) ui).isFloating()) {
                ((BasicToolBarUI) ui).setFloating(visible, null);
                if (!visible) {
                    this.remove(bigbar.toolbar);
                    this.validate();
                }
            } else {
                this.remove(bigbar.toolbar);
                if (visible) {
                    // Index 0 places the toolbar ahead of the panel's other children. validate is
                    // needed after any add or remove so the layout updates.
                    this.add(bigbar.toolbar, vertical ? BorderLayout.WEST : BorderLayout.NORTH, 0);
                }
                this.validate();
            }

            // The old value is always the opposite of the new one, so listeners are notified on
            // every call.
            changeListeners.firePropertyChange("toolbarVisible", oldValue, newValue);
        }
    }

    private void relayoutBigbar(boolean detached) {
        synchronized (getMolPanelLock()) {
            bigbar.relayout(detached);
        }
    }

    JMenu
    getEditSgroupMenu() {
	return editSgroupMenu;
    }

    public static JMenu createMenu(final String labelKey) {
        final JMenu menu = createMenuG(labelKey);
        menu.setName(labelKey);
        return menu;
    }

    private void addtmpls(JComponent menu) {
    }

    void changeTmplPanel(final int group, final boolean toolbar) {
            beginHourglass();
            try {
		if (toolbar) {
		    // The tool panel switch is queued on the event thread, so it may run after the
		    // hourglass has ended.
		    SwingUtilities.invokeLater(new Runnable() {
			public void run() {
                           // tmplcards is null when no tool template sets exist, so there is
                           // nothing to switch.
                           if (toolTmplHandler.tmplcards == null) {
                              return;
              		   }
			  toolTmplHandler.changeTmplPanelGUI(group, bsfont);
			  repaint();
			}
		    });
		}
		else {
		   largeTmplHandler.showTemplateFrame(group);
		}
	    } catch (SecurityException e) {
		firewallError(e, null);
	    } finally {
		endHourglass();
	    }
	    repaint();
    }

    private void setButtonmode(boolean enabled) {
            synchronized(getMolPanelLock()) {
	// Button mode applies only to an applet panel whose getMVIndex() is negative. Otherwise
	// nothing changes.
	if (getMVIndex() >= 0 || applet == null) {
	    return;
	}

	if (enabled) {
	    Molecule m = sketchCanvas.getMol();
	    MolButton b = mbutton;
	    Dimension size = 
		    MolButton.paintSize(applet.getContentPane().getSize());
	    // The button is created once and reused, so the tooltip, listener and size are set only on
	    // the first call.
	    if (b == null) {
		mbutton = b = new MolButton(null, 1);
		b.setStyle(2);
		b.addMouseListener((MouseListener )applet);
		b.setToolTipText("Click to show/hide sketcher window");
		b.setBackground(getBackground());
		b.setReqSize(size);
	    }
	    if (mpainter == null) {
		createMButtonPainter(m, size);
	    }
	    b.setMol(m);
	    b.setPainter(mpainter);
	    applet.setContentPane(b);

            // The applet menu bar is dropped when either menu bar flag is off.
            if (!hasmenubar || !hasbuttonmenubar) {
               applet.setJMenuBar(null);
            }

	    mbuttonfit();
	} else {
	    // Turning button mode off puts the panel back as content pane and restores the key
	    // listener and focus.
	    applet.setContentPane(this);
	    applet.removeKeyListener(this);
	    allowKeyListener(applet, this);
	    changeFocus(applet);
	}

        if (enabled) {
            if (hasmenubar) {
               setMenuBar(applet.getRootPane(), viewButtonMenuBar);
               if (mframe != null) {
                  setMenuBar(mframe.getRootPane(), currentSketcherMenuBar);
               }
            }
        }
        else {
               setMenuBar(rootPane, currentSketcherMenuBar);
        }
	applet.validate();
	}
    }

    public TemplateButton createTemplateButton(boolean standalone) {
      return largeTmplHandler.createTemplateButton(standalone, this.bsfont);
    }

    void makeTemplatePopup(JPopupMenu popup) {
	final int ntmpls;
	ntmpls = toolTmplHandler.getSetCount();

	// A single set or none leaves the popup unchanged.
	if (ntmpls <= 1) {
	    return;
	}

	for (int i = 0; i < ntmpls; i++) {
	    final TemplateSet tmplset = toolTmplHandler.getSet(i);
	    String label = tmplset.getName();
	    JRadioButtonMenuItem jmi = new JRadioButtonMenuItem(label);
	    final int group = i;
	    jmi.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			startLoader(tmplset.getPath(), null, 
				    65536 + group, false);
		    }
	    });
	    // The currently shown group is pre-selected.
	    if (i == bigbar.tmplgroup) {
		jmi.setSelected(true);
	    }
	    // A set flagged as separator gets a separator placed before its own item.
	    if (tmplset.isSeparator()) {
		popup.addSeparator();
	    }
	    popup.add(jmi);
	}
	popup.addSeparator();
    }


    private void clipboardOp(int code) {
    	final String ole = "ole";
    	final String smiles = "smiles";
    	final String dflt = "default";
    	
            synchronized(getMolPanelLock()) {
	    MolEditor editor = getEditor();
	    Molecule m;

	    try {
		switch (code) {
		case 0:
		    {
		    MTextBox t = editor.getFocusedMTextBox();
		    if (t != null) {
			pasteInTextBox(t);
		    } else {
                        // paste molecule
			m = getMClipboardMol();
			if (m == null) {
			    break;
			}
			Molecule[] mols = new Molecule[1];
			mols[0] = m;
            Molecule mol = sketchCanvas.getMol();
			boolean empty = true;
			if (mol != null) {
			    MDocument doc = mol.getDocument();
			    empty = doc != null ? doc.isEmpty() : mol.isEmpty();
			}
			// Pasting into an empty document uses flags 0 and merges the pasted document's sets
			// into the target. A non-empty target gets flags 131073 instead.
			int flags = empty ? 0 : 131073;
			if (mols[0].getDocument() != null && mol.getDocument() != null && empty) {
			    editor.mergeSets(mols[0].getDocument(), mol.getDocument());
                mols[0].getDocument().cloneSets(mol.getDocument());
			}
			molLoaded(mols, flags);
		    }
		    }
		    break;
         	default:
		    {
		    MTextBox t = editor.getFocusedMTextBox();
		    if (t != null && t.hasSelection()) {
			// When a text box with a selection has focus, the operation acts on its text and no
			// molecule reaches the clipboard.
			switch(code) {
			case 1:
                keyboardInput.insertChar(true);
				break;
			case 3:
                keyboardInput.deleteChar(true);
				break;
			}
			copyInTextBox();
            break;
		    }
		    m = editor.getMolSelection();
		    MolPainter p = editor.getPainter();
		    // The copied selection is transformed by the painter's getRTransformRef() transform
		    // before it is put on the clipboard.
		    m.transform(p.getRTransformRef());
		    String ct;
		    ct = dflt;
		    // Code 4 stores the ole format, code 2 stores smiles, and any other code stores the
		    // default format.
		    if (code == 4) {
			ct = ole;
		    } else if (code == 2) {
			ct = smiles;
		    }
		    setMClipboardMol(m.getDocument(), p, ct);
		    switch(code) {
		    // Code 3 also deletes the selection after copying it, then falls through to the reset
		    // shared by every copy.
		    case 3:
                sketchCanvas.delSel();
    		    enableCopy(false);
    		    // falls through
		    default:
			sketchCanvas.reset();
			mbuttonfit();
			break;
		    }
		    break;
		    }
		}
	    } catch (SecurityException e) {
		e.printStackTrace();
		firewallError(e, null);
	    }
	}
    }

    private DnD getDnD() {
    	synchronized (getMolPanelLock()) {
    		// Created once and reused; while the java.version property starts with "1.1" none is
    		// created and null is returned.
    		if (sketchDnD == null && !System.getProperty("java.version").startsWith("1.1")) {
    			sketchDnD = new DnD("sketch.swing.SketchDnD", sketchCanvas, this, this, DnDConstants.ACTION_COPY|DnDConstants.ACTION_MOVE,
				"ACTION_COPY | ACTION_MOVE", getDebug());
    		}
    		return sketchDnD;
    	}
    }
    public SketchCanvas getCanvas() {
	return sketchCanvas;
    }
    
    BondButton getBondButton() {
    	return bondButton;
    }

    public MolEditor getEditor() {
      return this.sketchCanvas.getEditor();
    }

    private void startTmplLoad () {
            synchronized(getMolPanelLock()) { 
	    // Loader ids are grouped in ranges: tool template sets start at 65536 (the popup uses
	    // 65536 + group), and large sets use 65792 + index. Both ranges are stopped before
	    // restarting, so old loads never fill the new cards. The abbreviation loader id 66048 lies
	    // outside both ranges and is not stopped here.
	    killLoaders(65536L, 65791L);
	    killLoaders(65792L, 66047L);
	    int ctmpls = toolTmplHandler.getSetCount();

	    if (ctmpls > 0) {
		// One empty card per template set; the loaders fill them. Sharing the same array with
		// bigbar keeps the toolbar and the handler on identical cards.
		JPanel[] cards = new JPanel[ctmpls];
		for (int i = 0; i < ctmpls; i++) {
        	    cards[i] = new JPanel();
		}
		toolTmplHandler.tmplcards = cards;
		bigbar.tmplcards = cards;

		TemplateSet ts = toolTmplHandler.getSet(0);
        	String path = ts != null ? ts.getPath() : null;
        	// Only the first tool set is loaded up front; the others are loaded when picked from
        	// the template popup.
        	startLoader(path, null, 65536L, false);
	    } else {
		// A null tmplcards means there are no tool sets; changeTmplPanel checks for this before
		// switching.
		toolTmplHandler.tmplcards = null;
		bigbar.tmplcards = null;
	    }

	    ctmpls = largeTmplHandler.getSetCount();
	    if (ctmpls > 0) {
		JPanel[] cards = new JPanel[ctmpls];
		for (int i = 0; i < ctmpls; i++) {
        	    cards[i] = new JPanel();
		}
		largeTmplHandler.tmplcards = cards;
		// Only large set indices 128..255 are loaded, so their ids run from 65792 + 128 = 65920 up
		// to 66047, which is the top of the second killed range.
		for (int i = 128; i <= 255; i++) {
		    TemplateSet ts = largeTmplHandler.getSet(i);
		    String path = ts != null ? ts.getPath() : null;
		    if (path != null) {
			startLoader(path, null,
				   65792 + i, false);
		    }
		}
	    } else {
		largeTmplHandler.tmplcards = null;
	    }
	    if (xtmplsFile != null) {
		startLoader(xtmplsFile, null, 65791L, false);
	    }
	    if (abbrevGroupsFile != null) {
		startLoader(abbrevGroupsFile, null, 66048L, false);
	    }
	}
    }
    private void setMenuBar(JRootPane panel, JMenuBar menuBar) {
      // Nothing is installed without a root pane or when menu bars are disabled.
      if (panel == null || !hasmenubar) {
         return;
      }
      JMenuBar prevMenuBar = null;
      boolean changed = false;
      // An existing Marvin menu bar is updated in place instead of being replaced.
      if (getMarvinMenuBar(panel) != null) {
          changed = updateMarvinMenuBar(panel, menuBar);
      } else {
          prevMenuBar = panel.getJMenuBar();
          if (prevMenuBar != menuBar) {
              panel.setJMenuBar(menuBar);
              changed = true;
          }
      }
      // Listeners, layout and colours are touched only when the bar actually changed.
      if (changed) {
          for (int i = 0; i < menuBarChangeListeners.size(); i++) {
              ((MenuBarChangeListener)menuBarChangeListeners.elementAt(i)).menuBarChanged(menuBar);
          }
          panel.validate();

            Color bg = getBackground();
            Color fg = getForeground();
            if (menuBar != null) {
                setColors(menuBar, bg, fg);
                menuBar.repaint();
            }
      }
    }

           
}
