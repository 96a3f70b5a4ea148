package beldetia.marvin.common.swing.modules;

import beldetia.marvin.util.MolExportModule;
import beldetia.struc.Molecule;

import java.util.Hashtable;

/**
 * Writes a POV-Ray scene of a molecule for "Save Image" in POV format, as
 * {@link Export2dImage} writes the 2D images. The Hashtable holds "molecule" instead of "images".
 */
public class ExportPovImage extends Export2dImage {

    protected byte[][] export(Hashtable t) throws Exception {
        Object m = t.get("exportModule");
        MolExportModule pov = m instanceof MolExportModule ? (MolExportModule) m
                              : MolExportModule.loadMarvinModule("pov");
        StringBuffer sb = new StringBuffer();
        Object o = pov.open("pov");
        if (o != null) {
            sb.append(o);
        }
        sb.append(pov.convert((Molecule) t.get("molecule")));
        o = pov.close();
        if (o != null) {
            sb.append(o);
        }
        return new byte[][] {sb.toString().getBytes("UTF-8")};
    }
}
