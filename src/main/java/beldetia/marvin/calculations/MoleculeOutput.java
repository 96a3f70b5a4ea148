package beldetia.marvin.calculations;

import beldetia.formats.MolExporter;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Output of plugins whose results are structures: when the first result type is "structure" or
 * "structures", the structures are written to the output stream in the format given by the
 * "format" parameter (default: sdf) instead of a table.
 */
public class MoleculeOutput extends CalculatorPluginOutput {

    protected MolExporter exporter = null;
    protected String format = null;

    public void setParameters(Properties p) throws PluginException {
        super.setParameters(p);
        format = p.getProperty("format");
    }

    public boolean isMolecular() {
        String t = plugin.getResultTypes()[0].toString();
        return t.equalsIgnoreCase("structure") || t.equalsIgnoreCase("structures");
    }

    public void setOutputStream(OutputStream os) throws IOException {
        if (isMolecular()) {
            exporter = new MolExporter(os, (format != null) ? format : "sdf");
        }
    }

    /** Writes a structure, cleaned in 2D first if it has no coordinates. */
    protected void exportMolecule(Molecule mol) throws PluginException {
        if (exporter.isCleanable() && mol.getDim() == 0) {
            mol.clean(2, null);
        }
        try {
            exporter.write(mol);
        } catch (IOException e) {
            throw new PluginException(e);
        }
    }

    public void close() throws IOException {
        if (exporter != null) {
            exporter.close();
        }
    }
}
