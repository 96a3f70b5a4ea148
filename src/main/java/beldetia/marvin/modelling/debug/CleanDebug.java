/*
 * Collects molfile texts in the order they are added and writes them to the trace log under one
 * nested heading, but only when the log prints.
 */
package beldetia.marvin.modelling.debug;

import java.util.Vector;

/** Trace-log helpers of the builder. */
public class CleanDebug {
    /** Collects molfile snapshots (e.g. optimisation states) and writes them as one list. */
    public static class MolAppletRecorder {
        private final String title;
        private final String label;
        private final Vector frames = new Vector();

        public MolAppletRecorder(String title, String label) {
            this.title = title;
            this.label = label;
        }

        public void add(String molfile) {
            frames.add(molfile);
        }

        public void placeButtonApplet(debugPrintout d) {
            if (d == null || !d.getWillPrint()) {
                return;
            }
            // The heading gives the title, the label and the frame count, and the matching
            // decLevel closes the nesting after the last frame.
            d.incLevel(title + " (" + label + ", " + frames.size() + " frames)");
            for (int i = 0; i < frames.size(); i++) {
                // Each frame is wrapped in PRE tags so its molfile line layout is kept in the log.
                d.print("<PRE>" + frames.get(i) + "</PRE>\n");
            }
            d.decLevel();
        }
    }
}
