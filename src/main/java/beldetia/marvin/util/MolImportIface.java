package beldetia.marvin.util;

import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Interface of the import modules, which read molecules from a MolInputStream one record at a
 * time.
 */
public interface MolImportIface {

    /**
     * Prepares the module for reading from the stream, with the format dependent options.
     */
    void initMolImport(MolInputStream in, String options) throws IOException;

    /**
     * Reads the next record into mol.
     * @return false at the end of the input
     */
    boolean readMol(Molecule mol) throws IOException;

    /**
     * Creates an empty molecule of the type this module reads into.
     */
    Molecule createMol();

    /**
     * Tells whether skipMol is faster than reading the record.
     */
    boolean isSkippingSupported();

    /**
     * Skips the next record.
     * @return false at the end of the input
     */
    boolean skipMol() throws IOException;

    /**
     * Skips the rest of a record after a read error, so that reading can go on with the next one.
     * @return true if the start of a next record was found
     */
    boolean skipToNext();
}
