/*
 * Converts molecules read from a list of inputs (open streams, File objects or path strings) into
 * one output format, one document per call. The constructors fill two parallel vectors, inputs and
 * per-input option strings, and then call init, which resets the read cursors and builds the
 * single exporter. Each convert call either reads one more document from the current input or
 * opens the next input with its own stream and importer, then hands the document to convert0 to be
 * filtered, trimmed, cleaned and written. createMolConverter turns command-line arguments into a
 * configured instance, and main calls convert in a loop while printing progress. Errors are
 * reported through printError, and exit either ends the JVM or throws, depending on a static flag.
 */
package beldetia.formats;

import beldetia.marvin.VersionInfo;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolExportException;
import beldetia.struc.CGraph;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.graphics.MChemicalStruct;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Utility for conversion of molecule files to various formats.
 * It is called from the command line by {@link #main main},
 * but it can be called from the program as well.
 */

public class MolConverter {

   /**
    * Joins the lines of the help texts below, so they print with the platform's own line ending.
    */
   private static final String NL = System.getProperty("line.separator");

   /**
    * One reusable buffer molecule whose document is passed to every readDoc call, so the importer
    * fills the same object for each record instead of getting a fresh one.
    */
   private RgMolecule  molBuf = new RgMolecule();
   /**
    * Stream for the input currently being read; convert replaces it each time inFileIndex advances
    * and closes it when that input runs out of documents.
    */
   private MolInputStream molInputStream = null;
   /**
    * Importer for the current input; it stays null when creating it failed under ignoreError, and
    * convert0 then returns false so the input is closed and skipped.
    */
   private MolImporter molimp = null;
   private MolExporter exporter = null;
   /**
    * Non-null only when a constructor that takes an output file name was used; otell and close
    * both depend on it.
    */
   private RandomAccessFile oraf = null;
   /**
    * When true, every molecule that passes the field conditions is cleaned, not only
    * coordinate-less molecules read from SMILES or SMARTS.
    */
   private boolean forceCleaning = false;
   /**
    * Dimension passed to clean; 0 switches off automatic cleaning, because cleaningNeeded in
    * convert0 requires a value above 0.
    */
   private int cleanDim = 2;
   private String cleanOpts = null;
   /**
    * Element i of inOptions holds the "format:options" string for element i of inFiles, so both
    * vectors must always have the same length.
    */
   private Vector inFiles;
   private Vector inOptions;
   /**
    * Index of the input being read; -1 before the first convert call, so the loop in convert moves
    * it to 0 first.
    */
   private int      inFileIndex;
   /**
    * Zero-based number of the document being read from the current input; once the read that finds
    * no more documents has incremented it, it equals the number read (2 documents leave it at 2),
    * and then it goes back to -1.
    */
   private int      inMolIndex;
   /**
    * Bytes consumed across all inputs, measured from the stream's file pointer before and after
    * each read; main divides it by the total file length to get the percentage.
    */
   private long inBytesRead;
   /**
    * 0 prints nothing extra, 1 prints per-input totals and progress, and above 1 also prints the
    * "Reading file" lines and stack traces.
    */
   private int verbose = 0;
   private boolean ignoreError = false;
   private boolean removeSmallFrags = false;
   private boolean removeH = false;
   /**
    * True while the current input may still hold documents; convert uses it to choose between
    * reading on and opening the next input.
    */
   private boolean hasMoreMols;
   /**
    * Parallel to condOPs and condValues, one entry per -c condition; null means no filtering.
    */
   private String[] condNames = null;
   /**
    * The operator codes carry the sign of a compareTo result (negative for less, zero for equal,
    * positive for greater).
    */
   private static final int LESS = -2, LESS_OR_EQUAL = -1, EQUAL = 0, GREATER_OR_EQUAL = 1, GREATER = 2;
   private int[] condOPs = null;
   private String[] condValues = null;
   /**
    * Default input charset for inputs whose own options name none; outputEncoding is passed to the
    * exporter in init.
    */
   private String inputEncoding = null;
   private String outputEncoding = null;

   /**
    * Usage text printed for -h and when no arguments are given at all.
    */
   private static String strhelp =
        "Molecule File Converter, version " + VersionInfo.MARVIN_VERSION +
        ", (C) 1999-2007" + " Example Labs Inc." + NL +
        "Usage: molconvert [options] outformat[:export-opts] [files...]" + NL +
        "Converts the specified files to another format." + NL +
        " Output molecule formats: mol, rgf, sdf, rdf, csmol, csrgf, cssdf, csrdf, cml," + NL +
        "  smiles, sybyl, mol2, pdb, xyz. " + NL +
        " Graphics formats: emf, jpeg, msbmp, pdf, png, pov, ppm, svg." + NL +
        " Other formats: gzip, base64. (See -Ho)" + NL +
        "Options:" + NL +
        "-h  this help  -Ho output formats help  -Hg  graphics help  -Hi  import options" + NL +
        "               -H3D   3D coordinate calculation options help" + NL +
        "-v  verbose    -vv  very verbose, stack trace on error" + NL +
        "-o < file>       write output to file" + NL +
        "-s <string>    read SMILES or SMARTS string (try to recognize format)" + NL +
        "-s <string>{format:[options]}  read the string in specified format" + NL +
        "--smiles <string>   read SMILES        --smarts <string>   read SMARTS" + NL +
        "--peptide <string>  read a 1- or 3-letter-abbreviated peptide sequence name" + NL +
        "-e INCHARSET  or -e [INCHARSET]..[OUTCHARSET]  Set the input and/or output" + NL +
        "       character sets. Examples: UTF-8, ASCII, Cp1250 (Windows Eastern" + NL +
        "       European), Cp1252 (Windows Latin 1), ms932 (Windows Japanese)." + NL +
        "-g  continue with next molecule on error" + NL +
        "-Y  remove explicit H's                -F  remove small fragments, keep largest" + NL +
        "-T <f1>:<f2>... print SDfile fields (use \"*\" for all fields) in SMILES export" + NL +
        "-c \"<f1><OP><value>&<f2><OP><value>&...\"  filtering by the values of fields" + NL +
        "   in the case of SDfile import. <OP> may be: =,<,>,<=,>=" + NL +
        "-0  skip coordinate calculation for SMILES input" + NL +
        "-2[:opts]  2D coordinate calculation (useful if the input is SMILES)" + NL +
        " 2D opts:  O0  no optimization               e  make cis/trans either bonds" + NL +
        "           O1  optimize if needed (default)" + NL +
        "           O2  optimize" + NL +
        "-3[:opts]  3D coordinate calculation" + NL +
        " 3D opts:  S{fine}     Find low energy conformer Leave failed fragments intact" + NL +
        "           S{fast}     Fast clean, if failed, perform fine clean," + NL +
        "                       accept any generated structure (default)"  + NL +
        "           S{nofaulty} Same as S{fast}, but leave failed fragments intact." + NL +
        "Examples:" + NL +
        "  molconvert -2:O2e mol foo.smiles -o foo.mol   (SMILES to Molfile)" + NL +
        "  molconvert smiles:a bar.mol -o bar.smiles     (Molfile to aromatized SMILES)" + NL +
        "  molconvert cml:A foo.mol -o foo.cml           (Molfile to CML with arrays)" + NL +
        "  molconvert sdf *.mol - -o molecules.sdf       (Molfiles + STDIN to SDfile)" + NL +
        "  molconvert \"jpeg:w100,Q95,#ffff00\" nice.mol -o nice.jpg  (creates 100x100" + NL +
        "                          JPEG image on yellow background, with 95% quality)";

   /**
    * Printed for -Ho.
    */
   private static String molfmthelp =
          "Output molecule file formats:" + NL +
          "  mol   MDL Mol, RG or Rxnfile (.mol)  csmol   Compressed Molfile (.csmol)" + NL +
          "  rgf   MDL RGfile (.mol)              csrgf   Compressed RGfile (.csmol)" + NL +
          "  sdf   MDL SDfile (.sdf)              cssdf   Compressed SDfile (.cssdf)" + NL +
          "  rdf   MDL RDfile (.rdf)              csrdf   Compressed RDfile (.csrdf)" + NL +
          "  cml   CML                            smiles  SMILES (.smiles)" + NL +
          "  pdb   Protein Data Bank              sybyl   Tripos SYBYL molfile (.mol)" + NL +
          "  xyz   MSC XYZ (.xyz)                 mol2    Tripos Mol2 (.mol2)" + NL +
          "Miscellaneous formats:" + NL +
          "  gzip  GZIP compressed file           base64  Base64 encoding" + NL +
          "Export options for various formats:" + NL +
          "  XXX:a or XXX:+a or XXX:a_gen     general aromatization," + NL +
          "  XXX:a_bas                        basic aromatization" + NL +
          "  XXX:-a  dearomatize" + NL +
          "  XXX:H   add explicit H atoms, XXX:-H  remove them    (XXX=any format)" + NL +
          "  MDL:b#  scale molecule in such a way that C-C bond lengths will be" + NL +
          "          # instead of the default 0.825 (MDL=mol,rgf,sdf,csmol,csrgf,cssdf)" + NL +
          "  pdb:-c     do not store connections" + NL +
          "  cml:A      use arrays in CML" + NL +
          "  smiles:0   do not write stereo information in SMILES" + NL +
          "  smiles:q   check atom equivalences using graph invariants at double bonds" + NL +
          "               Note: Use this option if you want unique SMILES export" + NL +
          "  smiles:s   write query smarts (don't write explicit H in bracket) " + NL +
          "  gzip:X:Y   convert to format X with options Y, then GZIP it" + NL +
          "  base64:X:Y convert to format X with options Y, then base64-encode it";

   /**
    * Printed for -Hg.
    */
   private static String grfmthelp =
      "Image file formats: jpeg, msbmp, png, ppm. Options are separated by commas." + NL +
      "  Common options:" + NL +
      "    a, +a, -a, a_day, H, -H etc.            (see molconvert -Ho)" + NL +
      "    w<WIDTH>, h<HEIGHT>, scale<VALUE>,      (size in pixels, magnification)" + NL +
      "    atsiz<VALUE>, bondw<VALUE>              (atom size, bond width)" + NL +
      "    #<[aa]rrggbb>,                          (background color)" + NL +
      "    H_off, H_hetero, H_heteroterm, H_all,   (implicit Hydrogen drawing)" + NL +
      "    mono, cpk, shapely, group, atomset,     (color scheme)" + NL +
      "    wireframe, wireknobs, ballstick, spacefill   (rendering style)" + NL +
      "    noantialias                             (antialiasing off)" + NL +
      "  Defaults: w200,h200,atsiz0.4,bondw0.18,cpk" + NL +
      "        2D: #ffffffff,wireframe      3D: #ff000000,ballstick" + NL +
      "2D vector graphics formats:                 3D graphics formats:" + NL +
      "  svg    Scalable Vector Graphics             pov    POV-Ray input file" + NL +
      "         (needs the Apache Batik library)" + NL +
      "Export options for various formats:" + NL +
      "  jpeg:Q... JPEG quality (0-100),  default: 90" + NL +
      "  png:b...  Bits/pixel (24 or 32), default: 24" + NL +
      "  png:Z...  PNG compression (0-9), default: 9";

   /**
    * Printed for -Hi.
    */
   private static String importhelp =
      "Import options can be specified between braces, in one of the following forms:" + NL +
      "  filename{options}, filename{MULTISET,options}," + NL +
      "  filename{format:}                 - to skip automatic format recognition" + NL +
      "  filename{format:options}, filename{format:MULTISET,options}" + NL +
      "MULTISET is a global option to merge many imported molecules into one that" + NL +
      "  contains sets." + NL +
      "Import options for MDL formats (mol, sdf, rdf, rxn, rgf, csmol, ...):" + NL +
      "    Xsg    expands all S-groups          Usg  ungroups all S-groups" + NL +
      "    nomolp reads molecule type data fields ($DTYPE $MFMT and $RFMT) as text" + NL +
      "Import options for XYZ and PDB (without CONECT records):" + NL +
      "    f#   set bond length cut-off (default: #=1.12)" + NL +
      "    b    try to guess bond orders" + NL +
      "    C#   maximum number of connections for element C is #" + NL +
      "Import options for SMILES :" + NL +
      "    f<field>  import field after smiles string" + NL +
      "Examples:" + NL +
      "  molconvert smiles \"foo.xyz{f1.4,C4,Cl1}\"" + NL +
      "     - imports the XYZ file with bond-length cut-off = 1.4, max. number" + NL +
      "       of Carbon connections = 4 and max. Chlorine connections = 1" + NL +
      "  molconvert smiles \"foo.xyz{xyz:}\"" + NL +
      "     - imports file as XYZ, do not try to recognize the file format" + NL +
      "  molconvert smiles \"foo.xyz.gz{gzip:xyz:f1.4C4}\"" + NL +
      "     - imports file as Gzipped XYZ, with the specified options" + NL +
      "  molconvert mol \"foo.xyz.gz{gzip:xyz:MULTISET,f1.4C4}\"" + NL +
      "     - merge molecules into one multi-set molecule and export in mol format" + NL +
      "  molconvert sdf \"foo.smi{fname,fID}\"" + NL +
      "     - imports smiles file with name and ID";

   /**
    * Printed when a NoClassDefFoundError names a class under org/apache/batik/.
    */
   private static String batikHelp =
      "No SVG export: Apache Batik library is missing from CLASSPATH" + NL +
      "It can be downloaded from http://xml.apache.org/batik/";

   /**
    * Wraps one stream as the only input, with an empty option string, so no input format is
    * preset.
    */
   public MolConverter(InputStream input, OutputStream output,
                String format, boolean strict)
           throws MolFormatException, IOException, IllegalArgumentException {
      inFiles = new Vector();
      inFiles.addElement(input);
      inOptions = new Vector();
      inOptions.addElement("");
      init(output, format, strict, null);
   }

   /**
    * The caller supplies both vectors; convert reads inOptions.elementAt(inFileIndex) for each
    * input, so the option vector must be as long as the input vector.
    */
   public MolConverter(Vector inFiles, Vector inOptions, OutputStream output,
                String format, boolean strict)
           throws MolFormatException, IOException, IllegalArgumentException {
      this.inFiles = inFiles;
      this.inOptions = inOptions;
      init(output, format, strict, null);
   }

   /**
    * The fields are handed to the exporter; they are the SDfile field names that -T selects for
    * SMILES export.
    */
   public MolConverter(Vector inFiles, Vector inOptions, OutputStream output,
                String format, boolean strict, String[] fields)
           throws MolFormatException, IOException, IllegalArgumentException {
      this.inFiles = inFiles;
      this.inOptions = inOptions;
      init(output, format, strict, fields);
   }

   /**
    * The encodings are parsed before init because init passes outputEncoding to the exporter; with
    * the order reversed, the exporter would get null.
    */
   public MolConverter(Vector inFiles, Vector inOptions, OutputStream output,
           String format, boolean strict, String[] fields, String encodings)
   throws MolFormatException, IOException, IllegalArgumentException {
      this.inFiles = inFiles;
      this.inOptions = inOptions;
      // parseEncodings throws IllegalArgumentException for a charset the JVM cannot encode, so
      // construction fails before the exporter is built.
      String[] encodingPair = parseEncodings(encodings);
      inputEncoding = encodingPair[0];
      outputEncoding = encodingPair[1];
      init(output, format, strict, fields);
   }

   /**
    * Every input gets an empty option string, so formats come only from file names or from the
    * streams themselves.
    */
   public MolConverter(Vector inFiles, OutputStream output,
                String format, boolean strict)
           throws MolFormatException, IOException, IllegalArgumentException {
      this.inFiles = inFiles;
      this.inOptions = new Vector();
      for (int i=0; i<inFiles.size(); i++)
         inOptions.addElement("");
      init(output, format, strict, null);
   }

   /**
    * Writes to the named file through a RandomAccessFile kept in oraf, so otell can report the
    * write position and close can release the file.
    */
   public MolConverter(InputStream input, String fileName,
                String format, boolean strict)
           throws MolFormatException, IOException, IllegalArgumentException {
      oraf = new RandomAccessFile(fileName, "rw");
      // "rw" mode does not truncate an existing file, so its old contents are cut off here before
      // anything is written.
      oraf.setLength(0);
      // The output stream shares oraf's file descriptor, so writes by the exporter move the
      // pointer that otell reads.
      FileOutputStream fileOut = new FileOutputStream(oraf.getFD());
      inFiles = new Vector();
      inFiles.addElement(input);
      inOptions = new Vector();
      inOptions.addElement("");
      init(fileOut, format, strict, null);
   }

   /**
    * Like the single-stream file-name constructor, but for several inputs, each with an empty
    * option string.
    */
   public MolConverter(Vector inFiles, String fileName,
                String format, boolean strict)
           throws MolFormatException, IOException, IllegalArgumentException {
      oraf = new RandomAccessFile(fileName, "rw");
      oraf.setLength(0);
      FileOutputStream fileOut = new FileOutputStream(oraf.getFD());
      this.inFiles = inFiles;
      inOptions = new Vector();
      for (int i=0; i<inFiles.size(); i++)
         inOptions.addElement("");
      init(fileOut, format, strict, null);
   }

   /**
    * Like the constructor above, but with caller-supplied per-input options.
    */
   public MolConverter(Vector inFiles, Vector inOptions, String fileName,
                String format, boolean strict)
           throws MolFormatException, IOException, IllegalArgumentException {
      oraf = new RandomAccessFile(fileName, "rw");
      oraf.setLength(0);
      FileOutputStream fileOut = new FileOutputStream(oraf.getFD());
      this.inFiles = inFiles;
      this.inOptions = inOptions;
      init(fileOut, format, strict, null);
   }

   /**
    * Puts the converter in its "before the first input" state: hasMoreMols false and inFileIndex
    * -1 make the first convert call open input 0. outputEncoding must already be set when this
    * runs.
    */
   private void init(OutputStream output,
                String format, boolean strict, String[] fields)
           throws MolFormatException, IOException, IllegalArgumentException {
      inFileIndex = -1;
      inMolIndex = -1;
      inBytesRead = 0;
      hasMoreMols = false;
      // One exporter receives the molecules from every input, so they all end up in the same
      // output.
      exporter = new MolExporter(output, format, strict, fields, outputEncoding);
   }

   /**
    * Label for messages: the path for String and File inputs, "file N" with a 1-based N for
    * anything else (a stream at index 2 gives "file 3"), and an empty string when no input is
    * current.
    */
   private String currentFileName() {
      if (inFileIndex >= 0 && inFileIndex < inFiles.size()) {
         Object item = inFiles.elementAt(inFileIndex);
         if (item instanceof String)
           return (String)item;
         else if (item instanceof File)
         return ((File)item).getPath();
         else
           return "file " + (inFileIndex + 1);
      } else {
         return "";
      }
   }

   /**
    * Reads each File or String input to the end and collects the distinct property names of every
    * main molecule, for the -T "*" option. Names are matched without regard to case through the
    * lower-cased set, but fieldNames keeps the spelling first seen and the order of first
    * appearance; "MW" followed by "mw" yields only "MW". Stream inputs are skipped, so they are
    * left unread for the conversion itself.
    */
   private static String[] collectFieldInfo(Vector inFiles, Vector inOptions,
                                            String inputEncoding, int verbose)
        throws IOException {
        RgMolecule molBuf = new RgMolecule();
	ArrayList fieldNames = new ArrayList();
	TreeSet fieldNameSet = new TreeSet();
        for (int ind = 0; ind<inFiles.size(); ind++) {
	    Object item = inFiles.elementAt(ind);
	    String inputOptions = (String)inOptions.elementAt(ind);
	    String[] inFormatPlusOpts = MFileFormatUtil.splitFormatAndOptions(inputOptions);
	    MolInputStream molInputStream = null;
	    InputStream is = null;
            String fileName = null;
            String inputEncodingS, outputEncodingS;
	    if (item instanceof File) {
		File f = (File)item;
		// When the options name no format, one derived from the file name is used.
		if (inFormatPlusOpts[0] == null)
		    inFormatPlusOpts[0] = MFileFormatUtil.getUnguessableFormat(f.getName());
		is = new FileInputStream(f);
		fileName = f.getPath();
	    } else if (item instanceof String) {
		String str = (String)item;
		if (inFormatPlusOpts[0] == null)
		    inFormatPlusOpts[0] = MFileFormatUtil.getUnguessableFormat(str);
		is = new FileInputStream(str);
		fileName = str;
	    } else
		continue;

	    // Per-input options can carry their own encodings; a missing input encoding falls back to
	    // the global one.
	    String[] encodingsFromInputOptions = MFileFormatUtil.getEncodingFromOptions(inputOptions);
	    inputEncodingS = encodingsFromInputOptions[0];
	    if (inputEncodingS == null)
		inputEncodingS = inputEncoding;
	    outputEncodingS = encodingsFromInputOptions[1];
	    
	    if (is instanceof MolInputStream)
		molInputStream = (MolInputStream)is;
	    else
                molInputStream = new MolInputStream(is, inFormatPlusOpts[0], inputEncodingS, fileName);
	    
	    if (verbose > 1) {
		String fieldStr = "";
		if (fileName != null && fileName.length() != 0)
		    fieldStr = ": " + fileName;
		System.err.println("Reading file "+(ind+1)+fieldStr+
				   " ("+molInputStream.getFormat()+" format) ... ");
	    }
	    molInputStream.getFormat();
	    try {
	    MolImporter importer = new MolImporter(molInputStream, outputEncodingS, inputEncodingS);
	    MDocument doc;
	    // Every document is read into the local buffer until the importer returns null at the end
	    // of the input.
	    while ((doc = importer.readDoc(molBuf.getDocument(), molBuf)) != null) { 
		String[] allProperties = ((Molecule)doc.getMainMoleculeGraph()).properties().getKeys();
		for (int i = 0; i < allProperties.length; i++) {
		    // The lower-cased form is used only for duplicate checks; the original spelling is
		    // what goes into the result.
		    String oropName = allProperties[i].toLowerCase();
		    if (!fieldNameSet.contains(oropName)) {
			fieldNameSet.add(oropName);
			fieldNames.add(allProperties[i]);
		    }
		}
	    }
	    } finally {
	    molInputStream.close();
	    }
        }
	String[] allProps = new String[fieldNames.size()];
	fieldNames.toArray(allProps);
	return allProps;
    }

   /**
    * Converts the next molecule from the input to the output.
    * This method is called repeatedly by {@link #main main}.
    * @return  <CODE>true</CODE> when there are more molecule blocks in the input
    */
   public boolean convert() throws IOException {
      // The current input is continued first, with one more document.
      if (hasMoreMols) {
         inMolIndex++;
         hasMoreMols = convert0();
         // Once the input is exhausted, its total is printed, the stream is closed and the counter
         // goes back to -1 for the next input.
         if (!hasMoreMols) {
            if (verbose > 0 && inFileIndex >= 0) {
               if (verbose > 1)
		   System.err.print("... ");
               System.err.println("Converted " + inMolIndex +
                                  " molecule(s)" +
                                  " from " + currentFileName() + "{" + molInputStream.getFormat() + "}");
            }
            inMolIndex = -1;
            molInputStream.close();
         }
      }

      // Opens inputs in turn until one yields a document or the list ends; an input whose first
      // read finds nothing is closed at once, so a single call can pass over several empty inputs.
      while (!hasMoreMols && inFileIndex < inFiles.size()-1) {
         inFileIndex++;
         Object item = inFiles.elementAt(inFileIndex);
         String inputOptions = (String)inOptions.elementAt(inFileIndex);
         String[] inFormatPlusOpts = MFileFormatUtil.splitFormatAndOptions(inputOptions);
         InputStream is = null;
         String fileName = null;
         // Stream items are used as they are; their format comes only from the options, while File
         // and String items fall back to a format derived from their name.
         if (item instanceof InputStream) {
           is = (InputStream)item;
	 } else if (item instanceof File) {
            File f = (File)item;
            if (inFormatPlusOpts[0] == null)
              inFormatPlusOpts[0] = MFileFormatUtil.getUnguessableFormat(f.getName());
            is = new FileInputStream(f);
            fileName = f.getPath();
         } else if (item instanceof String) {
            String str = (String)item;
            if (inFormatPlusOpts[0] == null)
              inFormatPlusOpts[0] = MFileFormatUtil.getUnguessableFormat(str);
            is = new FileInputStream(str);
            fileName = str;
         } else {
            // Only InputStream, File and String items are accepted in the input vector.
            throw new IOException("internal error:bad object type in files vector: " + item.getClass().getName());
         }
// separates the inputEncoding and outputEncoding in case of input options
         String inputEncodingS=null;
         String outputEncodingS=null;

         String[] encodingsFromInputOptions = MFileFormatUtil.getEncodingFromOptions(inputOptions);

	 inputEncodingS = encodingsFromInputOptions[0];
// if not found in input option, use global        
         if (inputEncodingS == null)
            inputEncodingS = inputEncoding;
            
	 // The output encoding comes only from this input's options; unlike the input encoding, it has
	 // no global fallback here.
	 outputEncodingS = encodingsFromInputOptions[1];
         // A stream that already is a MolInputStream is reused instead of being wrapped again.
         if (is instanceof MolInputStream)
      	   molInputStream = (MolInputStream)is;
         else
            molInputStream = new MolInputStream(is, inFormatPlusOpts[0], inputEncodingS, fileName);
         if (verbose > 1) {
            String fieldStr = "";
            if (fileName != null && fileName.length() != 0)
               fieldStr = ": "+fileName;
            System.err.println("Reading file "+(inFileIndex+1)+fieldStr+
                               " ("+molInputStream.getFormat()+" format) ... ");
         }
         molInputStream.getFormat();
         // Cleared first so that a failed construction cannot leave the previous input's importer
         // in place; under ignoreError, the swallowed exception leaves molimp null, and convert0
         // then reports no documents for this input.
         molimp = null;
         try {
            molimp = new MolImporter(molInputStream, outputEncodingS, inputEncodingS);
         } catch (IOException ex) {
             if (!ignoreError)
                 throw ex;
         }
         // Moves the counter from -1 to 0 for the first document of the newly opened input.
         inMolIndex++;
         hasMoreMols = convert0(); // reads and writes the next molecule
         if (!hasMoreMols) {
            if (verbose > 0) {
               if (verbose > 1)
                  System.err.print("... ");
               System.err.println("Converted " + inMolIndex +
                                  " molecule(s)" +
                                  " from " + currentFileName());
            }
            inMolIndex = -1;
            molInputStream.close();
         }
      }
      // The exporter is closed only on the call that returns false, so a caller has to keep
      // calling convert until then for the output to be closed.
      if (!hasMoreMols)
         exporter.close();
      return hasMoreMols;
   }

   // -F switch found
   private Molecule findLargestFragment(Molecule mol) {
      CGraph[] graphs = mol.findFrags(mol.getClass());
      int maxSize = -1;
      if (graphs.length == 0)
	  return mol;
      Molecule bestMol = null;
      for (int i = 0; i < graphs.length; i++) {
	  int sum = graphs[i].getNodeCount();
	  if (sum > maxSize) {
	      maxSize = sum;
	      bestMol = (Molecule)graphs[i];
	  }
      }
      MPropertyContainer pc = mol.properties();
      String[] names = pc.getKeys();
      for (int i = 0; i < names.length; i++)
	  bestMol.properties().set(names[i], pc.get(names[i]));
      bestMol.setName(mol.getName());
      bestMol.setComment(mol.getComment());
      return bestMol;
   }
   
   /**
    * Reads one document and writes its main molecule. It returns true whenever a document was
    * read, even if every molecule in it was filtered out, so convert keeps reading; it returns
    * false at the end of the input or when there is no importer.
    */
   private boolean convert0() throws IOException {
      if (molimp != null) {
         // The file pointer is sampled before and after the read to count the bytes this document
         // used.
         long startPos = molInputStream.getFilePointer();

         MDocument doc = readDoc();
         long endPos = molInputStream.getFilePointer();
         inBytesRead += endPos - startPos;
         if (doc != null) {

            Molecule mainMolecule = null;
	    // Every chemical structure in the document is filtered, trimmed and cleaned, but only the
	    // one that is the document's main molecule graph is kept for writing.
	    for (int i = 0; i < doc.getObjectCount(); i++) {
               MObject obj = doc.getObject(i);
               if (obj instanceof MChemicalStruct) {
                  Molecule exportedMol = (Molecule)((MChemicalStruct)obj).getMoleculeGraph();
                  // The original reference is kept because findLargestFragment may put a different
                  // object in exportedMol, and the main-graph test below has to compare the
                  // original.
                  Molecule exportedMolOrig = exportedMol; // pointer at the exported Molecule

                  String inputFormat = exportedMol.getInputFormat();
                  // remove extra options from the end of format name ...
                  int index = -1;
                  if (inputFormat != null)
                     index = inputFormat.indexOf(':');
                  if (inputFormat != null && index >= 0)
                     inputFormat = inputFormat.substring(0, index);
                  String exportFormat = exporter.getFormat();
                  
                  // Automatic cleaning applies only to molecules with no coordinates (dimension 0)
                  // read as SMILES or SMARTS, or their cx variants, when cleanDim is above 0 (-0
                  // turns it off), the exporter accepts cleaning and the output format is neither
                  // mrv nor cml.
                  boolean cleaningNeeded =
                     exportedMol.getDim() == 0 &&
                     cleanDim > 0 &&
                     inputFormat != null &&
                     (inputFormat.equals("smiles") || inputFormat.equals("smarts") || inputFormat.equals("cxsmiles") || inputFormat.equals("cxsmarts")) &&
                     exporter.isCleanable() &&
                     !exportFormat.equals("mrv") &&
                     !exportFormat.equals("cml");

                  // The conditions are checked on the unchanged molecule; a failing molecule is
                  // neither modified nor written. Fragment trimming runs before hydrogen removal
                  // and cleaning, so only the kept fragment is processed further.
                  boolean isGoodCondition = true;
                  if (condNames != null)
                     isGoodCondition = condOK(exportedMol);
                  if (isGoodCondition && removeSmallFrags)
                     exportedMol = findLargestFragment(exportedMol); 
		  if (isGoodCondition && removeH)
		      exportedMol.implicitizeHydrogens(33);

		  if (isGoodCondition && (forceCleaning || cleaningNeeded)) 
		      exportedMol.clean(cleanDim, cleanOpts);
		  if (isGoodCondition && exportedMolOrig == doc.getMainMoleculeGraph())
                     mainMolecule = exportedMol;
               }
            }
            // When the main molecule failed the conditions, nothing is written for this document,
            // though it still counts as read.
            if (mainMolecule != null)
               write(mainMolecule);
            return true;
         }
      }
      return false;
   }

   /**
    * Under ignoreError, a read error is printed, the importer skips to the next record, and a
    * document holding a new empty Molecule is returned, so convert0 treats the read as a document
    * and the input is read on.
    */
   private MDocument readDoc()
           throws IOException {
      try {
         return molimp.readDoc(molBuf.getDocument(), molBuf);
      } catch (IOException e) {
         if (ignoreError) {
            printError(e, verbose);
            molimp.skipToNext();
            return new MDocument(new Molecule()); // dummy
         } else
            throw e;
      }
   }

   /**
    * Under ignoreError, an export failure is printed and a new empty Molecule is written in its
    * place, so the output still gets one entry for that molecule.
    */
   private void write(Molecule mol)
           throws IOException {
      try {
         exporter.write(mol);
      } catch (MolExportException e) {
         if (ignoreError) {
            printError(e, verbose);
            exporter.write(new Molecule());
         } else
           throw e;
      }
   }

   /**
    * Returns the position of the output file pointer.
    * Fails if the output file was not opened by this converter.
    */
   public long otell() throws IOException {
      // Valid only when the output was opened from a file name; the value includes everything the
      // exporter has written through the shared descriptor.
      if (oraf != null)
         return oraf.getFilePointer();
      else
        throw new IOException("MolConverter cannot determine output file position");
   }

   /**
    * Closes the output file, when it was given by its file name.
    * If not then it generates error.
    */
   public void close() throws IOException {
      // Releases only the file opened from a name; the exporter itself is closed by convert when
      // the inputs run out.
      if (oraf != null) {
         oraf.close();
         return;
      }
      else
        throw new IOException("MolConverter cannot close file opened by someone else");
   }

   private void printError(Throwable e, int verbose) {
   
      Object item = inFiles.elementAt(inFileIndex);
      String prefix = "";
      if (item instanceof String)
         prefix = prefix + (String)item + ":";
      else if (item instanceof File)
         prefix = prefix + ((File)item).getPath() + ":";
      
      if (molInputStream != null) {
         int lineCount = molInputStream.getLineCount();
         prefix = prefix + lineCount;
         if (e instanceof MolExportException) {
            prefix = prefix + ": cannot convert molecule";
            if (inMolIndex > 0)
               prefix = prefix + " " + (inMolIndex+1);
            prefix = prefix + " to " + exporter.getFormat();
         } else if (inMolIndex > 0 && inMolIndex + 1 < lineCount)
            prefix = prefix + ": error in molecule " + (inMolIndex+1);
         else
            prefix = prefix + ": error";
         prefix = prefix + ":";
      }
      // In very verbose mode the prefix gets its own line and is followed by the full stack trace;
      // otherwise prefix and message share one line.
      if (verbose > 1) {
         System.err.println(prefix);
         e.printStackTrace();
      } else {
         if (prefix.length() != 0)
            prefix = prefix + " ";
         System.err.println(prefix + e.getMessage());
      }
   }

   /**
    * All conditions must hold; properties are looked up under the lower-cased condition name, and
    * a missing property fails the molecule.
    */
   private boolean condOK(Molecule mol) {
      for (int i = 0; i < condNames.length; i++) {
         String value = mol.getProperty(condNames[i].toLowerCase());
         if (value == null) {
            return false;
         } else if (!checkCond(value, condOPs[i], condValues[i])) {
            return false;
         }
      }
      return true;
   }

   /**
    * Compares numerically when both strings parse as floats, and otherwise falls back to
    * String.compareTo. With value "10", "10" < "9" is false as numbers; against "9a" the parse
    * fails and '1' sorts before '9', so LESS is true. An unknown operator code gives false.
    */
   private boolean checkCond(String value, int OP, String condValue) {
      float floatValue;
      float condFloatValue;
      int strCompValue;
      try {
           floatValue = Float.parseFloat(value);
           condFloatValue = Float.parseFloat(condValue);
           switch (OP) {
               case LESS:
                  return floatValue < condFloatValue;
               case LESS_OR_EQUAL:
                  return floatValue <= condFloatValue;
               case EQUAL:
                  return floatValue == condFloatValue;
               case GREATER_OR_EQUAL:
                  return floatValue >= condFloatValue;
               case GREATER:
                  return floatValue > condFloatValue;
               default:
                  return false;
           }
       } catch (Throwable t) {
           strCompValue = value.compareTo(condValue);
           switch (OP) {
               case LESS:
                  return strCompValue < 0;
               case LESS_OR_EQUAL:
                  return strCompValue <= 0;
               case EQUAL:
                  return strCompValue == 0;
               case GREATER_OR_EQUAL:
                  return strCompValue >= 0;
               case GREATER:
                  return strCompValue > 0;
               default:
                  return false;
           }
       }
   }

   /**
    * Turns a literal molecule string from the command line into an in-memory input. When a default
    * format other than "--peptide" is given, the whole string is the molecule; otherwise a
    * trailing options part is split off, which is the path -s takes, since it passes null.
    */
   private static void readInputStringFromCommandLine(String str, Vector inFiles, Vector inOptions, String defaultFormat) {
        String[] inputFormatAndOptions = null;
        if (defaultFormat != null && !defaultFormat.equals("--peptide")) {
            inputFormatAndOptions = new String[2];
            inputFormatAndOptions[0] = str;
            inputFormatAndOptions[1] = null;
        } else {
            inputFormatAndOptions = MFileFormatUtil.splitFileAndOptions(str);
        }
        // getBytes with no argument uses the platform default charset, and the stream created from
        // those bytes is read like any file.
        byte[] bytes = inputFormatAndOptions[0].getBytes();
        InputStream bais = new ByteArrayInputStream(bytes);
        inFiles.addElement(bais);
        String inputFormatPlusOptions = inputFormatAndOptions[1];
        // A trailing colon lets options be appended directly: "cxsmiles" becomes "cxsmiles:",
        // while "peptide:1" already has one and stays unchanged.
        if (defaultFormat != null && defaultFormat.indexOf(':') < 0)
                defaultFormat = defaultFormat + ":";
        // With no options at all, the format is recognized from the string itself, and "cxsmiles:"
        // is used when recognition fails.
        if (inputFormatPlusOptions == null) {
                if (defaultFormat == null) {
                        String guessedFormat = MFileFormatUtil.recognizeOneLineFormat(inputFormatAndOptions[0]);
                        if (guessedFormat != null)
                                inputFormatPlusOptions = guessedFormat+":";
                        else
                                inputFormatPlusOptions = "cxsmiles:";
                } else
                        inputFormatPlusOptions = defaultFormat;
        } else {
                // With options but no format in them, the same recognition or default is used and
                // the options are kept after the colon; options that do name a format are kept as
                // they are.
                String[] oldInputFormatAndOptions = MFileFormatUtil.splitFormatAndOptions(inputFormatPlusOptions);
                String inputFormat = oldInputFormatAndOptions[0];
                String inputOptions = oldInputFormatAndOptions[1];
                if (inputFormat == null) {
                        if (defaultFormat == null) {
                                String guessedFormat = MFileFormatUtil.recognizeOneLineFormat(inputFormatAndOptions[0]);
                                if (guessedFormat != null)
                                        inputFormatPlusOptions = guessedFormat+":"+inputOptions;
                                else
                                        inputFormatPlusOptions = "cxsmiles:"+inputOptions;
                        } else
                                inputFormatPlusOptions = defaultFormat+inputOptions;
                }
        }
        inOptions.addElement(inputFormatPlusOptions);
   }

   // prints to the standard streams, writes raw bytes to any other stream
   private static void writeHelpTo(OutputStream outputStream, String helpStr) throws IOException {
      if (outputStream == System.out || outputStream == System.err)
         ((PrintStream)outputStream).println(helpStr);
      else
         outputStream.write(helpStr.getBytes());
   }
   
/**
* Check if System can handle the given encoding
*/
   public static boolean isSupportedEncoding(String inputEncodingS) {
      if (inputEncodingS==null) 
         return false;
      String test = "TEST";
      try {
         test.getBytes(inputEncodingS);
      }
      catch (UnsupportedEncodingException e) {
         return false;
      }
      return true;
   }
   
   /**
    * Only String inputs can be measured; any File or stream item makes the result -1, which main
    * treats as "size unknown" and so shows counts without a percentage. A path that does not exist
    * counts as 0 bytes.
    */
   private long sumInputFileLengths() {
      long sum = 0;
      for (int i = 0; i < inFiles.size(); i++) {
         Object item = inFiles.elementAt(i);
         File f = null;
         if (item instanceof String)
            f = new File((String)item);
         if (f == null)
            return -1;
         sum += f.length();
      }
      return sum;
   }

   /**
    * Creates a converter from command line arguments.
    */
    public static MolConverter createMolConverter(InputStream is, OutputStream os, String[] args, OutputStream[] streamsToClose, int[] iVerbose) throws IOException {
        InputStream makeMoleFile = System.in;
	OutputStream printStream = System.out;
        OutputStream errorStream = System.err;
        if (is != null)
            makeMoleFile = is;
        if (os != null) {
            printStream = os;
            errorStream = os;
        }
        int verbose = 0;
        boolean ignoreError = false;
        boolean removeFragments = false;
	boolean removeHydrogens = false;
        boolean forceCleaning = false;
        OutputStream classOutput = null;
        String outputFormat = null;
        int cleanDim = 2;
        String cleanOpts = "O1";
        Vector inputStreams = new Vector();
        Vector inputOptions = new Vector();
        String[] condNames = null;
        int[] condOPs = null;
        String[] condValues = null;
        String encodings = null;
        String[] fields = null;
        if (args.length > 0) {
	    for (int i = 0; i < args.length; i++) {
		String arg = args[i];
                // "-" adds standard input with no options; "-{opts}" or "-(opts)" adds it with the
                // text between the brackets as its options.
                if (arg.equals("-")) {
                    if (is != null)
			throw new IllegalArgumentException("Invalid option: '-' (standard input) is allowed only in case of command line usage");
                    inputStreams.addElement(System.in);
                    inputOptions.addElement("");
                } else if ((arg.startsWith("-{") && arg.endsWith("}")) ||
                           (arg.startsWith("-(") && arg.endsWith(")")))
                {
		    if (is != null)
			throw new IllegalArgumentException("Invalid option: '-' (standard input) is allowed only in case of command line usage");
                    inputStreams.addElement(System.in);
                    inputOptions.addElement(arg.substring(2, arg.length() - 1));
                } else if (arg.equals("--smiles") || arg.equals("--smarts")) {
                    if (is != null)
                        throw new IllegalArgumentException("Invalid option: "+arg+" is allowed only in case of command line usage");
                    String defaultFormat = null;
                    if (arg.equals("--smiles"))
                        defaultFormat = "cxsmiles";
                    else if (arg.equals("--smarts"))
                        defaultFormat = "cxsmarts";
		    // The following argument is taken as the molecule string, and i moves past it.
		    readInputStringFromCommandLine(args[++i], inputStreams, inputOptions, defaultFormat);
		    
                } else if (arg.equals("--peptide")) {
                    if (is != null)
                        throw new IllegalArgumentException("Invalid option: "+arg+" is allowed only in case of command line usage");
                    String defaultFormat = "peptide:1";
		    // A sequence that cannot be read with one-letter codes is read with three-letter codes
		    // instead.
		    if (! MFileFormatUtil.canBe1LetterPeptide(args[i + 1]))
                        defaultFormat = "peptide:3";
		    readInputStringFromCommandLine(args[++i], inputStreams, inputOptions, defaultFormat);
		    
                } else if (arg.charAt(0) == '-') {
                    // Single-dash switches can be combined, so "-vvg" raises verbosity twice and
                    // sets ignoreError; j walks the letters after the dash.
                    for(int j = 1; j < arg.length(); j++) {
                        char c = arg.charAt(j);
                        switch (c) {
                        case 'h':
                            writeHelpTo(printStream, strhelp);
                            return null;
                        case 'H':
                            // The letter after H picks the topic: o, g, i or "3D"; any help
                            // request ends parsing and returns null.
                            j++;
                            char c1 = (j < arg.length())  ?  arg.charAt(j)  :  '\0';
                            if (c1 == 'o')
				writeHelpTo(printStream, molfmthelp);
                            else if (c1 == 'g')
				writeHelpTo(printStream, grfmthelp);
                            else if (c1 == 'i')
				writeHelpTo(printStream, importhelp);
                            else if (c1 == '3' && (arg.length() > j+1) && (arg.charAt(j+1) == 'D')) {
                                j++;
                                CallbackIface clean3dHelp = null;
                                try {
                                    // The 3D help text comes from a module loaded at run time;
                                    // other load failures print a stack trace and no help, while a
                                    // SecurityException is passed on.
                                    clean3dHelp = (CallbackIface)MarvinModule.load("Clean3D", null);
                                } catch (SecurityException ex) {
                                    throw ex;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                if (clean3dHelp != null)
				    writeHelpTo(errorStream, clean3dHelp.callback("gethelpstring", null).toString());
                            } else {
				// An unknown topic exits with 1 on the command line; in embedded use it falls
				// through and returns null.
				writeHelpTo(errorStream, "No such help topic");
                                if (os == null)
                                    exit(1);
                            }
                            return null;
                        case 'v':
                            verbose++;
                            break;
                        case 'g':
                            ignoreError = true;
                            break;
                        case 'Y':
			    removeHydrogens = true;
			    break;
                        case 'F':
			    removeFragments = true;
			    break;
                        case 'o':
			    if (os != null)
				    throw new IllegalArgumentException("Invalid option: '-o'");
                            // The file name is the next argument, so i is advanced past it;
                            // parseOutFile exits when a second -o appears.
                            classOutput = parseOutFile(args, i+1, classOutput);
                            i++;
                            break;
                        case '0':
                            // -0 only disables automatic cleaning; a later -2 or -3 sets cleanDim
                            // again.
                            cleanDim = 0;
                            break;
                        case '2':
                            forceCleaning = true;
                            cleanDim = 2;
                            // "-2:O2e" stores "O2e" and moves j to the end so the option letters
                            // are not read as switches. At least one character must follow the
                            // separator: "-2:" leaves the default "O1", and its ':' is then
                            // reported as an unknown option.
                            if (j < arg.length() - 2) {
                                char ch = arg.charAt(j+1);
                                if (ch == ':' || ch == '=') {
                                    cleanOpts = arg.substring(j + 2);
                                    j = arg.length() - 1;
                                }
                            }
                            break;
                        case '3':
                            forceCleaning = true;
                            cleanDim = 3;
                            // 3D cleaning starts from empty options rather than the 2D default
                            // "O1".
                            cleanOpts = "";
                            if (j < arg.length() - 2) {
                                char ch = arg.charAt(j+1);
                                if (ch == ':' || ch == '=') {
                                    cleanOpts = arg.substring(j + 2);
                                    j = arg.length() - 1;
                                }
                            }
                            break;
                        case 's':
			    if (is != null)
				throw new IllegalArgumentException("Invalid option: '-s'");
                            readInputStringFromCommandLine(args[++i], inputStreams, inputOptions, null);
			    break;
                        case 'c':
                            // Conditions are separated by '&'; the three arrays are sized by the
                            // token count before parseSDFConditions fills them.
                            StringTokenizer conditions = new StringTokenizer(args[++i], "&");
                            int condNum = conditions.countTokens();
                            condNames = new String[condNum];
                            condOPs = new int[condNum];
                            condValues = new String[condNum];
                            parseSDFConditions(conditions, condNames, condOPs, condValues);
                            break;
                        case 'T':
                            fields = parseFields(args[++i]);
                            break;
			case 'e':
			    // The encodings are checked at once, since parseEncodings throws for an
			    // unsupported charset, but only the raw string is kept; it is parsed again by the
			    // constructor.
			    encodings = args[++i];
			    parseEncodings(encodings);
			    break;
                        default:
                            // In embedded use an unknown letter is reported and parsing goes on
                            // with the next letter instead of exiting.
                            writeHelpTo(errorStream, "Unknown option: -"+c);
			    writeHelpTo(errorStream, "Use -h for help.");
                            if (os == null)
                                exit(1);
                            else
                                break;
                        }
                    }
                } else {
                    // The first plain argument is the output format; every later one is an input
                    // path with optional "{options}", which is opened and closed at once so that a
                    // missing or unreadable file exits before conversion starts.
                    if (outputFormat == null)
                        outputFormat = arg;
                    else {
			if (os != null)
			    throw new IllegalArgumentException("Not allowed: " + arg);
                        String[] inputStreamAndOptions = MFileFormatUtil.splitFileAndOptions(arg);
                        inputStreams.addElement(inputStreamAndOptions[0]);
                        inputOptions.addElement(inputStreamAndOptions[1] == null ? "" : inputStreamAndOptions[1]);
                        try {
                            InputStream inputfile =  new FileInputStream(inputStreamAndOptions[0]);
                            inputfile.close();
			} catch (FileNotFoundException ex) {
				System.err.println(inputStreamAndOptions[0].concat(": not found"));
				exit(1);
			} catch (IOException ex) {
				System.err.println(inputStreamAndOptions[0].concat(": cannot open"));
				exit(1);
			}
                    }
                }
            }
            // Without explicit inputs, the given stream, or standard input, is read.
            if (inputStreams.size() == 0) {
                inputStreams.addElement(makeMoleFile);
                inputOptions.addElement("");
            }
            if (classOutput == null) {
                classOutput = printStream;
            }
            MolConverter class2Class = null;
            try {
                // "-T *", with or without literal quotes, is replaced by every field name found by
                // pre-reading the inputs.
                if (fields != null && fields.length == 1 && (fields[0].equals("*") || fields[0].equals("\"*\"")))
                    fields = collectFieldInfo(inputStreams, inputOptions, parseEncodings(encodings)[0], verbose);
                class2Class = new MolConverter(inputStreams, inputOptions, classOutput, outputFormat, true, fields, encodings);
            } catch (NoClassDefFoundError ex) {
                // A missing Batik class gets the short Batik notice instead of a stack trace; in
                // embedded use the error is rethrown after the message.
                if (ex.getMessage().startsWith("org/apache/batik/")) {
                    System.err.println(batikHelp);
                } else {
                    ex.printStackTrace();
                }
                if (os != null)
                    throw ex;
                else
                    exit(1);
            } catch (Exception ex) {
                if (verbose > 1) {
                    ex.printStackTrace();
                } else {
                    System.err.println(ex.getMessage());
                }
                // In embedded use, any other failure is wrapped in a runtime exception instead of
                // exiting.
                if (os != null)
                    throw JavaLangUtil.newRuntimeException(ex);
                else
                    exit(1);
            }
	    // The parsed switches are stored straight into fields that no constructor takes; they must
	    // be in place before the first convert call, which happens only after this method returns.
	    class2Class.forceCleaning = forceCleaning;
            class2Class.cleanDim = cleanDim;
            class2Class.cleanOpts = cleanOpts;
            class2Class.verbose = verbose;
            class2Class.ignoreError = ignoreError;
	    class2Class.removeSmallFrags = removeFragments;
	    class2Class.removeH = removeHydrogens;
            class2Class.condNames = condNames;
            class2Class.condOPs = condOPs;
            class2Class.condValues = condValues;
            if (streamsToClose != null)
                streamsToClose[0] = classOutput;
            if (iVerbose != null)
                iVerbose[0] = verbose;
            return class2Class;
        } else {
            writeHelpTo(printStream, strhelp);
        }
        return null;
   }
   
   /**
    * Converts until convert returns false, so mols counts every document read, including those
    * dropped by -c. In verbose mode, progress is printed at most once a second: 2500 of 10000
    * bytes after 40 documents gives " 25% 40" with a carriage return, so the line overwrites
    * itself.
    */
   public static void main(String[] args) throws IOException
   {
      OutputStream[] streamsToClose = new OutputStream[1];
      int[] iVerbose = new int[1];
      MolConverter class2Class = createMolConverter(null, null, args, streamsToClose, iVerbose);
      if (class2Class == null)
        return;
      long inputLength = class2Class.sumInputFileLengths();
      int mols = 0;
      long lastInfoPrinted = System.currentTimeMillis();
      try {
         while (class2Class.convert()) {
            mols++;
            if (iVerbose[0] > 0) {
               long millis = System.currentTimeMillis();
               if ((millis - lastInfoPrinted) >= 1000) {
                  if (inputLength > 0) {
                        int percent = (int)(100L * class2Class.inBytesRead / inputLength);
                        String percentStr;
                        // A single-digit percentage gets one extra space so the number stays in
                        // the same column.
                        if(percent<10)
                            percentStr = "  " +percent;
                        else
                            percentStr = " " +percent;
                            
                        System.err.print(percentStr+"% " + mols + "\r");
                  } else
                        System.err.print(mols + "\r"); 
                        
                  // Advances by whole elapsed seconds only, for example by 2000 after 2.3 s, so
                  // updates stay on a one-second grid.
                  lastInfoPrinted += 1000 * ((millis - lastInfoPrinted) / 1000);
               }
            }
         }
         // The output is closed unless it is standard output.
         if (streamsToClose[0] != System.out) 
            streamsToClose[0].close(); 
           
      } catch (NoClassDefFoundError ex) { // Batik Exception catching
         if (ex.getMessage().startsWith("org/apache/batik/")) {
                System.err.println(batikHelp);
                }
            else {
                ex.printStackTrace();
                }
         exit(1);
      } catch (MolFormatException ex) {
         class2Class.printError(ex, iVerbose[0]);
         exit(1);
      } catch (IOException ex) {
         class2Class.printError(ex, iVerbose[0]);
         exit(1);
      } catch (Throwable ex) { // Other exceptions
         class2Class.printError(ex, iVerbose[0]);
         ex.printStackTrace();
         exit(1);
      }
      if (iVerbose[0] > 0) {
         if (mols == 0) {
            System.err.println("no structures found");
         } else {
            System.err.print(mols + " molecule");
            if (mols > 1)
               System.err.print("s");
            System.err.println(" converted");
         }
      }
      exit(0);
   }
   
   private static boolean isExitAllowed = true;
   
   /**
    * With exits not allowed, a RuntimeException carrying the code is thrown instead, which also
    * happens for exit(0) at the end of a successful main.
    */
   private static void exit(int code) {
      if (isExitAllowed)
         System.exit(code);
      else
         throw new RuntimeException("molconvert exit:" + code);
   }

   /**
    * The flag is never set back to true, so any later main call in the same JVM also throws
    * instead of exiting.
    */
   public static void mainWithoutExit(String[] args) throws IOException
   {
      isExitAllowed = false; 
      main(args);
   }

   /**
    * Opens the -o file when no output is set yet; a second -o, or a file that cannot be opened, is
    * reported and exits.
    */
   private static OutputStream parseOutFile(String[] args, int index, OutputStream classOutput) {
      if (classOutput == null) {
         String outputFileName = args[index];
         try {
             classOutput = new FileOutputStream(outputFileName);
         } catch (IOException ex) {
             System.err.println(outputFileName.concat(": cannot open for writing"));
             exit(1);
             return null;
         }
      } else {
         System.err.println("error: more than one output file specified");
         exit(1);
         return null;
      }
      return classOutput;
   }
   
   /**
    * Two-character operators are looked for before single ones, so "mw>=300" is read as
    * GREATER_OR_EQUAL and not as "=". The operator must come after at least one character, so "=5"
    * is an unknown operator. The name is the text before the operator's first occurrence and the
    * value the rest: "logP<=2.5" gives "logP", LESS_OR_EQUAL and "2.5", and "a=b>c" gives "a",
    * EQUAL and "b>c".
    */
   private static void parseSDFConditions(StringTokenizer conditions, String[] condNames, int[] condOPs, String[] condValues) {
      int i = 0;
      while (conditions.hasMoreTokens()) {
         String condStr = conditions.nextToken();
         String condOperator = null;
         if (condStr.indexOf(">=")>0) {
            condOPs[i] = GREATER_OR_EQUAL;
            condOperator = ">=";
         } else if (condStr.indexOf("<=")>0) {
            condOPs[i] = LESS_OR_EQUAL;
            condOperator = "<=";
         } else if (condStr.indexOf("=")>0) {
            condOPs[i] = EQUAL;
            condOperator = "=";
         } else if (condStr.indexOf(">")>0) {
            condOPs[i] = GREATER;
            condOperator = ">";
         } else if (condStr.indexOf("<")>0) {
            condOPs[i] = LESS;
            condOperator = "<";
         } else {
            System.err.println("Unknown operator in " + condStr);
            exit(1);
         }
         try {
            int offset = condStr.indexOf(condOperator);
            condNames[i] = condStr.substring(0, offset);
            condValues[i] = condStr.substring(offset + condOperator.length());
         } catch (Throwable ex) {
            System.err.println("Error in condition: " + condStr);
         }
         i++;
      }
   }
      
   /**
    * Splits on ':' with '\' escaping the next character, so "a\:b:c" gives "a:b" and "c"; a
    * trailing backslash is kept as a backslash. Empty input yields one empty name, and consecutive
    * colons yield empty names.
    */
   private static String[] parseFields(String args) {
      Vector returner = new Vector();
      new StringTokenizer(args,",");
    
      int i = 0;
      StringBuffer sb = new StringBuffer();
      while (i < args.length()) {
        char ch = args.charAt(i);
	 if (ch == '\\') {
           i++;
	   if (i < args.length())
              ch = args.charAt(i);
           sb.append(ch);
	 }
        else if (ch == ':') {
           returner.addElement(sb.toString());
           sb.setLength(0);
           }
        else
           sb.append(ch);
      i++;
      }
      returner.addElement(sb.toString());
      String[] fields = new String[returner.size()];
      returner.copyInto(fields);
      return fields;
   }

   /**
    * Splits "IN..OUT" into input and output charsets; "Cp1250..UTF-8" gives both, "..UTF-8" sets
    * only the output, and a string without ".." sets only the input. Empty parts and a null
    * argument give nulls, and any remaining name the JVM cannot encode throws
    * IllegalArgumentException.
    */
   private static String[] parseEncodings(String encodings) {
      String[] rets = new String[2];
      int index = encodings != null ? encodings.indexOf("..") : -1;
      if (index >= 0) {
         rets[0] = encodings.substring(0, index);
         rets[1] = encodings.substring(index + 2);
      } else {
         rets[0] = encodings;
      }
      for (int i = 0; i < rets.length; i++) {
         String charset = rets[i];
         if (charset != null && charset.length() == 0) {
            charset = null;
            rets[i] = null;
         }
         if (charset != null && !isSupportedEncoding(charset))
            throw new IllegalArgumentException(
                  "Encoding \"" + charset + "\" is not supported");
      }
      return rets;
   }
}
