package beldetia.marvin.calculations;

/**
 * Output of multiform (tautomer, resonance) plugins: the structures are written as molecules
 * (through the exporter) only if a "format" is given, otherwise as dot-separated SMILES in the
 * table.
 */
public class MultiformPluginOutput extends MoleculeOutput {

    public boolean isMolecular() {
        return format != null && super.isMolecular();
    }
}
