/*
 * At class load, installStyles creates a "styles" dot-file directory and copies two bundled style
 * files into it, keeping any copy already there. getStyleDir returns that directory, or null when
 * the environment is untrusted or creating it raised SecurityException.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InstallStyles {
  
  private static File styleDir;
  
  static {
    installStyles();
  }
  
  public static File getStyleDir() {
    return styleDir;
  }

  private static File createStyleDir() {
    if (Environment.UNTRUSTED) {
      return null;
    }
    
    // create dot file for styles:
    File styleDir = DotfileUtil.getDotFile("styles");
    // A false return from mkdirs is not checked, so the directory is still returned even if it was
    // not created.
    if (!styleDir.exists()) {
      try {
        styleDir.mkdirs();
      } catch (SecurityException ex) {
        System.err.println("Cannot create "+styleDir.getAbsolutePath());
        return null;
      }
    }
    
    return styleDir;
  }
  
  private static void installStyles() {
    styleDir = createStyleDir();
    if (styleDir == null) {
      return;
    }
    Environment.getCodeBase();
    // copy each bundled style file unless it already exists in the style directory
    String[] fs = new String[] {"default.properties", "jacs.properties"};
    for (int j=-1,i=0;i<fs.length;i++) {
      InputStream in = Environment.getResourceAsStream(
          InstallStyles.class, "/beldetia/marvin/styles/"+fs[i]);
      if (in != null) {
        File f = new File(styleDir.getAbsolutePath()+File.separator+fs[i]);
        if (!f.exists()) {
          try {
            OutputStream out = new FileOutputStream(f);
            try {
              // Copies one byte at a time; read returns -1 at end of stream.
              while ((j=in.read()) != -1) {
                out.write(j);
              } 
            } finally {
              out.close();
            }
          } catch (IOException ex) {
            System.err.println("Cannot copy " + fs[i] + " to " + f.getAbsolutePath());
            // Deleting the partial file matters because the exists check above would otherwise
            // skip the copy on a later run.
            f.delete();
          }        
        }
        try {
          in.close();
        } catch (IOException ex) {
        }
      } else {
        System.err.println("beldetia/marvin/styles/"+fs[i]+" does not found");
      }
    }
  }  
}
