package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;

/**
 * List editor for the "format" property, the default format of File/Save.
 */
public class MolFormatEditor extends ListEditor {
    private static String[] NAMES = new String[]{
        "Default",
        "Marvin Documents (MRV)",
        "MDL Molfile",
        "MDL SDfile",
        "SMILES",
        "CML"
    };

    public MolFormatEditor() {
        super("format", new String[] {"DEFAULT", "mrv", "mol", "sdf", "smiles", "cml"}, NAMES);
    }
}
