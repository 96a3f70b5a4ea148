package beldetia.marvin.util;

import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;

/**
 * Import modules that read whole documents (molecules together with graphics objects).
 */
public interface MDocumentImportIface extends MolImportIface {

    /**
     * Reads the next document into doc, or into a new document if doc is null.
     * @return the document, or null at the end of the input
     */
    MDocument readDocument(MDocument doc) throws IOException;

    /**
     * Returns the properties that belong to the whole input, or null.
     */
    MPropertyContainer getGlobalProperties();

    /**
     * Returns the stream the module actually reads, which differs from the one passed to
     * initMolImport when the module decodes its input (e.g. gzip).
     */
    MolInputStream getMolInputStream();
}
