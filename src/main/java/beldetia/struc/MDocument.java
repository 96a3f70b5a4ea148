package beldetia.struc;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.util.IntVector;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The <code>MDocument</code> class represents a complete document
 * that consists of a main chemical structure and other
 * auxiliary objects such as reaction arrows.
 */
public class MDocument implements MTransformable, Serializable
{
    /**
     * Modes are stored per set as bytes; a fresh array is all SETCOLOR_DEFAULT.
     */
    public static final int SETCOLOR_DEFAULT = 0;
    public static final int SETCOLOR_SPECIFIED = 1;
    public static final int SETCOLOR_COLORLESS = 2;

    /**
     * This is true only while writeObject runs.
     */
    private transient boolean serializing = false;

    /** Object list. */
    protected transient ArrayList objects;

    /** The primary chemical structure */
    protected transient MChemicalStruct mainMChemicalStruct;

    /** the MMoleculeMovie of the MChemicalStruct, can be null*/
    protected transient MMoleculeMovie mainMMoleculeMovie;

    /** The highlighted objects. */
    private transient List highlightedObjects;

    /** The focus object.*/
    private transient MObject focusedObject;

    /** The dragged object. */
    private transient MObject draggedObject;

    /** The input format string. */
    private transient String inputFormat;

    /** The start position in the input stream. */
    private transient long fileStartPosition;

    /** The end position in the input stream. */
    private transient long fileEndPosition;

    /** The MProp of the MDocument. */
    private transient MDocument.Prop property;

    private transient MPropertyContainer propertyContainer;

    private transient MPropertyContainer guiProperyContainer;

    protected transient MObject objectContainingSelection;
    /**
     * The set arrays are indexed by set sequence number and null means no setting. They have 64
     * entries when a setter creates them and any length after deserialization.
     */
    private transient byte[] atomSetColorMode = null;
    private transient byte[] bondSetColorMode = null;
    private transient int[] atomSetRGBs = null;
    private transient int[] bondSetRGBs = null;
    private transient Color[] atomSetColors = null;
    private transient Color[] bondSetColors = null;
    private transient MFont[] atomSetFonts = null;
    private transient double[] bondSetThickness = null;
    private transient byte[] extraLabelSetColorMode = null;
    private transient int[] extraLabelSetRGBs = null;
    private transient Color[] extraLabelSetColors = null;
    private transient MFont[] extraLabelSetFonts = null;
    private transient PageSettings pageSettings = null;

    /**
     * All fields are transient; writeObject and readObject handle the whole state.
     */
    private static final long serialVersionUID = 553557622036381832L;

    /**
     * Constructor of MDocument which creates a document
     * with one molecule in it. This molecule becomes the main
     * chemical structure.
     *
     * @param graph the molecule to include in the document.
     */
    public MDocument(MoleculeGraph graph) {
        property = new Prop();
        objects = new ArrayList();
        mainMChemicalStruct = new MChemicalStruct(graph);
        mainMMoleculeMovie = null;
        propertyContainer = new MPropertyContainer();
        // The graph points back to this document.
        graph.theDocument = this;
        pageSettings = new PageSettings();
        objects.add(mainMChemicalStruct);
    }

    /**
     * Constructor of MDocument which creates a document
     * with a molecule movie in it.
     *
     * @param molecules the Molecule[] instances to include in the document.
     */
    public MDocument(Molecule[] molecules) {
        property = new Prop();
        objects = new ArrayList();
        // The main structure holds an empty placeholder molecule. While it stays empty,
        // getPrimaryMolecule returns the movie's current frame.
        Molecule mol = new Molecule();
        mainMChemicalStruct = new MChemicalStruct(mol);
        mainMMoleculeMovie = new MMoleculeMovie(molecules);
        propertyContainer = new MPropertyContainer();
        pageSettings = new PageSettings();
        mol.theDocument = this;
        for (int i = 0; i < molecules.length; i++) {
            molecules[i].theDocument = this;
        }

        objects.add(mainMChemicalStruct);
        objects.add(mainMMoleculeMovie);
    }

    /**
     * Copy constructor of MDocument.
     */
    public MDocument(MDocument doc) {
        this(doc, true);
    }

    /**
     * Special copy constructor which allows you to copy
     * an MDocument without cloning the contents, i.e.
     * the new document will be a shallow copy of the old one.
     */
    protected MDocument(MDocument doc, boolean doDeepClone) {
        property = new Prop();
        this.objects = (ArrayList) doc.objects.clone();
        // mainMChemicalStruct is still null at this point, so removeReactionArrow takes its
        // scanning branch over the copied list. It drops the first polyline that is the arrow of a
        // reaction held in that list.
        removeReactionArrow(this);
        pageSettings = (PageSettings) doc.pageSettings.clone();
        inputFormat = doc.inputFormat;
        fileStartPosition = doc.fileStartPosition;
        fileEndPosition = doc.fileEndPosition;
        serializing = doc.serializing;

        if (!doDeepClone) {
            // shallow cloning ("soft" clone)
            mainMChemicalStruct = doc.mainMChemicalStruct;
            mainMMoleculeMovie = doc.mainMMoleculeMovie;
            propertyContainer = doc.propertyContainer;
            objectContainingSelection = doc.objectContainingSelection;
            atomSetColorMode = doc.atomSetColorMode;
            atomSetRGBs = doc.atomSetRGBs;
            atomSetColors = doc.atomSetColors;
            bondSetColorMode = doc.bondSetColorMode;
            bondSetRGBs = doc.bondSetRGBs;
            atomSetFonts = doc.atomSetFonts;
            bondSetThickness = doc.bondSetThickness;
            extraLabelSetColorMode = doc.extraLabelSetColorMode;
            extraLabelSetColors = doc.extraLabelSetColors;
            extraLabelSetFonts = doc.extraLabelSetFonts;
            extraLabelSetRGBs = doc.extraLabelSetRGBs;
            return;
        }

        // deep cloning
        MObject[] cloned;

        synchronized (doc) {
            // This also removes the arrow from the source document, under its lock, before its
            // objects are copied out. As a result the snapshot and this.objects line up index for
            // index.
            removeReactionArrow(doc);
            cloned = new MObject[doc.objects.size()];
            doc.objects.toArray(cloned);
        }

        MObject[] objects = new MObject[cloned.length];
        boolean containsGraphics = false;

        for (int i = 0; i < cloned.length; i++) {
            MObject obj1 = cloned[i];
            MObject obj2 = (MObject) obj1.clone();
            objects[i] = obj2;

            if (obj2 instanceof MChemicalStruct) {
                MChemicalStruct c1 = (MChemicalStruct) obj1;
                MChemicalStruct c2 = (MChemicalStruct) obj2;

                // Only graphs that pointed back to the source are moved to this document; graphs
                // owned elsewhere keep their owner.
                if (c1.getMoleculeGraph().theDocument == doc) {
                    c2.getMoleculeGraph().theDocument = this;
                }
                if (c1 == doc.mainMChemicalStruct) {
                    mainMChemicalStruct = c2;
                }
            } else if (obj2 instanceof MMoleculeMovie) {
                MMoleculeMovie c1 = (MMoleculeMovie) obj1;
                MMoleculeMovie c2 = (MMoleculeMovie) obj2;

                for (int j = 0; j < c1.getMoleculeCount(); j++) {
                    if (c1.getMolecule(j).theDocument == doc) {
                        c2.getMolecule(j).theDocument = this;
                    }
                    if (c1 == doc.mainMMoleculeMovie) {
                        mainMMoleculeMovie = c2;
                    }
                }
            } else {
                containsGraphics = true;
            }
        }

        if (containsGraphics) {
            // Originals and clones are passed as parallel arrays. Points shared between graphics
            // objects must be re-linked because each object was cloned on its own.
            MPolyline.fixMidPointClones(cloned, objects);
            MRectangle.fixRectanglePointClones(cloned, objects);
        }

        propertyContainer = (MPropertyContainer) doc.propertyContainer.clone();

        // The cloned MObject should be added at the same position.
        for (int i = 0; i < objects.length; i++) {
            // Clones replace entries by index, so this.objects must hold the same entries in the
            // same order as the snapshot. A size mismatch would leave originals in place or throw
            // IndexOutOfBoundsException.
            this.objects.set(i, objects[i]);
        }
        for (int i = 0; i < objects.length; i++) {
            // This runs only after every clone is placed, so each clone can find the other clones
            // of the same document when it resolves its references.
            objects[i].finishCloning(doc, this);
        }

        MObject c1 = doc.objectContainingSelection;

        if (c1 != null) {
            // A selection holder that is a top-level object maps to its clone by index. Otherwise
            // it is cloned separately and shares nothing with the new objects.
            int index = doc.indexOf(c1);

            if (index >= 0) {
                objectContainingSelection = getObject(index);
            } else {
                objectContainingSelection = (MObject) c1.clone();
            }
        }
        cloneSets(doc);
    }

    public void removeReactionArrow(MDocument doc) {

        // With a main structure, only its reaction arrow is looked for; an R-group molecule is
        // unwrapped to its root first.
        if (doc.mainMChemicalStruct != null) {
            synchronized (doc) {
                MoleculeGraph mg = doc.getMainMoleculeGraph();
                if (mg != null) {
                    RxnMolecule molecule = null;
                    MPolyline arrow = null;
                    if (mg instanceof RgMolecule) {
                        Molecule root = ((RgMolecule)mg).getRoot();
                        if (root instanceof RxnMolecule) {
                            molecule = (RxnMolecule)root;
                            arrow = (MPolyline)molecule.getItsArrow();
                        }
                    } else if (mg instanceof RxnMolecule) {
                        molecule = (RxnMolecule)mg;
                        arrow = (MPolyline)molecule.getItsArrow();
                    }

                    if (molecule != null && arrow != null) {
                        doc.removeObject(arrow);
                    }
                }
            }
        } else {
            boolean found = false;
            Iterator it0 = objects.iterator();
            // Setting found stops both loops right after the removal. When doc is this document,
            // another next() on either iterator would throw ConcurrentModificationException.
            while (it0.hasNext() && !found) {
                MObject obj = (MObject)it0.next();
                if (obj instanceof MPolyline) {
                    Iterator it1 = objects.iterator();
                    while (it1.hasNext() && !found) {
                        Object objTmp = it1.next();
                        if (objTmp instanceof MChemicalStruct) {
                            MChemicalStruct mcs = (MChemicalStruct)objTmp;
                            MoleculeGraph m = mcs.getMoleculeGraph();
                            if (m instanceof RgMolecule) {
                                m = ((RgMolecule)m).getRoot();
                            }
                            if (m instanceof RxnMolecule) {
                                if (((RxnMolecule)m).getItsArrow() == obj) {
                                    found = true;
                                    doc.removeObject(obj);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void cloneSets(MDocument doc) {
        if (doc == null) {
            return;
        }
        byte[] array = doc.atomSetColorMode;

        if (array != null) {
            atomSetColorMode = new byte[array.length];
            System.arraycopy(array, 0, atomSetColorMode, 0, array.length);
        }
        int[] rgb = doc.atomSetRGBs;

        if (rgb != null) {
            atomSetRGBs = new int[rgb.length];
            System.arraycopy(rgb, 0, atomSetRGBs, 0, rgb.length);
        }
        // The color caches are dropped, not copied; the getters rebuild them from the copied RGB
        // values.
        atomSetColors = null;

        MFont[] mf = doc.atomSetFonts;

        if (mf != null) {
            atomSetFonts = new MFont[mf.length];
            System.arraycopy(mf, 0, atomSetFonts, 0, mf.length);
        }
        byte[] bseq = doc.bondSetColorMode;

        if (bseq != null) {
            bondSetColorMode = new byte[bseq.length];
            System.arraycopy(bseq, 0, bondSetColorMode, 0, bseq.length);
        }
        int[] brgbs = doc.bondSetRGBs;

        if (brgbs != null) {
            bondSetRGBs = new int[brgbs.length];
            System.arraycopy(brgbs, 0, bondSetRGBs, 0, brgbs.length);
        }
        bondSetColors = null;

        double[] thicknesses = doc.bondSetThickness;

        if (thicknesses != null) {
            bondSetThickness = new double[thicknesses.length];
            System.arraycopy(thicknesses, 0, bondSetThickness, 0, thicknesses.length);
        }
        array = doc.extraLabelSetColorMode;
        if (array != null) {
            extraLabelSetColorMode = new byte[array.length];
            System.arraycopy(array, 0, extraLabelSetColorMode, 0, array.length);
        }
        rgb = doc.extraLabelSetRGBs;

        if (rgb != null) {
            extraLabelSetRGBs = new int[rgb.length];
            System.arraycopy(rgb, 0, extraLabelSetRGBs, 0, rgb.length);
        }
        Color[] col = doc.extraLabelSetColors;

        if (col != null) {
            extraLabelSetColors = new Color[col.length];
            System.arraycopy(col, 0, extraLabelSetColors, 0, col.length);
        }
        mf = doc.extraLabelSetFonts;

        if (mf != null) {
            extraLabelSetFonts = new MFont[mf.length];
            System.arraycopy(mf, 0, extraLabelSetFonts, 0, mf.length);
        }
    }

    /**
     * Creates a new document from a string in MRV format.
     *
     * @param content the document in MRV format.
     */
    public static MDocument parseMRV(String content) throws MolFormatException {
        MDocument doc = new MDocument(new Molecule());
        doc.parseMRV0(content);
        return doc;
    }

    /**
     * @see beldetia.struc.MDocument#parseMRV(String)
     */
    private void parseMRV0(String content) throws MolFormatException {
        // getBytes uses the platform default charset.
        byte[] b = content.getBytes();
        MolInputStream ms;

        try {
            ms = new MolInputStream(new ByteArrayInputStream(b));
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            throw new MolFormatException(e);
        }

        String f = ms.getFormat();

        if (f == null || !f.equals("mrv")) {
            throw new MolFormatException("argument is not in MRV format");
        }

        MDocumentImportIface doc =
            (MDocumentImportIface) MarvinModule.load("MrvImport", null);
        MDocument md = null;

        try {
            doc.initMolImport(ms, null);
            md = doc.readDocument(this);
        } catch (MolFormatException ex) {
            throw ex;
        } catch (IOException e) {
        }
        // readDocument must fill and return this instance; any other result is rejected.
        if (md != this) {
            throw new MolFormatException("Cannot parse document");
        }
    }

    /**
     * Clones this <code>MDocument</code>.
     */
    public MDocument cloneDocument() {
        return new MDocument(this);
    }

    /**
     * Returns a clone of the main molecule of this document.
     *
     * @return the primary molecule
     */
    public final Molecule cloneMainMolecule() {
        return (Molecule) cloneMainMoleculeGraph();
    }

    /**
     * Returns a clone of the main molecule graph of this document.
     *
     * @return the primary molecule graph.
     * @see #setMainMoleculeGraph
     */
    public final MoleculeGraph cloneMainMoleculeGraph() {
        // The whole document, including every graphics object, is cloned to get one graph.
        return cloneDocument().getMainMoleculeGraph();
    }

    public final Object clone() {
        return cloneDocument();
    }

    public void removeNodeFromGraphs(CNode node) {
        for (int i = 0; i < getObjectCount(); i++) {
            MObject obj = getObject(i);

            if (obj instanceof MChemicalStruct) {
                ((MChemicalStruct) obj).getMoleculeGraph().removeNode(node);
            } else if (obj instanceof MMoleculeMovie) {
                MMoleculeMovie movie = (MMoleculeMovie) obj;

                for (int j = 0; j < movie.getMoleculeCount(); j++) {
                    movie.getMolecule(j).removeNode(node);
                }
            }
        }
    }

    /**
     * Selects all objects or unselects everything.
     */
    public void selectAllObjects(boolean select) {
        for (int i = 0; i < getObjectCount(); i++) {
            getObject(i).setSelected(select);
        }
    }

    public MObject getObjectContainingSelection() {
        return objectContainingSelection;
    }

    public void setObjectContainingSelection(MObject obj) {
        for (int i = 0; i < getObjectCount(); i++) {
            MObject o = getObject(i);
            // A non-null obj clears the selection flag of every top-level object. Contents are
            // unselected in every object except obj.
            if (obj != null) {
                o.setSelected(false);
            }
            if (o != obj) {
                o.unselectContents();
            }
        }
        objectContainingSelection = obj;
    }

    /**
     * Return whether an object is currently highlighted or not.
     *
     * @param obj the object to test.
     */
    public boolean isHighlighted(MObject obj) {
        return highlightedObjects != null && highlightedObjects.contains(obj);
    }

    /**
     * Marks an object as being highlighted. An object already
     * marked is not added again.
     *
     * @param obj the object to set highlighted.
     */
    public void highlight(MObject obj) {
        List v = highlightedObjects;

        // null means nothing is highlighted; unhighlight resets the list to null when it empties.
        if (v == null) {
            highlightedObjects = v = new ArrayList();
        }
        if (!v.contains(obj)) {
            // the object is not marked yet, mark it once
            v.add(obj);
        }
    }

    /**
     * Marks an object as not being highlighted.
     *
     * @see #highlight
     */
    public void unhighlight(MObject obj) {
        List v = highlightedObjects;

        if (v == null) {
            return;
        }
        int i = v.indexOf(obj);

        if (i >= 0) {
            v.remove(i);
        }
        if (v.size() == 0) { // list is empty
            highlightedObjects = null;
        }
    }

    public void unhighlightAll() {
        highlightedObjects = null;
    }

    /**
     * Returns the dragged object.
     */
    public MObject getDraggedObject() {
        return draggedObject;
    }

    /**
     * Sets the dragged object.
     */
    public void setDraggedObject(MObject obj) {
        draggedObject = obj;
    }

    /**
     * Returns the current focus.
     */
    public MObject getFocus() {
        return focusedObject;
    }

    /**
     * Sets the current focus.
     */
    public void setFocus(MObject obj) {
        this.focusedObject = obj;
    }

    /**
     * Returns the main molecule graph.
     *
     * @return the primary molecule graph.
     * @see #setMainMoleculeGraph(MoleculeGraph)
     */
    public MoleculeGraph getMainMoleculeGraph() {
        return mainMChemicalStruct.getMoleculeGraph();
    }

    /**
     * Sets the primary molecule graph.
     *
     * @param newGraph The graph to set as the primary molecule graph.
     */
    public void setMainMoleculeGraph(MoleculeGraph newGraph) {
        // The main structure must still be in the object list; otherwise indexOf gives -1 and
        // setObject throws.
        if (newGraph != mainMChemicalStruct.getMoleculeGraph()) {
            int i = indexOf(mainMChemicalStruct);

            mainMChemicalStruct = new MChemicalStruct(newGraph);
            // the new graph has to point to this document
            newGraph.theDocument = this;

            setObject(mainMChemicalStruct, i);
        }

        List clonelist = new ArrayList();

        // The walk goes backward so removeObject(i) does not shift objects still to be checked.
        // Atoms from the first check that have clones in the new graph are swapped into the
        // graphics objects. An object is removed only if it still fails the second check.
        for (int i = getObjectCount() - 1; i >= 0; i--) {
            MObject obj = getObject(i);

            if (obj.checkValidity(this, clonelist)) {
                continue;
            }
            for (int j = 0; j < clonelist.size(); j++) {
                MolAtom oldAtom = (MolAtom) clonelist.get(j);
                MolAtom newAtom = newGraph.findAtomClone(oldAtom);

                if (newAtom != oldAtom && newAtom != null) {
                    replaceAtomInGraphicsObjects(oldAtom, newAtom);
                }
            }
            clonelist.clear();
            if (obj.checkValidity(this, null)) {
                continue;
            }
            removeObject(i);
        }
    }

    /**
     * Returns the <code>MoleculeMovie</code> object if it exists.
     *
     * @return the primary molecule movie, may be <code>null</code>.
     * @see #setMoleculeMovie
     */
    public MMoleculeMovie getMoleculeMovie() {
        return mainMMoleculeMovie;
    }

    /**
     * Returns the primary molecule - never returns <code>null</code>.
     * If the chemical structure in the document does not contain a single
     * Molecule object, a newly created molecule will be returned.
     *
     * @return the primary molecule
     */
    public Molecule getPrimaryMolecule() {
        MoleculeGraph mg = mainMChemicalStruct.getMoleculeGraph();
        // An empty main graph with a movie yields the movie's current molecule. A graph that is
        // not a Molecule yields a new empty Molecule that is not part of the document.
        if (mg.isEmpty() && mainMMoleculeMovie != null) {
            return mainMMoleculeMovie.getCurrentMolecule();
        }
        return (mg instanceof Molecule) ? ((Molecule) mg) : new Molecule();
    }

    /**
     * Returns the primary molecules - never returns <code>null</code>.
     * If the main structure is empty and there is a molecule movie, its
     * molecules are returned. Otherwise, if the chemical structure in the
     * document does not contain a single Molecule object, a newly created
     * molecule will be returned.
     *
     * @return the primary molecules
     */
    public Molecule[] getPrimaryMolecules() {
        MoleculeGraph mg = mainMChemicalStruct.getMoleculeGraph();
        if (mg.isEmpty() && mainMMoleculeMovie != null) {
            return mainMMoleculeMovie.getMolecules();
        }
        Molecule[] molecules = new Molecule[1];
        if (mg instanceof Molecule) {
            molecules[0] = (Molecule) mg;
        } else {
            molecules[0] = new Molecule();
        }
        return molecules;
    }

    /**
     * Returns all the molecules of the document - never returns <code>null</code>.
     * @return the molecules array
     */
    public Molecule[] getAllMolecules() {
        int size = 0;
        for (int i = 0; i < getObjectCount(); i++) {
            MObject obj = getObject(i);
            if (obj instanceof MChemicalStruct) {
                MoleculeGraph mg = ((MChemicalStruct)obj).getMoleculeGraph();
                if (mg instanceof Molecule) {
                    size++;
                }
            } else if (obj instanceof MMoleculeMovie) {
                MMoleculeMovie mm = (MMoleculeMovie)obj;
                size += mm.getMoleculeCount();
            }
        }
        // The array is sized by the first pass, so both passes must use the same tests or the fill
        // overruns or leaves trailing nulls.
        Molecule molecules[] = new Molecule[size];
        int index = 0;
        for (int i = 0; i < getObjectCount(); i++) {
            MObject obj = getObject(i);
            if (obj instanceof MChemicalStruct) {
                MoleculeGraph mg = ((MChemicalStruct)obj).getMoleculeGraph();
                if (mg instanceof Molecule) {
                    molecules[index++] = (Molecule)mg;
                }
            } else if (obj instanceof MMoleculeMovie) {
                MMoleculeMovie mm = (MMoleculeMovie)obj;
                for (int j = 0; j < mm.getMoleculeCount(); j++) {
                    Molecule m = mm.getMolecule(j);
                    molecules[index++] = m;
                }
            }
        }
        return molecules;
    }

    /**
     * Returns all the non empty molecules of the document - never returns <code>null</code>.
     * @return the molecules array
     */
    public Molecule[] getAllNonEmptyMolecules() {
        int size = 0;
        for (int i = 0; i < getObjectCount(); i++) {
            MObject obj = getObject(i);
            if (obj instanceof MChemicalStruct) {
                MoleculeGraph mg = ((MChemicalStruct)obj).getMoleculeGraph();
                if (mg instanceof Molecule && !mg.isEmpty()) {
                    size++;
                }
            } else if (obj instanceof MMoleculeMovie) {
                MMoleculeMovie mm = (MMoleculeMovie)obj;
                for (int j = 0; j < mm.getMoleculeCount(); j++) {
                    Molecule m = mm.getMolecule(j);
                    if (!m.isEmpty()) {
                        size++;
                    }
                }
            }
        }
        Molecule molecules[] = new Molecule[size];
        int index = 0;
        for (int i = 0; i < getObjectCount(); i++) {
            MObject obj = getObject(i);
            if (obj instanceof MChemicalStruct) {
                MoleculeGraph mg = ((MChemicalStruct)obj).getMoleculeGraph();
                if (mg instanceof Molecule && !mg.isEmpty()) {
                    molecules[index++] = (Molecule)mg;
                }
            } else if (obj instanceof MMoleculeMovie) {
                MMoleculeMovie mm = (MMoleculeMovie)obj;
                for (int j = 0; j < mm.getMoleculeCount(); j++) {
                    Molecule m = mm.getMolecule(j);
                    if (!m.isEmpty()) {
                        molecules[index++] = m;
                    }
                }
            }
        }
        return molecules;
    }

    /**
     * Sets the graphical movie object in document.
     * If necessary, the previous movie object will be removed from document.
     * <code>null</code> object means only remove previous movie object and no replace.
     *
     * @param moleculeMovie the new molecule movie.
     */
    public void setMoleculeMovie(MMoleculeMovie moleculeMovie) {

        // The old movie's index is read first so the new movie takes its slot and keeps its
        // z-order; without an old movie the new one is appended.
        int index = indexOf(mainMMoleculeMovie);
        mainMMoleculeMovie = moleculeMovie;

        if (moleculeMovie != null) {
            for (int i = 0; i < moleculeMovie.getMoleculeCount(); i++) {
                Molecule mol = moleculeMovie.getMolecule(i);
                mol.theDocument = this;
            }

            if (index >= 0) {
                setObject(mainMMoleculeMovie, index);
            } else {
                addObject(mainMMoleculeMovie);
            }
        } else {
            if (index >= 0) {
                removeObject(index);
            }
        }

        List clonelist = new ArrayList();

        for (int i = getObjectCount() - 1; i >= 0; i--) {
            MObject obj = getObject(i);

            if (obj.checkValidity(this, clonelist)) {
                continue;
            }
            if (null != moleculeMovie) {
                for (int j = 0; j < clonelist.size(); j++) {
                    MolAtom oldAtom = (MolAtom) clonelist.get(j);
                    MolAtom newAtom = null;

                    // The first molecule holding a clone of the atom wins.
                    for (int k = 0, mcount = moleculeMovie.getMoleculeCount();
                            k < mcount && null == newAtom; k++) {
                        newAtom = moleculeMovie.getMolecule(k).findAtomClone(oldAtom);
                    }
                    if (newAtom != oldAtom && newAtom != null) {
                        replaceAtomInGraphicsObjects(oldAtom, newAtom);
                    }
                }
            }
            clonelist.clear();
            if (obj.checkValidity(this, null)) {
                continue;
            }
            removeObject(i);
        }
    }

    /**
     * Returns the index of <code>MObject obj</code>. If the object
     * is not part of the document, the method returns negative number.
     *
     * @param obj the object to query.
     */
    public int indexOf(MObject obj) {
        return objects.indexOf(obj);
    }

    /**
     * Moves <code>MObject obj</code> to position <code>index</code>.
     *
     */
    public void moveObject(MObject obj, int index) {
        // index counts positions after the removal. An object not in the list is inserted anyway.
        objects.remove(obj);
        objects.add(index, obj);
    }

    /**
     * Arranges the MScene so that main molecule graph
     * is in front.
     */
    public void moveMainMoleculeGraphToFront() {
        int mgIndex = objects.indexOf(mainMChemicalStruct);

        // The last list entry is the front one. Nothing moves when the structure is already last
        // or not in the list.
        if (mgIndex >= 0 && mgIndex < objects.size() - 1) {
            objects.remove(mgIndex);
            objects.add(mainMChemicalStruct);
        }
    }

    /**
     * Arranges the MScene so that the molecule movie
     * is in front.
     */
    public void moveMoleculeMovieToFront() {
        MObject mm = mainMMoleculeMovie;

        if (mm != null) {
            int mgIndex = objects.indexOf(mm);

            if (mgIndex >= 0 && mgIndex < objects.size() - 1) {
                objects.remove(mgIndex);
                objects.add(mainMMoleculeMovie);
            }
        }
    }

    /**
     * Returns whether this scene (MDocument object) contains a
     * certain scene object.
     */
    public boolean contains(MObject obj) {
        return objects.contains(obj);
    }

    /**
     * Returns whether this scene (MDocument object) contains the
     * structures of another scene (MDocument object).
     * It means that if a scene contains only
     * a molecule and this molecule is also contained in another
     * scene (either directly or as a subgraph), then
     * contains(Scene) returns true.
     * It is much weaker than the opposite of method <i>equals</i>
     */
    public boolean contains(MDocument scene) {
        // An empty scene is contained in any document. Objects are matched by list membership
        // first, then chemical structures by graph containment.
        for (int i = 0; i < scene.getObjectCount(); i++) {
            MObject obj = scene.getObject(i);
            boolean contains = contains(obj);

            if (!contains && obj instanceof MChemicalStruct) {
                MoleculeGraph mg = ((MChemicalStruct) obj).getMoleculeGraph();

                for (int j = 0; j < getObjectCount() && !contains; j++) {
                    obj = getObject(j);
                    if (obj instanceof MChemicalStruct) {
                        contains = ((MChemicalStruct) obj).getMoleculeGraph().contains(mg);
                    }
                }
            }
            if (!contains) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether this scene only contains one object of the argument
     * class, but possibly some empty objects of other class
     */
    public boolean containsOnlyOne(Class cls) {
        int count = 0;

        for (int i = 0; i < getObjectCount(); i++) {
            MObject obj = getObject(i);

            // Empty objects are skipped whatever their class, e.g. an empty polyline plus one
            // chemical structure still gives true for MChemicalStruct.
            if (obj.isEmpty()) {
                continue;
            }
            if (!cls.isInstance(obj)) {
                return false;
            }
            count++;
        }
        return count == 1;
    }

    /**
     * Adds a new MObject to the scene. The newly added MObject will
     * be the last object on the scene.
     */
    public void addObject(MObject obj) {
        objects.add(obj);

        if (obj instanceof MChemicalStruct) {
            ((MChemicalStruct) obj).getMoleculeGraph().theDocument = this;
        }
        obj.addNotify();
    }

    /**
     * Removes an object from the document. Also removes
     * object from the highlighted set of objects. If the
     * object is the main molecule graph, the main molecule
     * graph will be set to null.
     */
    public void removeObject(MObject obj) {
        int index = objects.indexOf(obj);

        if (index >= 0) {
            removeObject(index);
        } else {
            // This object is not a top-level object
            // If it is a child of an existing MObject,
            // remove it from there
            for (index = getObjectCount() - 1; index >= 0; index--) {
                MObject parent = getObject(index);
                if (obj.isChildOf(parent)) {
                    parent.removeChild(obj);
                    if (parent.isEmpty()) {
                        removeObject(index);
                    }
                }
            }
        }
    }

    /**
     * Removes an object from the document. Also removes
     * object from the highlighted set of objects. If the
     * object is the main molecule graph, the main molecule
     * graph will be set to null.
     */
    public void removeObject(int index) {
        MObject obj = getObject(index);
        if (obj == mainMChemicalStruct) {
            mainMChemicalStruct = null;
        }

        // removeNotify is called while the object is still in the list.
        obj.removeNotify();
        objects.remove(index);
        unhighlight(obj);
        if (obj == focusedObject) {
            focusedObject = null;
        }
    }

    /**
     * Returns the number of objects on the scene.
     */
    public int getObjectCount() {
        return objects.size();
    }

    /**
     * Returns an object from the scene.
     */
    public MObject getObject(int index) {
        return (MObject) objects.get(index);
    }

    /**
     * Sets a new object instead of the old one.
     */
    public void setObject(MObject obj, int index) {
        MObject old = getObject(index);

        // Unlike addObject, this calls no addNotify on obj and does not attach a structure's graph
        // to this document.
        if (old != obj) {
            old.removeNotify();
            unhighlight(old);
            objects.set(index, obj);
        }
    }

    /**
     * Removes all instances of a given atom from all graphs in the scene.
     * Same as <code>removeAtom(atom, -1);</code>
     */
    public void removeAtom(MolAtom atom) {
        removeAtom(atom, -1);
    }

    /**
     * Removes all instances of a given atom from all graphs
     * in the scene.  The <code>handlehyd</code> argument is passed
     * to the graphs. If its bit 4 is set, the other objects
     * containing the atom are removed from the scene.
     */
    public void removeAtom(MolAtom atom, int handlehyd) {
        for (int i = getObjectCount() - 1; i >= 0; i--) {
            MObject obj = getObject(i);

            if (obj instanceof MChemicalStruct) {
                ((MChemicalStruct) obj).getMoleculeGraph().removeNode(atom,
                        handlehyd);
            } else {
                // removeAtom(atom) passes -1, which has this bit set, so other objects holding the
                // atom are removed too.
                if ((handlehyd & 4) == 0) {
                    continue;
                }
                if (obj.containsAtom(atom)) {
                    removeObject(i);
                }
            }
        }
    }

    boolean isBeingSerialized() {
        return serializing;
    }

    /**
     * Removes all objects from the document.
     */
    public void clear() {
        objectContainingSelection = null;

        for (int i = 0; i < getObjectCount(); i++) {
            getObject(i).removeNotify();
        }
        objects.clear();
        // The main structure stays as the only object and is emptied, so mainMChemicalStruct must
        // not be null here.
        objects.add(mainMChemicalStruct);
        mainMChemicalStruct.getMoleculeGraph().removeAll();
        clearSets();
        unhighlightAll();
    }

    /** Clears all the set informations of the MObjects. */
    public void clearSets() {
        atomSetColorMode = null;
        bondSetColorMode = null;
        atomSetRGBs = null;
        bondSetRGBs = null;
        atomSetColors = null;
        bondSetColors = null;
        atomSetFonts = null;
        bondSetThickness = null;
        extraLabelSetColorMode = null;
        extraLabelSetColors = null;
        extraLabelSetFonts = null;
        extraLabelSetRGBs = null;
    }

    /**
     * Returns true if there are no objects in the document,
     * otherwise false. Other objects in the document may be reaction
     * arrows, plus signs, brackets etc.
     */
    public boolean isEmpty() {
        MoleculeGraph mg = getMainMoleculeGraph();

        // The document is empty only when the main structure is the sole object, its graph is
        // empty and no object holds the selection.
        return getObjectCount() == 1 && mg.isEmpty() &&
               objectContainingSelection == null;
    }

    /**
     * Returns true if the document only contains a single chemical
     * structure and no atom, bond or extra label set settings.
     */
    public boolean isSimpleMolecule() {
        if (getObjectCount() == 1 &&
            getObject(0) instanceof MChemicalStruct &&
            atomSetColorMode == null && bondSetColorMode == null &&
            atomSetRGBs == null && bondSetRGBs == null &&
            atomSetColors == null && bondSetColors == null &&
            atomSetFonts == null && bondSetThickness == null &&
            extraLabelSetColorMode == null && extraLabelSetColors == null &&
            extraLabelSetFonts == null && extraLabelSetRGBs == null) {
            return true;
        }
        return false;
    }

    /**
     * Apply an affine transformation to all applicable objects
     * of this scene.
     */
    public void transform(CTransform3D trans) {
        transform(trans, 0, null);
    }

    public void transform(CTransform3D trans, int flags) {
        transform(trans, flags, null);
    }

    public void transform(CTransform3D trans, int flags, CTransform3D savedTrans) {
        for (int i = 0; i < getObjectCount(); i++) {
            getObject(i).transform(trans, flags, savedTrans);
        }
    }

    public DPoint3 calcCenter() {
        return calcCenter(null);
    }

    /**
     * Return the geometric center of the objects in this document.
     * Empty chemical structures are skipped.
     */
    public DPoint3 calcCenter(CTransform3D trans) {
        double x = 0;
        double y = 0;
        double z = 0;
        int count = 0;
        DPoint3 center = new DPoint3(0, 0, 0);

        for (int i = 0; i < getObjectCount(); i++) {
            MObject obj = getObject(i);
            if (obj instanceof MChemicalStruct &&
                ((MChemicalStruct)obj).getMoleculeGraph().isEmpty()) {
                continue;
            }
            // center is reused as the output for each object. The result is the unweighted mean of
            // the object centers, e.g. (0,0,0) and (4,2,0) give (2,1,0).
            obj.calcCenter(center, trans);
            x += center.x;
            y += center.y;
            z += center.z;
            count++;
        }
        // When no object is counted, the origin is returned.
        return (count != 0) ?
            new DPoint3(x / count, y / count, z / count) : new DPoint3(0, 0, 0);
    }

    /**
     * Returns existential start position in the input stream.
     * This information may be used to retrieve the correct
     * Molecule object if the source was in SD format.
     */
    public long getStartPosition() {
        return fileStartPosition;
    }

    /**
     * Sets the existential start position in the input stream.
     * This information may be used to retrieve the correct
     * Molecule object if the source was in SD format.
     */
    public void setStartPosition(long position) {
        fileStartPosition = position;
    }

    /**
     * Returns existential end position in the input stream.
     * This information may be used to retrieve the correct
     * Molecule object if the source was in SD format.
     */
    public long getEndPosition() {
        return fileEndPosition;
    }

    /**
     * Sets the existential end position in the input stream.
     * This information may be used to retrieve the correct
     * Molecule object if the source was in SD format.
     */
    public void setEndPosition(long position) {
        fileEndPosition = position;
    }

    /**
     * Returns the input format of this document. If it is not set,
     * the input format of the primary molecule is returned.
     */
    public final String getInputFormat() {
        return (inputFormat != null) ? inputFormat
                : getPrimaryMolecule().getInputFormat();
    }

    /**
     * Sets the input format of this <code>MDocument</code>'s MoleculeGraph.
     * This should not be confused with the input stream the
     * <code>MDocument</code> was created from.
     */
    public void setInputFormat(String input) {
        inputFormat = input;
    }

    /**
     * Outputs the main Molecule in this document into a String according to the format given as argument.
     *
     * @param format name of the format.
     */
    public final String exportToFormat(String format) throws MolExportException {
        Object obj = exportToObject(format);

        if (obj != null && (obj instanceof String)) {
            String str = (String) obj;
            int len = str.length();

            // The final newline is stripped only when it is the only one: "CCO\n" becomes "CCO",
            // while "A\nB\n" is returned unchanged.
            if (len > 0 && str.indexOf('\n') == len - 1) {
                str = str.substring(0, len - 1);
            }
            return str;
        } else {
            return null;
        }
    }

    /**
     * Outputs the main Molecule in this document into a byte array according to the format given as argument.
     *
     * @param format name of the format.
     */
    public final byte[] exportToBinFormat(String format) throws MolExportException {
        Object obj = exportToObject(format);
        if (obj != null) {
            if (obj instanceof String) {
                String s = (String)obj;
                int len = s.length();
                byte[] b = new byte[len];
                for (int i = 0; i < len; i++) {
                    // Each char is cut to its low 8 bits, e.g. U+00E9 becomes byte 0xE9 and U+0100
                    // becomes 0x00.
                    b[i] = (byte)s.charAt(i);
                }
                return b;
            } else if (obj instanceof byte[]) {
                return (byte[])obj;
            }
        }
        return null;
    }

    /**
     * Exports this document according to the format given as argument.
     *
     * @param format name of the export module.
     * @return the exported object.
     */
    public Object exportToObject(String format) throws MolExportException {
        MolExportModule exporter = MolExportModule.loadMarvinModule(format);

        if (exporter != null) {
            Molecule molecules[] = null;

            // Document exporters always get the main graph. Other exporters prefer the movie
            // frames when a movie exists.
            if (!exporter.isDocumentExport()) {
                MMoleculeMovie movie = getMoleculeMovie();

                if (movie != null) {
                    molecules = movie.getMolecules();
                }
            }
            if (molecules == null) {
                MoleculeGraph mg = getMainMoleculeGraph();
                if (mg instanceof Molecule) {
                    molecules = new Molecule[1];
                    molecules[0] = (Molecule) mg;
                }
            }
            if (molecules != null) {
                return Molecule.exportToObject(molecules, format, exporter);
            } else {
                throw new MolExportException(
                    "Main molecule graph is not a real Molecule");
            }
        } else {
            throw new MolExportException(
                "Cannot export document in unknown format \"" + format + "\"");
        }
    }

    /**
     * Returns the user defined properties of this document.
     */
    public MProp getMProp() {
        return property;
    }

    public MPropertyContainer properties() {
        return propertyContainer;
    }

    /**
     * Gets the font corresponding to the atomSet seq value of given atom/bond.
     */
    public MFont getAtomSetFont(int seq) {
        if (atomSetFonts == null || seq < 0 || seq >= atomSetFonts.length) {
            return null;
        } else {
            return atomSetFonts[seq];
        }
    }

    /**
     * Sets the font corresponding to the atomSet seq value.
     */
    public void setAtomSetFont(int seq, MFont font) {
        if (atomSetFonts == null) {
            atomSetFonts = new MFont[64];
        }
        // An out-of-range seq is ignored here, unlike in the color mode setters.
        if (0 <= seq && seq < atomSetFonts.length) {
            atomSetFonts[seq] = font;
        }
    }

    /** Returns the color mode for the given atom set. It can be SETCOLOR_COLORLESS, SETCOLOR_DEFAULT, SETCOLOR_SPECIFIED. */
    public int getAtomSetColorMode(int seq) {
        return (atomSetColorMode != null) ? atomSetColorMode[seq]
                : SETCOLOR_DEFAULT;
    }

    /**
     * Sets the color mode of the given atom set. It can be SETCOLOR_COLORLESS, SETCOLOR_DEFAULT, SETCOLOR_SPECIFIED.
     * SETCOLOR_SPECIFIED is valid but do not change anything since the color have to be set.
     */
    public void setAtomSetColorMode(int seq, int mode) {
        if (atomSetColorMode == null) {
            atomSetColorMode = new byte[64];
            atomSetColorMode[0] = SETCOLOR_COLORLESS;
        }
        // Arrays created here have 64 entries, so seq must lie in 0..63 or an
        // ArrayIndexOutOfBoundsException is thrown. Set 0 starts colorless; every other set starts
        // at SETCOLOR_DEFAULT (0).
        atomSetColorMode[seq] = (byte) mode;
    }

    /** Sets the color mode for the given extra label set. It can be SETCOLOR_COLORLESS, SETCOLOR_DEFAULT, SETCOLOR_SPECIFIED. */
    public void setExtraLabelSetColorMode(int seq, int mode) {
        if (extraLabelSetColorMode == null) {
            extraLabelSetColorMode = new byte[64];
            extraLabelSetColorMode[0] = SETCOLOR_COLORLESS;
        }
        extraLabelSetColorMode[seq] = (byte) mode;
    }

    /** Returns the number of atom sets. */
    public int getAtomSetSize() {
        // This counts RGB entries, so it is 0 until an RGB is set and 64 after that.
        return (atomSetRGBs == null) ? 0 : atomSetRGBs.length;
    }

    /** Returns the number of ExtraLabel sets. */
    public int getExtraLabelSetSize() {
        return (extraLabelSetRGBs == null) ? 0 : extraLabelSetRGBs.length;
    }

    /**
     * Returns the RGB color of the given atomSet. The default value is 0xFFFFFFFF (white) and the color is valid
     * if the setColorMode is set to SETCOLOR_SPECIFIED.
     */
    public int getAtomSetRGB(int seq) {
        byte cm = (atomSetColorMode != null) ? atomSetColorMode[seq]
                : (byte) SETCOLOR_DEFAULT;

        // 0xFFFFFFFF is -1 as an int, opaque white as an ARGB value.
        return (cm == SETCOLOR_DEFAULT || cm == SETCOLOR_COLORLESS) ? 0xFFFFFFFF
               : ((atomSetRGBs != null) ? atomSetRGBs[seq] : 0xFFFFFFFF);
    }

    /**
     * Returns the RGB color of the given extraLabelSet. The default value is -1 and the color is valid
     * if the setColorMode is set to SETCOLOR_SPECIFIED.
     */
    public long getExtraLabelSetRGBs(int seq) {
        byte cm = (extraLabelSetColorMode != null) ? extraLabelSetColorMode[seq]
                : (byte) SETCOLOR_DEFAULT;

        // Both int branches widen to long, so the default comes back as -1L, not 4294967295.
        return (cm == SETCOLOR_DEFAULT || cm == SETCOLOR_COLORLESS) ? 0xFFFFFFFF
               : ((extraLabelSetRGBs != null) ? extraLabelSetRGBs[seq] : 0xFFFFFFFF);
    }

    /** Returns the extraLabel color mode corresponding to the given sequence value . */
    public int getExtraLabelSetColorMode(int seq) {
        return (extraLabelSetColorMode != null) ? extraLabelSetColorMode[seq]
                : SETCOLOR_DEFAULT;
    }

    /** Returns the font corresponding to the given extraLabelSet seq value. */
    public MFont getExtraLabelSetFont(int seq) {
        return (extraLabelSetFonts == null || seq < 0 ||
                seq >= extraLabelSetFonts.length) ?
            null : extraLabelSetFonts[seq];
    }

    public void setExtraLabelColorsForDocument(Molecule mol) {
        boolean isExtraLabelColor = false;
        int i = 0;

        while (i < mol.getAtomCount() && !isExtraLabelColor) {
            isExtraLabelColor = (mol.getAtom(i).getExtraLabelColor() > 0);
            i++;
        }
        // The remap starts only when some atom has a positive color; otherwise every atom goes to
        // set 0.
        if (isExtraLabelColor) {
            IntVector seqs = new IntVector();

            for (int k = 0; k < mol.getAtomCount(); k++) {
                int atomSeq = (int) mol.getAtom(k).getExtraLabelColor();

                if (!seqs.contains(atomSeq)) {
                    seqs.addElement(atomSeq);
                }
            }
            // Distinct colors are sorted and renumbered densely, e.g. colors 0, 0xFF0000 and
            // 0x0000FF become sets 0, 2 and 1. At most 64 distinct values fit the arrays.
            seqs.sort();
            extraLabelSetColorMode = new byte[64];
            extraLabelSetColors = new Color[64];
            extraLabelSetRGBs = new int[64];
            for (int newSeq = 0; newSeq < seqs.size(); newSeq++) {
                int oldSeq = seqs.elementAt(newSeq);

                // Color 0 keeps the default mode with a cached black color. Other values are
                // specified, and their Color is built later from the RGB entry.
                extraLabelSetColorMode[newSeq] = (byte) ((oldSeq == 0)
                        ? SETCOLOR_DEFAULT : SETCOLOR_SPECIFIED);
                extraLabelSetColors[newSeq] =
                    (oldSeq == 0) ? new Color(oldSeq) : null;
                extraLabelSetRGBs[newSeq] = oldSeq;

                for (int j = 0; j < mol.getAtomCount(); j++) {
                    MolAtom atom = mol.getAtom(j);

                    if ((int) atom.getExtraLabelColor() == oldSeq) {
                        atom.setExtraLabelSetSeq(newSeq);
                    }
                }
            }
        } else {
            extraLabelSetColorMode = null;
            for (int k = 0; k < mol.getAtomCount(); k++) {
                mol.getAtom(k).setExtraLabelSetSeq(0);
            }
        }
    }

    /**
     * Sets the RGB color of the given atomSet. The color is valid only if the setColorMode is set to SETCOLOR_SPECIFIED.
     */
    public void setAtomSetRGB(int seq, int rgb) {
        if (atomSetColorMode == null) {
            atomSetColorMode = new byte[64];
            atomSetColorMode[0] = SETCOLOR_COLORLESS;
        }
        if (atomSetRGBs == null) {
            atomSetRGBs = new int[64];
            for (int i = 0; i < atomSetRGBs.length; i++) {
                atomSetRGBs[i] = 0xFFFFFFFF;
            }
        }
        atomSetColorMode[seq] = SETCOLOR_SPECIFIED;
        atomSetRGBs[seq] = rgb;
        if (atomSetColors != null) {
            atomSetColors[seq] = null;
        }
    }

    /**
     * Sets the RGB color of the given extraLabelSet. The color is valid only if the setColorMode is set to SETCOLOR_SPECIFIED.
     */
    public void setExtraLabelSetRGBs(int seq, int rgb) {
        if (extraLabelSetColorMode == null) {
            extraLabelSetColorMode = new byte[64];
            extraLabelSetColorMode[0] = SETCOLOR_COLORLESS;
        }
        if (extraLabelSetRGBs == null) {
            extraLabelSetRGBs = new int[64];
            for (int i = 0; i < extraLabelSetRGBs.length; i++) {
                extraLabelSetRGBs[i] = 0xFFFFFFFF;
            }
        }
        extraLabelSetColorMode[seq] = SETCOLOR_SPECIFIED;
        extraLabelSetRGBs[seq] = rgb;
        if (extraLabelSetColors != null) {
            extraLabelSetColors[seq] = null;
        }
    }

    /**
     * Returns the color of the given atom set. Returns <code>null</code> if the atom set does not follow the atomSet colors.
     */
    public Color getAtomSetColor(int seq) {
        byte cm = (atomSetColorMode != null) ? atomSetColorMode[seq]
                : (byte) SETCOLOR_DEFAULT;

        if (cm != SETCOLOR_DEFAULT && cm != SETCOLOR_COLORLESS) {
            Color color = (atomSetColors != null) ? atomSetColors[seq] : null;

            if (color == null && atomSetRGBs != null) {
                if (atomSetColors == null) {
                    atomSetColors = new Color[atomSetRGBs.length];
                }
                // The color is built once from the RGB value and cached. setAtomSetRGB clears the
                // cached entry so the next call rebuilds it.
                atomSetColors[seq] = color = new Color(atomSetRGBs[seq]);
            }
            return color;
        } else {
            return null;
        }
    }

    /**
     * Returns the color of the given extra label set. Returns <code>null</code> if the atom set does not follow the atomSet colors.
     */
    public Color getExtraLabelSetColor(int seq) {
        byte cm = (extraLabelSetColorMode != null) ? extraLabelSetColorMode[seq]
                : (byte) SETCOLOR_DEFAULT;

        if (cm != SETCOLOR_DEFAULT && cm != SETCOLOR_COLORLESS) {
            Color color = (extraLabelSetColors != null) ? extraLabelSetColors[seq] : null;

            if (color == null && extraLabelSetRGBs != null) {
                if (extraLabelSetColors == null) {
                    extraLabelSetColors = new Color[extraLabelSetRGBs.length];
                }
                extraLabelSetColors[seq] = color = new Color(extraLabelSetRGBs[seq]);
            }
            return color;
        } else {
            return null;
        }
    }

    /** Returns the number of bond sets. */
    public int getBondSetSize() {
        return (bondSetRGBs == null) ? 0 : bondSetRGBs.length;
    }

    /** Returns the bond set thickness corresponding to the given sequence value. */
    public double getBondSetThickness(int seq) {
        return (bondSetThickness == null || seq < 0 ||
                seq >= bondSetThickness.length) ?
            0.0 : bondSetThickness[seq];
    }

    /** Sets the bond set thickness corresponding to the given sequence value. */
    public void setBondSetThickness(int seq, double thickness) {
        if (bondSetThickness == null) {
            bondSetThickness = new double[64];
        }
        if (0 <= seq && seq < bondSetThickness.length) {
            bondSetThickness[seq] = thickness;
        }
    }

    /** Returns the color mode for the given bond set. It can be SETCOLOR_COLORLESS, SETCOLOR_DEFAULT, SETCOLOR_SPECIFIED. */
    public int getBondSetColorMode(int seq) {
        return (bondSetColorMode != null) ? bondSetColorMode[seq]
                : SETCOLOR_DEFAULT;
    }

    /**
     * Sets the color mode of the given bond set. It can be SETCOLOR_COLORLESS, SETCOLOR_DEFAULT, SETCOLOR_SPECIFIED.
     * SETCOLOR_SPECIFIED is valid but do not change anything since the color have to be set.
     */
    public void setBondSetColorMode(int seq, int mode) {
        if (bondSetColorMode == null) {
            bondSetColorMode = new byte[64];
            bondSetColorMode[0] = SETCOLOR_COLORLESS;
        }
        bondSetColorMode[seq] = (byte) mode;
    }

    /**
     * Returns the RGB color of the given bond set. The default value is 0xFFFFFFFF (white) and the color is valid
     * if the setColorMode is set to SETCOLOR_SPECIFIED.
     */
    public int getBondSetRGB(int seq) {
        byte cm = (bondSetColorMode != null) ? bondSetColorMode[seq]
                : (byte) SETCOLOR_DEFAULT;

        return (cm == SETCOLOR_DEFAULT || cm == SETCOLOR_COLORLESS) ? 0xFFFFFFFF
               : ((bondSetRGBs != null) ? bondSetRGBs[seq] : 0xFFFFFFFF);
    }

    /**
     * Sets the RGB color of the given bond set. The color is valid only if the setColorMode is set to SETCOLOR_SPECIFIED.
     */
    public void setBondSetRGB(int seq, int rgb) {
        if (bondSetColorMode == null) {
            bondSetColorMode = new byte[64];
            bondSetColorMode[0] = SETCOLOR_COLORLESS;
        }
        if (bondSetRGBs == null) {
            bondSetRGBs = new int[64];
            for (int i = 0; i < bondSetRGBs.length; i++) {
                bondSetRGBs[i] = 0xFFFFFFFF;
            }
        }
        bondSetColorMode[seq] = SETCOLOR_SPECIFIED;
        bondSetRGBs[seq] = rgb;
        if (bondSetColors != null) {
            bondSetColors[seq] = null;
        }
    }

    /**
     * Returns the color of the given bond set. Returns <code>null</code> if the bond set does not follow the bondSet colors.
     */
    public Color getBondSetColor(int seq) {
        byte cm = (bondSetColorMode != null) ? bondSetColorMode[seq]
                : (byte) SETCOLOR_DEFAULT;

        if (cm != SETCOLOR_DEFAULT && cm != SETCOLOR_COLORLESS) {
            Color color = (bondSetColors != null) ? bondSetColors[seq] : null;

            if (color == null && bondSetRGBs != null) {
                if (bondSetColors == null) {
                    bondSetColors = new Color[bondSetRGBs.length];
                }
                bondSetColors[seq] = color = new Color(bondSetRGBs[seq]);
            }
            return color;
        } else {
            return null;
        }
    }

    void replaceAtomInGraphicsObjects(MolAtom oldAtom, MolAtom newAtom) {
        for (int i = getObjectCount() - 1; i >= 0; i--) {
            getObject(i).replaceAtom(oldAtom, newAtom);
        }
    }

    /** {@inheritDoc} */
    public String toString() {
        String name = super.toString();
        // e.g. "beldetia.struc.MDocument@1b6d3586" becomes "MDocument@1b6d3586". The graph's text
        // from its first '[' is appended when that text ends with ']'.
        int lastDot = name.lastIndexOf('.');

        if (lastDot >= 0) {
            name = name.substring(lastDot + 1);
        }

        StringBuffer buf = new StringBuffer(name);
        MoleculeGraph mg = getMainMoleculeGraph();
        if (mg != null && !mg.isEmpty()) {
            name = mg.toString();

            int start = name.indexOf('[');
            int lastBr = name.lastIndexOf(']');
            if (start >= 0 && lastBr == name.length() - 1) {
                buf.append(name.substring(start));
            }
        }
        return buf.toString();

    }

    private void writeObject(ObjectOutputStream stream)
                      throws IOException {
        // Objects can query isBeingSerialized during the write; the flag is reset at the end.
        serializing = true;
        try {

        // This is the stream layout version; readObject accepts 2 to 4 and must change along with
        // it.
        stream.writeByte(4);
        propertyContainer.writeExternal(stream);

        int index;
        int count = getObjectCount();

        stream.writeInt(count);

        int mainIndex = -1;

        for (int i = 0; i < count; i++) {
            MObject obj = getObject(i);
            stream.writeObject(obj);
            if (obj == mainMChemicalStruct) {
                mainIndex = i;
            }
        }
        stream.writeInt(mainIndex);
        stream.writeObject(inputFormat);
        stream.writeLong(fileStartPosition);
        stream.writeLong(fileEndPosition);

        count = (highlightedObjects == null) ? 0 : highlightedObjects.size();
        stream.writeInt(count);
        for (int i = 0; i < count; i++) {
            // Highlights are stored as list indexes, so each highlighted object must be a
            // top-level object when written.
            index = indexOf((MObject) highlightedObjects.get(i));
            stream.writeInt(index);
        }

        int flags = 0;

        if (objectContainingSelection != null) {
            flags |= 1;
        }
        if (atomSetColorMode != null) {
            flags |= 2;
        }
        if (bondSetColorMode != null) {
            flags |= 4;
        }
        if (atomSetFonts != null) {
            flags |= 8;
        }
        if (bondSetThickness != null) {
            flags |= 0x10;
        }
        if (pageSettings != null) {
            flags |= 0x20;
        }

        // Flag bits: 1 selection holder, 2 atom set colors, 4 bond set colors, 8 atom set fonts,
        // 0x10 bond thickness, 0x20 page settings. Only these groups are written to the stream.
        stream.writeInt(flags);

        if ((flags & 1) != 0) {
            stream.writeObject(objectContainingSelection);
        }
        if ((flags & 2) != 0) {
            count = atomSetColorMode.length;
            stream.writeInt(count);
            for (int i = 0; i < count; i++) {
                // Each set writes one int RGB followed by one mode byte; readObject reads them in
                // this order.
                stream.writeInt((atomSetRGBs != null) ? atomSetRGBs[i] : 0xFFFFFFFF);
                stream.writeByte(atomSetColorMode[i]);
            }
        }
        if ((flags & 4) != 0) {
            count = bondSetColorMode.length;
            stream.writeInt(count);
            for (int i = 0; i < count; i++) {
                stream.writeInt((bondSetRGBs != null) ? bondSetRGBs[i] : 0xFFFFFFFF);
                stream.writeByte(bondSetColorMode[i]);
            }
        }
        if ((flags & 8) != 0) {
            count = atomSetFonts.length;
            stream.writeInt(count);
            for (int i = 0; i < count; i++) {
                stream.writeObject(atomSetFonts[i]);
            }
        }
        if ((flags & 0x10) != 0) {
            count = bondSetThickness.length;
            stream.writeInt(count);
            for (int i = 0; i < count; i++) {
                stream.writeDouble(bondSetThickness[i]);
            }
        }
        if ((flags & 0x20) != 0) {
            pageSettings.writeExternal(stream);
        }

        } finally {
            serializing = false;
        }
    }

    private void readObject(ObjectInputStream stream)
                     throws ClassNotFoundException, IOException {
        byte b;

        b = stream.readByte();

        // Version 2 has no property container. Versions 2 and 3 store the flags as one byte and
        // have no mode bytes.
        if (b < 2) {
            throw new IOException("Cannot deserialize document stored in obsolete format (" + b + ")");
        } else if (b > 4) {
            throw new IOException("Cannot deserialize document with future version (" + b + ")");
        }
        property = new Prop();
        propertyContainer = new MPropertyContainer();

        if (b > 2) {
            propertyContainer.readExternal(stream);
        }

        int count;
        int index;

        count = stream.readInt();
        objects = new ArrayList();
        for (int i = 0; i < count; i++) {
            MObject obj = (MObject) stream.readObject();
            // addObject re-points each structure's graph to this document and calls addNotify, as
            // for a newly added object.
            addObject(obj);
        }
        index = stream.readInt();
        // A negative index leaves the main structure null.
        if (index >= 0) {
            mainMChemicalStruct = (MChemicalStruct) objects.get(index);
        }
        inputFormat = (String) stream.readObject();
        fileStartPosition = stream.readLong();
        fileEndPosition = stream.readLong();

        count = stream.readInt();
        highlightedObjects = (count != 0) ? new ArrayList() : null;

        for (int i = 0; i < count; i++) {
            index = stream.readInt();
            highlightedObjects.add(getObject(index));
        }

        int flags;

        if (b >= 4) {
            flags = stream.readInt();
        } else {
            flags = stream.readByte();
        }

        if ((flags & 1) != 0) {
            // Java serialization keeps shared references within one stream. A selection holder
            // that is also a top-level object therefore comes back as that same instance.
            objectContainingSelection = (MObject) stream.readObject();
        }
        if ((flags & 2) != 0) {
            count = stream.readInt();
            atomSetColorMode = new byte[count];
            atomSetRGBs = new int[count];
            for (int i = 0; i < count; i++) {
                int rgbs = stream.readInt();

                atomSetRGBs[i] = rgbs;

                byte sstyle;

                if (b >= 4) {
                    sstyle = stream.readByte();
                } else {
                    // Old streams derive the mode from the color: -1 means default, anything else
                    // means specified.
                    sstyle = (rgbs == -1) ? (byte) SETCOLOR_DEFAULT
                                          : (byte) SETCOLOR_SPECIFIED;
                }
                atomSetColorMode[i] = sstyle;
            }
        }
        if ((flags & 4) != 0) {
            count = stream.readInt();
            bondSetColorMode = new byte[count];
            bondSetRGBs = new int[count];
            for (int i = 0; i < count; i++) {
                int rgbs = stream.readInt();

                bondSetRGBs[i] = rgbs;

                byte sstyle;

                if (b >= 4) {
                    sstyle = stream.readByte();
                } else {
                    sstyle = (rgbs == -1) ? (byte) SETCOLOR_DEFAULT
                                          : (byte) SETCOLOR_SPECIFIED;
                }

                bondSetColorMode[i] = sstyle;
            }
        }
        if ((flags & 8) != 0) {
            count = stream.readInt();
            atomSetFonts = new MFont[count];
            for (int i = 0; i < count; i++) {
                atomSetFonts[i] = (MFont) stream.readObject();
            }
        }
        if ((flags & 0x10) != 0) {
            count = stream.readInt();
            bondSetThickness = new double[count];
            for (int i = 0; i < count; i++) {
                bondSetThickness[i] = stream.readDouble();
            }
        }
        if ((flags & 0x20) != 0) {
            pageSettings = new PageSettings();
            pageSettings.readExternal(stream);
        }
    }

    public PageSettings getPageSettings() {
        return pageSettings;
    }

    public void setPageSettings(PageSettings pageSettings) {
        this.pageSettings = pageSettings;
    }

    public void setGUIProperyContainer(MPropertyContainer guiProperyContainer) {
        this.guiProperyContainer = guiProperyContainer;
    }

    public MPropertyContainer getGUIPropertyContainer() {
        return guiProperyContainer;
    }

    public class Prop extends MProp {
        public int getPropArraySize() {
            return -1;
        }

        public String convertToString(String format) throws MolExportException {
            String mrv = MDocument.this.exportToFormat(format == null ? "mrv" : format);

            // The XML declaration is dropped, e.g. "<?xml version=\"1.0\"?>\n<cml>...</cml>"
            // becomes "<cml>...</cml>".
            if (mrv.startsWith("<?xml") || mrv.startsWith("<?XML")) {
                int idx = mrv.indexOf("?>");

                return mrv.substring(idx + 2).trim();
            }
            return mrv;
        }

        public Object getPropValue() {
            return this;
        }

        public String getPropType() {
            return "MDocument";
        }

        public String getPropXSDType() {
            return "ENTITY";
        }

        /**
         * The whole document is cloned to give an independent property.
         */
        public final MProp cloneProp() {
            return MDocument.this.cloneDocument().getMProp();
        }
    }
}
