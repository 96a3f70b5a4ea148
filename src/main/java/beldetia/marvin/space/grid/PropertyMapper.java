/*
 * Colours a surface's vertices by calling a reflective mapper method on a mapper object, one RGB
 * byte triple per vertex. The palette setters install a Palette as that object, with its
 * getByteColor(double) as the method. setPropertyColorMapperMethod and setPropertyColorObject
 * replace the method and object separately, so a caller must set both. doMapping needs a mapper
 * first. It fits the built-in palette's range, colours every vertex, then switches the surface to
 * vertex colouring.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.space.ProgressBarInterface;
import beldetia.marvin.space.SurfaceComponent;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.ColorPaletteUtil;

import java.lang.reflect.Method;

/**
 * Turns vertex values into vertex colours through a colour mapper method. A mapper taking a double
 * (a palette's getByteColor) colours the vertex value; a mapper taking an int (a category colour
 * such as an element colour) colours each atom of the vertex and mixes those colours by the atoms'
 * weights. The built-in palette spans the values' range unless a minimum or maximum was set.
 */
public class PropertyMapper {
    private Palette builtInPalette;
    private Method mapper;
    private Object mapperObject;
    /**
     * These bounds are used only while their matching flag is set; reset clears the flags but
     * keeps the old numbers.
     */
    private double minimum, maximum;
    private boolean minimumSet, maximumSet;
    private Progress progress = new Progress();

    public void setProgressBar(ProgressBarInterface pbi, int from, int to) {
        progress.set(pbi, from, to);
    }

    public void reset() {
        builtInPalette = null;
        mapper = null;
        mapperObject = null;
        minimumSet = maximumSet = false;
    }

    public void setBuiltInPropertyColorMapperMethod(int paletteId, boolean smooth) throws Exception {
        setPalette(new Palette(ColorPaletteUtil.getBuiltInPalette(paletteId)), smooth);
    }

    /** A palette of the given colours at equal distances. */
    public void setHomogeneousPaletteColors(byte[][] colors) {
        // getMethod throws a checked exception, which is rethrown unchecked here so callers need
        // no throws clause.
        try {
            setPalette(new Palette(colors), true);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    private void setPalette(Palette p, boolean smooth) throws NoSuchMethodException {
        builtInPalette = p;
        p.smoothColorToCutoffValues(smooth);
        mapperObject = p;
        mapper = Palette.class.getMethod("getByteColor", new Class[] {double.class});
    }

    /** Keeps the range and cut-offs of the palette, changes its colours. */
    public void changePaletteColors(int paletteId) {
        // Without a built-in palette this does nothing, even when a custom mapper object is in
        // use.
        if (builtInPalette != null)
            builtInPalette.setColors(ColorPaletteUtil.getBuiltInPalette(paletteId));
    }

    public Palette getBuiltInPalette() {
        return builtInPalette;
    }

    public void setPropertyColorMapperRange(double start, double end) {
        setMinimumValue(start);
        setMaximumValue(end);
    }

    public void setMinimumValue(double min) {
        minimum = min;
        minimumSet = true;
    }

    public void setMaximumValue(double max) {
        maximum = max;
        maximumSet = true;
    }

    public void setPropertyColorMapperMethod(Method m) {
        mapper = m;
    }

    public void setPropertyColorObject(Object o) {
        mapperObject = o;
    }

    public void doMapping(SurfaceComponent surface, WeightedValues values) throws Exception {
        // The range is set only while the mapper object is still the built-in palette. With a
        // minimum of -1 set and no maximum, values spanning 0..5 give the range -1..5.
        if (mapperObject == builtInPalette && builtInPalette != null)
            builtInPalette.setRange(minimumSet ? minimum : values.getMinimumValue(),
                    maximumSet ? maximum : values.getMaximumValue());
        // An int first parameter selects per-atom colouring, but only when the values carry
        // per-vertex atom lists; otherwise each vertex's own value is mapped.
        boolean perAtom = mapper.getParameterTypes()[0] == int.class && values.entryAtoms != null;
        int nv = values.vertexValues.length;
        byte[] colors = new byte[3 * nv];
        byte[] base = surface.getByteColor();
        for (int i = 0; i < nv; i++) {
            float[] c = new float[3];
            if (perAtom) {
                int[] at = values.entryAtoms[i];
                float[] w = values.entryWeights[i];
                boolean any = false;
                for (int q = 0; q < at.length; q++)
                    if (w[q] > 0) {
                        any = true;
                        // The atom value is truncated to an int category, so 6.0 becomes 6.
                        byte[] ac = (byte[]) mapper.invoke(mapperObject, new Object[] {new Integer((int) values.atomValues[at[q]])});
                        for (int d = 0; d < 3; d++)
                            c[d] += w[q] * (ac[d] & 0xff);
                    }
                // A vertex with no positively weighted atom keeps the surface's base colour.
                if (!any)
                    for (int d = 0; d < 3; d++)
                        c[d] = base[d];
            } else if (!Double.isNaN(values.vertexValues[i])) {
                byte[] vc = (byte[]) mapper.invoke(mapperObject, new Object[] {new Double(values.vertexValues[i])});
                for (int d = 0; d < 3; d++)
                    c[d] = vc[d];
            } else {
                for (int d = 0; d < 3; d++)
                    c[d] = base[d];
            }
            // Palette bytes were copied signed into c, so rounding and casting back restores the
            // same bit pattern.
            for (int d = 0; d < 3; d++)
                colors[3 * i + d] = (byte) Math.round(c[d]);
            // Progress is reported once every 1024 vertices, starting at vertex 0.
            if ((i & 1023) == 0)
                progress.report((double) i / nv);
        }
        surface.setVertexColors(colors);
        surface.coloring(true);
        progress.report(1);
    }
}
