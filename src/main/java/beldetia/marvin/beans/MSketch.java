package beldetia.marvin.beans;

import java.io.Serializable;

/**
 * Serializable wrapper of an editor pane, written and read by the editor's --serialize and
 * --deserialize options.
 */
public class MSketch implements Serializable {
    private static final long serialVersionUID = 1L;

    private final MSketchPane pane;

    public MSketch(MSketchPane pane) {
        this.pane = pane;
    }

    public MSketchPane getMSketchPane() {
        return pane;
    }
}
