package beldetia.marvin.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

/** <em>marvin_import_filter</em> module for gzipped structure
  * file formats.
  *
  **/
public class GzipImport implements MDocumentImportIface {
    /**
     * Set by initMolImport; stays null until then.
     */
    private MolInputStream molInputStream;
    private MolImportIface molImporter;
    private int metaOptions = 0;

    /** Prepares the filter to load molecules. The format of the data embedded
      * in the compressed content must be specified.
      * @param in  The compressed data.
      * @param typeAndOptions  The format and options to describe the data
      * embedded in the compressed content,
      * for example, <em>smarts:T:n</em> or <em>"sdf:T:n"</em>.
      * @see MFileFormatUtil
      *
      **/
    @Override
    public void initMolImport(MolInputStream in, String typeAndOptions) throws IOException {
        String[] formatAndOptions = MFileFormatUtil.splitFormatAndOptions(typeAndOptions);
        metaOptions = MFileFormatUtil.preprocessFormatAndOptions(formatAndOptions);
        // The embedded format name from formatAndOptions[0] goes on the decompressing stream. The
        // options from formatAndOptions[1] go to the importer created below.
        MolInputStream zin = new MolInputStream(new GZIPInputStream(in), formatAndOptions[0]);
        molImporter = MolLoader.createImporter(zin, formatAndOptions[1]);
        // Assigned only after createImporter returns, so a failed init leaves the previous stream
        // in place.
        molInputStream = zin;
    }

    /** Loads one molecule into the provided object from the stream passed
      * to {@link #initMolImport} method. If meta option bit 1
      * was set during initialization, the molecule is read with
      * {@link MolLoader#readMultiSet}.
      *  @return true if the molecule was loaded, false otherwise.
      *
      **/
    @Override
    public boolean readMol(Molecule mol) throws IOException {
        if ((metaOptions & 1) != 0) {
            // With meta option bit 1, success requires readMultiSet to return the very object
            // passed in. A null or different result counts as failure.
            return MolLoader.readMultiSet(molImporter, mol) == mol && mol != null;
        }
        return molImporter.readMol(mol);
    }

    /** Returns the global properties of the input stream.
      **/
    @Override
    public MPropertyContainer getGlobalProperties() {
        // Null when the embedded importer does not read documents itself.
        return (molImporter instanceof MDocumentImportIface) ?
                ((MDocumentImportIface)molImporter).getGlobalProperties() : null;
    }

	/** Loads one document into the provided document, or into a new one
	  * if it is null. Returns null if no molecule could be read.
	  **/
    @Override
    public MDocument readDocument(MDocument document) throws IOException {
        // A document-capable embedded importer handles everything, including a null document. Only
        // the fallback path creates a new document.
        if (molImporter instanceof MDocumentImportIface) {
            return ((MDocumentImportIface)molImporter).readDocument(document);
        } else if(document == null) {
            document = new MDocument(new RgMolecule());
        }
        Molecule mol = (Molecule)document.getMainMoleculeGraph();
        if (readMol(mol)) {
            document.setStartPosition(mol.getStartPosition());
            document.setEndPosition(mol.getEndPosition());
            return document;
        }
        return null;
    }

    /** Instantiates an empty <code>Molecule</code> object and returns it.
      **/
    @Override
    public Molecule createMol() {
        return molImporter.createMol();
    }

    /** Returns <code>true</code> if skipping molecules is supported.
      **/
    @Override
    public boolean isSkippingSupported() {
        return molImporter.isSkippingSupported();
    }

    /** Skips the current structure using the embedded importer.
	  * @see #skipToNext()
      **/
    @Override
    public boolean skipMol() throws IOException {
        return molImporter.skipMol();
    }
    @Override
    public boolean skipToNext() {
        return molImporter.skipToNext();
    }
    
    /**
     * Returns the embedded importer's own stream when it reads documents, otherwise the
     * decompressing stream built by initMolImport.
     */
    public MolInputStream getMolInputStream() {
        if(molImporter instanceof MDocumentImportIface) {
            return ((MDocumentImportIface)molImporter).getMolInputStream();
        }
        return molInputStream;
    }

}
