/*
 * Turns the images of a Hashtable request into encoded bytes and delivers them. modfunc stores the
 * panel and format in fields, export encodes each image with one export module, and then save
 * writes files picked in a file dialog, or post sends each image to the panel's image save URL.
 * The fields must be set before export, save or post runs, because all three read them. Any
 * exception is reported through the panel's error method rather than thrown.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.ImageExport;
import beldetia.marvin.util.MarvinModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Writes the images painted for "Save Image": encodes them with the export module of the format
 * and saves them in a file chosen by the user (an animation in numbered files), or, for the
 * "post" task, sends them to the panel's image save URL.
 * modfunc argument: a Hashtable with "molPanel", "format", "task" ("save" or "post"),
 * "images" and optionally "exportModule".
 */
public class Export2dImage extends MarvinModule {
    protected MolPanel molPanel;
    protected String format;

    public Object modfunc(Object arg) {
        Hashtable t = (Hashtable) arg;
        molPanel = (MolPanel) t.get("molPanel");
        format = (String) t.get("format");
        try {
            byte[][] data = export(t);
            if ("post".equals(t.get("task"))) {
                post(data);
            } else {
                save(data);
            }
        } catch (Exception e) {
            molPanel.error("Cannot export the image in " + format + " format", e);
        }
        return null;
    }

    /** Encodes the images. */
    protected byte[][] export(Hashtable t) throws Exception {
        Object[] images = (Object[]) t.get("images");
        Object m = t.get("exportModule");
        // Without a supplied ImageExport, the module name is built from the format with its first
        // letter upper-cased and the rest lower-cased, so "png" loads "PngExport".
        if (!(m instanceof ImageExport)) {
            m = MarvinModule.load(format.substring(0, 1).toUpperCase()
                                  + format.substring(1).toLowerCase() + "Export", molPanel);
        }
        byte[][] data = new byte[images.length][];
        for (int i = 0; i < images.length; i++) {
            data[i] = ((ImageExport) m).doExportImage(images[i], null);
        }
        return data;
    }

    private String getExtension() {
        // "jpeg" maps to "jpg" and "msbmp" maps to "bmp"; any other format is used as its own
        // extension.
        return format.equals("jpeg") ? "jpg" : format.equals("msbmp") ? "bmp" : format;
    }

    private void save(byte[][] data) throws IOException {
        String ext = getExtension();
        JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
        chooser.setSelectedFile(new File("image." + ext));
        File file;
        // The dialog opens again while the chosen file exists and the user declines to overwrite
        // it; cancelling returns without writing anything.
        do {
            if (chooser.showSaveDialog(molPanel) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            file = chooser.getSelectedFile();
            // A name without a dot gets the format extension, so "pic" becomes "pic.png"; this
            // also guarantees that the dot used below exists.
            if (file.getName().indexOf('.') < 0) {
                file = new File(file.getPath() + "." + ext);
            }
        } while (file.exists() && JOptionPane.showConfirmDialog(molPanel,
                "Overwrite " + file.getName() + "?", "File exists",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION);
        String path = file.getPath();
        int dot = path.lastIndexOf('.');
        for (int i = 0; i < data.length; i++) {
            // Several images get a 1-based number before the last dot, so "anim.gif" becomes
            // "anim1.gif", "anim2.gif" and so on; only the unnumbered name was checked for
            // overwriting.
            File f = data.length == 1 ? file
                     : new File(path.substring(0, dot) + (i + 1) + path.substring(dot));
            OutputStream os = new FileOutputStream(f);
            try {
                os.write(data[i]);
            } finally {
                os.close();
            }
        }
    }

    private void post(byte[][] data) throws IOException {
        URL url = molPanel.getImageSaveURL();
        for (int i = 0; i < data.length; i++) {
            // Each image goes in its own POST request, and the filename header numbers them from
            // 1, for example "image2.png".
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.setRequestProperty("Content-Disposition",
                                 "attachment; filename=\"image" + (i + 1) + "." + getExtension() + "\"");
            OutputStream os = c.getOutputStream();
            try {
                os.write(data[i]);
            } finally {
                os.close();
            }
            // Reading the response code completes the request; a status of 400 or above stops the
            // remaining images with an IOException.
            if (c.getResponseCode() >= 400) {
                throw new IOException(url + ": " + c.getResponseMessage());
            }
        }
    }
}
