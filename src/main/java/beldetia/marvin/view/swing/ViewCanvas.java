/*
 * Swing canvas that draws one cell's molecule document through a MolPainter and turns mouse input
 * into transforms on that painter. setDocument queues a document and painter pair on nextV, and
 * paintGraphics adopts it on the next paint, refits the painter to the canvas and records the
 * rotation transform as the preTransform0 baseline. Mouse drags build a CTransform3D that pans,
 * zooms or rotates and apply it through transform. Clicks, popups, animation and cleaning are
 * passed on to the parent ViewPanel by cell index. saveImage queues a file name and extension and
 * starts a one-shot Timer whose event paints each frame into images from the ViewPanel. For
 * multipage documents, the fit and page methods combine scale and scroll so the selected page cell
 * is placed on screen.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.ExportGraphics;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolCanvas;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ObjectOutputStream;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.Timer;

/**
 * Implementation of a simple molecule viewer. This class implements the
 * molecule drawing part of a molecule viewer.
 */
public class ViewCanvas extends MolCanvas implements 
	java.awt.event.MouseListener,
	java.awt.event.MouseMotionListener,
	ActionListener,
	PropertyChangeListener,
	CallbackIface
{
	private static final long   serialVersionUID = 3979819797881974530L;
    /**
     * Bounds used only by getPreferredSize in zoom-window mode: the preferred size is raised to at
     * least 200x200, and if the painter bounds exceed 600 in either direction, winScale is reduced
     * and the size becomes 600x600.
     */
    private final  static int   MIN_WIDTH  = 200,
                                MIN_HEIGHT = 200,
                                MAX_WIDTH  = 600,
                                MAX_HEIGHT = 600;

    /**
     * Its "window" command is handled in actionPerformed, which asks the ViewPanel to put this
     * cell into window mode; showPopup adds it only when the canvas is not already in the zoom
     * window.
     */
    private MAction windowAction = null;

    /**
     * Read by paint and the mouse handlers; replaced from the nextV queue in paintGraphics, or
     * cleared directly by setDocument when no painter is given.
     */
    private MDocument document; // doc asigned to canvas
    protected ViewPanel   viewPanel;             // parent controller
    private MViewFrame     viewFrame;

    private transient JPopupMenu currentPopup;    // current popup menu
    /**
     * Identifies this canvas in every ViewPanel call for selection, animation, spin and cleaning;
     * the single-argument constructor passes -2.
     */
    private int         cellIndex;      // 0,1,...
    /**
     * Set by setWinmode; when true, the preferred size and the paint scale are derived from
     * winScale instead of the tab scale.
     */
    private boolean     inZoomWindow = false;

    /**
     * Not serialized; initTransient rebuilds it through getDnD after construction and after
     * writeObject.
     */
    private transient DnD viewDnD;

    // temp data for save image
    private Vector  saveImageArgs = new Vector(); // (fileName, formatName)

    //--------------------------------------------------------------
    private MolPainter  painter;
    /**
     * Also returned by callback("getSavedTransform"); it is not refreshed when the press opens a
     * popup.
     */
    private   transient CTransform3D savedTransform;    // transform saved when the mouse is pressed
    /**
     * Also refreshed after each drag that applies a transform, and when setAnimIndex moves to
     * frame 0.
     */
    private   transient CTransform3D preTransform0 = null; // transform restored on rewind and before saving images
    private DPoint3 moleculeCenter = null;
    /**
     * Set by setReqScale and recomputed by getPreferredSize and calcMultipagePreferredSize;
     * paintGraphics multiplies it by the fit ratio of the actual size to the preferred size.
     */
    double	winScale;	// scale used in the zoom window
    /**
     * Queue of {document, painter} arrays filled by setDocument; paintGraphics uses only the
     * newest entry and empties the queue, both under this vector's own lock.
     */
    private Vector     nextV = new Vector();
    /**
     * Set by mouseDragged when it lowers quality from 1 to 0; paintGraphics restores quality 1
     * after the next paint.
     */
    private boolean    isLowQuality = false; // is display quality decreased for faster drawing
    /**
     * Cached result of getPreferredSize; null forces a recalculation and is set by setWinmode,
     * setReqScale, setReqSize, resetView and a "tabScale" property change.
     */
    private Dimension  preferredSize1 = null;
    /**
     * Size requested through setReqSize; getPreferredSize returns it outside the fixed-scale and
     * zoom-window case and throws while it is still null.
     */
    private Dimension  rsize          = null;
    /**
     * When true, paintGraphics draws an error message instead of the document.
     */
    boolean      error;
	
//------------------------------------------------------------------
    public ViewCanvas() {
        // Without a panel, initTransient only clears viewDnD, and no mouse listeners or window
        // action are set up.
        initTransient();
    }

    public ViewCanvas(ViewPanel panel)
    {
    	// Starts with no document, a fresh painter built on the panel's shared painterCommon, and
    	// cell index -2.
    	this(panel, null, new MolPainter(panel.painterCommon), -2);
    }

    public ViewCanvas(ViewPanel panel, MDocument mdoc, MolPainter p, int cIndex)
    {
        windowAction = new MAction("window", ViewPanel.RESOURCES.getString("windowMenuLabel"));
        windowAction.addActionListener(this);

	this.viewPanel = panel;
        document = mdoc;
        painter = p;
        cellIndex = cIndex;

        // Registered here so the canvas starts enabled with listeners attached; setEnabled removes
        // and re-adds them only on state changes.
        addMouseListener(this);
        addMouseMotionListener(this);

        // Registers this canvas as a property listener on the panel and creates the drag-and-drop
        // helper.
        initTransient();

        setWinmode(0);
    }

    public boolean isSelected() {
	// False when there is no panel; otherwise compares the panel's selected cell index with this
	// canvas's index.
	return viewPanel != null && viewPanel.getSelectedCellIndex() == cellIndex;
    }

    public void setEnabled(boolean e)
    {
	// Listeners are added or removed only when the enabled state actually flips, so repeated calls
	// with the same value never register them twice.
	boolean prev = isEnabled();
	super.setEnabled(e);

	if (prev && !e) {
            removeMouseListener(this);
            removeMouseMotionListener(this);
	}
	else if (!prev && e) {
            addMouseListener(this);
            addMouseMotionListener(this);
	}
    }

    public boolean isInWin() {
	return inZoomWindow;
    }

    public synchronized void setWinmode(int mode) {
        // Any nonzero mode counts as the zoom window; clearing the cache makes the next
        // getPreferredSize recompute with winScale.
        inZoomWindow = mode != 0;
	preferredSize1 = null;
    }

    public MAction getWindowAction() {
	return windowAction;
    }

    public MolPainter getPainter()
    {
        return painter;
    }

    public MDocument getDocument()
    {
        return document;
    }

    public void setDocument(MDocument mDoc, MolPainter molPainter, int cIndex)
    {
        // With a painter, the pair is queued and only takes effect at the next paint, so the
        // painter is refitted on the painting thread; without one, the document is cleared at once
        // and the current painter kept.
        if (molPainter != null) {
	    synchronized (nextV) {
		Object[] elems = new Object[] {
		                                mDoc,
		                                molPainter };
		nextV.addElement( elems );
	    }
	}
	else {
	    document = null;
	}

	// The cell index changes immediately in both branches, even though a queued document is
	// adopted later.
	cellIndex = cIndex;
    }

    /**
     * Paints the canvas.
     */
    public void paint(Graphics g) {
        // The document is read once into a local so the null check and the movie lookup see the
        // same object; without a movie, frame 0 is painted.
        MDocument mDoc = document;
        MMoleculeMovie mov = mDoc != null ? mDoc.getMoleculeMovie() : null;
	int frameIndex = mov != null ? mov.getCurrentFrameIndex() : 0;
	paintGraphics(g, getSize(), false, 1, null, frameIndex);
    }

    /**
     * Paints the canvas the same way as <code>paint</code> does.
     *
     * @param g the graphic object of the canvas
     */
    public void update(Graphics g)
    {
        // Same path as paint; paintGraphics fills the background itself when not saving an image.
        MDocument mDoc = document;
        MMoleculeMovie mov = mDoc != null ? mDoc.getMoleculeMovie() : null;
	int frameIndex = mov != null ? mov.getCurrentFrameIndex() : 0;
	paintGraphics(g, getSize(), false, 1, null, frameIndex);
    }

    /**
     * Runs in two phases: first it adopts any queued document and painter, then it draws into g at
     * the given size, with the frame index applied to the adopted document's movie.
     */
    public synchronized void paintGraphics(Graphics g, Dimension size,
					   boolean isSaveImage, double scale, Color transparentColor, int frameIndex)
    {
	synchronized (nextV) {
	    Dimension sze = getSize();
	    // Only the last queued entry counts: after two setDocument calls before a paint, only the
	    // second document is shown and the first is discarded by removeAllElements.
	    int ln = nextV.size()-1;

	    if (ln >= 0) {
		Object[] elem = (Object[])nextV.elementAt(ln);
                // The field takes the queued value even when it is null; the local placeholder
                // only keeps the refitting calls below from dereferencing null.
                MDocument mDoc =(MDocument)elem[0]; document = mDoc;

                if (mDoc == null) mDoc = new MDocument(new Molecule()); // placeholder document for the calls below

                MMoleculeMovie mov = mDoc.getMoleculeMovie();
                if (mov != null) mov.setCurrentFrameIndex(frameIndex);

		if (elem.length > 1) {
		    MolPainter p = (MolPainter)elem[1];
		    painter = p;
		    // Refits the new painter to the document bounds and the current canvas size at its
		    // maximum fitting scale.
		    p.setBoundsFor(mDoc);
		    p.setScreen(sze);
		    p.setScale(p.maxScale(sze));
		    if (preTransform0 == null)
			preTransform0 = new CTransform3D();
		    // Records the fitted rotation as the baseline that rewind and image saving restore.
		    painter.getRTransform( preTransform0 );

                    if (mDoc.getPageSettings().isMultiPageEnabled())
                        fitPage();
		}
		nextV.removeAllElements();
	    }
        }

	MolPainter molPainter = painter;
        // Drawing needs a positive size, a painter and a panel; otherwise the area is filled with
        // the component background.
        if( size.width > 0 && size.height > 0 && molPainter != null && viewPanel != null)
        {
            // The primary molecule's dimension picks both the background colour and the rendering
            // mode from the panel.
            int dim = getDim();
            Color bg = viewPanel.getMolbg(dim);
            String stereo = viewPanel.getRendering(dim);

            molPainter.getCommon().setBackground(bg);

            // When saving an image the background is not filled, so the target image keeps its own
            // pixels and any transparent colour works.
            if (!isSaveImage)
            {
                g.setColor(bg);
                g.fillRect(0, 0, size.width, size.height);
            }

	    // Transparent mode stays on the shared painter common only for this paint; it is switched
	    // off again after drawing.
	    if (transparentColor != null)
		molPainter.getCommon().setTransparentMode(transparentColor, this);
            else
		molPainter.getCommon().setTransparentMode(null, null);

            if ( document != null && !error ) {
                double usedScale;

		// Scale is the smaller ratio of actual to preferred size times winScale; for 300x200
		// against a preferred 200x200, sx is 1.5, sy is 1.0, so usedScale equals winScale.
		if (inZoomWindow) {
                    molPainter.setScreen(size);
                    Dimension prefSize = getPreferredSize();
                    double preferredWidth = prefSize.width;
                    double preferredHeight = prefSize.height;
                    double sx = size.width / preferredWidth;
                    double sy = size.height / preferredHeight;
                    double s  = Math.min(sx, sy);

                    usedScale = s * winScale;
                    viewPanel.getViewHandler().setWinScale(cellIndex, usedScale);
                }
                else if (isMultipageEnabled()) {
                    usedScale = molPainter.getScale();
                }
                else {
		    // A positive tab scale from the panel wins; otherwise the painter's largest scale that
		    // fits the size is used.
		    double sc = viewPanel.getTabScale(true);
                    usedScale = sc > 0 ? sc : molPainter.maxScale(size);
                }

		molPainter.setScreen(size);
                molPainter.setScale(usedScale);

                // The rendering mode is swapped in only for this paint and restored in the finally
                // block, even when painting throws.
                String prevStereo = molPainter.getCommon().getRendering();

                try {
		    molPainter.getCommon().setRendering(stereo);

		    // A clean holds the molecule's lock while it changes it (ViewPanel.clean0).
		    synchronized (document.getPrimaryMolecule().getLock()) {
			molPainter.paintDocument(g, document, null);
		    }
                    // Page overlays are drawn over the document; the info line appears only
                    // outside the zoom window, which matches the 1.5 font heights fitPage and
                    // fitPageHeight reserve below the page.
                    if( isMultipageEnabled( ) ) {
                        molPainter.paintMultipage(g, document);
                        molPainter.paintMultipageHeader(g, document);

                        if (!inZoomWindow)
                            molPainter.paintMultipageInfo(g, getSize(), ViewPanel.RESOURCES.getString("multipageInfo"));
                    }
                }
                catch (SecurityException ex) {
                    viewPanel.firewallError(ex, null);
		}
                finally {
                    molPainter.getCommon().setRendering(prevStereo);
		}
            }
	    else
            {
                // Second message line starts one line height plus the descent below the first
                // line's baseline.
                int ascent  = g.getFontMetrics().getAscent();
                int descent = g.getFontMetrics().getDescent();

		if (error) {
                    String msg1;

		    if (document == null)
			msg1 = "cannot read molecule; invalid format";
		    else
			msg1 = "cannot read applet parameters";


		    g.drawString(msg1, 0, ascent);
		    g.drawString("see Java Console", 0, 2*ascent+descent);
		}
		else
			g.drawString("no molecule found", 0, ascent);
            }

	    // if there were more than one cell, highlights the selected cell
	    if (viewPanel.isSelectable() && isSelected() && !isSaveImage && viewPanel.getMolCount() != 1)
            {
		// Marks are blue on a light background and orange on a dark one so they stay visible.
		g.setColor( MolPainterCommon.isLight(bg) ? Color.blue : Color.orange );
		int ww = size.width;
		int wh = size.height;
		int w = 1, h = 1,
		    wb = 1 + ww/10, hb = 1 + wh/10;
		// draws the four corner marks, mirroring horizontally and then vertically
		for (int i = 0; i < 4; i++) {
		    // For a 200x100 cell, marks start at w=1, wb=21, h=1, hb=11; i=1 mirrors to w=198,
		    // wb=178 (top right), i=2 mirrors h to 98, hb to 88 (bottom right), i=3 mirrors x back
		    // to the left.
		    if ((i&1) == 1) {
			w = ww-1-w;
			wb = ww-1-wb;
		    }
		    if (i == 2) {
			h = wh-1-h;
			hb = wh-1-hb;
		    }
		    g.drawLine(w, h, wb, h);
		    g.drawLine(w, h, w, hb);
		}
	    }

	    molPainter.getCommon().setTransparentMode( null, null );

	    // The paint that follows a drag has just drawn at reduced quality; full quality is set
	    // again for the next one.
	    if (isLowQuality) {
		molPainter.getCommon().setDispQuality(1);
		isLowQuality = false;
	    }

	    // A disabled canvas is dimmed with the background colour at alpha 180.
	    if (!isEnabled()) {
		Color c1 = bg;
		Color c2 = new Color(c1.getRed(), c1.getGreen(), c1.getBlue(), 180);
		g.setColor(c2);
		g.fillRect(0, 0, size.width, size.height);
	    }           

	}
        else
        {
            g.setColor(getBackground());
            g.fillRect(0, 0, size.width, size.height);
        }
    }

//--------------------------------------------------------------------------
    int getDim() {
	// Returns 0 when no document is assigned.
	return document != null ? document.getPrimaryMolecule().getDim() : 0;
    }

    /**
     * Handles mouse enters event. Moves the focus to this canvas and shows
     * the menu hint in the status line.
     */
    public void mouseEntered(MouseEvent e) {
        if (!isEnabled()) return;

	// Focus moves on entry only when the panel runs in an applet; the NullPointerException catch
	// covers a panel without a status line.
	if (viewPanel.getApplet() != null) {
	    viewPanel.changeFocus(this);
	}

	try {
            viewPanel.showStatus("Right click for menu");
	} catch (NullPointerException ex) {}
    }

    /**
     * Handles mouse exits event.
     */
    public void mouseExited(MouseEvent e) {
        if (!isEnabled()) return;

	try {
	    viewPanel.showStatus("");
	} catch (NullPointerException ex) {}
    }

    //--------------------------------------------------------------------------
    // MouseListener methods
    //--------------------------------------------------------------------------

    /**
     * Handles double clicks and toggles the selection of the cell on single
     * clicks.
     *
     * @param e the mouse event
     */
    public void mouseClicked(MouseEvent e) {
        if (!isEnabled()) return;

	viewPanel.changeFocus(this);

	// Any modifier other than button 1, such as Shift or a right button, makes the click ignored.
	int mod = e.getModifiers();
	int clk = e.getClickCount();

	if ((mod & ~InputEvent.BUTTON1_MASK) != 0)
	    return;

	if (clk == 2) {
	    viewPanel.doubleClick(cellIndex);
	}
	else
	if (clk == 1) {
	    // Single click toggles selection under the panel's lock: clicking the selected cell sets
	    // -1, so no cell is selected.
	    synchronized (viewPanel.getMolPanelLock()) {
		int selIdx = cellIndex;
		if (viewPanel.getSelectedCellIndex() == selIdx)
		    selIdx = -1;
		viewPanel.setSelectedCellIndex(selIdx);
	    }
	}
    }

    /**
     * Shows the popup menu if needed and repaints the canvas.
     *
     * @param e the mouse event
     */
    public void mouseReleased(MouseEvent e) {
        if (!isEnabled()) return;

	// Popups are also checked on release because some platforms report the popup trigger there
	// rather than on press.
	viewPanel.resetKeyPress();

	if (e.isPopupTrigger() && viewPanel.arePopupMenusEnabled()) {
	    viewPanel.setSelectedCellIndex(cellIndex);
	    showPopup(e);
	}

	// Repaint is skipped while this cell is animated.
	if (!viewPanel.isAnimated(cellIndex))
	    repaint();
    }

    /**
     * Starts dragging, shows or hides the popup menu and saves the current
     * transformation.
     *
     * @param e the mouse event
     */
    public synchronized void mousePressed(MouseEvent e)
    {
        // Pressing while a popup is visible only closes it; a new popup opens only when none is
        // showing.
        if (!isEnabled()) return;

	viewPanel.resetKeyPress();
	viewPanel.updateCleanDim(this);

	initDrag(e);

	boolean popup = e.isPopupTrigger() && viewPanel.arePopupMenusEnabled();
	if (popupVisible()) {
	    currentPopup.setVisible(false);
	    currentPopup = null;
	}
	else if (popup) {
	    viewPanel.setSelectedCellIndex(cellIndex);
	    showPopup(e);
	}

	// The transform at the start of a drag is saved only for non-popup presses.
	if (!popup)
	    savedTransform = painter.getRTransform();
    }

    private boolean popupVisible() {
	return currentPopup != null && currentPopup.isVisible();
    }

//------------------------------------------------------------------
    private void showPopup(MouseEvent e) {
        // A new menu is built on every popup and kept in currentPopup so the next press can close
        // it and drags are ignored while it shows.
        JPopupMenu popup = new JPopupMenu();

        JMenu tmp;
        popup.add(tmp = viewPanel.createTransformMenu(true));
	viewPanel.addTransformViewMenuItems(tmp, true, null);

	viewPanel.addAnimationMenu(popup, true, cellIndex, null);
	popup.addSeparator();

        viewPanel.addViewSubmenus(popup, true, null);
	popup.addSeparator();

        popup.add( tmp = MolPanel.createMenuG("edit", false) );
        viewPanel.makeEditMenu(tmp, true, null);

        // Save-as is offered only for a document without a molecule movie.
        if (document != null && document.getMoleculeMovie() == null)
            viewPanel.makeSaveAsMenu(popup, true, null);
        viewPanel.addPrintMenu(popup, true, null);

	// Window action and pages menu are added only outside the zoom window; the window item is
	// enabled only when the panel allows detaching.
	if (!inZoomWindow) {
	    popup.addSeparator();
	    windowAction.addTo(popup, 44);
	    windowAction.setEnabled( viewPanel.isDetachable() );

           if( isMultipageEnabled( ) )
                viewPanel.addPagesMenu(popup, true, null);

	    popup.addSeparator();
	}

        viewPanel.addHelpMenu(popup, true, null);

	MolPanel.setPopupHeavyWeight(popup);

	// Animation and edit item states are refreshed just before showing so they match this cell.
	viewPanel.setAnimMenuItems(viewPanel.isAnimated(cellIndex), viewPanel.getAnimLength(cellIndex));
	viewPanel.setEditMenuItems();

	popup.show(e.getComponent(), e.getX(), e.getY());
	currentPopup = popup;
    }

    /**
     * Builds an identity matrix with only a scale factor and applies it through transform.
     */
    private void scale(double scaleFactor)
    {
        CTransform3D transform = new CTransform3D();
        transform.setIdentity();
        transform.setScale(scaleFactor);

	transform(transform);
    }

    /**
     * Builds an identity matrix with only a translation and applies it through transform.
     */
    private void scroll(double ax, double ay)
    {
        CTransform3D transform = new CTransform3D();
        transform.setIdentity();
        transform.setTranslation(ax, ay, 0.0);

	transform(transform);
    }

    public void centralize(PageSettings pageSettings)
    {
        Dimension screenSize = getSize( );
        DPoint3 multipagePosition = painter.getSelectedMultipageCell(pageSettings);
        Dimension cellBounds = painter.getMultipageCellBounds(pageSettings);
        // Pixel offsets are divided by the painter scale over 1.54, the same divisor the other
        // page and centre methods use.
        double scale = painter.getScale() / 1.54;

        // Shifts the selected cell so it is centred on screen; integer division halves the free
        // space, and y is reversed because screen y grows downward.
        scroll( ( (screenSize.width - cellBounds.width) / 2 - multipagePosition.x) / scale, (multipagePosition.y - (screenSize.height - cellBounds.height) / 2) / scale );
    }

    /**
     * Records the selected cell's position, scales to the width fit, then scrolls so the cell's
     * left edge sits at x=2.0 and its y returns to where it was.
     */
    public void fitPageWidth( )
    {
        if( ! isMultipageEnabled( ) )
            return;

        PageSettings pageSettings = document.getPageSettings( );
        DPoint3 multipagePosition = painter.getSelectedMultipageCell(pageSettings);
        double widthScale = painter.getWidthFitScale(getSize(), document);
        
        scale(widthScale);

        DPoint3 newPosition = painter.getSelectedMultipageCell(pageSettings);
        double scale = painter.getScale( ) / 1.54;

        scroll( (2.0 - newPosition.x) / scale, (newPosition.y - multipagePosition.y) / scale );
    }

    public void fitPageHeight( )
    {
        if( ! isMultipageEnabled( ) )
            return;

        Dimension screenSize = getSize( );

        // Outside the zoom window, 1.5 font heights are removed from the usable height for the
        // info line painted below the page.
        if (!inZoomWindow)
            screenSize.height -= painter.getCommon().getBaseFont( ).getSize( ) * 1.5;

        PageSettings pageSettings = document.getPageSettings( );
        DPoint3 multipagePosition = painter.getSelectedMultipageCell(pageSettings);
        double heightScale = painter.getHeightFitScale(screenSize, document);

        scale(heightScale);

        DPoint3 newPosition = painter.getSelectedMultipageCell(pageSettings);
        double scale = painter.getScale( ) / 1.54;

        // Keeps the cell's x position and moves its top edge to y=2.0.
        scroll( (multipagePosition.x - newPosition.x) / scale, (newPosition.y - 2.0) / scale );
    }

    public void fitPage( )
    {
        if( ! isMultipageEnabled( ) )
            return;

        Dimension screenSize = getSize( );

        if (!inZoomWindow)
            screenSize.height -= painter.getCommon().getBaseFont( ).getSize( ) * 1.5;

        PageSettings pageSettings = document.getPageSettings( );
        double heightScale = painter.getHeightFitScale(screenSize, document);
        double widthScale = painter.getWidthFitScale(screenSize, document);
        // The smaller scale fits both directions; with heightScale 0.8 and widthScale 1.2, 0.8 is
        // chosen and the first scroll runs.
        double requiredScale = Math.min(heightScale, widthScale);

        scale(requiredScale);
        DPoint3 multipagePosition = painter.getSelectedMultipageCell( pageSettings );
        double scale = painter.getScale( ) / 1.54;

        Dimension cellBounds = painter.getMultipageCellBounds(pageSettings);
        
        // Height-bound fits centre the cell horizontally and put its top at y=2.0; width-bound
        // fits put its left edge at x=2.0 and centre it vertically.
        if( requiredScale == heightScale )
            scroll( ( (screenSize.width - cellBounds.width) / 2 - multipagePosition.x) / scale, (multipagePosition.y - 2.0) / scale );
        else
            scroll( (2.0 - multipagePosition.x) / scale, (multipagePosition.y - (screenSize.height - cellBounds.height) / 2 ) / scale );
    }

    public void mouseMoved( MouseEvent e )
    {
        if( ! isEnabled( ) ) return;

        // A NullPointerException from the panel is swallowed so mouse moves never fail.
        try { viewPanel.resetKeyPress( ); }
        catch ( NullPointerException ex ) {}
    }

    /**
     * Moves, zooms or rotates the molecule according to the navigation mode
     * and the pressed modifier keys.
     *
     * @param e the mouse event
     */
    public void mouseDragged(MouseEvent e)
    {
        if (!isEnabled()) return;

        if (!viewPanel.isDraggable())
            return;

        viewPanel.resetKeyPress();

        // Animation state is read before locking; it decides whether a 3D drag becomes a spin.
        boolean setAnim = viewPanel.isAnimated(cellIndex);
        int mod = e.getModifiers();
        double[] spinParams = null;

	// Transform building and application run under the canvas lock, which transform, paintGraphics
	// and the save timer also use.
	synchronized (this) {
            if (document != null && !document.isEmpty() && !popupVisible()) {

		// Quality is dropped to 0 during the drag for faster drawing and restored by
		// paintGraphics.
		if (painter.getCommon().getDispQuality() == 1) {
		    isLowQuality = true;
		    painter.getCommon().setDispQuality(0);
		}

		Dimension sze = getSize();
		double scale = painter.getScale();
		int navMode = getNavMode();
		DPoint3 center = calcTransformCenter(navMode);

		int x = e.getX(), y = e.getY();
		CTransform3D transform = new CTransform3D();
		transform.setIdentity();

		// navigation modes: 8 rotates in plane, 16 around Z, 24 in 3D
		if ((mod & InputEvent.CTRL_MASK) != 0 || navMode == 0)
		    transform.setTranslation((x - draggedPointerX)/scale, -(y - draggedPointerY)/scale, 0.0);
		else
		if ((mod & InputEvent.SHIFT_MASK) != 0 || navMode == 32)
		{
		    zoomRotate(e, transform, true);
		    transform.setRotationCenter(center);
		}
		else if (navMode == 8) {
		    zoomRotate(e, transform, false);
		    transform.setRotationCenter(center);
		}
		else if (navMode == 16) {
		    rotZ(e, transform);
		    transform.setRotationCenter(center);
		}
		else if (navMode == 24) {
		    rot3D(e, transform);
		    transform.setRotationCenter(center);

		    if (setAnim && viewPanel.getDragToSpin()) {
			// Drag time is at least 1 so the speed division never divides by zero; the spin speed
			// is 500 times dragPhi over that time.
			long dt = Math.max(getDragTime(e), 1);
			double newSpeed = 500d * dragPhi / dt;

			spinParams = new double[4];
			spinParams[0] = newSpeed;
			spinParams[1] = dragPhiX;
			spinParams[2] = dragPhiY;
			spinParams[3] = 0.0;
		    }
		}

		// A spin replaces the direct transform; otherwise the transform is applied and becomes the
		// new rewind baseline.
		if (spinParams == null) {
		    transform(transform);
		    if (preTransform0 == null)
			preTransform0 = new CTransform3D();
		    painter.getRTransform( preTransform0 );
		}
	    }
	} // synchronized

	// Spin is handed to the panel after the canvas lock is released.
	if (spinParams != null)
	    viewPanel.setSpin(cellIndex, spinParams);

        // Multipage layout and the frame's status bar follow every drag.
        if (document != null && document.getPageSettings().isMultiPageEnabled())
        {
            painter.updateMultipage(document.getPageSettings( ), getSize(  ) );

            if( viewFrame != null )
                viewFrame.updateStatusBarSettings( document.getPageSettings( ) );
        }
            
        repaint();
        // The pointer is stored after handling, so the next drag event computes its delta from
        // here.
        draggedPointerX = e.getX();
        draggedPointerY = e.getY();
    }

    private DPoint3 calcTransformCenter(int navMode)
    {
    	DPoint3 center = new DPoint3();

	// The panel supplies the transformed centre; in navigation mode 24 it is returned unchanged.
	viewPanel.calcTransformedCenter(cellIndex, center);

	if (navMode != 24) {
            // rotate around the center of the canvas, mapped back to model coordinates
            center.x = getSize( ).width / 2;
            center.y = getSize( ).height / 2;

            double scale = painter.getScale( ) / 1.54;

            center.z *= scale;

            CTransform3D curTransform = painter.getTransformMatrix();
            CTransform3D magicRotation = new CTransform3D( curTransform );

            magicRotation.invert( );
            magicRotation.transform( center );

	    painter.getRTransformRef().transform( center );
	}

	return center;
    }

    protected DPoint3 getCenter( )
    {
        // Molecule centre set through setCenter; calcTransformedCenter reads it, and null means no
        // centre is known.
        return moleculeCenter;
    }

    public void setCenter( DPoint3 center )
    {
        moleculeCenter = center;
    }

    /**
     * Method for rotation center calculation.
     *
     * @param center the calculated center is saved to this parameter.
     */
    public synchronized void calcTransformedCenter( DPoint3 center )
    {
        // With no molecule centre set, the given point is left unchanged; otherwise it becomes the
        // centre rotated by the current rotation transform.
        if( moleculeCenter != null ){
            center.x = moleculeCenter.x;
            center.y = moleculeCenter.y;
            center.z = moleculeCenter.z;
            painter.getRTransform().transform(center);
	}
    }

    /**
     * Applies the given transformation to the painter.
     *
     * @param matrix the transformation
     */
    public synchronized void transform(CTransform3D matrix)
    {
        // Every drag, scale and scroll reaches the painter through this synchronized call.
        painter.transform(matrix, false);
    }

    public void actionPerformed(ActionEvent e) {
	Object o = e.getSource();
	String cmd = e.getActionCommand();

	// Timer events come only from saveImage; each takes the oldest queued file name and extension
	// pair, so several saves are handled in order.
	if (o instanceof Timer) {
	    try {
		Dimension size = getSize();

		String fileName, extension;
		synchronized (saveImageArgs) {
		    fileName = (String)saveImageArgs.elementAt(0);
		    saveImageArgs.removeElementAt(0);
		    extension = (String)saveImageArgs.elementAt(0);
		    saveImageArgs.removeElementAt(0);
		}

		Object[] window = new Object[4];

		// Frame count is 1 when not animated; an animated cell with a single-molecule document
		// uses the spin animation length instead.
		int length = getAnimLength();
		if (!viewPanel.isAnimated(cellIndex))
		    length = 1;
		else if (length == 1)
		    length = viewPanel.getSpinAnimLength(cellIndex);

		// The panel fills window with the scale, callback object, background colour and minimal
		// frame size in slots 0 to 3; null images ends the save.
		Object[] images = viewPanel.createInitialImages(size, fileName, window, painter.getScale(), length);

		if (images != null) {
		    double scale = ((Double)window[0]).doubleValue();
		    Object callbackObj = window[1];
		    String title = null;
		    MarvinModule animator = viewPanel.getAnimatorForSaving(cellIndex);
		    Color bg = (Color)window[2];
		    Dimension minimalFrameSize = (Dimension)window[3];

		    synchronized (this) {
			// Restoring the baseline first makes saved images start from the same orientation as a
			// rewind.
			if (preTransform0 != null)
			    painter.setRTransform(preTransform0);
			
			for (int i = 0; i < length; i++) {
			    Graphics g;
                            int index = i;

			    // Image slot type decides how a Graphics is obtained: used directly, taken from an
			    // ExportGraphics via the callback, or from an Image.
			    if (images[0] instanceof Graphics) {
				g = (Graphics)images[i];
                                title = null;
			    }
			    else if (images[0] instanceof ExportGraphics) {
				g = ((ExportGraphics)images[i]).getGraphics2D((CallbackIface)callbackObj);
                            }
			    else
				g = ((Image)images[i]).getGraphics();

			    // A single image uses the current animation frame rather than frame 0.
			    if (length == 1) {
                                index = getAnimIndex();
			    }

			    if (animator != null)
				animator.modfunc("next");

                            // True for isSaveImage skips the background fill and selection marks,
                            // and bg becomes the transparent colour.
                            paintGraphics(g, size, true, scale, bg, index);
			}
		    } // synchronized

		    viewPanel.showSaveImageDialog(null, images, fileName, extension, callbackObj, scale, bg, minimalFrameSize);
		}
	    }
	    catch (java.lang.OutOfMemoryError ex) {
		viewPanel.error("Image size error.\nReduce the scale parameter's value.", ex);
	    }
	}
	else if( cmd != null && cmd.equals("window") ) {
	    // The hourglass is always ended, even when switching to window mode throws.
	    viewPanel.beginHourglass( );

            try {
		viewPanel.setWinmode(1, cellIndex);
	    }
	    finally {
		viewPanel.endHourglass( );
	    }
	}
    }

//------------------------------------------------------------------

    public synchronized void setReqScale( double scale )
    {
        // Clearing the cache makes getPreferredSize use the new zoom-window scale.
        winScale = scale;
        preferredSize1 = null;
    }

    public synchronized void setReqSize(Dimension size)
    {
        // With automatic tab scale the painter is not refitted; the requested size is stored
        // either way.
        boolean isAuto = viewPanel != null && viewPanel.getAutoTabScale();

        rsize = size;

        if (painter != null && !isAuto) {
            painter.setBoundsFor(document);
	    painter.setScreen(size);
	    painter.setScale(painter.maxScale(size));
	}

	preferredSize1 = null;
    }

    private Dimension calcMultipagePreferredSize(MDocument document)
    {
        Dimension preferredSize = new Dimension();
        PageSettings pageSettings = document.getPageSettings( );
        Dimension cellBounds = painter.getMultipageCellBounds( pageSettings );
        // winScale becomes the smaller of 196 over the cell width and 196 over its height, times
        // the painter scale; a 392x196 cell at scale 1 gives 0.5.
        double widthScale = 196.0 / cellBounds.width;
        double heightScale = 196.0 / cellBounds.height;

        winScale = Math.min(widthScale, heightScale) * painter.getScale();

        cellBounds.width = (int) (cellBounds.width * winScale);
        cellBounds.height = (int) (cellBounds.height * winScale);

        // The returned preferred size is always the minimum 200x200; the page itself is fitted by
        // fitPage.
        preferredSize.width = MIN_WIDTH;
        preferredSize.height = MIN_HEIGHT;

        fitPage( );
        
        return preferredSize;
    }

    public Dimension getPreferredSize() {
	MDocument mdoc;

	double sc = viewPanel != null ? viewPanel.getTabScale(true) : -1;
	boolean autoTabScale = viewPanel != null && viewPanel.getAutoTabScale();
	boolean singleCell = viewPanel != null && viewPanel.getCellCount() == 1;
	// Fixed-scale sizing applies in the zoom window or with a positive, non-automatic tab scale on
	// a single cell; its result is cached in preferredSize1.
	if ((sc > 0 && !autoTabScale && singleCell) || inZoomWindow) {
	    double scale = inZoomWindow ? winScale : sc;
	    Dimension sze;

	    if (preferredSize1 == null) {
		if (document == null)
		    sze = rsize;
		else
		{
		    // Setting the scale before the bounds makes the bounds, and so the size, reflect that
		    // scale; this changes the painter's scale as a side effect.
		    painter.setScale(scale);
		    painter.setBoundsFor(document);
		    Rectangle bs = painter.getBounds();
		    sze = new Dimension(inZoomWindow && bs.width < MIN_WIDTH ? MIN_WIDTH : bs.width,
					inZoomWindow && bs.height < MIN_HEIGHT ? MIN_HEIGHT : bs.height);
                    // Bounds of 1200x300 give sx 0.5 and sy 2.0, so winScale becomes the painter
                    // scale times 0.5 and the size is capped at 600x600.
                    if (inZoomWindow && (bs.width > MAX_WIDTH || bs.height > MAX_HEIGHT)) {
		        double sx = MAX_WIDTH/(double)bs.width;
		        double sy = MAX_HEIGHT/(double)bs.height;
		        winScale = painter.getScale()*Math.min(sx, sy);
                        sze.width = MAX_WIDTH;
                        sze.height = MAX_HEIGHT;
                    }
		}

                mdoc = getDocument();

		if (mdoc != null) {
		    if (mdoc.getPageSettings().isMultiPageEnabled())
			sze = calcMultipagePreferredSize(mdoc);
                }

		preferredSize1 = sze;
	    }
	    else
		sze = preferredSize1;

	    return sze;
	}

	// Outside fixed-scale sizing, setReqSize must have been called first; with no document, the
	// requested size is returned unchanged.
	if (rsize == null) {
	    throw new RuntimeException("ViewCanvas.getPreferredSize() returns null because setReqSize had not been called");
	} else if (document == null) {
	    return rsize;
	}

	// Multipage documents replace both the cache and the requested size with the multipage size.
	if (document.getPageSettings().isMultiPageEnabled()) {
	    Dimension sze = calcMultipagePreferredSize(document);
	    this.preferredSize1 = sze;
	    rsize = sze;
	}

	return rsize;
    }

    public Dimension getMinimumSize() {
	// Minimum size equals the preferred size, so layouts do not shrink the canvas below it.
	return getPreferredSize();
    }

//------------------------------------------------------------------

    void clean(int dim) {
	try {
            // Cleaning is done by the panel for this cell; SecurityException goes to firewallError
            // and any other Throwable is reported naming the module, e.g. "Clean2D" for dim 2.
            viewPanel.clean0(cellIndex, dim, true, null);

            repaint();
	} catch (java.lang.SecurityException ex) {
            viewPanel.firewallError(ex, null);
	} catch (java.lang.Throwable ex) {
            viewPanel.error("Error in module "+"Clean"+dim+"D", ex);
	}
    }

//------------------------------------------------------------------

    public int getCellIndex() {
	return cellIndex;
    }

    public int getAnimLength() {
        MDocument mDoc = document;
        MMoleculeMovie mov = mDoc != null ? mDoc.getMoleculeMovie() : null;

	// Documents without a movie count as one frame.
	return mov != null ? mov.getMoleculeCount() : 1;
    }

    public void rewind() {
	synchronized (this) {
            // Assumes a document is set; goes to frame 0 and restores the baseline transform,
            // repainting outside the lock.
            MMoleculeMovie mov = document.getMoleculeMovie();
            if (mov != null)
                mov.setCurrentFrameIndex(0);

	    if (preTransform0 != null)
		painter.setRTransform(preTransform0);
	}
    
        repaint();
    }

    public void setAnimIndex(int frameIndex) {
        synchronized (this) {
            MMoleculeMovie mov = document.getMoleculeMovie();
            if (mov != null)
                mov.setCurrentFrameIndex(frameIndex);

	    // Entering frame 0 records the current rotation as the baseline, so later rewinds and
	    // saves return to it.
	    if (frameIndex == 0) {
		if (preTransform0 == null)
		    preTransform0 = new CTransform3D();
		painter.getRTransform( preTransform0 );
	    }
	}
       
	repaint();
    }

    public int getAnimIndex() {
        MDocument mDoc = document;
        // No document or no movie means frame 0.
        if (mDoc == null) return 0;

        MMoleculeMovie mov = mDoc.getMoleculeMovie();
	return mov != null ? mov.getCurrentFrameIndex() : 0;
    }

    public Object callback(String func, Object arg) {
        // Commands are dispatched by name; unknown names and commands without a result return
        // null.
        if (func.equals("setTransform")) {
	    CTransform3D transform = (CTransform3D)arg;

	    painter.setRTransform(transform);

            repaint();
        }
        else if (func.equals("canbeDnDdrag")) {
            // Bits 3 to 5 of the display options give a value 0 to 7; dragging out is allowed only
            // when it is 0, a document is set and no popup shows.
            int mouseMode = (viewPanel.getDispopts( ) & 0x38) >> 3;

            if( document != null && !popupVisible() && mouseMode == 0)
                return new Boolean(true);
        }
	else if ( func.equals("startrot")) {
	    // Rotation start and stop first let the panel mark the cell animated, then forward the
	    // command to the cell's frame when one exists.
	    CallbackIface frame = (CallbackIface)viewPanel.getViewHandler( ).getFrame( cellIndex );
            viewPanel.setAnimatedIfNeeded( cellIndex );

	    if ( frame != null ) {
		frame.callback(func, arg);
	    }
	}
	else if ( func.equals("stoprot") ) {
	    CallbackIface frame = (CallbackIface)viewPanel.getViewHandler( ).getFrame( cellIndex );
            viewPanel.setAnimatedIfNeeded( cellIndex );

	    if ( frame != null ) {
		frame.callback(func, arg);
	    }

	}  else
            if (func.equals("getSavedTransform")) {
                    return savedTransform;
            }
            else if (func.equals("getIndex"))
                return new Integer(cellIndex);
            else if (func.equals("debug")) {
		// Passes the panel's debug level on to the drag-and-drop helper when it exists.
		int debug = viewPanel.getDebug();
		if (viewDnD != null)
		    viewDnD.setDebug(debug);
	    }

        return null;
    }

    void saveImage(String fileName, String extension) {
	synchronized (saveImageArgs) {
	    // Arguments are queued in pairs; actionPerformed removes them in the same order.
	    saveImageArgs.addElement(fileName);
	    saveImageArgs.addElement(extension);
	}
	// One-shot 20 ms timer defers the painting to the Swing event thread after the caller returns.
	Timer timer = new Timer(20, this);
	timer.setRepeats(false);
	timer.start();
    }

    public synchronized DnD getDnD() {
	// Created lazily, only with a panel and not on runtimes whose version starts with "1.1";
	// otherwise null is returned.
	if (viewDnD == null && viewPanel != null
	    && !System.getProperty("java.version").startsWith("1.1")) {
	    viewDnD = new DnD("view.swing.ViewDnD", this, viewPanel, viewPanel, 3, "ACTION_COPY",
			      viewPanel.getDebug());
	}
	return viewDnD;
    }

    public void propertyChange(PropertyChangeEvent e) {
	String prop = e.getPropertyName();
	Object value = e.getNewValue();

	if (prop.equals("navmode")) {
	    // Navigation mode changes update the cursor; tab scale changes only invalidate the cached
	    // preferred size.
	    this.setCursor(viewPanel.getCurrentCursor());
	}
	else
	if (prop.equals("tabScale"))
	    preferredSize1 = null;
    }

//------------------------------------------------------------------------------

    public void initCellRendering()
    {  
	// Clearing both transforms makes the next paint or frame-0 call record a fresh baseline.
	preTransform0 = null;
	savedTransform = null;
    }

    public void initTransient() {
	// Called from constructors and after serialization to restore the listener registration and
	// drag-and-drop helper.
	if (viewPanel != null)
	    viewPanel.addPropertyChangeListener(this);

	viewDnD = null;

	if (viewPanel != null)
	    getDnD();
    }

    protected void removeFromListeners() {
	// Counterpart of initTransient; needs a panel and also detaches the window action.
	viewPanel.removePropertyChangeListener(this);

        windowAction.removeActionListener(this);
    }

    public void removePopupMenu() {
    	currentPopup = null;
    }

    private synchronized void writeObject(ObjectOutputStream s)
	throws java.lang.ClassNotFoundException, java.io.IOException {

	// Listener is detached and the helper dropped before writing, then initTransient restores both
	// so the canvas keeps working.
	if (viewPanel != null)
	    viewPanel.removePropertyChangeListener(this);

	viewDnD = null;

	s.defaultWriteObject();

	initTransient();
    }

    public void setViewFrame(MViewFrame frame) {
        viewFrame = frame;
    }

    public void resetView( ) {
        // After the painter reset, multipage documents are refitted to the page and others have
        // their bounds recomputed.
        painter.resetMolPainter( );
        preferredSize1 = null;

        if( isMultipageEnabled( ) ) {
            fitPage( );
        } else
            painter.setBoundsFor( document );
        
        repaint( );
    }

    public boolean isMultipageEnabled( )
    {
    	// False without a document; otherwise the document's page settings decide.
    	if( document == null )
    		return false;
        return document.getPageSettings( ).isMultiPageEnabled( );
    }

    public void previousPage( )
    {
        if( ! isMultipageEnabled( ) ) return;

        PageSettings pageSettings = document.getPageSettings( );
        // Stays on page 0 when already on the first page, then centres the selected page.
        int page = pageSettings.getSelectedPage( ) - 1;
        
        if( page >= 0 ) {
            pageSettings.setSelectedPage( page );
        } else {
            pageSettings.setSelectedPage( 0 );
        }

        centralize( pageSettings );
        repaint( );
    }

    public void nextPage( )
    {
        if( ! isMultipageEnabled( ) ) return;

        PageSettings pageSettings = document.getPageSettings( );
        int page = pageSettings.getSelectedPage( ) + 1;
        // Last page index is columns times rows minus one; a 2x3 grid gives 5, and stepping past
        // it stays on 5.
        int maxPage = pageSettings.getColumnCount( ) * pageSettings.getRowCount( ) - 1;

        if( page <= maxPage ) {
            pageSettings.setSelectedPage( page );
        } else {
            pageSettings.setSelectedPage( maxPage );
        }
        
        centralize( pageSettings );
        repaint( );
    }

    public void firstPage( )
    {
        if( ! isMultipageEnabled( ) ) return;

        PageSettings pageSettings = document.getPageSettings( );
        // Jumps to page 0 and centres it on screen.
        pageSettings.setSelectedPage( 0 );
        centralize( pageSettings );
        repaint( );
    }

    public void lastPage( )
    {
        if( ! isMultipageEnabled( ) ) return;

        PageSettings pageSettings = document.getPageSettings( );
        // Uses the same last-page index as nextPage and centres that page.
        pageSettings.setSelectedPage( pageSettings.getColumnCount( ) * pageSettings.getRowCount( ) - 1 );

        centralize( pageSettings );
        repaint( );
    }

}
