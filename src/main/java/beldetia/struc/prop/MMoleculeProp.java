/*
 * Holds a Molecule as a property value. The molecule is either given directly or parsed from text,
 * which must be in MRV format and is loaded through the "MrvImport" module. Export picks a format
 * from the argument or from the molecule's input format, then strips any leading XML declaration.
 * Serialization writes the molecule as MRV text and reads it back through the same parsing path,
 * so the written and read forms must agree.
 */
package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolExportException;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.UTFDataFormatException;

/**
 * MoleculeProps can be parts of collections.
 * MoleculeProps are parsed from MRV format.
 */
public class MMoleculeProp extends MProp {
    private static final long serialVersionUID = -7687559780023024273L;
    private transient Molecule molecule;

    public MMoleculeProp(Molecule mol) {
       if (mol == null) {
           throw new NullPointerException("MMoleculeProp cannot be created with null argument");
       }
       molecule = mol;
    }

    public MMoleculeProp(String s) throws MolFormatException {
        parseMolecule(s);
    }

    /**
     * The text becomes bytes in the platform default charset. MolInputStream detects the format,
     * and anything other than "mrv", including an undetected null format, is rejected before the
     * import module is loaded.
     */
    private void parseMolecule(String s) throws MolFormatException {
        byte[] b = s.getBytes();

        MolInputStream is;
        try {
            is = new MolInputStream(new ByteArrayInputStream(b));
        } catch (MolFormatException mfe) {
            throw mfe;
        } catch (IOException ioe) {
            throw new MolFormatException(ioe);
        }

        String format = is.getFormat();

        if (format == null || !format.equals("mrv")) {
            throw new MolFormatException("argument is not in MRV format");
        }

        MDocumentImportIface module = (MDocumentImportIface)MarvinModule.
                load("MrvImport", null);

        try {
            module.initMolImport(is, null);
            // The document is seeded with an empty Molecule, and only its primary molecule is
            // kept. An IOException from reading is swallowed, so a string-built prop can end up
            // with a null molecule.
            MDocument doc = module.readDocument(new MDocument(new Molecule()));
            molecule = doc.getPrimaryMolecule();
        } catch (MolFormatException mfe) {
            throw mfe;
        } catch (IOException ioe) {
            // read errors leave the molecule unset
        }
    }

    public String convertToString(String type)
            throws MolExportException {
        // get molecule format
        String format = type;
        // A null type falls back to the molecule's recorded input format, and if that is also
        // null, MRV is used. "rdf" becomes "rxn" for an RxnMolecule and "mol" for anything else.
        if (type == null) {
            format = molecule.getInputFormat();
        }

        if (format == null) {
            format = "mrv";
        } else if (format.equals("rdf")) {
            if (molecule instanceof RxnMolecule) {
                format = "rxn";
            } else {
                format = "mol";
            }
        }

        // MRV or CML output of a molecule that has a self-referring property gets the
        // ":+selfrefprops" option, so "mrv" becomes "mrv:+selfrefprops".
        if ((format.equals("mrv") || format.equals("cml")) &&
                    molecule.hasSelfReferringProperty()) {
            format += ":+selfrefprops";
        }

        String molStr = molecule.exportToFormat(format);
        // For output such as "<?xml version=\"1.0\"?><cml>...", everything up to and including the
        // first "?>" is cut and the rest is trimmed, leaving "<cml>...".
        if (molStr.startsWith("<?xml") || molStr.startsWith("<?XML")) {
            return molStr.substring(molStr.indexOf("?>") + 2).trim();
        }

        return molStr;
    }

    public Object getPropValue() {
        return molecule;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public String getPropType() {
        return "Molecule";
    }

    public String getPropXSDType() {
        return "ENTITY";
    }

    /**
     * A molecule that belongs to a document is cloned through the document's main-molecule clone;
     * otherwise the molecule alone is cloned. The null branch must go through the public
     * constructor, which rejects null, so it passes a fresh Molecule and clears the field
     * afterwards.
     */
    public MProp cloneProp() {
        Molecule mol = getMolecule();
        if (mol != null) {
            MDocument doc = mol.getDocument();
            Molecule mclone = ((doc != null)
                    ? doc.cloneMainMolecule()
                    : mol.cloneMolecule());
            return new MMoleculeProp(mclone);
        } else {
            MMoleculeProp p = new MMoleculeProp(new Molecule());
            p.molecule = null;
            return p;
        }
    }

    public Object clone() {
        return this.cloneProp();
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        String s;
        // Reading an object first covers the long-text form that writeObject falls back to.
        try {
            s = (String) in.readObject();
        } catch (OptionalDataException e) {
            // MRV text that fits writeUTF is primitive data
            s = in.readUTF();
        }
        parseMolecule(s);
    }

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        // The molecule is always written as MRV, because parseMolecule accepts only MRV when
        // reading it back.
        String s = convertToString("mrv");
        try {
            out.writeUTF(s);
        } catch (UTFDataFormatException e) {
            // too long for writeUTF, which then writes nothing
            out.writeObject(s);
        }
    }

}
