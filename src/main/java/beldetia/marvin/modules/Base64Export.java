/*
 * Collects the output of an inner export module in a byte buffer and returns it base64-encoded
 * only from close. open must run first, because it loads the inner module that convert and close
 * use. open and convert always return null.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * Wraps a MolExportModule and base64-encodes its output ("base64:X:Y": format X with options Y,
 * e.g. "base64:gzip:sdf"). The encoded text is written at close, in lines of 76 characters.
 */
public class Base64Export extends MolExportModule {
    private MolExportModule exporter;
    private ByteArrayOutputStream data = new ByteArrayOutputStream();

    public Object open(String fmtopts, MPropertyContainer info) throws IllegalArgumentException {
        // Everything after the first colon names the inner format; "sdf" comes from "x:sdf", and
        // "mol" is used when there is no colon or fmtopts is null.
        int colon = (fmtopts != null) ? fmtopts.indexOf(':') : -1;
        String inner = (colon >= 0) ? fmtopts.substring(colon + 1) : "mol";
        exporter = loadMarvinModule(inner);
        if (exporter == null)
            throw new IllegalArgumentException("Unknown format for base64: " + inner);
        // Clears bytes left from an earlier export by this instance.
        data.reset();
        add(exporter.open(inner, info));
        return null;
    }

    public Object convert(Molecule mol) throws MolExportException {
        add(exporter.convert(mol));
        return null;
    }

    public Object close() throws MolExportException {
        add(exporter.close());
        // The MIME encoder breaks lines at 76 characters with CRLF.
        return Base64.getMimeEncoder().encodeToString(data.toByteArray()) + "\n";
    }

    private void add(Object result) {
        // Strings are converted with the platform default charset, and null adds nothing.
        if (result instanceof String)
            data.writeBytes(((String) result).getBytes());
        else if (result != null)
            data.writeBytes((byte[]) result);
    }
}
