package beldetia.marvin.common.swing.modules;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A filter for <code>.properties</code> files (journal styles).
 */
public class PropertiesFileFilter extends FileFilter {

    /**
     * Whether the given file is accepted by this filter; directories are accepted so the
     * chooser can navigate into them.
     *
     * @param file file to test
     */
    public boolean accept(File file) {
        return file != null
            && (file.isDirectory() || file.getName().toLowerCase().endsWith(".properties"));
    }

    /**
     * Returns the filter description.
     */
    public String getDescription() {
        return "Properties files (*.properties)";
    }

    /**
     * Returns the filter format.
     */
    public String getFormat() {
        return "properties";
    }

    /**
     * Returns the extension of files saved in this format, without the dot.
     */
    public String getExtension() {
        return "properties";
    }
}
