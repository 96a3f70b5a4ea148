package beldetia.marvin.common.modules;

import beldetia.marvin.util.MarvinModule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.List;

/**
 * Reads a structure from the flavors that the clipboard and drag and drop offer besides the
 * structure formats: a dropped file, a URI list or plain text.
 * modfunc: a Transferable gives an InputStream of the structure, or null.
 */
public class MolSelection2 extends MarvinModule {

    public Object modfunc(Object arg) {
        Transferable t = (Transferable) arg;
        try {
            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                List files = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
                if (!files.isEmpty()) {
                    return new FileInputStream((File) files.get(0));
                }
            }
            DataFlavor uris = new DataFlavor("text/uri-list;class=java.lang.String");
            if (t.isDataFlavorSupported(uris)) {
                String s = ((String) t.getTransferData(uris)).trim();
                int eol = s.indexOf('\n');
                return new URL(eol < 0 ? s : s.substring(0, eol).trim()).openStream();
            }
            if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                String s = (String) t.getTransferData(DataFlavor.stringFlavor);
                return new ByteArrayInputStream(s.getBytes("UTF-8"));
            }
        } catch (Exception e) {
            System.err.println("Cannot read transferred data: " + e.getMessage());
        }
        return null;
    }
}
