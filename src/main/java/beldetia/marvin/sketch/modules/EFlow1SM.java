package beldetia.marvin.sketch.modules;

import beldetia.struc.graphics.MPolyline;

/**
 * Electron flow arrow mode for a single electron. The arrows are drawn like those of
 * EFlowSM but with a head of half the width.
 */
public class EFlow1SM extends EFlowSM {
    private static final long serialVersionUID = 1L;

    public EFlow1SM() {
        this(0);
    }

    public EFlow1SM(String name) {
        this(0);
    }

    public EFlow1SM(int var) {
        super(var);
        getPolyline().setArrowWidth(MPolyline.HEAD, 0.25);
    }

    public EFlow1SM(EFlow1SM sm) {
        super(sm);
    }

    public Object clone() {
        return new EFlow1SM(this);
    }
}
