/*
 * Reads RasMol-style scripts into command lines and applies them to the painter of one viewer
 * cell. modfunc picks the action from the argument's type, and its arguments must come in order.
 * read needs baseURL and the script Vector. run needs the Vector, the index and the panel, because
 * it passes the index to the "rasmol_load", "rasmol_zap", "rasmol_getCenter" and "rasmol_repaint"
 * callbacks, through which the panel supplies and replaces the cell's molecules.
 */
package beldetia.marvin.view.modules;

import beldetia.formats.MolImporter;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Runs RasMol scripts in a viewer cell. Reading a script (from a loader): modfunc with the base
 * URL, then the command Vector, then the script's InputStream, which fills the Vector with the
 * command lines, "load" file names made absolute. Running it: modfunc with the Vector, the
 * Integer cell index, the panel and finally the cell's MolPainter, which executes the commands;
 * errors are returned as a Throwable.
 * <p>
 * Commands: <code>load [format] file</code>, <code>zap</code>, <code>reset</code>,
 * <code>rotate x|y|z degrees</code>, <code>translate x|y|z value</code> (-100..100, in percent of
 * the cell), <code>zoom percent</code>, <code>echo text</code>, <code>exit</code>; lines starting
 * with # are comments.
 */
public class RasMolScripter extends MarvinModule {
    private URL baseURL;
    private Vector script;
    private Integer index;
    private CallbackIface panel;

    public Object modfunc(Object arg) {
        try {
            if (arg instanceof URL) {
                baseURL = (URL) arg;
            } else if (arg instanceof Vector) {
                script = (Vector) arg;
            } else if (arg instanceof InputStream) {
                read((InputStream) arg);
            } else if (arg instanceof Integer) {
                index = (Integer) arg;
            } else if (arg instanceof MolPainter) {
                run((MolPainter) arg);
            } else if (arg instanceof CallbackIface) {
                panel = (CallbackIface) arg;
            }
        } catch (Exception e) {
            // Any exception from read or run ends up here, so a script stops at its first failing
            // command and the final repaint callback is skipped.
            return e;
        }
        return null;
    }

    private void read(InputStream is) throws Exception {
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        String line;
        while ((line = r.readLine()) != null) {
            line = line.trim();
            // Blank and comment lines are dropped here, so every line this method adds has a first
            // word for run to read.
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] w = words(line);
            if (w[0].equalsIgnoreCase("load")) {
                // The file is the last word; a middle word is kept as the format. "load pdb a.pdb"
                // is resolved against the base URL's directory, and without a base URL it becomes
                // a "file:" URL.
                String file = w[w.length - 1];
                URL u = baseURL != null ? new URL(baseURL, file) : new URL("file:" + file);
                line = (w.length > 2 ? "load " + w[1] + " " : "load ") + u;
            }
            script.addElement(line);
        }
    }

    private static String[] words(String line) {
        StringTokenizer st = new StringTokenizer(line);
        String[] w = new String[st.countTokens()];
        for (int i = 0; i < w.length; i++) {
            w[i] = st.nextToken();
        }
        return w;
    }

    private void run(MolPainter painter) throws Exception {
        for (int i = 0; i < script.size(); i++) {
            String[] w = words((String) script.elementAt(i));
            String cmd = w[0].toLowerCase();
            // Stops reading commands, but the loop exit still reaches the repaint callback below.
            if (cmd.equals("exit") || cmd.equals("quit")) {
                break;
            } else if (cmd.equals("load")) {
                load(w);
            } else if (cmd.equals("zap")) {
                panel.callback("rasmol_zap", new Object[] {index});
            } else if (cmd.equals("reset")) {
                painter.setIdentityTransform();
            } else if (cmd.equals("echo")) {
                // Prints the raw line after its first five characters ("echo "), so the text's
                // spacing is kept.
                String s = (String) script.elementAt(i);
                System.out.println(s.length() > 5 ? s.substring(5) : "");
            } else if (cmd.equals("rotate") || cmd.equals("translate") || cmd.equals("zoom")) {
                transform(painter, cmd, w);
            } else {
                // An unknown command throws, which modfunc returns; the commands before it have
                // already taken effect.
                throw new IllegalArgumentException("Unrecognised command: " + w[0]);
            }
        }
        panel.callback("rasmol_repaint", new Object[] {index});
    }

    private void load(String[] w) throws Exception {
        URL u = new URL(w[w.length - 1]);
        InputStream is = u.openStream();
        Vector mols = new Vector();
        try {
            // With three or more words, w[1] is the format. The stream is closed in finally, even
            // when the import fails.
            MolImporter mi = w.length > 2 ? new MolImporter(is, w[1]) : new MolImporter(is);
            Molecule m;
            while ((m = mi.read()) != null) {
                mols.addElement(m);
            }
        } finally {
            is.close();
        }
        Molecule[] ms = new Molecule[mols.size()];
        mols.copyInto(ms);
        panel.callback("rasmol_load", new Object[] {index, ms});
    }

    private void transform(MolPainter painter, String cmd, String[] w) {
        // The value is always the last word; "zoom 150" multiplies the current scale by 1.5.
        double v = Double.parseDouble(w[w.length - 1]);
        CTransform3D t = new CTransform3D();
        if (cmd.equals("zoom")) {
            CTransform3D rt = painter.getRTransform();
            rt.setScale(rt.getScale() * v / 100);
            painter.setRTransform(rt);
            return;
        }
        // Without an axis word ("rotate 90"), the y axis is used.
        char axis = w.length > 2 ? Character.toLowerCase(w[1].charAt(0)) : 'y';
        if (cmd.equals("rotate")) {
            // Builds a unit vector along the chosen axis and converts degrees to radians.
            t.setRotation(axis == 'x' ? 1 : 0, axis == 'y' ? 1 : 0, axis == 'z' ? 1 : 0,
                          v * Math.PI / 180);
            DPoint3 c = new DPoint3();
            // The panel fills c with the molecule centre, which is then mapped through the current
            // rotation so that the turn happens about the centre as displayed.
            panel.callback("rasmol_getCenter", new Object[] {index, c});
            painter.getRTransform().transform(c);
            t.setRotationCenter(c);
        } else {
            // Percent of the image width in model units: "translate x 50" with width 400 and scale
            // 20 gives 0.5*400/20 = 10.
            double d = v / 100 * painter.getImageSize().width / painter.getScale();
            t.setTranslation(axis == 'x' ? d : 0, axis == 'y' ? d : 0, axis == 'z' ? d : 0);
        }
        painter.transform(t, false);
    }
}
