package beldetia.marvin.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Create a Molecule from a String containing a peptide code.
 *
 * <p>
 *  Import is carried out by the <code>readMol(Molecule)</code>
 *  method of this class, which reads one line of one-letter or
 *  three-letter peptide code and converts it into a Molecule object
 *  using <code>PeptideReader</code>.
 * </p>
 *
 */
public class PeptideImport implements MolImportIface{

	private MolInputStream istream;
	
	private boolean isOneLetter;
	
	public final static String ONE_LETTER_NAME = "1";
	public final static String THREE_LETTER_NAME = "3";
	
	/**
	 *	Initialize the PeptideImport module
	 *
	 *  @param mis			the Stream to read molecules from
	 *  @param options		additional parse options
	 *  @throws IOException if IO error occured
	 */
	
	public void initMolImport( MolInputStream mis, String options) throws IOException{
		istream = mis;
		
		// Only a leading "3" in options is read. Any other option, "1" included, falls back to the
		// stream format, where anything but "peptide:3" means one-letter code.
		if ( options != null && options.length() > 0 && THREE_LETTER_NAME.equals( options.substring( 0, 1))) {
			isOneLetter = false;
		} else {
			if ( istream.getFormat().equals( "peptide:3")) {
				isOneLetter = false;
			} else {
				isOneLetter = true;
			}
		}			
	}

	/**
     *  Read the next molecule into the specified Molecule.
     *         
     *  @return  false  if the complete input stream has already been read.
     *
     *  @throws  MolFormatException  if the input stream can not be
     *                               interpreted as a sequence of molecules.
     */
    
    public boolean readMol( Molecule mol) throws IOException {
		String format;
		if( isOneLetter) {
			format = ONE_LETTER_NAME;
		} else {
			format = THREE_LETTER_NAME;
		}
		mol.setStartPosition( istream.getFilePointer());
        mol.clearForImport( "peptide:" + format);

		String aaCode = istream.readLine();
		
		// null marks end of input; an empty line counts as invalid code and is rejected below.
		boolean haveAACode = aaCode != null && !aaCode.equals( "");
		if( haveAACode) {
			if( isOneLetter) {
				haveAACode = MFileFormatUtil.canBe1LetterPeptide( aaCode);
			} else {
				haveAACode = MFileFormatUtil.canBe3LetterPeptide( aaCode);
			}
		}

		if( !haveAACode && aaCode != null) {
			int nMaxLength = 50;
			String aaCodeMod;
			// The error message shows at most 50 characters of the line, followed by "...".
			if( aaCode.length() > nMaxLength) {
				aaCodeMod = aaCode.substring( 0, nMaxLength) + "...";
			} else {
				aaCodeMod = aaCode;
			}
			throw new MolFormatException( "Incorrect peptide format: " + aaCodeMod + "\n Use " + "all uppercase for one letter peptides and \"AlaTyrGly\"" + " format for three-letter notation.");
		}
		
		if( haveAACode) {
			try {
				int nU;
				// Validation above sees the full line; only the part before '{' is converted.
				if( (nU = aaCode.indexOf( '{')) > -1) {//cut off everything from '{' on
					aaCode = aaCode.substring( 0, nU); 
				}

				Molecule mol2 = new Molecule();
				PeptideReader.convert( mol2, aaCode, isOneLetter);
				// Built in a separate molecule, fused in, then cleaned in 2D.
				mol.fuse( mol2);
				mol.clean( 2, "");
            } 
            catch( Exception ex) {
            	ex.printStackTrace();
                // Any conversion error, runtime ones included, becomes a MolFormatException.
                throw new MolFormatException( aaCode + " : error in molecule file");
            }
		}
		mol.setEndPosition( istream.getFilePointer());
        // Returns false only at end of input; invalid lines throw instead.
        return haveAACode;
    }

    /**
     * Skipping is not supported by this module.
     */
    public boolean isSkippingSupported() {
        return false;
    }

    /**
     *  Does nothing and returns false.
    */
    public boolean skipMol() {
        return false;
    }

    /**
     *  Does nothing and returns false.
    */
    public boolean skipToNext() {
        return false;
    }

    /** 
     * Returns an empty Molecule.
     */
    public Molecule createMol() {
        return new Molecule();
    }
}
