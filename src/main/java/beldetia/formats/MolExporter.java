package beldetia.formats;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes molecules to a stream in a given format, through the export module of the format.
 * The header of the format is written when the exporter is created, the footer by close().
 */
public class MolExporter {

    private final OutputStream os;
    private final MolExportModule module;
    private final boolean strict;
    private final String encoding;
    private final String format;

    /**
     * @param os      output stream
     * @param fmtopts format and export options, "format" or "format:options"
     */
    public MolExporter(OutputStream os, String fmtopts) throws IOException {
        this(os, fmtopts, true, null, null);
    }

    /**
     * @param os       output stream
     * @param fmtopts  format and export options, "format" or "format:options"
     * @param strict   if false, a molecule that cannot be converted is left out of the output
     *                 instead of throwing MolExportException
     * @param fields   SDfile fields to be written after the structure (SMILES family), or null
     * @param encoding character encoding of the text output, null for the platform default
     * @throws MolExportException if there is no module for the format
     * @throws IllegalArgumentException if an option is invalid
     */
    public MolExporter(OutputStream os, String fmtopts, boolean strict, String[] fields, String encoding)
            throws IOException {
        this.os = os;
        this.strict = strict;
        this.encoding = encoding;
        int colon = fmtopts.indexOf(':');
        format = colon < 0 ? fmtopts : fmtopts.substring(0, colon);
        module = MolExportModule.loadMarvinModule(fmtopts);
        if (module == null) {
            throw new MolExportException("Cannot export in unknown format \"" + fmtopts + "\"");
        }
        if (fields != null && fields.length > 0) {
            int c = fmtopts.indexOf(':');
            String f = (c < 0 ? fmtopts : fmtopts.substring(0, c)).toLowerCase();
            if (f.matches("(cx)?sm(ile|art)s")) {
                StringBuffer sb = new StringBuffer(fmtopts);
                sb.append(c < 0 ? ":T" : ",T");
                for (int i = 0; i < fields.length; i++) {
                    sb.append(i > 0 ? ":" : "").append(fields[i]);
                }
                fmtopts = sb.toString();
            }
        }
        output(module.open(fmtopts));
    }

    /**
     * Writes a molecule.
     * @throws MolExportException if the molecule cannot be written in this format (strict mode)
     */
    public void write(Molecule mol) throws IOException {
        Object o;
        try {
            o = module.convert(mol);
        } catch (MolExportException ex) {
            if (strict) {
                throw ex;
            }
            return;
        }
        output(o);
    }

    /**
     * Writes the footer of the format and flushes the stream. The stream is not closed.
     */
    public void close() throws IOException {
        output(module.close());
        os.flush();
    }

    /** The output format name, without options. */
    public String getFormat() {
        return format;
    }

    /** True if molecules without coordinates should be cleaned before writing. */
    public boolean isCleanable() {
        return module.isCleanable();
    }

    private void output(Object o) throws IOException {
        if (o instanceof byte[]) {
            os.write((byte[]) o);
        } else if (o != null) {
            String s = o.toString();
            os.write(encoding != null ? s.getBytes(encoding) : s.getBytes());
        }
    }
}
