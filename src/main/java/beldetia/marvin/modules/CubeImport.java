package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads the molecule of a Gaussian cube file: two comment lines (the first is the name), a line
 * with the atom count and the grid origin, three lines with the point count and step vector of
 * each axis, then one "atomic-number charge x y z" line per atom. Coordinates are in bohr
 * (1 bohr = 0.529177 A), or in A if the point count of the first axis is negative. The grid
 * values that follow are skipped. Bonds are derived from the coordinates; options as for XYZ.
 */
public class CubeImport extends XyzImport {
    private static final double BOHR = 0.529177;

    public boolean readMol(Molecule mol) throws IOException {
        mol.setStartPosition(istream.getFilePointer());
        String name = readLine();
        if (name == null)
            return false;
        if (readLine() == null || readLine() == null)
            throw new MolFormatException("Cube file truncated before the atom count line");
        // a negative atom count announces a line of orbital numbers after the atoms
        int n = Math.abs(readInteger());
        double f = BOHR;
        for (int i = 0; i < 3; ++i) {
            if (readLine() == null)
                throw new MolFormatException("Cube file truncated before the axis lines");
            if (i == 0 && readInteger() < 0)
                f = 1;
        }
        mol.clearForImport("cube");
        mol.setName(name.trim());
        mol.setDim(3);
        for (int i = 0; i < n; ++i) {
            if (readLine() == null)
                throw new MolFormatException("Cube file truncated, only " + i + " atoms read from " + n);
            MolAtom a = mol.reuseAtom(readInteger(), i);
            readCoordinate();
            a.setXYZ(f * readCoordinate(), f * readCoordinate(), f * readCoordinate());
        }
        mol.endReuse(n);
        // the grid values: the rest of the file
        while (readLine() != null)
            ;
        mol.setEndPosition(istream.getFilePointer());
        bondsFromCoords.calc(mol);
        return true;
    }
}
