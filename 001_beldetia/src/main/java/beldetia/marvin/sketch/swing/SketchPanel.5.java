package beldetia.marvin.sketch.swing;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.AbbrevGroupCollection;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.RubberSM;
import beldetia.marvin.sketch.SelectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.Vector;
import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.event.MenuListener;
import netscape.javascript.JSObject;

/**
 * Sketch component.
 */
public class SketchPanel extends MolPanel implements MouseListener, ActionListener, AdjustmentListener, ComponentListener, WindowListener, MenuListener {
    private MAction closeAction;
    
    private SketchCanvas sketchCanvas = null;
    
	private JFrame mframe = null;
	private MolButton mbutton = null;
	private MolPainter mpainter = null;
    private TemplateSetHandler toolTmplHandler = null;
    private TemplateSetHandler largeTmplHandler = null;
    private AbbrevGroupCollection abbrevGroups = null;
    /** Custom abbreviation groups. */
    private AbbrevGroupCollection[] usrAbbrevGroups = new AbbrevGroupCollection[128];
    /** Array of custom templates. */
    private Molecule[][] usrTemplates = new Molecule[128][];
    
    private JMenuBar currentSketcherMenuBar = null;
    
	MainToolBar bigbar = new MainToolBar();
    
	private Vector sketchButtons = new Vector();
    MolButton moreButton;
    
    BondButton bondButton;
    ReactionButton reactionButton;
    MolButton selectButton;
    MolButton eraseButton = null;
    MolButton copyPasteButton = null;
    ZoomButtons zoomButtons = new ZoomButtons();
    MolButton undoButton;
    MolButton redoButton;
    DimButton dimButton = null;
    MolButton aboutButton;

    /**
     * Callback, the PeriodicFrame window.
     */
    private CallbackIface moreWindow;
    
    private JScrollBar hscrollbar;
    private Font bsfont = new Font("SansSerif", Font.BOLD, 10);
    
    private int mvindex;
	
    /*
     * If this field is not null, it will be executed as a javascript
     * after a molecule has been loaded in an applet.
     */
    private String molLoaderFinishedJs = null;

    /**
     * Sets if the More.. window is visible.
     * @param b visible or not
     */
    private void setMoreVisible0(boolean b) {
        // The old value is assumed to be the opposite of the requested one, so an unchanged
        // request still fires a change.
        Boolean cur = new Boolean(!b);
        Boolean neww = new Boolean(b);
        
        if (moreWindow == null && b) {
            // The hourglass is ended in finally even when loading the window throws. A
            // SecurityException is reported through firewallError.
            beginHourglass();
            try {
                moreWindow = (CallbackIface)MarvinModule.load("sketch.swing.PeriodicFrame", this);
                if (moreWindow != null) {
                    moreWindow.callback("setSketchPanel", this);
                    moreWindow.callback("setMol", getPiece());
                    ((Window)moreWindow.callback("getWindow", null)).pack();
                }
            } catch (SecurityException x) {
                firewallError(x, null);
            } finally {
                endHourglass();
            }
	    }
        moreWindow.callback(b ? "show" : "hide", null);
        moreButton.setSelected(b);
        changeListeners.firePropertyChange("moreVisible", cur, neww);
    }
	
	
    /**
     * Sets the editor mode to the given SketchMode object
     * and selects the matching button.
     */
    public void setSketchMode(SketchMode sketchMode1, boolean center,
                                boolean noticeBondLength, boolean updatemorepanel, boolean setselect) {
        synchronized(getMolPanelLock()) {
            Molecule mol = sketchMode1 != null ? sketchMode1.getMol() : null;
            MDocument doc = mol != null ? mol.getDocument() : null;
            
            if (mol != null) {
                CTransform3D tr = new CTransform3D();
                
                tr.setIdentity();
				
                if (center) {
                    DPoint3 c = doc != null ? doc.calcCenter(): mol.calcCenter();
                    
                    mol.setLocation(c);
                    tr.setTranslation(-c.x, -c.y, -c.z);
                }
				
                // Scaling is applied only when the bond length exceeds 5e-05, so a molecule with a
                // near-zero bond length is left at its size.
                if (noticeBondLength && (mol.bondlength() > 5e-05)) {
                    tr.setScale(1.54);
                }
				
                if (doc != null) {
                    doc.transform(tr);
                }
                else {
                    mol.transform(tr);
                }
				
                // A single non-query atom in a simple document is edited through an AtomSM built
                // for that atom, not through the generic mode.
                MolAtom a = mol.isAtom() ? mol.getAtom(0) : null;
                
                if (a != null && !a.isQuery() &&
                        (doc == null || doc.isSimpleMolecule())) {
                    sketchMode1 = new AtomSM(getEditor(), a);
                }
            }
	
            // Single bonds and plain single atoms go through pressButton so that a matching
            // palette button is selected. Everything else is set on the canvas directly.
            if (mol != null && (mol.isBond() || mol.isAtom() &&
                                  !mol.getAtom(0).isQuery() && !mol.isSgroup()) &&
                        (doc == null || doc.isSimpleMolecule())) {
                pressButton(sketchMode1, updatemorepanel);
            }
            else {
                if (sketchMode1 != null) {
                    sketchCanvas.setSketchMode(sketchMode1, true);
                }
                
                MolButton b = null;
                
                if (sketchMode1 instanceof RubberSM) {
                    b = eraseButton;
                } else if (sketchMode1 instanceof SelectSM) {
                    b = selectButton;
                }
                
                if (b != null) {
                    b.setSelected(true);
                }
                // With setselect, the other palette buttons are released, and so are those of the
                // More window unless updatemorepanel is set.
                if (setselect) {
                    releaseAll(b);
                    if (!updatemorepanel && moreWindow != null) {
                        moreWindow.callback("releaseAll", null);
                    }
                }
            }
        }
    }
    
	/* Returns to sketching: optionally resets the current sketch mode
	 * and clears the structure display options.
	 */
    void backToSketching(boolean select) {
        if (select) {
            MolEditor e = getEditor();
            
            e.setSketchMode(e.getSketchMode(), false);
        }
        
        // Clears the bits 0x08, 0x10 and 0x20 (0x38) of the display options and keeps all other
        // bits.
        setDispopts(getDispopts() & ~0x38, false, true);
    }
	
	public void enableSyms() {
		bigbar.enableSyms(getEditor());
    }

	/**
	 * Pushes a template button.
	 * @param index indexes into the buttons of the current template card
	 */
	private void pressTmplButton(int index, double cx, double cy) {
		synchronized(getMolPanelLock()) {
			if (toolTmplHandler.tmplcards == null)
				return;
			JPanel cards = bigbar.tmplcards[bigbar.tmplgroup];
			
			// An index past the current card's buttons is ignored.
			if (index < cards.getComponentCount()) {
				SketchButton tmplb = (SketchButton)cards.getComponent(index);
			
				if (moreWindow != null) {
					moreWindow.callback("releaseAll", null);
				}
				releaseAll(tmplb);
				tmplb.setSelected(true);
			
				Molecule m = tmplb.getMol().cloneMolecule();
				
				// The center becomes the location, so moveTo places the template's center at (cx,
				// cy).
				m.setLocation(m.calcCenter());
				m.moveTo(new DPoint3(cx, cy, 0.));
                
                SketchMode sm = getEditor().createSM(m, false, this);
                
                sketchCanvas.setSketchMode(sm, true);
			}
        }
    }

	/**
	 * Pushes the button belonging to the given sketch mode.
	 * @param sketchMode1 the sketch mode whose button is to be pushed in
	 * @return if the button was really pushed in
	 */
	public boolean pressButton(SketchMode sketchMode1, boolean updatemorepanel) {
		synchronized(getMolPanelLock()) {
			Molecule mol = sketchMode1.getMol();
			
			if (mol != null && !getEditor().isAllowed(mol)) {
				return(false);
			}
            boolean hasselection = getEditor().hasSelection();
			
			if (!updatemorepanel && moreWindow != null)
				moreWindow.callback("setMol", mol);
			
			beginHourglass();
			
			try {
                MolEditor e = getEditor();
                SketchMode oldsm = e.getSketchMode();
                
			    sketchCanvas.setSketchMode(sketchMode1, true);
                
                // If the canvas left the editor's mode unchanged, the request was not applied and
                // no button state is touched. The finally block still ends the hourglass on this
                // return.
                if (e.getSketchMode() == oldsm) {
                    return false;
                }
			}
            finally {
				endHourglass();
			}

			// Non-arrow bond modes are all shown on the single bond button. Arrow bonds fall
			// through to the per-button search below.
			if (sketchMode1 instanceof BondSM &&
                    !mol.getBond(0).isArrow()) {
				releaseAll(bondButton);
				bondButton.setSketchMode(sketchMode1);
				return(true);
			}
			
			for (int i = 0; i < sketchButtons.size(); i++) {
				SketchButton b = (SketchButton)sketchButtons.elementAt(i);
				SketchMode sm = b.getSketchMode();
				Molecule m = b.getMol();
				// A button without a single atom keeps a = -1, while a molecule without one keeps
				// a0 = 0. Two non-atom molecules therefore never match through the atom test, only
				// through the bond-flags test.
				int a = -1, c = 0;
				
				if (sm.containedObjectEquals(sketchMode1)) {
					
  					// A rubber mode chosen while the select button is down and something is
  					// selected switches to a new select mode, not to the eraser button.
  					if (sketchMode1.isRubber() && selectButton.isSelected() && hasselection) {
  						setSketchMode(new SelectSM(getEditor()), false, false, false, false);
  					}
					else {
						releaseAll(b);
						b.setSelected(true);
					}
					return(true);
				}
					
				if (m == null || mol == null) {
					continue;
				}
					
				if (m.isAtom()) {
					MolAtom aa = m.getAtom(0);
					
					a = aa.getAtno();
					c = aa.getCharge();
				}
				
				int a0 = 0, c0 = 0;
				
				if (mol.isAtom()) {
					MolAtom aa = mol.getAtom(0);
					
					a0 = aa.getAtno();
					c0 = aa.getCharge();
				}
				
				if ((a0 == a && c0 == c) || mol.isBond() && m.isBond() &&
						mol.getBond(0).getFlags() == m.getBond(0).getFlags()) {
					releaseAll(b);
					b.setSelected(true);
					return(true);
				}
			}
			
			releaseAll(null);
			return(false);
		}
	}
	
	public void releaseAll(MolButton bpushed) {
		for (int i = 0; i < sketchButtons.size(); i++) {
			MolButton b = (MolButton)sketchButtons.elementAt(i);
			
			if (b != bpushed) {
				b.setSelected(false);
            }
		}
		// The select button is released as well, unless it is the pushed one or is null.
		if (bpushed != selectButton && selectButton != null) {
			selectButton.setSelected(false);
		}
	}

	void mbuttonfit() {
		synchronized(getMolPanelLock()) {
			if (mbutton != null) {
				Molecule m = sketchCanvas.getMol();
				
                Container c = mbutton.getParent();
                
				if (c != null) {
					mpainter.setBoundsFor(m, false);
					Dimension d = MolButton.paintSize(c.getSize());
					mpainter.setScreen(d);
					mpainter.setScale(mpainter.maxScale(d));
				}
				// Rotation step of 2π/24, that is 15 degrees.
				mbutton.setRotDiff(Math.PI * 2.0 / 24.0);
				mbutton.setMol(m);
				mbutton.setPainter(mpainter);
				mbutton.repaint();
			}
		}
	}
	
	public void mouseEntered(MouseEvent e) {
	}
	
	public void mouseExited(MouseEvent e) {
	}
	
	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		if (!isEnabled()) {
            return;
        }
		resetKeyPress();
		synchronized(getMolPanelLock()) {
			Object src = e.getSource();

            requestKeyboardFocus();
			if (src == undoButton) {
                sketchCanvas.undo();
			}
			else if (src == redoButton) {
                sketchCanvas.redo();
            }
		}
	}

    public void requestKeyboardFocus() {
        // From Java 1.4 on, the canvas gets focus directly. Before that, walk up the parents: an
        // applet gets focus on the scroll bar and the walk continues, while a frame or dialog gets
        // focus and stops the walk.
        if (Environment.JAVA14_COMPATIBLE) {
            MolPanel.requestFocusInWindow(sketchCanvas);
        } else {
            // Older Java versions: focus the enclosing top-level container
            for (Component c = getParent(); c != null; c = c.getParent()) {
                if (c instanceof JFrame ||
                        c instanceof JDialog ||
                        c instanceof JApplet) {
                    if (!(c instanceof JApplet)) {
                        changeFocus(c);
                        break;
                    } else {
                        changeFocus(hscrollbar);
                    }
                }
            }
        }
    }
    
	public void mouseReleased(MouseEvent e) {
		if (!isEnabled()) {
            return;
        }
		resetKeyPress();
        
		synchronized(getMolPanelLock()) {        
			Object src = e.getSource();

			if (src == null) {
                return;
            }
			if (src instanceof MolButton) {
				MolButton b = (MolButton)src;
				if (!b.isEnabled()) {
                    return;
                }
			}
            
            // Only plain left button releases are handled
			if (e.getModifiers() != InputEvent.BUTTON1_MASK) {
                return;
            }
            MolEditor editor = sketchCanvas.getEditor();
            
			if (editor.hasSelection()) {
				if (src == reactionButton) {
					if (reactionButton.getStage() == 1) {
						editor.edit(15, reactionButton.getIndex());
						sketchCanvas.reset();
						mbuttonfit();
						return;
					}
				}
				else if (src == eraseButton || src == copyPasteButton) {
					clipboardOp(src == copyPasteButton ? 1 : 3);
                    
					return;
				}
			}
			else if (src == copyPasteButton) {
				paste();
				return;
			}
			
			if (src == eraseButton && editor.hasSelection()) {
				clipboardOp(3);
				return;
			}
			
			if (src == dimButton) {
				changeDim();
				return;
			}
            
			if (src == aboutButton) {
                showHelp(2);
				return;
			}
			
			// Undo and redo already ran in mousePressed; the release only refreshes the thumbnail.
			if (src == undoButton || src == redoButton || src == sketchCanvas) {
				mbuttonfit();
				return;
			}
			
			if (!(src instanceof MolButton)) {
                return;
            }
			MolButton b = (MolButton)src;

            if (b == moreButton) {
				setMoreVisible(!isMoreVisible());
				return;
            }
            
			if (b == zoomButtons.zoomInButton || b == zoomButtons.zoomOutButton) {
				// Each zoom step multiplies the scale by 2^(1/5) or its inverse 2^(-1/5), so five
				// zoom-in presses double the scale and five zoom-out presses halve it.
				double sc = b == zoomButtons.zoomInButton ? 1.148698354997035:0.8705505632961241;
				
                setScale(getScale()*sc);
				setScrollbars(true);
			}
            
            if (b == zoomButtons.autoButton) {
                autoScale();
            }

            if (!(b instanceof SketchButton)) {
                return;
            }
			// Read before releaseAll, which leaves b itself untouched. A button that is now up
			// passes a null mode, which leaves the canvas mode unchanged and deselects the other
			// buttons.
			boolean pushed = b.isSelected();
			releaseAll(b);
            
            if (moreWindow != null) {
                if (pushed) {
                    moreWindow.callback("setMol", b.getMol());
                } else {
                    moreWindow.callback("releaseAll", null);
                }
            }
            
            SketchMode sm=null;
            if (b instanceof SketchButton) {
                if (b instanceof TemplateButton) {
                    sm = ((TemplateButton)b).getCurrentSketchMode();
                }
                if (sm == null) {
                    sm = ((SketchButton)b).getSketchMode();
                }
            }

            setSketchMode(pushed ? sm : null, false, false, false, false);
			getEditor().copyDefaultSetColor();
			mbuttonfit();
        }
    }
    
	/**
	 * Handles changing dimension (2D to 3D and 3D to 2D).
	 */
	private void changeDim() {
		Molecule m = getEditor().getMol();
			
		// Going from 2D to 3D is unconditional. Going back to 2D needs either all z coordinates to
		// be zero or the user's consent to a 2D clean; declining leaves the molecule in 3D.
		if (getCleanDim() == 2) {
			m.setDim(3);
			setCleanDim(3);
		}
		else {
			MoleculeGraph mg = m.getGraphUnion();
			boolean is3d = false;
			
			// Stops at the first atom with a nonzero z coordinate.
			for (int i = 0; i < mg.getAtomCount() && !is3d; i++) {
				is3d = mg.getAtom(i).getZ() != 0.;
			}
			
			if (is3d) {
				if (JOptionPane.showConfirmDialog(this,
                        "Switching to 2D mode is only possible after cleaning the molecule in 2D.\nDo you want to clean it?",
                        "Clean in 2D?", JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                    return;
                }
				cleanActionPerformed("clean2d", 0);
			}
			
			m.setDim(2);
			setCleanDim(2);
		}
	}

	/**
	 * Sets the window mode (applet `more' window mode or detached frame window mode).
	 * @param iswin window mode when true
	 */
	public void setWinmode(boolean iswin) {
		synchronized(getMolPanelLock()) {
			Boolean cur,neww;
            if (mframe != null) {
				// The old value is true when this panel is the frame's content, or, without a
				// frame, when not running in an applet.
				cur = new Boolean(mframe.getContentPane() == this);
            } else {
				cur = new Boolean(applet == null);
            }
			if (applet != null || mvindex >= 0) {
				setDetached(iswin);
            }
			if (iswin) {
				if (applet != null) {
					setButtonmode(true);
					makeMyFrame();
					if (mbutton != null) {
						mbutton.setSelected(true);
                    }
					applet.validate();
					setScrollbars();
				}
				closeAction.setEnabled(true);
			}
			else {
				setMoreVisible(false);
				if (applet != null) {
					sketchCanvas.setPrefsize(sketchCanvas.getSize());
					if (mbutton != null) {
						mbutton.setSelected(false);
                    }
				}
				if (mvindex >= 0) {
					startstop(true);
					
					// When editing an indexed cell of a parent panel, the document, the index and
					// the changed flag are handed back to that parent.
					getParentMolPanel().callback("setMol", new Object[] {
                        sketchCanvas.getMol().getDocument(),
                            new Integer(mvindex),
                            new Boolean(sketchCanvas.getEditor().hasChanged()) });
				}
				else if (mframe != null) {
					hideWindow(mframe);
                }
				// Closing stays enabled only outside an applet.
				closeAction.setEnabled(applet == null);
			}
			neww = new Boolean(iswin);
            changeListeners.firePropertyChange("winmode", cur, neww);

            if (autoScale) autoScale();
		}
	}
    
    /**
     * Returns an "args" object to load or save a file.
     */
    public Object[] getLoadSaveArgs(File file,
                                    String filter,
                                    String title,
                                    Molecule mol1) {
        // The molecule is passed only when the title starts with "save", case-sensitively. The
        // title must not be null.
        return new Object[]{file,
                            filter,
                            title,
                            title.startsWith("save")? mol1 : null};
    }

    
    /**
	 * Callback from another module.
     * Besides the commands of the superclass, supports:
	 * <ul>
	 * <li>setFileFromLoadSave loads the molecule of the given load/save callback
	 * <li>savePerformed marks the molecule as saved
	 * <li>MolLoaderFinished handles a finished MolLoader
	 * <li>getMol returns a copy of the current molecule (Molecule)
     * <li>getSketchPanel returns this (SketchPanel)
	 * </ul>
     */   
	public Object callback(String command, Object inp) {
		// Read before delegating to the superclass, so the decision uses the loader's second-run
		// state as it arrived. Only a MolLoader on its second run is handled as
		// "MolLoaderFinished".
		boolean molloader = inp instanceof MolLoader && ((MolLoader)inp).isSecondRun();
		Object o = super.callback(command, inp);
		boolean endloader = false;
		
		if (o != null) {
            return o;
        }
        
        if (command.equals("setFileFromLoadSave")) {
            synchronized(getMolPanelLock()) {
                CallbackIface lf = (CallbackIface)inp;
                Molecule mol = (Molecule)lf.callback("getMol",  null);
    			
                if (mol != null) {
                    molLoaded(new Molecule[] { mol }, 0);
                }
            }
            return null;
        }
		
        if (command.equals("savePerformed")) {
            isSavedBeforeExit = true;
            getEditor().savePerformed();
            return null;
        }

		if (command.equals("MolLoaderFinished")) {
			if (!molloader) {
				return(null);
            }
			MolLoader mloader = ((MolLoader)inp);
			long tag = mloader.getId();
			
            // Loader ids are grouped in ranges: 0x30000 up to but not including 0x40000 are
            // ignored here, and 0x10000–0x100FF, 0x100FF+1–0x101FF and 0x10200 are handled below.
            // Any other id is passed to molLoaded.
            if (tag >= 196608L && tag < 262144L) {
                return null;
            }
				
			Molecule[] mols = mloader.getMols();
			
			if (tag >= 65536L && tag <= 65791L) {
				JPanel[] xtbx = new JPanel[] {bigbar.xtmplPanel};
				
                toolTmplHandler.templateLoadingFinished(mols, tag, xtbx, bsfont, sketchButtons, bigbar);
				bigbar.xtmplPanel = xtbx[0];
			}
			else if (tag >= 65792L && tag <= 66047L) {
				largeTmplHandler.templateLoadingFinished(mols, tag, null, bsfont, sketchButtons, bigbar);
			}
           	else if (tag==66048L) {
           		String str = mloader.getAbbrevGroups();
           		abbrevGroups = new AbbrevGroupCollection(str);
           		initAbbrevGroups();
			}
			else {
				molLoaded(mols, tag);
				endloader = true;
			}
            
			mloader.clear();
		}
		else if (command.equals("getMol")) {
			Molecule m = getMol().cloneMoleculeWithDocument();
			m.setGUIContracted(false);
            return m;
		}
		else if (command.equals("getSketchPanel")) {
			return this;
		}
		
		// The script runs only after an ordinary molecule load in an applet, and on its own thread
		// rather than the caller's.
		if (endloader && applet != null) {
            String s = molLoaderFinishedJs;
            if (molLoaderFinishedJs != null) {
                // the script is run on a separate thread
                new Thread() {
                    public void run() {
                        JSObject.getWindow(applet).eval(s);
                    }
                }.start();
            }
		}
			
		return(null);
	}
	
	void setUsrAbbrevGroups(int index, Molecule[] mols) {
		AbbrevGroupCollection newAbbrevGroups = new AbbrevGroupCollection(mols);
		// The index must be in 128..255, because both arrays have 128 slots and are indexed by
		// index - 128. Any other index throws ArrayIndexOutOfBoundsException.
		usrAbbrevGroups[index - 128] = newAbbrevGroups;
		initAbbrevGroups();
		usrTemplates[index - 128] = mols;
		initUsrTemplates();
	}

	/**
	 * New molecule(s) successfully loaded.
	 * @param mols the molecule(s)
     * @param tag the MolLoader tag
	 */
	public void molLoaded(Molecule[] mols, long tag) {
		// A panel without child components ignores the load completely, including the superclass
		// handling.
		if (this.getComponentCount() == 0)	{
			return;
        }
		// Null when mols is null or empty.
		Molecule mol1 = mols != null && mols.length > 0?mols[0] : null;
		
		super.molLoaded(mols, tag);
		
		// Tag 0 replaces the edited molecule. 0x20000 and 0x20001 turn the first loaded molecule
		// into a sketch mode; only 0x20001 centers it first.
		if (tag == 0L) {
			setMol(mol1, true);
		}
		else if (tag == 131072L) {
			setSketchMode(getEditor().createSM(mol1, true, this),
					false, false, false, true);
		}
		else if (tag == 131073L) {
			setSketchMode(getEditor().createSM(mol1, true, this),
					true , false, false, true);
		}
	}
	
	/**
	 * Updates the currently displayed molecule.
	 * @param id the MolLoader id
     * @param mol the molecule
	 */
	public void updateMol(int id, Molecule mol) {
		setMol(mol, false);
	}
    
	public void makeMyFrame() {
        // The frame is created only once. Later calls reuse it and only reattach this panel.
        if (mframe == null) {
            mframe = new JFrame();
            mframe.setTitle("MarvinSketch");
            mframe.getContentPane().setLayout(new GridLayout(1, 1));
            mframe.addWindowListener(this);
            allowKeyListener(mframe, this);

            setMenuBar(mframe.getRootPane(), currentSketcherMenuBar);
        }
        setDetached(true);
		mframe.setContentPane(this);
		mframe.pack();

        initCursor();
        showWindow(mframe);
        changeFocus(mframe);
	}
	
	
	/**
	 * Listening to JavaBeans properties. Supports:
	 * <ul>             
	 * <li>ancestor
	 * <li>downWedge
	 * <li>chiralitySupport
	 * </ul>
	 * @param evt the property change event
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		super.propertyChange(evt);
		
		String pname = evt.getPropertyName();
		Object newval = evt.getNewValue();
		Object source = evt.getSource();
		Component srcc = source instanceof Component ? (Component)source : null;
        
		if (pname.equals("ancestor")) {
			Container c = srcc.getParent();
			
			if (c != null) {
    			if (srcc == mbutton) {
    				synchronized(getMolPanelLock()) {
    					Dimension d = c.getSize();
    					
    					mbutton.setReqSize(d);
    					mbuttonfit();
    					c.validate();
    				}
    			}
            }
		} else if (pname.equals("downWedge")) {
            int dw = MolPainterCommon.getDownWedgeOption(newval);
            
            toolTmplHandler.setDownWedgeFlag(dw);
            largeTmplHandler.setDownWedgeFlag(dw);
        } else if (pname.equals("chiralitySupport")) {
            int ch = -1;
            // Searches from the last option backwards and stops at the first match. A value that
            // is not an option name must parse as an integer, or chirality support is left
            // unchanged.
            for (int i = RS_OPTIONS.length-1; i >= 0 && ch == -1; i--) {
                if (RS_OPTIONS[i].equals(newval)){
                    ch = i;
                }
            }
            if (ch == -1) {
                try {
                    ch = (new Integer(newval.toString())).intValue();
                } catch (NumberFormatException ex) {
                    return;
                }
            }

            sketchCanvas.getEditor().setChiralitySupport(ch);
            if (mpainter != null) {
                mpainter.getCommon().setChiralitySupport(ch);
            }
        }
	}
}
