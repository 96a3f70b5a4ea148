/*
 * Colors a surface from atom properties in three stages that run in order: AtomEntries pairs atoms
 * with surface or grid points, WeightedValues turns atom property values into weighted values per
 * point, and PropertyMapper turns those values into colors on the surface. Most setters forward to
 * one or two of these stages, and the radius setters feed both entries and values so the two stay
 * consistent. doColoring() always rebuilds all three stages, while doColoring(int) reuses the
 * entries until a surface or radius change marks them stale. The constructor taking only a surface
 * creates no AtomEntries and stores no molecule list.
 */
package beldetia.marvin.space;

import beldetia.marvin.modules.MoleculeIterators;
import beldetia.marvin.space.grid.AtomEntries;
import beldetia.marvin.space.grid.PropertyMapper;
import beldetia.marvin.space.grid.WeightedValues;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.ColorPaletteUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Maps properties to grid or atom properties to surface.
 */
public class SurfaceColoring {
    
    public final static int RADIUS_VDW = 1;
    public final static int RADIUS_VDW_EXTENDED = 2;
    public final static int RADIUS_CONSTANT = 3;
    
    /**
     * Weight modes for the grid fill; every built-in case of doColoring(int) forces
     * DISTANCE_WEIGHTED.
     */
    public static final int NEAREST_VALUE = 0;
    public static final int SUM_OF_VALUES = 1;
    public static final int MEAN_VALUE = 2;
    public static final int DISTANCE_WEIGHTED = 3;

    /**
     * Radius modes taken by setEnrtyRadiusMode and setDistanceRadiusMode.
     */
    public static final int DISTANCE_FROM_VDW = 1;
    public static final int DISTANCE_FROM_VDW_EXTENDED = 2;
    public static final int DISTANCE_CONSTANT = 3;

    /**
     * Method indices understood by doColoring(int); any other index matches no case, so no values
     * or colors are computed.
     */
    public static final int BUILT_IN_CPK_MAPPING = 2;
    public static final int BUILT_IN_RESIDUE_MAPPING = 3;
    public static final int BUILT_IN_CHAIN_MAPPING = 4;
    public static final int BUILT_IN_SECONDARY_STRUCTURE_MAPPING = 5;
    public static final int BUILT_IN_RAINBOW_MAPPING = 6;    

    public static final int ATOM_PROPERTY_MAPPING = 1;
    public static final int GRID_MAPPING = 0;

    /**
     * Each code is a distinct power of two, so the codes occupy separate bits.
     */
    public static final int NO_DECREASE = 1;
    public static final int DECREASE_LINEAR = 2;
    public static final int DECREASE_SQUARE = 4;
    public static final int DECREASE_RECIPROCAL_SQUARE = 8;
    
    public static final int COLOR_MAPPER_RAINBOW = 2;
    public static final int COLOR_MAPPER_REVERSE_RAINBOW = 3;

    public static final int COLOR_MAPPER_RED_TO_BLUE = 0;
    public static final int COLOR_MAPPER_BLUE_TO_RED = 1;
    
    public static final int COLOR_MAPPER_GREEN_TO_BLUE = 5;
    public static final int COLOR_MAPPER_BLUE_TO_GREEN = 4;

    public static final int COLOR_MAPPER_FIRE = 6;
    
    private ArrayList molecules;
    private SurfaceComponent surface;
    /**
     * The default of -1 means no step: doColoring only passes a step to setEntries when it is
     * above zero.
     */
    private float step = -1;

    AtomEntries entries;
    WeightedValues values;
    PropertyMapper pm = new PropertyMapper();
    
    /**
     * Starts true, so the first doColoring(int) builds the entries. setSurface and the three
     * radius setters set it again, and only doColoring(int) reads and clears it.
     */
    private boolean recomputeEntriesIsNecessary = true;
    private boolean propertyObjectIsSet = false;

    // constructor of SurfaceColoring
    public SurfaceColoring(SurfaceComponent surface) {
        // Without molecules, entries stays null here, which is why setProgressBar checks each
        // stage for null.
        this.surface = surface;
        this.values = new WeightedValues();
    }

    /**
     * Constructor.
     *
     * @param surface the surface
     */
    public SurfaceColoring(ArrayList molecules, SurfaceComponent surface) {
        this.molecules = molecules;
        this.surface = surface;
        this.entries = new AtomEntries();
        this.values = new WeightedValues();
    }

    /**
     * Constructor.
     *
     * @param step the step value for calculating grid points; used only
     * if it is positive
     * @param surface the surface
     */
    public SurfaceColoring(ArrayList molecules, SurfaceComponent surface,
            float step) {
        this.molecules = molecules;
        this.surface = surface;
        this.step = step;
        this.entries = new AtomEntries();
        this.values = new WeightedValues();
    }
    
    protected void finalize() throws Throwable {
        this.molecules = null;
        this.surface = null;
        this.entries = null;
        this.values = null;
        this.pm = null;
    }
    
    /**
     * The progress range is split in the order the stages run in doColoring: entries fill 0 to 50,
     * values 50 to 80 and mapping 80 to 100.
     */
    public void setProgressBar(ProgressBarInterface pbi) {
        if (entries != null)
            entries.setProgressBar(pbi, 0, 50);
        if (values != null)
            values.setProgressBar(pbi, 50, 80);
        if (pm != null)
            pm.setProgressBar(pbi, 80, 100);
    }

    public void setSurface(SurfaceComponent surface) {
        this.surface = surface;
        // Entries are computed against the surface, so a new surface makes the cached entries
        // stale for doColoring(int).
        recomputeEntriesIsNecessary = true;
    }
    
    public void reset() {
        entries.reset();
        values.reset();
        pm.reset();
    }
    
    /**
     * Sets the property object (add/replaces).
     *
     * @param object
     * @param kind
     */
    public void setPropertyObject(Object object, int kind) {
        // Records that a property object was supplied before forwarding it to values.
        propertyObjectIsSet = true;
        values.setPropertyObject(object, kind);
    }

    /**
     * Sets the method object for property mapping.
     *
     * @param method
     * @throws exception
     */
    public void setPropertyMethod(Method method) throws Exception {
        values.setPropertyMethod(method);
    }

    /**
     * Sets a built-in property color mapper method without smooth coloring.
     *
     * @param colormethod the built-in color mapper method
     */
    public void setBuiltInColorMapperMethod(int colormethod) throws Exception {
        pm.setBuiltInPropertyColorMapperMethod(colormethod, false);
    }

    /**
     * Codes 7, 8 and 9 always reach the mapper with smoothing off. For example (8, true) passes
     * false, while (2, true) passes true.
     */
    public void setBuiltInColorMapperMethod(int colormethod, 
            boolean smoothColoring) throws Exception {
        // methods 7, 8 and 9 are never smoothed
        if (colormethod == 7 ||
            colormethod == 8 ||
            colormethod == 9)
            pm.setBuiltInPropertyColorMapperMethod(colormethod, false);
        else
            pm.setBuiltInPropertyColorMapperMethod(colormethod, smoothColoring);
    }

     /**
     * Change the colors of the current color palette to the built in mapping 
     * palatte colors.
     *
     * @param colormethod the method
     */
    public void changeColorMapperColors(int colormethod) {
        pm.changePaletteColors(colormethod);
    }
        
    /**
     * Sets the start and the end values for color mapper.
     *
     * @param start
     * @param end
     */
    public void setPropertyColorMapperRange(double start, double end) {
        pm.setPropertyColorMapperRange(start, end);
    }

    /**
     * Sets the color mapper method on the property map
     *
     * @param m the method
     */
    public void setPropertyColorMapperMethod(Method m) throws Exception {
        pm.setPropertyColorMapperMethod(m);
    }

    /**
     * Sets the color mapper object.
     *
     * @param o the Object
     */
    public void setPropertyColorObject(Object o) {
        pm.setPropertyColorObject(o);
    }

    /**
     * Performs the mapping.
     *
     */
    public void doColoring() throws Exception {
        // With step 0.5 the three-argument setEntries is used. With the default -1, or with 0, the
        // two-argument form is used.
        if(step > 0) {
            entries.setEntries(molecules, surface, step);
        }
        else {
            entries.setEntries(molecules, surface);
        }
        // The stages must run in this order, because values read the entries just built and the
        // mapper reads those values.
        values.setAtomEntries(molecules, surface, entries);

        pm.doMapping(surface, values);
    }

    /**
     *
     * @param methodIndex
     * @throws exception
     */
    public void doColoring(int methodIndex) throws Exception {
        // Entries are rebuilt only when the flag is set, so repeated calls after nothing has
        // changed reuse them.
        if (recomputeEntriesIsNecessary) {
            if(step > 0)
                entries.setEntries(molecules, surface, step);
            else {
                entries.setEntries(molecules, surface);       
            }
            recomputeEntriesIsNecessary = false;
        }

        // Each case selects the built-in property by index, forces distance weighting, recomputes
        // values from the cached entries, and looks up a static Colors method taking an int by
        // reflection. A missing method makes getMethod throw NoSuchMethodException, which
        // propagates to the caller.
        switch (methodIndex) {
            case BUILT_IN_CPK_MAPPING: {
                values.setBuiltInPropertyMethod(methodIndex);
                // This overwrites any mode given earlier through setWeightMode, and values keep it
                // for later calls.
                values.setWeightMode(DISTANCE_WEIGHTED);
                values.setAtomEntries(molecules, surface, entries);
                pm.setPropertyColorMapperMethod(Colors.class.getMethod("getCPKByteColor", new Class[]{int.class}));
                pm.doMapping(surface, values);
                break;
            }
            case BUILT_IN_RESIDUE_MAPPING: {
                values.setBuiltInPropertyMethod(methodIndex);
                values.setWeightMode(DISTANCE_WEIGHTED);
                values.setAtomEntries(molecules, surface, entries);
                pm.setPropertyColorMapperMethod(Colors.class.getMethod("getResidueByteColor", new Class[]{int.class}));
                pm.doMapping(surface, values);
                break;
            }
            case BUILT_IN_CHAIN_MAPPING: {
                values.setBuiltInPropertyMethod(methodIndex);
                values.setWeightMode(DISTANCE_WEIGHTED);
                values.setAtomEntries(molecules, surface, entries);
                pm.setPropertyColorMapperMethod(Colors.class.getMethod("getChainColor", new Class[]{int.class}));
                pm.doMapping(surface, values);
                break;
            }
            case BUILT_IN_SECONDARY_STRUCTURE_MAPPING: {
                values.setBuiltInPropertyMethod(methodIndex);
                values.setWeightMode(DISTANCE_WEIGHTED);
                values.setAtomEntries(molecules, surface, entries);
                pm.setPropertyColorMapperMethod(Colors.class.getMethod("getSecondaryTypeColor", new Class[]{int.class}));
                pm.doMapping(surface, values);
                break;
            }
            case BUILT_IN_RAINBOW_MAPPING : {
                values.setBuiltInPropertyMethod(methodIndex);
                values.setWeightMode(DISTANCE_WEIGHTED);
                values.setAtomEntries(molecules, surface, entries);                
                // i is declared outside the loop so that i == size afterwards means no
                // PolymerVisualizer was found. With [A, P, B] where P is a polymer, the loop stops
                // at i = 1 and P's rainbow palette becomes the color object. An empty list gives i
                // = 0 == size, so the message is printed and no mapping happens. Each element
                // examined is cast to MoleculeInterface, so a different element type before the
                // match raises ClassCastException.
                int i = 0;
                for (; i < molecules.size(); i++) {
                    MoleculeIterators.MoleculeInterface mi = (MoleculeIterators.MoleculeInterface) molecules.get(i);
                    if (mi instanceof PolymerVisualizer) {
                        pm.setPropertyColorObject(((PolymerVisualizer)mi).getRainbowPalette());
                        break;
                    }
                }
                if (i == molecules.size()) {
                    System.out.println("Rainbow palette not found.");
                    break;
                }
                // Unlike the Colors mappers, the palette mapper takes a double, so the palette
                // found above is used as the target object.
                pm.setPropertyColorMapperMethod(Palette.class.getMethod("getByteColor", new Class[]{double.class}));
                pm.doMapping(surface, values);
                break;
            }
        }
    }

    /**
     * Sets the radius for everything in one place.
     *
     * @param mode DISTANCE_FROM_VDW | DISTANCE_FROM_VDW_EXTENDED | DISTANCE_CONSTANT
     */
    public void setEnrtyRadiusMode(int mode) {
        // The mode goes to both entries and values so they use the same radius, and the entries
        // are marked for rebuilding.
        entries.setEnrtyRadiusMode(mode);
        values.setDistanceRadiusMode(mode);
        recomputeEntriesIsNecessary = true;
    }

    /**
     * Sets the radius for everything in one place.
     *
     * @param angstrom
     */
    public void setAtomRadiusExtension(float angstrom) {
        entries.setAtomRadiusExtension(angstrom);
        values.setDistanceRadiusExtension(angstrom);
        recomputeEntriesIsNecessary = true;
    }

    /**
     * Sets the radius for everything in one place.
     *
     * @param angstrom
     */
    public void setConstantAtomRadius(float angstrom) {
        entries.setConstantAtomRadius(angstrom);
        values.setConstantDistanceRadius(angstrom);
        recomputeEntriesIsNecessary = true;
    }


    /**
     * Sets the radius for values.
     *
     * @param mode DISTANCE_FROM_VDW | DISTANCE_FROM_VDW_EXTENDED | DISTANCE_CONSTANT
     */
    public void setDistanceRadiusMode(int mode) {
        // The next three setters change only values, leave the entries untouched and do not mark
        // them stale.
        values.setDistanceRadiusMode(mode);
    }

    /**
     * Sets the radius for values.
     *
     * @param angstrom
     */
    public void setDistanceRadiusExtension(float angstrom) {
        values.setDistanceRadiusExtension(angstrom);
    }

    /**
     * Sets the radius for values.
     *
     * @param angstrom
     */
    public void setConstantDistanceRadius(float angstrom) {
        values.setConstantDistanceRadius(angstrom);
    }

    /**
     * Set the type of the property values decrement method.
     *
     * @param decreaseID
     */
    public void setPropertyValueDecreasement(int decreaseID) {
        values.setPropertyValueDecreasement(decreaseID);
    }

    /**
     * Sets the reciprocal constant of the values.
     *
     * @param c
     */
    public void setReciprocalConstant(double c) {
        values.setReciprocalConstant(c);
    }

    /**
     * Sets the type of the grid "fill" method.
     *
     * @param weightMode
     */
    public void setWeightMode(int weightMode) {
        // doColoring(int) replaces this setting with DISTANCE_WEIGHTED for all built-in mappings.
        values.setWeightMode(weightMode);
    }

    /**
     * Set homogeneous parette color.
     *
     * @param colors [][r,g,b]
     */
    public void setHomogeneousPaletteColors(byte[][] colors) {
        pm.setHomogeneousPaletteColors(colors);
    }

    /**
     * The static palette helpers delegate to ColorPaletteUtil and need no instance.
     */
    public static String[] getBuiltInPalettes() {
        return ColorPaletteUtil.getBuiltInPalettes();
    }

    public static byte[][] getBuiltInPalette(int palette) {
        return ColorPaletteUtil.getBuiltInPalette(palette);
    }

    public static byte[][] getBuiltInPalette(Object palette) {
        return ColorPaletteUtil.getBuiltInPalette(palette);
    }

    /**
     * The getters read from values, while setMinimumValue and setMaximumValue write to the mapper,
     * so each pair addresses a different stage.
     */
    public double getMinimumValue() {
        return values.getMinimumValue();
    }

    public double getMaximumValue() {
        return values.getMaximumValue();
    }
    
    public void setMinimumValue(double min) {
        pm.setMinimumValue(min);
    }

    public void setMaximumValue(double max) {
        pm.setMaximumValue(max);
    }
   
    public void setLowerCutoffValue(double min) {
        pm.getBuiltInPalette().setLowerCutoff(min);
    }

    public void setUpperCutoffValue(double max) {
        pm.getBuiltInPalette().setUpperCutoff(max);
    }
    
    public void setSmoothColoringToCutoffValues(boolean b) {
        // Returns without effect when the mapper has no built-in palette.
        if (pm.getBuiltInPalette() == null)
            return;
        pm.getBuiltInPalette().smoothColorToCutoffValues(b);
    }

    public void updateColors() throws Exception {
        // Reruns only the mapping stage on the current values, so changes to the palette, range or
        // cutoffs take effect without recomputing entries or values.
        pm.doMapping(surface, values);
    }
    
}
