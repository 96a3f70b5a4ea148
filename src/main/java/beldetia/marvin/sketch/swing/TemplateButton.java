/*
 * A button that holds one template molecule inside a panel of such buttons laid out by
 * GridBagLayout, where a molecule with a non-null "endrow" property closes its row. Adding,
 * inserting and removing templates never moves the buttons themselves. Instead, sketch modes are
 * copied from button to button, and only the last button in the panel is created or destroyed.
 * After each change the parent window is packed and the sketch panel is told through
 * templateChanged. A right-click popup offers Properties, plus Remove when the button is editable.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;

public class TemplateButton extends SketchButton implements ActionListener {

	private static final long serialVersionUID = -4018328552466087671L;
	private SketchPanel sketchPanel;
	/**
	 * Created lazily on the first Properties command and cleared again by closePropertiesDialog,
	 * so that only one dialog is loaded at a time.
	 */
	private CallbackIface propertiesDialog = null;
	private SketchMode currentSketchMode = null;
	/**
	 * Stays true until setMol has run once, so that the first molecule set does not notify the
	 * sketch panel.
	 */
	private boolean firstSetMol = true;
    private boolean editable = false;
    /**
     * When true, a drop onto a non-empty button opens an empty slot at this position rather than
     * filling the trailing empty slots.
     */
    private boolean insertOption = false;
	private boolean inToolbar;
	
    public TemplateButton(String label, SketchPanel sketchPanel, Molecule mol, boolean inToolbar) {
        super(label, 2, sketchPanel.getEditor().createSM(mol, false, sketchPanel));
        this.sketchPanel = sketchPanel;
        this.inToolbar = inToolbar;
        setEnabled(this.sketchPanel.isEnabled());
    }

    public SketchMode getCurrentSketchMode() {
    	return currentSketchMode;
    }
    
    public void setCurrentSketchMode(SketchMode sm) {
    	currentSketchMode = sm;
    }

    protected void transformMol(CTransform3D transform) {
    	super.transformMol(transform);
    	// Keeps the molecule of the active sketch mode aligned with the button's own molecule.
    	if (currentSketchMode != null) {
    		currentSketchMode.getMol().transform(transform);
    	}
    }
    
    public void setInsertOption(boolean b) {
    	insertOption = b;
    }
    
    public synchronized void setMol(Molecule mol) {
    	// The label is the subscript of the first Sgroup when ligand Sgroups exist, and otherwise
    	// falls back to the "abbreviation" property.
    	String lb = null;
    	if (mol.getSgroupLigands() != null) {
    		lb = mol.getSgroup(0).getSubscript();
    	}
    	if (lb == null) {
    		lb = mol.getProperty("abbreviation");
    	}
    	super.setMol(mol);
    	setToolTipText(mol.getName());
    	setText(lb);
    	if (!firstSetMol) {
    		JPanel p = (JPanel)getParent();
    		if (p != null) {
    			sketchPanel.templateChanged(this, p);
    		}
    	}
    	firstSetMol = false;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void mousePressed(MouseEvent me) {
    	if (!isEnabled()) {
    		return;
    	}
        // Both press and release check for the popup trigger because platforms differ about which
        // of the two events carries it.
        if (me.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
        	JPopupMenu popup = createPopup();
        	popup.show(this, 0, 0);
        } else {
        	super.mousePressed(me);
        }
    }

    public void mouseReleased(MouseEvent me) {
    	if (!isEnabled()) {
    		return;
    	}
        if (me.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
    	    JPopupMenu popup = createPopup();
    	    popup.show(this, 0, 0);
        } else {
        	super.mouseReleased(me);
        }
    }

    public void actionPerformed(ActionEvent event) {
        // The parent is read before removeMe runs, because removing the last button detaches it
        // and getParent would then return null.
        JPanel p = (JPanel)getParent();
        String com = event.getActionCommand();
        if (com != null) {
        	if (com.equals("properties")) {
        		if (propertiesDialog == null) {
        			// The loaded dialog is wired to the sketch panel and to this button only once,
        			// when it is first created.
        			CallbackIface dialog = (CallbackIface)MarvinModule.load(
        					"sketch.swing.TemplatePropertiesDialog", sketchPanel);
        			propertiesDialog = dialog;
        			dialog.callback("setSketchPanel", sketchPanel);
        			dialog.callback("setTemplateButton", this);
        		}
        	} else if (com.equals("remove")) {
        		removeMe();
        		packParentWindow(p);
            	sketchPanel.templateChanged(this, p);
        	}
        }
    }

    private void insertNew() {
        appendNew();
        JPanel p = (JPanel)getParent();
		TemplateButton first = null;
		// Walks backward from the newly appended last button and copies each button into the one
		// after it, so everything after this button shifts right by one. For A,B(this),C plus a
		// new D, the walk copies C into D and then B into C, and finally clears B while keeping
		// its endrow mark.
		for (int i = p.getComponentCount() - 1; i >= 0; --i) {
			TemplateButton btn = (TemplateButton)p.getComponent(i);
			if (first != null) {
				copy(btn, first);
			}
			if (btn == this) {
				Molecule mol = btn.getMol();
				String eor = mol.getProperty("endrow");
				mol.clear();
				mol.setProperty("endrow", eor);
				btn.setMol(mol);
				break;
			}
			first = btn;
		}
    }
	
	public TemplateButton getDropTargetButton() {
		if (insertOption) {
			if (!getMol().isEmpty()) {
				insertNew();
			}
			return this;
		}
		Container p = getParent();
		TemplateButton first = null, prev = null;
		// Finds the earliest button in the run of empty buttons at the end. With A,B,empty,empty
		// the result is the third button, and if the last button is non-empty a new one is
		// appended and returned.
		for (int i = p.getComponentCount() - 1; i >= 0; --i) {
			TemplateButton btn = (TemplateButton)p.getComponent(i);
			Molecule mol = btn.getMol();
			if (mol.isEmpty()) {
				first = btn;
			} else {
				break;
			}
		}
		if (first != null) {
			return first;
		} else {
			prev = (TemplateButton)(p.getComponent(p.getComponentCount() - 1));
			prev.appendNew();
			return (TemplateButton)(p.getComponent(p.getComponentCount() - 1));
		}
	}
	
	public void endDrop() {
        JPanel p = (JPanel)getParent();
		invalidate();
		packParentWindow(p);
		repaint();
    	sketchPanel.templateChanged(this, p);
	}
	
	private void appendNew() {
  		JPanel p = (JPanel)getParent();
		GridBagLayout gbl = (GridBagLayout)p.getLayout();
		int gx = 0, gy = 0, ncol = 0;
		TemplateButton lastb = null, b;
		// Replays the rows to find the cell after the last button. gx counts columns within the
		// current row and resets at each endrow mark, gy counts completed rows, and ncol is the
		// widest row. For A,B,C(E),D this gives gx=1, gy=1 and ncol=3.
		for (int i = 0; i < p.getComponentCount(); ++i) {
			b = (TemplateButton)p.getComponent(i);
			String eor = b.getMol().getProperty("endrow");
			boolean isEndrow = eor != null;
			++gx;
			if (gx > ncol) {
				ncol = gx;
			}
			if (isEndrow) {
				gx = 0;
				++gy;
			}
			lastb = b;
		}

		TemplateButton btn;
		btn = sketchPanel.createTemplateButton(editable);
		p.add(btn);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = gx;
		c.gridy = gy;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		c.weightx = 1;
		if (lastb != null && gx != 0) {
			lastb.getMol().setProperty("endrow", null);
		}
		// A button that lands in the last column of the widest row is marked as a row end. In the
		// A,B,C(E),D example, the next append after the new button at column 1 would land at
		// column 2 and be marked.
		if (c.gridx == ncol - 1) {
			btn.getMol().setProperty("endrow", "E");
		}
		gbl.setConstraints(btn, c);
		return;
	}

	private void removeMe() {
		
        JPanel p = (JPanel)getParent();
		int startind = -1;
		TemplateButton appended = null;
		TemplateButton prev = null;
		boolean endrow = false;
		
		// shift the templates after this one back by one place; the last button is removed
		for (int i = 0; i < p.getComponentCount(); ++i) {
			TemplateButton btn = (TemplateButton)p.getComponent(i);
			prev = (i > 0) ? (TemplateButton)p.getComponent(i - 1) : null;
			if (btn == this) {
				endrow = true;
			}
			if (endrow) {
				if (appended != null) {
					copy(btn, appended);
				}
				appended = btn;
				startind = i;
			}
		}

		// A sole button is never removed; it is reset to an empty molecule that closes its row.
		if (p.getComponentCount() == 1) {
            Molecule mol = new Molecule();
            mol.setProperty("endrow", "E");
            setMol(mol);
		} else {
	        p.remove(startind);
	        boolean lastline = false;
	        // The loop stops at the first endrow mark. If no mark remains and the button sits in a
	        // window, the new last button is marked so that the final row stays closed.
	        for (int i = 0; i < p.getComponentCount() && !lastline; ++i) {
	        	TemplateButton btn = (TemplateButton)p.getComponent(i);
	        	String eor = btn.getMol().getProperty("endrow");
	        	lastline = eor != null;
	        }
	        if (!lastline && prev != null) {
	        	if (this.getTemplateWindow() != null) {
	        		prev.getMol().setProperty("endrow", "E");
	        	}
	        }
		}
	}
	
	private TemplateButton findLast() {
		JPanel p = (JPanel)getParent();
		TemplateButton btn = null;
		for (int i = 0; i < p.getComponentCount(); ++i) {
			btn = (TemplateButton)p.getComponent(i);
		}
		return btn;
	}
	
	private static void copy(TemplateButton src, TemplateButton dst) {
        // The destination keeps its own endrow mark, because row layout belongs to the slot and
        // not to the template that is copied in.
        String eor = dst.getMol().getProperty("endrow");
        SketchMode clone = (SketchMode)src.getSketchMode().clone();
        Molecule mol = clone.getMol();
        mol.setProperty("endrow", eor);
        dst.setSketchMode(clone);
        if (!mol.isEmpty()) {
        	dst.getPainter().setBoundsFor(mol, true);
        }
	}
	
    private Window getTemplateWindow() {
    	// Climbs from the panel through its container to the layered pane, then to the root pane
    	// and its window. The result is null when the panel is not hosted that way.
    	Component p = this.getParent().getParent().getParent();
    	if (p != null && p instanceof JLayeredPane) {
    		Component r = p.getParent();
    		if (r != null && r instanceof JRootPane) {
    			Container f = r.getParent();
    			if (f != null && f instanceof Window) {
    				return (Window)f;
    			}
    		}
    	}
    	return null;
    }
	
    private JPopupMenu createPopup() {
        JPopupMenu popup = new JPopupMenu();
        // Toolbar buttons get the sketch panel's extra template entries ahead of the standard
        // items.
        if (inToolbar) {
        	sketchPanel.makeTemplatePopup(popup);
        }
       	JMenuItem item;
       	
       	popup.add(item = new JMenuItem("Properties"));
       	item.setActionCommand("properties");
       	item.addActionListener(this);
        
       	JPanel p = (JPanel)getParent();
   		popup.add(item = new JMenuItem("Remove"));
   		item.setEnabled(editable);
   		item.setActionCommand("remove");
   		item.addActionListener(this);
        return popup;
    }

    public void closePropertiesDialog(JDialog d) {
        // Clearing the reference lets the next Properties command load a fresh dialog.
        propertiesDialog = null;
    	sketchPanel.unregWindow(d);
    }
    
}
