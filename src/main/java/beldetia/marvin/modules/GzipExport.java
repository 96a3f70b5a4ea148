/*
 * Wraps another export module and gzips its output in memory. open picks the inner format from the
 * filename options, creates the gzip stream and writes the inner module's header into it. Each
 * convert writes one molecule and returns the compressed bytes produced so far, and close writes
 * the trailer and finishes the stream. The byte arrays from convert and close, joined in order,
 * make up one gzip stream, so calls must go open, convert, close.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Wraps a MolExportModule, and stores its output in a gzipped byte array
 */
public class GzipExport extends MolExportModule {


    /**
     * Inner module chosen in open; if it could not be loaded it stays null and convert returns
     * null.
     */
    private MolExportModule exporter;
    /**
     * Collects compressed output and is drained by convert and close, so each byte is returned
     * once.
     */
    private ByteArrayOutputStream byteArrayOutputStream;
    private GZIPOutputStream gzipOutputStream;

    /**
     * Text after the first colon holds the options: an optional leading digit is taken as a level,
     * and the part up to the next colon names the inner format, which defaults to "Mol". For
     * "x:5F:o" the format is "F", and the inner module is opened with "F:o".
     */
    public Object open(String filename, MPropertyContainer info) throws IllegalArgumentException {
        String format = "Mol";
        int colon = (filename!=null?filename.indexOf((int) ':'):-1);
        String gzipOpts = (colon >= 0 ?filename.substring(colon+1):"");
        int level = '9';
        if (colon >= 0) { // ugly parsing of gzip and other exporter compression&format options
            if (gzipOpts.length() > 0) {
                char c = gzipOpts.charAt(0);
                if (c >= '0' && c <= '9') {
                    level = c - '0';
                    gzipOpts = gzipOpts.substring(1);
                }
            }
            colon = gzipOpts.indexOf((int) ':');
            format = (colon >= 0) ?gzipOpts.substring(0, colon):gzipOpts;
        }
        byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
        } catch (IOException ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        exporter = loadMarvinModule(format);
        if (exporter != null) {
            Object result = exporter.open(gzipOpts, info);
            if (result != null) {
                byte[] bytes;
                // String results are encoded with the platform default charset; any other result
                // must be a byte array.
                if (result instanceof String) {
                    bytes = ((String)result).getBytes();
                } else {
                    bytes  = (byte[])result;
                }
                try {
                    gzipOutputStream.write(bytes);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    System.exit(1);
                }
            }
        }
        return null;
    }

    public Object convert(Molecule mol) throws MolExportException {
        if (exporter == null) {
            return null;
        }
        Object result = exporter.convert(mol);
        byte[] bytes;
        if (result instanceof String) {
            bytes = ((String)result).getBytes();
        } else {
            bytes  = (byte[]) result;
        }
        try {
            gzipOutputStream.write(bytes); // this call uses binary data, and no character encoding/decoding is needed, as the name suggests
        } catch (Exception ex) {
            return null;
        }
        // The buffer may hold little or nothing, since the deflater keeps data until more input
        // arrives or the stream closes.
        byte[] ret = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.reset();
        return ret;
    }

    /**
     * Writes the inner module's trailer, finishes the gzip stream and returns what remains, or
     * null if nothing does; I/O errors become a MolExportException carrying only the message.
     */
    public Object close() throws MolExportException {
        Object result = exporter != null ? exporter.close() : null;
        try {
            if (result != null) {
                byte[] bytes;
                if (result instanceof String) {
                    bytes = ((String)result).getBytes();
                } else {
                    bytes  = (byte[])result;
                }
                gzipOutputStream.write(bytes);
            }
            gzipOutputStream.close();
        } catch (IOException ex) {
            throw new MolExportException(ex.getMessage());
        }
        byte[] ret = null;
        if (byteArrayOutputStream.size() != 0) {
            ret = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.reset();
        }
        return ret;
    }
}
