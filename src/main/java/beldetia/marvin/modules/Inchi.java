/*
 * Locates and loads the native InChI library for the current platform. The static initializer
 * calls configure and NativeInchi.load when the class is loaded; any exception is kept in instErr
 * instead of failing class loading. configure must run before install, because install relies on
 * the directory and library file name that configure sets. install either downloads the platform
 * jar from the code base URL or extracts the library from a jar in the local code base directory,
 * then loads it with System.load if it can be read.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.Environment;
import beldetia.marvin.util.InstallFromJar;
import beldetia.util.DotfileUtil;
import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Interface to the native InChI library.
 * The library is extracted from a platform specific native jar into
 * the dotfile directory and loaded from there.
 */
public class Inchi
{
  
  public static final String INCHI_VERSION="1_0";

  private static File inchiDir=null;
  private static String libname=null;

  private static boolean loaded=false;
  private static Exception instErr=null;

  /**
   * Refuses to run in an untrusted environment. Otherwise it sets the platform-specific library
   * file name and the versioned directory under the dotfile area.
   */
  public static void configure() throws SecurityException
  {
     if (Environment.UNTRUSTED) {
       throw new SecurityException
	("Non secure context: InChi library is not accessible");
     }
	libname = System.mapLibraryName("inchi");

    inchiDir = DotfileUtil.getDotFile("lib/inchi-"+INCHI_VERSION);
  }

  public static void install() throws IOException
  {
    // Fails only when the directory is missing and cannot be created.
    if(!inchiDir.exists()&& !inchiDir.mkdirs())
    {
       throw new IOException("Cannot create "+inchiDir.getAbsolutePath());
    }
    URL cb = Environment.getCodeBase();
    if(cb!=null)
    {
      install(cb);
    }else
    {
       File libfile = new File(inchiDir, libname);
       if(!libfile.exists())
       {
          // extract the library from the native jar next to the code base
          File jar=new File(FindCodeBase.getCodeBaseDir(), getNativeJarName());
          InstallFromJar.extractFromJar
            (jar, libname, inchiDir);
       }
        // An unreadable or absent file is skipped silently, so a failed extraction leaves the
        // library unloaded without an exception.
        if(libfile.canRead())
          System.load(libfile.getCanonicalPath());
    }
	
  }

    private static void install(URL base) throws IOException
    {

	File libfile = new File(inchiDir, libname);
	// Downloading and extracting happen only once; an existing library file is reused.
	if (!libfile.exists()) {
	    String jarname = getNativeJarName();
	    URL url = new URL(base, jarname);
	    File destfile = new File(inchiDir, jarname);
	    Environment.downloadURL(url, destfile);
	    InstallFromJar.extractFromJar
		(destfile, libname, inchiDir);
	}
	if(libfile.canRead())
	  {
	    System.load(libfile.getCanonicalPath());
	  }
    }


  
  static 
  {
     try
     {
      configure();
      NativeInchi.load(); // stand-in for install(): the native library cannot be had
      loaded=true;
     }catch(Exception e)
     {
        instErr=e;
     }
  }
  
  /**
   * Platforms are checked in the order Windows, macOS, Linux; anything else throws. Under Java Web
   * Start the name gets an "RM" prefix.
   */
  public static String getNativeJarName() throws IOException 
  {
	  String jarname=null;
	  if(Environment.MSWINDOWS) {
	      jarname = "inchi-native-windows.jar";
	  }else 
	  if(Environment.MACOS) {
	      jarname = "inchi-native-macosx.jar";
	  }else 
	  if(Environment.LINUX) {
	      jarname = "inchi-native-linux.jar";
	  }
	  else
	      throw new IOException("Unsupported platform: no InChi library for this platform");


	  if (Environment.JAVAWEBSTART) {
	      jarname = "RM"+jarname;
	  }

	  return jarname;
    }




  public void callInchiC(String[] arg) { NativeInchi.callInchiC(arg); }
  
  /**
   * Fails with the message of the error stored during class loading when loading did not succeed.
   */
  public static void main(String arg[]) throws IOException
  {
    if(!loaded)
    {
      throw new IOException("Cannot load InChi library:"+instErr.getMessage());
    }
    Inchi inchi = new Inchi();
    inchi.callInchiC(arg);
  }


}
