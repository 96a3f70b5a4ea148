package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Locale;

/**
 * Writes XYZ records: the atom count, the name, then one "symbol x y z" line per atom. Bonds,
 * charges and implicit hydrogens are not written (use "xyz:H" for explicit hydrogens).
 */
public class XyzExport extends MolExportModule {

    public Object convert(Molecule mol0) {
        Molecule mol = preconvert(mol0);
        StringBuffer sb = stringBuffer;
        sb.setLength(0);
        int n = mol.getAtomCount();
        sb.append(n).append('\n');
        String name = mol.getName();
        sb.append(name != null ? name : "").append('\n');
        for (int i = 0; i < n; ++i) {
            MolAtom a = mol.getAtom(i);
            sb.append(String.format(Locale.US, "%-3s%15.8f%15.8f%15.8f\n",
                    a.getSymbol(), a.getX(), a.getY(), a.getZ()));
        }
        return sb.toString();
    }
}
