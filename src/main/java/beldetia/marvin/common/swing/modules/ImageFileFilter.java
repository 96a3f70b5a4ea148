package beldetia.marvin.common.swing.modules;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * An image filter.
 */
public class ImageFileFilter extends FileFilter {

    /**
     * Accepted extensions with a leading dot, all lower case, matched against the lower-cased file
     * name.
     */
    private Vector exts;
    private String desc;
    private String format;
    private String extension;

    /**
     * Creates a filter for a specific image format.
     *
     * @param format image format
     */
    public ImageFileFilter(String format) {
        this.format = format;
        exts = new Vector();
        if (format.equals("png")) {
            desc = "Portable Network Graphics files";
            extension = "png";
        } else if (format.equals("gif")) {
            desc = "GIF files";
            extension = "gif";
        } else if (format.equals("jpeg")) {
            desc = "JPEG files";
            extension = "jpg";
            // Added before the common ".jpg" entry, so the description reads "JPEG files (*.jpeg
            // *.jpg)".
            exts.addElement(".jpeg");
        } else if (format.equals("msbmp")) {
            desc = "MS BMP files";
            extension = "bmp";
        } else if (format.equals("ppm")) {
            desc = "PPM piles";
            extension = "ppm";
        } else if (format.equals("pov")) {
            desc = "POVRay input files";
            extension = "pov";
        } else if (format.equals("svg")) {
            desc = "Scalable Vector Graphics";
            extension = "svg";
        } else if (format.equals("svgz")) {
            desc = "Scalable Vector Graphics (compressed)";
            extension = "svgz";
        } else if (format.equals("emf")) {
            desc = "Enhanced Meta File";
            extension = "emf";
        } else if (format.equals("pdf")) {
            desc = "Acrobat Portable Document Format";
            extension = "pdf";
        } else {
            // otherwise the extension is the format itself
            desc = format.toUpperCase() + " files";
            extension = format;
        }
        // Added last for every format, after any extra alias.
        exts.addElement("." + extension);

        // set up the description
        StringBuffer sb = new StringBuffer(desc);
        sb.append(" (");
        for (int i = 0; i < exts.size(); i++) {
            sb.append('*');
            sb.append((String) exts.elementAt(i));
            if (i < exts.size() - 1) {
                sb.append(' ');
            }
        }
        sb.append(')');
        desc = sb.toString();
    }

    /**
     * Whether the given file is accepted by this filter.
     *
     * @param file file to test
     */
    public boolean accept(File file) {
        if (file != null) {
            // Directories are accepted so the chooser can still navigate into them.
            if (file.isDirectory())
                return true;

            String path = file.getName().toLowerCase();
            for (int i = 0; i < exts.size(); i++) {
                String extension = (String) exts.elementAt(i);
                if (path.endsWith(extension) || extension.equals("*")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the filter description.
     *
     * @return filter description
     */
    public String getDescription() {
        return desc;
    }

    /**
     * Returns the filter format.
     *
     * @return filter format
     */
    public String getFormat() {
        return format;
    }

    /**
     * Returns the extension to use for files saved in this format.
     *
     * @return file extension
     */
    public String getExtension() {
        // Returned without the dot, and "jpg" rather than the format name for jpeg.
        return extension;
    }
}
