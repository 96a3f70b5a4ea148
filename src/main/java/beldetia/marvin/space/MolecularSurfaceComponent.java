/*
 * Builds and draws a triangulated surface around one or more molecules, and colors it by atom
 * type, residue, chain, secondary structure, B-factor, rainbow order, electrostatic potential,
 * per-atom values or values sampled from a volume grid. Data flows through setBoundingBox, which
 * sizes the box from the molecule visualizers, then fillAtomGrid, which fills an AtomGrid for the
 * chosen surface type. computeSurface then runs MarchingCubes at isoValue to replace the
 * SurfaceComponent, and coloringMolecularSurface drives a SurfaceColoring bound to that surface.
 * The fields surface, atomGrid, surfaceColoring, surfaceColorType and surfaceColoringInitialized
 * are shared by these steps, so every rebuild of the surface is followed by recoloring through a
 * temporary reset to constant color. Draw properties, callbacks and the coordinate-change
 * notification all feed back into this same sequence.
 */
package beldetia.marvin.space;

import beldetia.marvin.modules.MoleculeIterators;
import beldetia.marvin.modules.VolumetricData;
import beldetia.marvin.space.grid.AtomGrid;
import beldetia.marvin.space.grid.AtomTypeColorGrid;
import beldetia.marvin.space.grid.ElectrostaticPotentialGrid;
import beldetia.marvin.space.grid.Grid;
import beldetia.marvin.space.grid.MarchingCubes;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ColorPaletteUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * Many public methods use surface directly, so a surface must be built before they are called,
 * either by a computing constructor or by setSurfaceType; the no-argument and list-only
 * constructors leave it null.
 */
public class MolecularSurfaceComponent extends GraphicComponent implements CallbackIface, UsableObject {
    public static final int SURFACE_TYPE_VDW = 1;
    public static final int SURFACE_TYPE_CONNOLLY = 2;
    public static final int SURFACE_TYPE_SAS = 3;
    public static final int SURFACE_TYPE_BLOBBY = 4;
    public static final int SURFACE_TYPE_GAUSSIAN = 5;
    /**
     * Grid step sizes per precision category: entry i is used for atom counts in the i-th band of
     * precisionThresholds, and the seventh entry covers 20000 atoms and more. Each row grows with
     * the atom count; for example, a medium-quality surface of 3000 atoms uses a step of 0.7.
     */
    protected static final float highPrecisions[] = {0.25f, 0.35f, 0.45f, 0.6f, 0.7f, 0.8f, 1f};
    protected static final float mediumPrecisions[] = {0.35f, 0.45f, 0.55f, 0.7f, 0.8f, 0.9f, 1.2f};
    protected static final float lowPrecisions[] = {0.45f, 0.55f, 0.65f, 0.8f, 0.9f, 1f, 1.4f};
    /**
     * Exclusive upper bounds of the atom-count bands; six bounds give seven categories, 0 to 6,
     * matching the seven entries of each precision table.
     */
    protected static final int precisionThresholds[] = {500, 1000, 2500, 5000, 10000, 20000};
    protected static final int SURFACE_SMOOTHNESS = 2;
    protected static final boolean SURFACE_SIMPLIFICATION_ENABLED = false;
    protected static final boolean AUTO_RESOLUTION_ENABLED = true;
    public static final float DEFAULT_RESOLUTION = 0.55f;
    public static final float DEFAULT_PROBE_RADIUS = 1.4f;
    public static final int SURFACE_COLOR_TYPE_CONSTANT = 1;
    public static final int SURFACE_COLOR_TYPE_ATOMTYPE = 2;
    public static final int SURFACE_COLOR_TYPE_RESIDUE = 3;
    public static final int SURFACE_COLOR_TYPE_CHAIN = 4;
    public static final int SURFACE_COLOR_TYPE_EP = 5;
    public static final int SURFACE_COLOR_TYPE_SS = 6;
    public static final int SURFACE_COLOR_GRID_MAPPING = 7;
    public static final int SURFACE_COLOR_PROPERTY_MAPPING = 8;
    public static final int SURFACE_COLOR_TYPE_B_FACTOR = 9;
    public static final int SURFACE_COLOR_TYPE_RAINBOW = 10;
    
    /**
     * Triangulated surface from the latest computeSurface or surfaceSimplification; each rebuild
     * replaces the object rather than updating it.
     */
    SurfaceComponent surface;
    /**
     * Grid sampled by MarchingCubes; it is kept between rebuilds and reallocated to the current
     * box, and is only recreated when it is null.
     */
    AtomGrid atomGrid;
    /**
     * Elements are cast to MacroMoleculeComponent.MoleculeVisualizer for boxes, atom counts and
     * surfaceOf, and to MoleculeIterators.MoleculeInterface for grid filling, so each element must
     * satisfy both casts.
     */
    ArrayList molecules;
    /**
     * Per-atom values read by index for the AtomProperty coloring; setAtomPropertyList stores a
     * private copy here.
     */
    ArrayList atomProperties = null;
    /**
     * Threshold handed to MarchingCubes; it comes from the AtomGrid when a grid is created, or
     * from the isovalue constructor or the Surface.IsoValue property.
     */
    float isoValue = 0.0f;
    boolean showGrid = false;
    /**
     * Volume sampled by grid-mapping coloring; set by mapPropertyToSurface and reused whenever
     * that coloring is reapplied.
     */
    Grid volumetricData = null;
    ElectrostaticPotentialGrid epPropertyGrid;
    AtomTypeColorGrid acg;
    /**
     * Colors one particular SurfaceComponent, so it has to be recreated after the surface is
     * replaced.
     */
    SurfaceColoring surfaceColoring;
    
    protected int paletteId = 0;
    /**
     * When not null, used by the AtomProperty coloring instead of the built-in palette.
     */
    protected byte[][] customPaletteColors = null;
    /**
     * False whenever surfaceColoring is not yet bound to the current surface;
     * coloringMolecularSurface then creates a new SurfaceColoring before coloring.
     */
    boolean surfaceColoringInitialized = false;
    protected float surfaceGridPrecision = DEFAULT_RESOLUTION;
    protected int surfaceSmoothnessFactor = SURFACE_SMOOTHNESS;
    protected boolean surfaceSimplificationEnabled = SURFACE_SIMPLIFICATION_ENABLED;
    protected float surfaceSimplificationTolerance = 0f;
    protected boolean automaticSettingOfGridSize = AUTO_RESOLUTION_ENABLED;
    /**
     * Visible atoms summed over all molecules. Zero means not yet counted; fillAtomGrid counts
     * only in that case, so the value stays fixed once it is non-zero.
     */
    protected int atomCount;
    protected int surfaceType = 0;
    /**
     * Color type currently applied. coloringMolecularSurface does nothing when asked for this same
     * type, which is why callers that need a recolor first set it to constant.
     */
    protected int surfaceColorType = SURFACE_COLOR_TYPE_CONSTANT;
    private double probeRadius = DEFAULT_PROBE_RADIUS;
    /**
     * Range of mapped values reported by the last EP, AtomProperty or grid-mapping coloring.
     */
    private double minValue, maxValue;
    /**
     * Set by the coordinate-change notification and cleared by draw after a rebuild in motion mode
     * 1.
     */
    private boolean coordinatesChanged = false;
    private ProgressBarInterface progressBar = null;
    
    public MolecularSurfaceComponent() {
    }
    
    /**
     * Builds a Gaussian cube surface straight from volume data. The AtomGrid comes from vd, so
     * fillAtomGrid is not run, and the threshold is the grid's own surfaceThreshold.
     */
    public MolecularSurfaceComponent(MoleculeIterators.MoleculeInterface mi, VolumetricData vd) throws Exception {
        surfaceType = SURFACE_TYPE_GAUSSIAN;
        atomGrid = new AtomGrid(vd);
        
        isoValue = atomGrid.surfaceThreshold;
        modifiesOrigin = false;
        molecules = new ArrayList();
        molecules.add(mi);
        setBoundingBox();
        // Pads the molecule box by 2.0, on top of the 0.5 already added in setBoundingBox.
        boundingBox.extend(2.0f);
        computeSurface();
    }
    
    /**
     * Same as the previous constructor, except that the caller's isovalue replaces the grid's
     * threshold.
     */
    public MolecularSurfaceComponent(MoleculeIterators.MoleculeInterface mi, VolumetricData vd, float isovalue) throws Exception {
        surfaceType = SURFACE_TYPE_GAUSSIAN;
        atomGrid = new AtomGrid(vd);
        
        isoValue = isovalue;
        modifiesOrigin = false;
        molecules = new ArrayList();
        molecules.add(mi);
        setBoundingBox();
        boundingBox.extend(2.0f);
        computeSurface();
    }
    
    /**
     * Only records the molecules and sizes the box. No grid or surface is built, so surface stays
     * null until setSurfaceType or another rebuild runs.
     */
    public MolecularSurfaceComponent(ArrayList molecules) {
        this.molecules = molecules;
        modifiesOrigin = false;
        setBoundingBox();
    }
    
    /**
     *  Molekul(ak) felület rajzolására szolgáló osztály. A konstruktor hosszabb ideig
     *  is eltarthat a molekuláris rács létrehozása, háromszögháló generálás miatt.
     *
     * @param  molecules            Vagy több molekula, ekkor a felület ezekre együtt
     *      lesz számolva, vagy egy molekula.
     * @param  surfaceType          A felület típusa. Lehetséges értékei:
     *      "van der Waals"
     *      "Connolly"
     *      "Solvent accessible"
     *      "Blobby"
     * @exception  Exception
     */
    public MolecularSurfaceComponent(ArrayList molecules, String surfaceType)
	throws Exception {
	// Runs the full sequence of box, grid and triangulation. An unrecognized name gives surface
	// type 0, which is still passed on to createGrid.
	this.molecules = molecules;
	this.surfaceType = getSurfaceType(surfaceType);
	modifiesOrigin = false;
	setBoundingBox();
	fillAtomGrid();
	computeSurface();
    }
    
    /**
     * Returns string description of surface type.
     *
     * @param surfaceType surface type code
     * @return description of surface type
     */
    public static String getSurfaceTypeString(int surfaceType) {
        // Codes outside 1 to 5, including the 0 that getSurfaceType returns for unknown names,
        // give "Unknown".
        switch (surfaceType) {
        case SURFACE_TYPE_VDW:
            return "van der Waals";
        case SURFACE_TYPE_CONNOLLY:
            return "Connolly";
        case SURFACE_TYPE_SAS:
            return "Solvent accessible";
        case SURFACE_TYPE_BLOBBY:
            return "Blobby";
        case SURFACE_TYPE_GAUSSIAN:
            return "Gaussian cube";
        }
        return "Unknown";
    }
    
    /**
     * Returns surface type code.
     *
     * @param surfaceTypeName surface type description
     * @return surface type code, 0 if unknown name
     */
    public static int getSurfaceType(String surfaceTypeName) {
        // Matching ignores case and is partly by substring. For van der Waals, "van" may appear
        // anywhere while "der" and "waals" must come after the first character, so "Van der Waals
        // surface" gives 1. "solvent" and "accessible" are checked the same way. "connolly" and
        // "blobby" must match exactly, and any name starting with "gaussian" gives 5. A null name
        // throws NullPointerException.
        String name = surfaceTypeName.toLowerCase();
        if (name.indexOf("van") >= 0 && name.indexOf("der") > 0 && name.indexOf("waals") > 0) {
            return SURFACE_TYPE_VDW;
        } else if (name.equals("connolly")) {
            return SURFACE_TYPE_CONNOLLY;
        } else if (name.indexOf("solvent") >= 0 && name.indexOf("accessible") > 0) {
            return SURFACE_TYPE_SAS;
        } else if (name.equals("blobby")) {
            return SURFACE_TYPE_BLOBBY;
        } else if (name.startsWith("gaussian")) {
            return SURFACE_TYPE_GAUSSIAN;
        }
        return 0;
    }
    
    /**
     *  "Szemét" összegyűjtés
     */
    public void onRemoveGraphicComponent() {
        // Drops references after the superclass and the surface have done their own cleanup.
        // molecules is the same list object the caller passed in, so clearing it also empties the
        // caller's list. Both surface and molecules must be non-null here.
        super.onRemoveGraphicComponent();
        surface.onRemoveGraphicComponent();
        atomGrid = null;
        surfaceColoring = null;
        molecules.clear();
        molecules = null;
        atomProperties = null;
        volumetricData = null;
        surface = null;
    }
    
    public void setProgressBar(ProgressBarInterface progressBar) {
        this.progressBar = progressBar;
    }
    
    /**
     * Ha a koordináta változik, a felületet újra kell számítani.
     * Ebben az esetben ez a függvény "notify" üzenetként
     * meghívódik, és beállítja a rajzolásnál használt "coordinatesChanged"
     * értékét. Egyébként mindig false ez az érték.
     */
    public void receiveNotificationOnCoordinateChange(GraphicComponent gc) {
        // The component argument is ignored: any notification marks the surface for a rebuild on
        // the next draw in motion mode 1.
        coordinatesChanged = true;
    }
    
    public boolean isControllable(String functionName) {
        // Only Resize and Shift are offered, and nothing at all while the component is inactive.
        if (!active) {
            return false;
        }
        if (functionName.equalsIgnoreCase("Resize")) {
            return true;
        } else if (functionName.equalsIgnoreCase("Shift")) {
            return true;
        }
        return false;
    }
    
    public void translate(float[] translateVector) {
        // Moves only the surface's bounding box; this component's own box stays where it is.
        surface.boundingBox.translate(translateVector);
    }
    
    public void resize(double dx, double dy, double dz) {
        // Each requested delta is divided by ten and applied to both sides of the surface box, so
        // the box grows or shrinks symmetrically by twice the scaled value on each axis.
        double dxx = dx / 10.0;
        double dyy = dy / 10.0;
        double dzz = dz / 10.0;
        // The first resize clips the surface to this component's box before the surface box is
        // changed.
        if (!surface.isClipped()) {
            surface.clipSurface(boundingBox);
        }
        // An axis changes only if the new minimum does not pass the new maximum. With min 0, max
        // 10 and dx -60, the scaled step is -6, giving 6 > 4, so x is left as it was.
        if (surface.boundingBox.minx() - dxx <= surface.boundingBox.maxx() + dxx) {
            surface.boundingBox.setMinX(surface.boundingBox.minx() - (float) dxx);
            surface.boundingBox.setMaxX(surface.boundingBox.maxx() + (float) dxx);
        }
        if (surface.boundingBox.miny() - dyy <= surface.boundingBox.maxy() + dyy) {
            surface.boundingBox.setMinY(surface.boundingBox.miny() - (float) dyy);
            surface.boundingBox.setMaxY(surface.boundingBox.maxy() + (float) dyy);
        }
        if (surface.boundingBox.minz() - dzz <= surface.boundingBox.maxz() + dzz) {
            surface.boundingBox.setMinZ(surface.boundingBox.minz() - (float) dzz);
            surface.boundingBox.setMaxZ(surface.boundingBox.maxz() + (float) dzz);
        }
    }
    
    public boolean surfaceOf(GraphicComponent gc) {
        // gc matches when it is the macro-molecule component behind a visualizer, or, for a
        // visualizer that has none, when it is that visualizer itself.
        Iterator it = molecules.iterator();
        while (it.hasNext()) {
            MacroMoleculeComponent.MoleculeVisualizer mv = (MacroMoleculeComponent.MoleculeVisualizer)it.next();
            if (mv.getMacroMoleculeComponent() == null) {
                if (mv == gc) {
                    return true;
                }
            }
            if (mv.getMacroMoleculeComponent() == gc) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Replaces the list and resizes the box only. Grid and surface are not rebuilt here, and
     * atomCount keeps its earlier value because fillAtomGrid recounts only while it is zero.
     */
    public void setMolecules(ArrayList lst) {
        this.molecules = lst;
        setBoundingBox();
    }
    
    public void draw() {
        
        gl.getGL2().glBegin(GL.GL_LINES);
        gl.getGL2().glVertex3f(0f, 0f, 0f);
        gl.getGL2().glEnd();
        
        // A rebuild runs only while visible. If the component is hidden the flag stays set, so the
        // rebuild happens on the first draw after it is visible again in motion mode 1.
        if (visible && coordinatesChanged) {
            // recompute the surface only in motion mode 1
            if (motionMode == 1 &&
            coordinatesChanged) {
                try {
                    // The box is rebuilt around the moved molecules; SAS needs the extra
                    // probe-radius margin, as in setSurfaceType.
                    boundingBox.clear();
                    setBoundingBox();
                    if (surfaceType == SURFACE_TYPE_SAS) {
                        boundingBox.extend((float)probeRadius);
                    }
                    fillAtomGrid();
                    // A triangulation failure is caught here, so coordinatesChanged is still
                    // cleared and the previous surface object is drawn. A failure in fillAtomGrid
                    // reaches the outer handler instead and leaves the flag set, so the rebuild is
                    // tried again on the next draw.
                    try {
                        computeSurface();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The new surface is uncolored. Resetting surfaceColorType to constant gets
                    // past the same-type early return in coloringMolecularSurface, so the previous
                    // color type is applied to the new surface.
                    if (surfaceColorType != SURFACE_COLOR_TYPE_CONSTANT) {
                        try {
                            int type = surfaceColorType;
                            surfaceColorType = SURFACE_COLOR_TYPE_CONSTANT;
                            surfaceColoringInitialized = false;
                            coloringMolecularSurface(type);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    coordinatesChanged = false;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // The surface is drawn on every call, whether or not a rebuild happened.
        surface.draw();
    }

    public void drawTransparentPart() {
        // While active, the surface's bounding box is drawn in the transparent pass, which is why
        // hasTransparentPart reports true for an active component.
        if (active) {
            surface.getBoundingBox().draw(gl);
        }
        if (surface.hasTransparentPart()) {
            surface.drawTransparentPart();
        }
    }
    
    public Color getColor() {
        return surface.getColor();
    }

    public SurfaceComponent getSurface() {
        return surface;
    }
    
    public int getSurfaceType() {
        return surfaceType;
    }
    
    /**
     * Rebuilds grid and surface for the named type on the current box. For SAS the box is widened
     * by the probe radius on top of its present extent. Unknown names give type 0.
     */
    public void setSurfaceType(String surfaceType) throws Exception {
        this.surfaceType = getSurfaceType(surfaceType);
        if (this.surfaceType == SURFACE_TYPE_SAS) {
            boundingBox.extend((float)probeRadius);
        }
        fillAtomGrid();
        computeSurface();
    }
    
    /**
     * Returns the smoothing coefficient of the surface.
     */
    public int getSurfaceSmoothnessFactor() {
        return surfaceSmoothnessFactor;
    }    

    /**
     * Enables the surface remeshing.
     */
    public void setSurfaceSimplificationEnabled(boolean b) {
        surfaceSimplificationEnabled = b;
    }

    /**
     * Returns whether the surface remeshing is enabled.
     */
    public boolean getSurfaceSimplificationEnabled() {
        return surfaceSimplificationEnabled;
    }

    public float getSurfaceThreshold() {
        return isoValue;
    }
    /**
     * @return    The surfaceProbeRadius value
     */
    public double getProbeRadius() {
        return probeRadius;
    }
    
    
    /**
     * @param  probeRadius  The new surfaceProbeRadius value
     */
    public void setProbeRadius(double probeRadius) {
        // Only stored. SAS box widening and later colorings use the new value at once, but an
        // existing grid is reallocated rather than recreated, so it keeps the radius it was built
        // with.
        this.probeRadius = probeRadius;
    }
    
    public void setVisible(boolean b) {
        super.setVisible(b);
        // Keeps the surface's visibility in step with this component; this needs a built surface.
        surface.setVisible(b);
    }
    
    /**
     *  returns the current grid size.
     *
     * @return the size of the 3D grid edges.
     */
    public double getSurfacePrecision() {
        return surfaceGridPrecision;
    }
    
    /**
     * set the quality of the 3D grid for the surface generation.
     *
     * @param precision the name of the predefined grid quality. Can be string.
     * 'low', 'medium' or 'high'; case insensitive.
     */
    public void setSurfacePrecision(String precision)
    throws Exception {
        // rendering quality: 3 high, 2 medium, 1 low
        if (precision.equalsIgnoreCase("high")) {
            renderingQuality = 3;
        } else if (precision.equalsIgnoreCase("medium")) {
            renderingQuality = 2;
        } else if (precision.equalsIgnoreCase("low")) {
            renderingQuality = 1;
        }
        // An unrecognized name leaves renderingQuality unchanged. With automatic sizing off,
        // getPrecision returns the stored step, so only the grid rebuild takes effect.
        surfaceGridPrecision = getPrecision();
        // Dropping the grid makes fillAtomGrid build a new one with the new step, instead of
        // reallocating the old one.
        atomGrid = null;
        
        fillAtomGrid();
        computeSurface();
        
        // The rebuilt surface is uncolored; resetting the type to constant lets
        // coloringMolecularSurface apply the previous type again instead of returning early.
        int temp = surfaceColorType;
        surfaceColorType = SURFACE_COLOR_TYPE_CONSTANT;

        coloringMolecularSurface(temp);
    }
    
    /**
     * Set the size of the 3D grid used for the surfacegeneration.
     */
    public void setSurfacePrecision(float precision) {
        // Only stores the step and turns automatic sizing off; no grid or surface is rebuilt here.
        automaticSettingOfGridSize = false;
        surfaceGridPrecision = precision;
    }
    
    /**
     * Sets the size of the 3D grid automatically.
     * Depending on the number of atoms and quality setting (low, medium, high).
     */
    public void setSurfacePrecision() {
        // Recomputes the step from renderingQuality and atomCount. While atomCount is still zero
        // this picks category 0.
        automaticSettingOfGridSize = true;
        surfaceGridPrecision = getPrecision();
    }
    
    private float getPrecision() {
        // Example: with automatic sizing on, quality 2 and 3000 atoms give category 3 and a step
        // of 0.7. With automatic sizing off, the stored step is returned unchanged.
        return automaticSettingOfGridSize ? getPrecision(renderingQuality, getPrecisionCategory(atomCount)) : surfaceGridPrecision;
    }
    
    private static int getPrecisionCategory(int atomcount) {
        // Returns the index of the first threshold above the count, or 6 when none is: 499 gives
        // 0, 500 gives 1, and 20000 gives 6. Negative counts give 0.
        int cat = 0;
        for (; cat < precisionThresholds.length; cat++) {
            if (atomcount < precisionThresholds[cat]) {
                return cat;
            }
        }
        return cat;
    }
    
    private static float getPrecision(int quality, int atomcount) {
        // The second argument is a category index from getPrecisionCategory and indexes the table
        // directly, so it must lie in 0 to 6. Quality 3 selects the high table, 1 the low table,
        // and any other value the medium table.
        switch (quality) {
        case 3:
            return highPrecisions[atomcount];
        case 1:
            return lowPrecisions[atomcount];
        default:
            return mediumPrecisions[atomcount];
        }
    }
    
    public void setDrawProperty(String key, String value) throws Exception {
        // "Quality" is an alias; it is handled and stored under the "Surface.Quality" key.
        if (key.equals("Quality")) {
            setDrawProperty("Surface.Quality", value);
            return;
        } else if (key.startsWith("Colors.")) {
            if (surfaceColoring != null) {
                surfaceColoring.updateColors();
            }
        } else if (key.startsWith("Palette.")) {
            // Every Palette.* key needs a numeric value; a value that is not a number throws
            // NumberFormatException before anything is stored.
            double doublevalue = Double.parseDouble(value);
            if (key.equalsIgnoreCase("Palette.Minimum")) {
                setPaletteMinimum(doublevalue);
            } else if (key.equalsIgnoreCase("Palette.Maximum")) {
                setPaletteMaximum(doublevalue);
            } else if (key.equalsIgnoreCase("Palette.Lower")) {
                setNegativeCriterium(doublevalue);
            } else if (key.equalsIgnoreCase("Palette.Upper")) {
                setPositiveCriterium(doublevalue);
            }
        } else if (!key.startsWith("Surface.")) {
            return;
        }
        // Storing happens before the Surface.* handling, so the key is recorded even when the
        // handler below returns early or throws.
        storeDrawProperty(key, value);
        if (key.equals("Surface.Quality")) {
            if (value.equalsIgnoreCase("low")) {
                renderingQuality = 1;
            } else if (value.equalsIgnoreCase("high")) {
                renderingQuality = 3;
            } else if (value.equalsIgnoreCase("medium")) {
                renderingQuality = 2;
            }
            // The step is recomputed only before any surface exists, which makes the quality count
            // for the first grid. After that the quality is only recorded, and refreshColoring
            // applies the current coloring again.
            if (surface == null) {
                surfaceGridPrecision = getPrecision();
            }
            refreshColoring();
        } else if (key.equals("Surface.ColorType")) {
            coloringMolecularSurface(value);
        } else if (key.equals("Surface.DrawType")) {
            surface.setDrawType(value);
        } else if (key.equals("Surface.Color")) {
            // Color.decode accepts decimal, hexadecimal with a 0x or # prefix, and octal strings;
            // any other string throws NumberFormatException.
            surface.setColor(Color.decode(value));
            refreshColoring();
        } else if (key.equals("Surface.Palette")) {
            setPalette(ColorPaletteUtil.getBuiltInPaletteId(value));
        } else if (key.equals("Surface.Simplification")) {
            setSurfaceSimplificationEnabled((Boolean.valueOf(value)).booleanValue());
        } else if (key.equals("Surface.AutoResolution")) {
            // True recomputes the step from quality and atom count; false only turns automatic
            // sizing off and keeps the current step.
            if ((Boolean.valueOf(value)).booleanValue()) {
                setSurfacePrecision();
            } else {
                automaticSettingOfGridSize = false;
            }
        } else if (key.equals("Surface.Resolution")) {
            // A resolution is ignored while automatic sizing is on, so AutoResolution false must
            // be set before Resolution for the value to apply.
            if (!automaticSettingOfGridSize) {
                setSurfacePrecision(Float.parseFloat(value));
            }
        } else if (key.equals("Surface.ProbeRadius")) {
            setProbeRadius(Double.parseDouble(value));
        } else if (key.equals("Surface.IsoValue") && surfaceType == SURFACE_TYPE_GAUSSIAN) {
            // When the current threshold is negative, the parsed value is negated: with isoValue
            // -0.02 and value "0.05" the threshold becomes -0.05. An unchanged value skips the
            // rebuild.
            float iso = Float.parseFloat(value);
            if (isoValue < 0) {
                iso *= -1;
            }
            if (isoValue == iso) {
                return;
            }
            isoValue = iso;
            // Only the triangulation is redone, from the existing grid; the grid is not refilled
            // for a new threshold.
            computeSurface();
        }
    }
    
    /**
     *  Calls the molecular surface coloring method for the current surfaceColorType.
     *
     * @exception  Exception
     */
    public void refreshColoring() throws Exception {
        // Forces coloringMolecularSurface past its same-type check so the current type is applied
        // again, for example after the surface or its base color changed.
        int temp = surfaceColorType;
        surfaceColorType = SURFACE_COLOR_TYPE_CONSTANT;
        coloringMolecularSurface(temp);
    }
    
    public int getDrawType() {
        return this.surface.getDrawType();
    }
    
    public boolean hasTransparentPart() {
        // An active component always needs the transparent pass, because drawTransparentPart draws
        // its bounding box then.
        return active || surface.hasTransparentPart();
    }

    /**
     * Returns the dockedColorType value
     *
     * @return  surface color type
     */
    public int getColorType() {
        return surfaceColorType;
    }

    /**
     *  A felület színezési paletta indexének beállítása. (a jelenlegi terv
     *  szerint ez csak az electric potential és gaussian cube paletta színezéshez
     *  szolgál)
     *
     * @param  type  a palettaindex
     */
    public void setPalette(int type) {
        // Stored for future colorings. An existing SurfaceColoring switches palette and recolors
        // immediately.
        paletteId = type;
        if (surfaceColoring != null) {
            surfaceColoring.changeColorMapperColors(type);
            try {
                surfaceColoring.updateColors();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The middle entry of the built-in palette becomes the surface's exclusive color; for a
        // five-color palette that is entry 2. This needs a built surface even when no coloring
        // exists yet.
        byte[][] colors = SurfaceColoring.getBuiltInPalette(type);
        surface.setExclusiveColor(colors[colors.length / 2]);
    }
    
    public void setPalette(byte[][] colors) {
        // Only stored. The next AtomProperty coloring uses it in place of the built-in palette.
        customPaletteColors = colors;
    }
    
    public void setExclusiveDrawing(boolean b) {
        // Does nothing until some coloring exists. Exclusive drawing turns off smooth coloring at
        // the cutoff values, and the colors are then recomputed.
        if (surfaceColoring == null) {
            return;
        }
        surfaceColoring.setSmoothColoringToCutoffValues( ! b);
        surface.setExclusiveDrawing(b);
        try {
            surfaceColoring.updateColors();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public boolean isVolumeVisible() {
        return showGrid;
    }
    
    public void showVolume(boolean b) {
        // The volume flag can only change while grid mapping is the color type.
        if (surfaceColorType != SURFACE_COLOR_GRID_MAPPING) {
            return;
        }
        showGrid = b;
    }

    /**
     *  Beállítja a kiválasztott taszító kritériumot az electric potential színezésnél.
     *
     *
     * @param  value  A negatív kritérium értéke
     * @exception  Exception
     */
    public void setNegativeCriterium(double value) throws Exception {
        // Ignored unless the color type is EP, AtomProperty or grid mapping; the new cutoff is
        // applied and the colors recomputed.
        if (!isColorMapperEnabled()) {
            return;
        }
        surfaceColoring.setLowerCutoffValue(value);
        surfaceColoring.updateColors();
    }

    /**
     *  Beállítja a kiválasztott vonzó kritériumot az electric potential színezésnél.
     *
     * @param  value  A pozitív kritérium értéke
     * @exception  Exception
     */
    public void setPositiveCriterium(double value) throws Exception {
        // Accepts the same color types as setNegativeCriterium, for the upper cutoff.
        if (!isColorMapperEnabled()) {
            return;
        }
        surfaceColoring.setUpperCutoffValue(value);
        surfaceColoring.updateColors();
    }
    
    /**
     *  Beállítja a minimális értéket a palettán megjeleníthető értékek számára.
     *  Azon értékek számára, amelyek az itt megadottnánál alacsonyabbak
     *  egységesen a paletta legalacsonyabb értékéhez tartozó szín lesz
     *  használva.
     *
     * @param  value  paletta minimális értéke
     * @exception  Exception
     */
    public void setPaletteMinimum(double value) throws Exception {
        // Unlike the cutoff setters, this accepts only EP and grid mapping, not AtomProperty.
        if (surfaceColorType != SURFACE_COLOR_TYPE_EP && surfaceColorType != SURFACE_COLOR_GRID_MAPPING) {
            return;
        }
        surfaceColoring.setMinimumValue(value);
        surfaceColoring.updateColors();
    }

    /**
     * Sets the maximum value to be mapped to color.
     *
     * @param  value  a maximum value of the color mapped property values
     * @exception  Exception
     */
    public void setPaletteMaximum(double value) throws Exception {
        // Accepts the same color types as setPaletteMinimum.
        if (surfaceColorType != SURFACE_COLOR_TYPE_EP && surfaceColorType != SURFACE_COLOR_GRID_MAPPING) {
            return;
        }
        surfaceColoring.setMaximumValue(value);
        surfaceColoring.updateColors();
    }

    /**
     *  Visszaadja az aktuális paletta objektumát.
     *
     * @return    paletta objektum
     */
    public Palette getPalette() {
        if (surfaceColoring != null) {
            // Returns null until some coloring has created a SurfaceColoring.
            return surfaceColoring.pm.getBuiltInPalette();
        }
        return null;
    }
    
    public String getPaletteString() {
        return ColorPaletteUtil.getBuiltInPaletteString(paletteId);
    }
    
    public double getMinimumMappedValue() {
        return minValue;
    }
    
    public double getMaximumMappedValue() {
        return maxValue;
    }
    
    public boolean isColorMapperEnabled() {
        return surfaceColorType == SURFACE_COLOR_TYPE_EP
            || surfaceColorType == SURFACE_COLOR_PROPERTY_MAPPING
            || surfaceColorType == SURFACE_COLOR_GRID_MAPPING;
    }
    
    public void mapPropertyToSurface(VolumetricData volume) throws Exception {
        // Wraps the volume in a Grid and maps it exactly as the Grid overload does.
        mapPropertyToSurface(new Grid(volume));
    }
    
    public void mapPropertyToSurface(Grid grid) throws Exception {
        // Sets the color type directly and always builds a new SurfaceColoring, so unlike
        // coloringMolecularSurface it runs even when grid mapping is already the type. atomGrid
        // must exist, because its x step is passed in.
        surfaceColorType = SURFACE_COLOR_GRID_MAPPING;
        storeDrawProperty("Surface.ColorType", "GridMapping");
        surfaceColoring = new SurfaceColoring(molecules, surface, atomGrid.getStepX());
        this.volumetricData = grid;
        surfaceColoring.setPropertyObject(volumetricData, SurfaceColoring.GRID_MAPPING);
        // The property is read by reflection through Grid.getLinearWeighted, which takes three
        // float coordinates.
        surfaceColoring.setPropertyMethod(Grid.class.getMethod("getLinearWeighted",
                float.class, float.class, float.class));
        surfaceColoring.setBuiltInColorMapperMethod(paletteId, true);
        surfaceColoring.setProgressBar(progressBar);
        surfaceColoring.doColoring();
        // The reported range is kept for getMinimumMappedValue and getMaximumMappedValue, and is
        // also printed to standard output.
        minValue = surfaceColoring.getMinimumValue();
        maxValue = surfaceColoring.getMaximumValue();
        System.out.println("Minimum: " + minValue);
        System.out.println("Maximum: " + maxValue);
    }
    
    public void updatePropertyMapping() throws Exception {
        // Recolors from the stored grid only in grid-mapping mode, without resetting the coloring
        // setup made earlier; useful after the grid's values change.
        if (surfaceColorType != SURFACE_COLOR_GRID_MAPPING) {
            return;
        }
        surfaceColoring.doColoring();
    }
    
    public void setAtomPropertyList(ArrayList propertyList) {
        // Copies the list, so later changes to the caller's list are not seen; an AtomProperty
        // coloring has to be applied again to pick up new values.
        atomProperties = new ArrayList(propertyList);
    }
    
    /**
     *  Az osztály BoundingBox objektumának beállítása a molekula alapján
     */
    private void setBoundingBox() {
        // With no molecule list the box is left untouched and keeps its previous extent.
        if (molecules == null) {
            return;
        }
        
        boundingBox.clear();
        
        Iterator it = molecules.iterator();
        while (it.hasNext()) {
            MacroMoleculeComponent.MoleculeVisualizer mv = (MacroMoleculeComponent.MoleculeVisualizer)it.next();
            // Null entries are skipped; every other visualizer's box is passed to
            // setWithCondition.
            if (mv == null) {
                continue;
            }
            boundingBox.setWithCondition(mv.getBoundingBox());
        }
        // A 0.5 margin is added around the molecules before the box is finalized with ready().
        boundingBox.extend(0.5f);
        boundingBox.ready();
    }
    
    
    /**
     *  Ez a függvény hívja meg a molekula rácsának létrehozására szolgáló
     *  osztály megfelelő eljáráseit.
     *
     * @exception  Exception
     */
    private void fillAtomGrid()
    throws Exception {
        // The count is taken on the first call and fixes the precision category; the step is then
        // recomputed, unless automatic sizing is off.
        if (atomCount == 0) {
            Iterator it = molecules.iterator();
            while (it.hasNext()) {
                MacroMoleculeComponent.MoleculeVisualizer mv = (MacroMoleculeComponent.MoleculeVisualizer)it.next();
                atomCount += mv.getVisibleAtomCount();
            }
            surfaceGridPrecision = getPrecision();
        }
        
        // The grid is created when none exists, with the step and probe radius current at that moment. The iso
        // value is taken from that grid at creation time.
        if (atomGrid == null) {
            atomGrid = new AtomGrid(boundingBox, surfaceGridPrecision,
            surfaceGridPrecision, surfaceGridPrecision, (float) probeRadius);
            isoValue = atomGrid.surfaceThreshold;
        } else {
            atomGrid.realloc(boundingBox);
        }
        // Grid filling uses the first half of the progress range and triangulation the second.
        // Each molecule gets an equal integer share: with three molecules the share is 16, giving
        // ranges 0-16, 16-32 and 32-48. An empty list throws ArithmeticException here.
        int progress = 50 / molecules.size();
        int finished = 0;
        Iterator it = molecules.iterator();
        while (it.hasNext()) {
            if (progressBar != null) {
                atomGrid.setProgressBar(progressBar, finished, finished + progress);
                finished += progress;
            }
            MoleculeIterators.MoleculeInterface mi = (MoleculeIterators.MoleculeInterface)it.next();
            // Every molecule is written into the same grid, which is how several molecules end up
            // under one surface.
            atomGrid.setMoleculeInterface(mi);
            atomGrid.createGrid(surfaceType);
        }
    }
    
    private void computeSurface() throws Exception {
        // Each run creates a new MarchingCubes whose result replaces the surface object; the
        // previous surface is dropped, not updated.
        MarchingCubes mc = new MarchingCubes(atomGrid, isoValue);
        if (progressBar != null) {
            mc.setProgressBar(progressBar, 50, 100);
        }
        mc.setSimplification(surfaceSimplificationEnabled);
        mc.setSmoothnessFactor(surfaceSmoothnessFactor);

        // Stored draw properties are copied onto the new surface only when it replaces an older
        // one; the first surface keeps its own defaults.
        boolean setProperties = surface != null;
        surface = mc.generate();
        // The new surface has no coloring yet; this flag makes the next coloring bind a fresh
        // SurfaceColoring to it.
        surfaceColoringInitialized = false;

        if (setProperties) {
            addDrawProperties(drawProperties);
        }

        // If the GL context was already handed over, the new surface needs it as well before it
        // can draw.
        if (gl != null) {
            surface.setGL(gl, glu);
        }
    }
    
    public void select() {
        super.select();
        // Selecting clips the surface to this component's box, the same step that resize takes on
        // its first use.
        surface.clipSurface(boundingBox);
    }
    
    public void surfaceSimplification() throws Exception {
        if (surface == null) {
            return;
        }
        int originalPatchCount = surface.getVertexCount();

        MarchingCubes mc = new MarchingCubes(surface);
        if (progressBar != null) {
            mc.setProgressBar(progressBar, 0, 100);
        }

        // The default tolerance is the smallest grid step; for example, steps 0.55, 0.55 and 0.6
        // give 0.55.
        if (surfaceSimplificationTolerance == 0) {
            surfaceSimplificationTolerance =
                Math.min(Math.min(atomGrid.getStepX(), atomGrid.getStepY()), atomGrid.getStepZ());
        }

        surface = mc.reduceTriangleCount(surfaceSimplificationTolerance);
        surfaceColoringInitialized = false;
        // If fewer than 20% of the vertices were removed, the tolerance is doubled for the next
        // call: reducing 1000 vertices to 900 gives 0.9 > 0.8, so 0.55 becomes 1.1.
        if (((float) surface.getVertexCount()) / (float) originalPatchCount > 0.8) {
            surfaceSimplificationTolerance *= 2f;
        }

        // As in computeSurface, the replacement surface gets the stored draw properties and the GL
        // context, and its coloring will be rebuilt on next use.
        addDrawProperties(drawProperties);
        if (gl != null) {
            surface.setGL(gl, glu);
        }
    }
    
    public void setGL(GL gl, GLU glu) {
        super.setGL(gl, glu);
        // Needs a built surface, since the context is handed to it as well.
        surface.setGL(gl, glu);
    }
    
    protected void drawSelection(int idx) {
        if (surface != null) {
            surface.drawSelection(idx);
        }
    }
    
    private void coloringMolecularSurface(int type) throws Exception {
        // Asking for the type already applied does nothing. Before a surface exists nothing
        // happens either, and the requested type is not recorded.
        if (surfaceColorType == type) {
            return;
        }
        if (surface == null) {
            return;
        }
        // A SurfaceColoring is tied to one surface and grid step, so a new one is made after every
        // rebuild.
        if (!surfaceColoringInitialized) {
            surfaceColoring = new SurfaceColoring(molecules, surface, atomGrid.getStepX());
            surfaceColoring.setProgressBar(progressBar);
            surfaceColoringInitialized = true;
        }
        switch (type) {
        case SURFACE_COLOR_TYPE_CONSTANT:
            // Turns off per-vertex colors and returns without the common type update at the end.
            surface.coloring(false);
            surfaceColorType = type;
            return;
        case SURFACE_COLOR_TYPE_ATOMTYPE:
            surfaceColoring.reset();
            // For SAS the atoms' entry radius is widened by the probe radius, since the solvent
            // accessible surface lies one probe radius outside the van der Waals spheres. Gaussian
            // surfaces get the same widening, with distances measured from the van der Waals
            // radius. The residue, chain, secondary-structure, AtomProperty, B-factor and rainbow
            // cases repeat this setup.
            if (surfaceType == SURFACE_TYPE_SAS) {
                surfaceColoring.setEnrtyRadiusMode(SurfaceColoring.RADIUS_VDW_EXTENDED);
                surfaceColoring.setAtomRadiusExtension((float)probeRadius);
            }
            if (surfaceType == SURFACE_TYPE_GAUSSIAN) {
                surfaceColoring.setEnrtyRadiusMode(SurfaceColoring.RADIUS_VDW_EXTENDED);
                surfaceColoring.setAtomRadiusExtension((float)probeRadius);
                surfaceColoring.setDistanceRadiusMode(SurfaceColoring.DISTANCE_FROM_VDW);
            }
            surfaceColoring.doColoring(SurfaceColoring.BUILT_IN_CPK_MAPPING);
            break;
        case SURFACE_COLOR_TYPE_RESIDUE:
            surfaceColoring.reset();
            if (surfaceType == SURFACE_TYPE_SAS) {
                surfaceColoring.setEnrtyRadiusMode(SurfaceColoring.RADIUS_VDW_EXTENDED);
                surfaceColoring.setAtomRadiusExtension((float)probeRadius);
            }
            if (surfaceType == SURFACE_TYPE_GAUSSIAN) {
                surfaceColoring.setEnrtyRadiusMode(SurfaceColoring.RADIUS_VDW_EXTENDED);
                surfaceColoring.setAtomRadiusExtension((float)probeRadius);
                surfaceColoring.setDistanceRadiusMode(SurfaceColoring.DISTANCE_FROM_VDW);
            }
            surfaceColoring.doColoring(SurfaceColoring.BUILT_IN_RESIDUE_MAPPING);
            break;
        case SURFACE_COLOR_TYPE_CHAIN:
            surfaceColoring.reset();
            if (surfaceType == SURFACE_TYPE_SAS) {
                surfaceColoring.setEnrtyRadiusMode(SurfaceColoring.RADIUS_VDW_EXTENDED);
                surfaceColoring.setAtomRadiusExtension((float)probeRadius);
            }
            if (surfaceType == SURFACE_TYPE_GAUSSIAN) {
                surfaceColoring.setEnrtyRadiusMode(SurfaceColoring.RADIUS_VDW_EXTENDED);
                surfaceColoring.setAtomRadiusExtension((float)probeRadius);
                surfaceColoring.setDistanceRadiusMode(SurfaceColoring.DISTANCE_FROM_VDW);
            }
            surfaceColoring.doColoring(SurfaceColoring.BUILT_IN_CHAIN_MAPPING);
            break;
        case SURFACE_COLOR_TYPE_SS:
            surfaceColoring.reset();
            if (surfaceType == SURFACE_TYPE_SAS) {
                surfaceColoring.setEnrtyRadiusMode(SurfaceColoring.RADIUS_VDW_EXTENDED);
                surfaceColoring.setAtomRadiusExtension((float)probeRadius);
            }
            if (surfaceType == SURFACE_TYPE_GAUSSIAN) {
                surfaceColoring.setEnrtyRadiusMode(SurfaceColoring.RADIUS_VDW_EXTENDED);
                surfaceColoring.setAtomRadiusExtension((float)probeRadius);
                surfaceColoring.setDistanceRadiusMode(SurfaceColoring.DISTANCE_FROM_VDW);
            }
            surfaceColoring.doColoring(SurfaceColoring.BUILT_IN_SECONDARY_STRUCTURE_MAPPING);
            break;
        case SURFACE_COLOR_TYPE_EP:
            surfaceColoring.reset();
            // Electrostatic coloring always widens the radius: by 1 for most surfaces, and by the
            // probe radius plus 1 for SAS and Gaussian. Charges are summed with a
            // reciprocal-square falloff using the constant 8.854.
            surfaceColoring.setEnrtyRadiusMode(SurfaceColoring.RADIUS_VDW_EXTENDED);
            if (surfaceType != SURFACE_TYPE_SAS && surfaceType != SURFACE_TYPE_GAUSSIAN) {
                surfaceColoring.setAtomRadiusExtension(1f);
            } else {
                surfaceColoring.setAtomRadiusExtension((float)probeRadius + 1f);
            }
            surfaceColoring.setPropertyValueDecreasement(SurfaceColoring.DECREASE_RECIPROCAL_SQUARE);
            surfaceColoring.setReciprocalConstant(8.854);
            surfaceColoring.setWeightMode(SurfaceColoring.SUM_OF_VALUES);
            surfaceColoring.setBuiltInColorMapperMethod(paletteId, true);
            // Each atom's partial charge is read by reflection through
            // AtomPropertyInterface.getPartialAtomCharge(int).
            surfaceColoring.setPropertyMethod(MoleculeIterators.AtomPropertyInterface.class
                    .getMethod("getPartialAtomCharge", int.class));
            surfaceColoring.doColoring();
            minValue = surfaceColoring.getMinimumValue();
            maxValue = surfaceColoring.getMaximumValue();
            break;
        case SURFACE_COLOR_PROPERTY_MAPPING:
            surfaceColoring.reset();
            if (surfaceType == SURFACE_TYPE_SAS) {
                surfaceColoring.setEnrtyRadiusMode(SurfaceColoring.RADIUS_VDW_EXTENDED);
                surfaceColoring.setAtomRadiusExtension((float)probeRadius);
            }
            if (surfaceType == SURFACE_TYPE_GAUSSIAN) {
                surfaceColoring.setEnrtyRadiusMode(SurfaceColoring.RADIUS_VDW_EXTENDED);
                surfaceColoring.setAtomRadiusExtension((float)probeRadius);
                surfaceColoring.setDistanceRadiusMode(SurfaceColoring.DISTANCE_FROM_VDW);
            }
            // Values are distance-weighted and read by index from atomProperties through
            // ArrayList.get(int). A custom palette from setPalette(byte[][]) takes precedence over
            // paletteId.
            surfaceColoring.setWeightMode(SurfaceColoring.DISTANCE_WEIGHTED);
            if (customPaletteColors != null) {
                surfaceColoring.setHomogeneousPaletteColors(customPaletteColors);
            } else {
                surfaceColoring.setBuiltInColorMapperMethod(paletteId, true);
            }
            surfaceColoring.setPropertyObject(atomProperties, SurfaceColoring.ATOM_PROPERTY_MAPPING);
            surfaceColoring.setPropertyMethod(ArrayList.class.getMethod("get", int.class));
            surfaceColoring.doColoring();
            minValue = surfaceColoring.getMinimumValue();
            maxValue = surfaceColoring.getMaximumValue();
            break;
        case SURFACE_COLOR_TYPE_B_FACTOR:
            surfaceColoring.reset();
            if (surfaceType == SURFACE_TYPE_SAS) {
                surfaceColoring.setEnrtyRadiusMode(SurfaceColoring.RADIUS_VDW_EXTENDED);
                surfaceColoring.setAtomRadiusExtension((float)probeRadius);
            }
            if (surfaceType == SURFACE_TYPE_GAUSSIAN) {
                surfaceColoring.setEnrtyRadiusMode(SurfaceColoring.RADIUS_VDW_EXTENDED);
                surfaceColoring.setAtomRadiusExtension((float)probeRadius);
                surfaceColoring.setDistanceRadiusMode(SurfaceColoring.DISTANCE_FROM_VDW);
            }
            // B-factors are averaged and mapped onto a fixed blue, cyan, green and yellow palette.
            // The mapped range is not stored for this type or for rainbow, so
            // getMinimumMappedValue keeps its earlier value.
            surfaceColoring.setWeightMode(SurfaceColoring.MEAN_VALUE);
            surfaceColoring.setHomogeneousPaletteColors(new byte[][] {
                Colors.blue, Colors.cyan, Colors.green, Colors.yellow});
            surfaceColoring.setPropertyMethod(MoleculeIterators.AtomPropertyInterface.class
                    .getMethod("getBFactor", int.class));
            surfaceColoring.doColoring();
            break;
        case SURFACE_COLOR_TYPE_RAINBOW:
            surfaceColoring.reset();
            if (surfaceType == SURFACE_TYPE_SAS) {
                surfaceColoring.setEnrtyRadiusMode(SurfaceColoring.RADIUS_VDW_EXTENDED);
                surfaceColoring.setAtomRadiusExtension((float) probeRadius);
            }
            if (surfaceType == SURFACE_TYPE_GAUSSIAN) {
                surfaceColoring.setEnrtyRadiusMode(SurfaceColoring.RADIUS_VDW_EXTENDED);
                surfaceColoring.setAtomRadiusExtension((float)probeRadius);
                surfaceColoring.setDistanceRadiusMode(SurfaceColoring.DISTANCE_FROM_VDW);
            }
            surfaceColoring.doColoring(SurfaceColoring.BUILT_IN_RAINBOW_MAPPING);
            break;
        case SURFACE_COLOR_GRID_MAPPING:
            // Reuses volumetricData from mapPropertyToSurface, and points the coloring explicitly
            // at the current surface.
            surfaceColoring.reset();
            surfaceColoring.setSurface(surface);
            surfaceColoring.setPropertyObject(volumetricData, SurfaceColoring.GRID_MAPPING);
            surfaceColoring.setPropertyMethod(Grid.class.getMethod("getLinearWeighted",
                    float.class, float.class, float.class));
            surfaceColoring.setBuiltInColorMapperMethod(paletteId, true);
            surfaceColoring.doColoring();
            minValue = surfaceColoring.getMinimumValue();
            maxValue = surfaceColoring.getMaximumValue();
            break;
        // Unknown codes color nothing but are still recorded as the current type below.
        default:
            break;
        }
        surfaceColorType = type;
    }

    
    private void coloringMolecularSurface(String ct) throws Exception {
        // "Constant", "AtomType" and "CPK" must match case exactly, while the other names ignore
        // case; an unknown name changes nothing.
        if (ct.equals("Constant")) {
            coloringMolecularSurface(SURFACE_COLOR_TYPE_CONSTANT);
        } else if (ct.equals("AtomType") || ct.equals("CPK")) {
            coloringMolecularSurface(SURFACE_COLOR_TYPE_ATOMTYPE);
        } else if (ct.equalsIgnoreCase("ResidueType")) {
            coloringMolecularSurface(SURFACE_COLOR_TYPE_RESIDUE);
        } else if (ct.equalsIgnoreCase("ChainType")) {
            coloringMolecularSurface(SURFACE_COLOR_TYPE_CHAIN);
        } else if (ct.equalsIgnoreCase("ElectrostaticPotential")) {
            coloringMolecularSurface(SURFACE_COLOR_TYPE_EP);
        } else if (ct.equalsIgnoreCase("SecondaryStructureType")) {
            coloringMolecularSurface(SURFACE_COLOR_TYPE_SS);
        } else if (ct.equalsIgnoreCase("B-factor")) {
            coloringMolecularSurface(SURFACE_COLOR_TYPE_B_FACTOR);
        } else if (ct.equalsIgnoreCase("Rainbow")) {
            coloringMolecularSurface(SURFACE_COLOR_TYPE_RAINBOW);
        } else if (ct.equalsIgnoreCase("AtomProperty")) {
            coloringMolecularSurface(SURFACE_COLOR_PROPERTY_MAPPING);
        } else if (ct.equalsIgnoreCase("GridMapping")) {
            coloringMolecularSurface(SURFACE_COLOR_GRID_MAPPING);
        }
    }
        
    public void setRotateMatrix(float rm[]) {
        super.setRotateMatrix(rm);
        // The surface follows the same rotation whenever it exists.
        if (surface != null) {
            surface.setRotateMatrix(rm);
        }
    }
    
    public Object callback(String command, Object param) {
            // Exceptions, including a wrong parameter type, are returned as the result instead of
            // thrown; unknown commands and the setter commands return null. setDrawProperty
            // expects an Object[] holding the key and value strings.
            try {
                if (command.equals("setAtomPropertyList")) {
                    setAtomPropertyList((ArrayList)param);
                    return null;
                } else if (command.equals("setDrawProperty")) {
                    Object[] arg = (Object[])param;
                    setDrawProperty((String)arg[0], (String)arg[1]);
                    return null;
                } else if (command.equals("setPalette")) {
                    setPalette((byte[][])param);
                    return null;
                } else if (command.equals("getPalette")) {
                    return getPalette();
                }
            } catch (Exception ex) {
                return ex;
            }
            return null;
    }
}
