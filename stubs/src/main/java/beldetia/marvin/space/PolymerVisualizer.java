package beldetia.marvin.space;

import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.ColorPaletteUtil;

/**
 * Stand-in for the 3D scene engine's visualizer of a polymer chain. Its atoms carry residue numbers,
 * and its rainbow palette runs over them from the first residue to the last.
 */
public class PolymerVisualizer extends MacroMoleculeComponent.MoleculeVisualizer {
    protected int[] residueNumber = new int[0];

    public int getResidueNumber(int i) {
        return residueNumber[i];
    }

    public Palette getRainbowPalette() {
        Palette p = new Palette(ColorPaletteUtil.getBuiltInPalette("Rainbow"));
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int i = 0; i < residueNumber.length; i++) {
            lo = Math.min(lo, residueNumber[i]);
            hi = Math.max(hi, residueNumber[i]);
        }
        p.setRange(lo, hi);
        return p;
    }
}
