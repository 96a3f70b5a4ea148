package beldetia.marvin.calculations;

import beldetia.formats.MolExporter;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class IUPACNamingPluginOutput extends CalculatorPluginOutput {
    protected MolExporter exporter = null;
    private String stream = null;

    public void setParameters(Properties props) throws PluginException {
        super.setParameters(props);
        // Streaming is on only for the exact, case-sensitive value "true".
        stream = props.getProperty("stream", "false");
    }

    public boolean isMolecular() {
        return stream.equals("true");
    }

    public void setOutputStream(OutputStream output) throws IOException {
        if (stream.equals("true")){
            // Only the first result type chooses the export format. If it matches neither type,
            // exporter stays null.
            if (getPlugin().getResultTypes()[0].equals("traditional")) {
                exporter = new MolExporter(output, "name:t");
            } else if (getPlugin().getResultTypes()[0].equals("preferred")) {
                exporter = new MolExporter(output, "name");
            }
        }
    }

    public void close() throws IOException {
        // exporter is null when streaming is off.
        if (exporter != null) {
            exporter.close();
        }
    }

    /**
     * Writes the molecule with the name exporter, cleaning it first if it
     * has no coordinates. On a write error an empty molecule is written
     * and a <code>PluginException</code> is thrown.
     * @param mol a <code>Molecule</code> parameter.
     */
    protected void exportMolecule(Molecule mol) throws PluginException {
        // A molecule without coordinates (dimension 0) is cleaned in 2D before writing when the
        // format allows cleaning.
        if (exporter.isCleanable() && mol.getDim() == 0){
            mol.clean(2, null);
        }
        try {
            exporter.write(mol);
        } catch (IOException ioe) {
            try {
                // An empty molecule is written so this input still gets an output record. The
                // original write error is reported whether or not that write succeeds.
                exporter.write(new Molecule());
                throw new PluginException(ioe);
            } catch (IOException ioe2) {
                throw new PluginException(ioe);
            }
        }
    }

     /**
     * If streaming is off, returns the results of all result types joined
     * by the separator; otherwise exports the molecule and returns an empty
     * string.
     * @param mol a <code>Molecule</code> parameter.
     * @return a <code>String</code> value.
     */
    public String getResult(Molecule mol) throws PluginException {
        if (!stream.equals("true")) {
            // In non-stream mode each molecule is set on the plugin, and the results of all types
            // are joined by the separator.
            plugin.setMolecule(mol);
            StringBuffer sb = new StringBuffer();
            Object[] resultTypes = plugin.getResultTypes();
            for (int i = 0; i < resultTypes.length; i++) {
                if (i > 0) {
                    sb.append(separator);
                }
                sb.append(getResults(resultTypes[i]));
            }
            return new String(sb);
        }
        exportMolecule(mol);
        return "";
    }
}
