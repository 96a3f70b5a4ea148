package beldetia.marvin.modelling.md;

import java.io.PrintStream;

/** Debug switches of the MD code: bit 1 steps, 2 after-step state, 4 force field, 8 fatal notes. */
public class Debug {
    public static int debuglevel = 0;
    public static PrintStream debugstream = System.err;
}
