package beldetia.marvin.space.monitor;

import beldetia.marvin.space.MoleculeComponent;

import java.awt.Color;

/**
 * Stand-in for the 3D scene engine's text label: either attached to an atom of a molecule
 * component, or placed at a fixed pixel position in its cell. GraphicScene draws it as a box.
 */
public class Label {
    /** Border modes: none, black, white, the text colour. */
    public static final int BORDER_NONE = 0, BORDER_BLACK = 1, BORDER_WHITE = 2, BORDER_FOREGROUND = 3;

    private final String text;
    private final MoleculeComponent molecule;
    private final int atom;
    private final float[] position;
    private Color background = Color.white;
    private Color foreground = Color.black;
    private int borderColorMode = BORDER_NONE;
    private boolean ignoreDrawProperties = false;

    public Label(String text, MoleculeComponent molecule, int atom) {
        this.text = text;
        this.molecule = molecule;
        this.atom = atom;
        this.position = null;
    }

    public Label(String text, float[] position) {
        this.text = text;
        this.molecule = null;
        this.atom = -1;
        this.position = position;
    }

    public String getText() {
        return text;
    }

    public MoleculeComponent getMoleculeComponent() {
        return molecule;
    }

    public int getAtom() {
        return atom;
    }

    /** The pixel position in the cell, or null for an atom label. */
    public float[] getPosition() {
        return position;
    }

    public void setBorderColorMode(int mode) {
        borderColorMode = mode;
    }

    public int getBorderColorMode() {
        return borderColorMode;
    }

    /** When set, the scene's Label.* settings leave this label's colours alone. */
    public void ignoreDrawProperties(boolean b) {
        ignoreDrawProperties = b;
    }

    public boolean isIgnoringDrawProperties() {
        return ignoreDrawProperties;
    }

    public void setBackgroundColor(Color c) {
        background = c;
    }

    public Color getBackgroundColor() {
        return background;
    }

    public void setForegroundColor(Color c) {
        foreground = c;
    }

    public Color getForegroundColor() {
        return foreground;
    }
}
