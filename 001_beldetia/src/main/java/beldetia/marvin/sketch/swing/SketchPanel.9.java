package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CommandPlugger;
import beldetia.marvin.sketch.MObjectPlugger;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.graphics.MPolyline;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.ResourceBundle;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToolBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class SketchPanel extends MolPanel implements MouseListener, ActionListener, AdjustmentListener, ComponentListener, WindowListener, MenuListener {

	private MAction[] mObjectActions = null;

	private SketchCanvas sketchCanvas = null;
	private JFrame mframe = null;

	private JMenuBar currentSketcherMenuBar = null;
	private JMenu pagesMenu;

	MainToolBar bigbar = new MainToolBar();
	ZoomButtons zoomButtons = new ZoomButtons();

	private CallbackIface moreWindow;

	private JScrollBar hscrollbar;
	private JScrollBar vscrollbar;

	private transient DnD sketchDnD = null;

	private CallbackIface rlogicDialog = null;
	private CallbackIface groupCreationDialogHandler = null;
	private CallbackIface attachDataDialogHandler = null;

	private void setMObjectPlugger(MObjectPlugger mpl) {
		MolEditor mEditor = (MolEditor)getEditor();
		mpl.init(getDefaultLocales());
		mEditor.setMObjectPlugger(mpl);
		mObjectActions = new MAction[mpl.getCommandCount()];
		for (int i = 0; i < mpl.getCommandCount(); i++) {
			String cmdName = mpl.getCommand(i);
			ResourceBundle cmdRC = mpl.getCommandPluggerRC(i);
			MAction mAction = new MAction(cmdName,cmdRC.getString(cmdName));
			Object icon = mpl.getCommandIcon(i);
			// Commands whose icon is not an MObject get no small icon.
			if(icon != null && icon instanceof MObject) {
				MObject iconObj = (MObject)((MObject)icon).clone();
				CTransform3D iconScaler = new CTransform3D();
				iconScaler.setIdentity();
				// Scales x, y and z uniformly, by the same 14.9, and works on the clone rather
				// than on the object the plugger returned.
				iconScaler.m00 = iconScaler.m11 =  iconScaler.m22 = 14.9;
				iconObj.transform(iconScaler,0,mEditor.getPainter().getRTransformRef());
				if(iconObj instanceof MPolyline){
					((MPolyline)iconObj).setThickness(1);
				}
				mAction.putValue(Action.SMALL_ICON,new MolIcon(iconObj,20,15));
			}
			mObjectActions[i]=mAction;
		}
	}

	private void addMObjectPlugins(JMenu mobjectMenu) {
		CommandPlugger mpl = getMObjectPlugger();
		Hashtable nmHT = new Hashtable();
		for (int i = 0; i < mpl.getCommandCount(); i++) {
			String name = mpl.getCommand(i);
			String childFolder = mpl.getCommandFolder(name);
			JMenu jm = mobjectMenu;
			// An empty folder name puts the command straight into the top menu.
			if(!childFolder.equals("")){
				jm = addFolder(mpl,mobjectMenu,nmHT,childFolder);
			}
			// mObjectActions must have been built from this same plugger, because index i selects
			// the action for command i.
			mObjectActions[i].addTo(jm,0);
		}
	}

	private static JMenu addFolder(CommandPlugger mpl,
																JMenu mobjectMenu,
																Hashtable nmHT,
																String name) {
		JMenu jm = (JMenu)nmHT.get(name);
		if(jm == null) {
			// The first character of a folder name is its separator, so the last occurrence of it
			// ends the parent path. For example, "/a/b" gives pos 2 and parent "/a", while "/a"
			// gives pos 0 and hangs directly under the top menu.
			int pos = name.lastIndexOf(name.charAt(0));
			JMenu parent = mobjectMenu;
			if(pos > 0){
				// Parents are created recursively before the child, and each path is cached in
				// nmHT, so every folder menu is built and added only once.
				parent = addFolder(mpl,mobjectMenu,nmHT,name.substring(0,pos));
			}
			jm = SwingUtil.createMenu(mpl.getFolderPluggerRC(name),name);
			parent.add(jm);
			nmHT.put(name,jm);
		}
		return jm;
	}

	protected void addImpl(Component comp, Object constraints, int index) {
		// Toolbars other than the main one are forced to NORTH and laid out horizontally when
		// added with any constraint other than NORTH or SOUTH.
		if(getLayout() instanceof BorderLayout && comp instanceof JToolBar && comp != bigbar.toolbar && 
				!constraints.equals(BorderLayout.NORTH) && !constraints.equals(BorderLayout.SOUTH)){
			constraints = BorderLayout.NORTH;
			((JToolBar)comp).setOrientation(JToolBar.HORIZONTAL);
		}
		super.addImpl(comp,constraints,index);
	}

	/*---------------------------------------------------------------------
	Description   : Performs default deserializing operations, then makes
	an initialization which should not be serialized.
	---------------------------------------------------------------------*/
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		// Fields are restored first, because the transient setup and the dialog reopening below
		// depend on sketchCanvas and the handler fields.
		in.defaultReadObject();

		initTransient();
		// sketchDnD is transient, so it is reset before getDnD() runs for the new instance.
		sketchDnD = null;
		getDnD();
		initAbbrevGroups();
		initUsrTemplates();
		sketchCanvas.initPopups();

		// Open dialogs are shown again with the restored molecule.
		if (rlogicDialog != null) {
			rlogicDialog.callback("show", sketchCanvas.getMol());
		}
		if (groupCreationDialogHandler != null) {
			groupCreationDialogHandler.callback("show", sketchCanvas.getMol());
		}
		if (attachDataDialogHandler != null) {
			attachDataDialogHandler.callback("show", sketchCanvas.getMol());
		}
		// The extra window is reshown only if it was visible.
		if (moreWindow != null && isMoreVisible()) {
			showWindow((Window)moreWindow.callback("getWindow",null));
		}
	}

	private static long total = 0;
	private static long live = 0;

	/**
	 * Returns the total number of instances of this class created
	 * so far.
	 */
	public static long getTotalInstanceNumber() { return total; }

	/**
	 * Returns the number of live instances.
	 */
	public static long getLiveInstanceNumber() { return live; }

	protected void finalize() throws Throwable {
		// Balances the live count, and total is never decreased.
		live--;
		if(getDebug()!=0)
			System.err.println("SketchPanel#"+hashCode()+" died");
		super.finalize();
	}

	public boolean isMyTemplatesEnabled() {
		// Personal templates are disabled when running untrusted.
		return !Environment.UNTRUSTED;
	}

	/**
	 * Fits the page width to the current view.
	 */	
	private void fitPageWidth(PageSettings ps) {
		MolEditor sketchEditor = (MolEditor)getEditor();
		DPoint3 basePoint = sketchEditor.getSelectedMultipageCell();
		double fitMagnifying = sketchEditor.getWidthFitScale(sketchCanvas.getSize());
		setScale(getScale() * fitMagnifying);
		DPoint3 newPoint = sketchEditor.getSelectedMultipageCell();
		// The cell position is read before and after rescaling. The x offset leaves a 2-unit
		// margin before the cell, and the y offset is how far the cell moved during rescaling.
		scroll((int)Math.ceil(newPoint.x - 2), (int)Math.ceil(newPoint.y - basePoint.y));
	}

	/**
	 * Fits the page height to the current view.
	 */	
	private void fitPageHeight(PageSettings ps) {
		MolEditor sketchEditor = (MolEditor)getEditor();
		DPoint3 basePoint = sketchEditor.getSelectedMultipageCell();
		double fitMagnifying = sketchEditor.getHeightFitScale(sketchCanvas.getSize());
		setScale(getScale() * fitMagnifying);
		DPoint3 newPoint = sketchEditor.getSelectedMultipageCell();
		// This mirrors fitPageWidth with the axes swapped.
		scroll((int)Math.ceil(newPoint.x - basePoint.x), (int)Math.ceil(newPoint.y - 2));
	}

	/**
	 * Puts the selected page to the center of the current view.
	 */  
	public void centraliseSelectedPage(PageSettings ps) {
		MolEditor sketchEditor = (MolEditor)getEditor();
		int selectedPage = ps.getSelectedPage();
		Dimension ds = sketchCanvas.getSize();
		ps.setSelectedPage(selectedPage);
		DPoint3 basePoint = sketchEditor.getSelectedMultipageCell();
		Dimension docSize = sketchEditor.getMultipageCellBounds();
		// This uses integer division, so the ceil only acts on basePoint. For example, a view 800
		// wide and a cell 600 wide give a margin of 100, and xTr = basePoint.x - 100. A cell wider
		// than the view gives a negative margin.
		int xTr = (int)Math.ceil(basePoint.x - (ds.width - docSize.width) / 2);
		int yTr = (int)Math.ceil(basePoint.y - (ds.height - docSize.height) / 2);
		scroll(xTr, yTr);
	}

	/**
	 * Fits the selected page's size to the current view.
	 */
	private void fitPage(PageSettings ps) {
		MolEditor sketchEditor = (MolEditor)getEditor();
		int selectedPage = ps.getSelectedPage();
		Dimension ds = sketchCanvas.getSize();
		double fitMagnifyingV = sketchEditor.getHeightFitScale(ds);
		double fitMagnifyingH = sketchEditor.getWidthFitScale(ds);
		// The smaller factor makes the whole page fit both ways. For example, a height factor of
		// 0.5 and a width factor of 0.8 give 0.5, so height limits the fit.
		double fitMagnifying = Math.min(fitMagnifyingV, fitMagnifyingH);
		setScale(getScale() * fitMagnifying);
		// The page index was saved before rescaling and is set again after it.
		ps.setSelectedPage(selectedPage);
		DPoint3 basePoint = sketchEditor.getSelectedMultipageCell();
		Dimension docSize = sketchEditor.getMultipageCellBounds();
		// If height limits the fit, the page is centred horizontally with a 2-unit top margin.
		// Otherwise it is centred vertically with a 2-unit left margin.
		if (fitMagnifying == fitMagnifyingV) {
			int xTr = (int)Math.ceil(basePoint.x - (ds.width - docSize.width) / 2);
			int yTr = (int)Math.ceil(basePoint.y - 2);
			scroll(xTr, yTr);
		} else {
			int xTr = (int)Math.ceil(basePoint.x - 2);
			int yTr = (int)Math.ceil(basePoint.y - (ds.height - docSize.height) / 2);
			scroll(xTr, yTr);
		}
	}

	/**
	 * Moves to the previous page.
	 */
	private void previousPage(PageSettings ps) {
		int i = ps.getSelectedPage() - 1;
		// Page indexes run from 0 to columns*rows-1. For example, 2 columns by 3 rows gives a last
		// index of 5. Both ends are clamped.
		if (i >= 0) ps.setSelectedPage(i); else ps.setSelectedPage(0);
		centraliseSelectedPage(ps);
		sketchCanvas.repaint();
		updateStatusBarSettings(ps);
	}


	/**
	 * Moves to the next page.
	 */
	private void nextPage(PageSettings ps) {
		int i = ps.getSelectedPage() + 1;
		int j = ps.getColumnCount() * ps.getRowCount() - 1;
		if (i <= j) ps.setSelectedPage(i); else ps.setSelectedPage(j);
		centraliseSelectedPage(ps);
		sketchCanvas.repaint();
		updateStatusBarSettings(ps);
	}

	/**
	 * Moves to the first page.
	 */
	private void firstPage(PageSettings ps) { 
		ps.setSelectedPage(0);
		centraliseSelectedPage(ps);
		sketchCanvas.repaint();
		updateStatusBarSettings(ps);
	}


	/**
	 * Moves to the last page.
	 */
	private void lastPage(PageSettings ps) { 
		ps.setSelectedPage(ps.getColumnCount() * ps.getRowCount() - 1);
		centraliseSelectedPage(ps);
		sketchCanvas.repaint();
		updateStatusBarSettings(ps);
	}

	/**
	 * Moves to a specified page.
	 */
	private void goToPage(PageSettings ps) {
		int i = 0;
		try {
			// The field is 1-based. Text that is not a number leaves i at 0, which leads to the
			// error dialog.
			i = Integer.valueOf(selectedPageField.getText()).intValue();
		} catch (NumberFormatException e) {
		}
		if (i > 0 && i <= ps.getColumnCount() * ps.getRowCount()) {
			ps.setSelectedPage(i - 1);
		} else {
			JOptionPane.showMessageDialog(sketchCanvas, GRESOURCES.getString("errorMessage"), GRESOURCES.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);
		}
		// The view is recentred even after an error, on the page that is still selected.
		centraliseSelectedPage(ps);
		sketchCanvas.repaint();
		updateStatusBarSettings(ps);
	}

	public void menuCanceled(MenuEvent e) { }
	public void menuDeselected(MenuEvent e) { }
	public void menuSelected(MenuEvent e) { 
		if (!((MolEditor)getEditor()).isMultipageEnabled()) {
			// The loop stops at index 0, so the first item is never changed. getItem returns null
			// for separators.
			for (int i = pagesMenu.getItemCount() - 1; i > 0; i--) {
				JMenuItem item = pagesMenu.getItem(i);
				// With multipage off, only these page commands are disabled, and other items keep
				// their state.
				if (item != null && (item.getActionCommand().equals("documentSettings") || item.getActionCommand().equals("fitPageWidth") || item.getActionCommand().equals("fitPageHeight") || item.getActionCommand().equals("fitPage") ||item.getActionCommand().equals("previousPage") || item.getActionCommand().equals("nextPage") || item.getActionCommand().equals("firstPage") || item.getActionCommand().equals("lastPage") || item.getActionCommand().equals("goToPageFromMenu"))) {
					item.setEnabled(false);
				}
			}
		} else {
			for (int i = pagesMenu.getItemCount() - 1; i > 0; i--) {
				JMenuItem item = pagesMenu.getItem(i);
				if (item != null) item.setEnabled(true);
			}
		}
	}

	public void updatePagesMenu() {
		MDocument mdoc = sketchCanvas.getEditor().getDocument();
		if (mdoc == null || currentSketcherMenuBar == null) return;
		int pageMenuIndex = -1;
		for (int i = 0; (i < currentSketcherMenuBar.getMenuCount()) && (pageMenuIndex < 0); i++) {
			if (currentSketcherMenuBar.getMenu(i).getName() == "pages") pageMenuIndex = i;
		}
		if (mdoc.getPageSettings().isEnabled() && pageMenuIndex == -1) {
			// The pages menu is inserted before the last menu of the bar.
			currentSketcherMenuBar.add(pagesMenu, currentSketcherMenuBar.getMenuCount() - 1);
		} else if (!mdoc.getPageSettings().isEnabled() && pageMenuIndex >= 0) {
			currentSketcherMenuBar.remove(pageMenuIndex);
		} 
		// A detached panel shows its menu bar in the frame's root pane.
		updateMarvinMenuBar(isDetached()?mframe.getRootPane():getRootPane(), currentSketcherMenuBar);
		return;
	}

	public void updateStatusBarSettings(PageSettings ps) {
		if (ps.isMultiPageEnabled()) {
			if (!isAncestorOf(statusBar)) {
				add(statusBar, BorderLayout.SOUTH);
				allowKeyListener(statusBar, this);
			}
			// The displayed page number is 1-based.
			selectedPageField.setText(Integer.toString(ps.getSelectedPage() + 1));
			allPagesLabel.setText("   " + GRESOURCES.getString("of") + " " + ps.getColumnCount() * ps.getRowCount());
			// The navigation buttons are disabled at the first and last page.
			previousPageButton.setEnabled(ps.getSelectedPage() != 0);
			int lastPage = ps.getRowCount() * ps.getColumnCount() - 1;
			nextPageButton.setEnabled(ps.getSelectedPage() != lastPage);
		} else if (isAncestorOf(statusBar)) {
			remove(statusBar);
		} 
	}

	public void startPrint() {
		CallbackIface ciface = (CallbackIface)MarvinModule.load("common.swing.Print", (SketchPanel)this);
		// If the print module cannot be loaded, nothing happens. Settings are passed before the
		// "print" call.
		if (ciface != null) {
			ciface.callback("setAtomSize", new Double(getUserSettings().getAtomSize()));
			ciface.callback("setBondSpacing", new Double(getBondSpacing()));
			ciface.callback("setDispopts", new Integer(painterCommon.getDispopts()));
			ciface.callback("setDocument", ((MolEditor)getEditor()).getDocument());
			endHourglass();
			ciface.callback("print", (SketchPanel)this);
		}
	}

	public void fitFragment(boolean current_mol,MoleculeGraph[] mark,int extra) {
		MolEditor meditor = (MolEditor)getEditor();
		double scale1 = meditor.getPainter().getScale();
		Dimension sz = sketchCanvas.getSize();

		if (meditor == null) return;

		Rectangle r = null;
		if(current_mol){
			MoleculeGraph curr_mol = meditor.getSelectionMolecule();
			// An empty selection leaves the scale and scroll position unchanged.
			if(curr_mol.isEmpty()) return;
			r = meditor.getPainter().fitFragment(current_mol,new MoleculeGraph[] {curr_mol},extra,sz);
			double scale2 = meditor.getPainter().getScale();
			// The painter's scale was read before its fitFragment call, and the ratio of the two
			// readings is applied to the panel scale. For example, a painter scale going from 10
			// to 15 with a panel scale of 2 gives 3.
			setScale(scale2/scale1*getScale());
		}
		else{
			r = meditor.getPainter().fitFragment(current_mol,mark,extra,sz);
			double scale2 = meditor.getPainter().getScale();
			setScale(scale2/scale1*getScale());
		}
		scroll(r.x,r.y);
	}

	public SketchMode createSM(Molecule mhandle) {
		MolEditor meditor = (MolEditor)getEditor();

		SketchMode sm = meditor.createSM(mhandle,true,this);
		setSketchMode(sm,false,false,false,true);
		return sm;
	}

	private void setCurrentMenubarEnabled(boolean bool){
		if(currentSketcherMenuBar == null)
			return;

		currentSketcherMenuBar.setEnabled(bool);
		int s = currentSketcherMenuBar.getMenuCount();
		for (int i=0; i<s; i++)
			currentSketcherMenuBar.getMenu(i).setEnabled(bool);
	}

	private void setBigToolbarEnabled(boolean bool){
		// Without the main toolbar, the zoom and template panels are left unchanged as well.
		if(bigbar.toolbar == null)
			return;
		bigbar.toolbar.setEnabled(bool);
		Component ca[] = bigbar.toolbar.getComponents();
		// Only direct children are switched, and nested components keep their state.
		for(int i = 0;i < ca.length;i++)
			ca[i].setEnabled(bool);

		ca = zoomButtons.panel.getComponents();
		for(int i = 0;i < ca.length;i++)
			ca[i].setEnabled(bool);

		bigbar.xtmplPanel.setEnabled(bool);
		ca = bigbar.xtmplPanel.getComponents();
		for(int i = 0;i < ca.length;i++)
			ca[i].setEnabled(bool);

		for(int i = 0;bigbar.tmplcards!=null && i < bigbar.tmplcards.length;i++){
			JPanel tmp = bigbar.tmplcards[i];
			tmp.setEnabled(bool);
			Component cas[] = tmp.getComponents();
			for(int j = 0;j < cas.length;j++)
				cas[j].setEnabled(bool);
		}
	}

	public void setEnabled(boolean bool){
		super.setEnabled(bool);
		sketchCanvas.setEnabled(bool);
		// The scrollbars may be absent.
		if(hscrollbar != null)
			hscrollbar.setEnabled(bool);
		if(vscrollbar != null)
			vscrollbar.setEnabled(bool);
		setCurrentMenubarEnabled(bool);
		setBigToolbarEnabled(bool);
	}
}
