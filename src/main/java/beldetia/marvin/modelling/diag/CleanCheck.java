/*
 * Collects a builder's per-fragment decisions as text lines plus counters. Each merge or report
 * call appends one line to entries; the triangulation, ring closure, optimisation and selection
 * calls also update a counter. print replays the lines to standard error and renderToHTML replays
 * them into a debugPrintout, while Evaluation prints the counters.
 */
package beldetia.marvin.modelling.diag;

import beldetia.marvin.modelling.build.FragmentAtomFuseItem;
import beldetia.marvin.modelling.build.FragmentAtomFuseStore;
import beldetia.marvin.modelling.build.FragmentStore;
import beldetia.marvin.modelling.debug.debugPrintout;

import java.io.Serializable;
import java.util.Vector;

/** Build diagnostics of the [paramlog] option. */
public class CleanCheck {
    /**
     * Log of the builder's decisions for one fragment: per fuse step, how many candidates were
     * finalised by triangulation, by ring closure (RICT) and by optimisation, and which were
     * selected.
     */
    public static class BuildParamLog implements Serializable {
        private static final long serialVersionUID = 1L;
        private final int atoms;
        /**
         * Log lines in call order; every element is a String, as renderToHTML casts it.
         */
        private final Vector entries = new Vector();
        /**
         * triang, rict and opt count calls, while selected adds up the n of each selection step.
         */
        private int triang = 0, rict = 0, opt = 0, selected = 0;

        public BuildParamLog(int atoms) {
            this.atoms = atoms;
        }

        private void log(String s) {
            entries.add(s);
        }

        public void initFromFragmentStore(int fcno, FragmentStore store) {
            log("step " + fcno + ": start, " + store.multi + " conformer slots");
        }

        public void mergeAtomPlaceTriangFinalization(int fcno, int conf, int finalNo) {
            triang++;
            log("step " + fcno + ": conformer " + conf + " triangulated as final " + finalNo);
        }

        public void mergeAtomRICTFinalization(int fcno, int conf, int finalNo,
                                              FragmentAtomFuseItem.RICTdesc d) {
            rict++;
            log("step " + fcno + ": conformer " + conf + " ring-closed as final " + finalNo
                    + " in " + d.steps + " steps");
        }

        public int mergeOptimizationStep(int fcno, int atom, int finalNo,
                                         FragmentAtomFuseStore.FinalDescriptor fd) {
            opt++;
            log("step " + fcno + ": final " + atom + " optimised into " + finalNo);
            // Returns the 0-based index of the line just logged.
            return entries.size() - 1;
        }

        public void reportOptimizedFinalDescriptor(int id, FragmentAtomFuseStore.FinalDescriptor fd) {
            log("optimisation " + id + ": energy " + fd.dreidingE + " stereo ok " + fd.stereoOK
                    + " steps " + fd.optSteps);
        }

        public void mergeSelASelC(int fcno, FragmentAtomFuseStore store, int n, int[] sela, int[] selc) {
            selected += n;
            log("step " + fcno + ": " + n + " candidates selected");
        }

        public void print() {
            for (int i = 0; i < entries.size(); i++) {
                System.err.println(entries.get(i));
            }
        }

        /**
         * Each call returns a new view that reads the counters when printout runs, not when it is
         * created.
         */
        public Evaluation evalParamLog() {
            return new Evaluation();
        }

        public void renderToHTML(debugPrintout d) {
            for (int i = 0; i < entries.size(); i++) {
                // Writes nothing unless d was initialised with a positive debug level.
                d.println((String) entries.get(i));
            }
        }

        /** Totals of one log. */
        public class Evaluation {
            public void printout() {
                System.err.println("Atoms: " + atoms + " triangulated: " + triang + " ring closed: "
                        + rict + " optimised: " + opt + " selected: " + selected);
            }
        }
    }
}
