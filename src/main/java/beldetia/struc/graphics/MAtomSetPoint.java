package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.List;

/**
 * A point at the weighted mean of atom locations (equal weights unless set). It moves with the
 * atoms.
 */
public class MAtomSetPoint extends MPoint
{
    private static final long serialVersionUID = 1L;

    MolAtom[] atoms;
    private double[] weights;

    public MAtomSetPoint()
    {
        atoms = new MolAtom[0];
    }

    public MAtomSetPoint(MolAtom[] atoms)
    {
        this.atoms = atoms;
    }

    public Object clone()
    {
        MAtomSetPoint p = new MAtomSetPoint(atoms.clone());
        p.weights = weights;
        p.setSelected(isSelected());
        return p;
    }

    public void setAtoms(MolAtom[] atoms)
    {
        this.atoms = atoms;
    }

    /** @param weights one weight per atom, or null for equal weights */
    public void setWeights(double[] weights)
    {
        this.weights = weights;
    }

    public DPoint3 getLocation()
    {
        double x = 0, y = 0, z = 0, sum = 0;
        for (int i = 0; i < atoms.length; i++) {
            double w = (weights != null && i < weights.length) ? weights[i] : 1;
            DPoint3 p = atoms[i].getLocation();
            x += w * p.x;
            y += w * p.y;
            z += w * p.z;
            sum += w;
        }
        return (sum == 0) ? new DPoint3(0, 0, 0) : new DPoint3(x / sum, y / sum, z / sum);
    }

    /** Moves with the atoms, so it is not moved on its own. */
    public void transform(CTransform3D t, int options, CTransform3D inverseViewTransform)
    {
    }

    public boolean containsAtom(MolAtom atom)
    {
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i] == atom) {
                return true;
            }
        }
        return false;
    }

    public void replaceAtom(MolAtom oldAtom, MolAtom newAtom)
    {
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i] == oldAtom) {
                atoms[i] = newAtom;
            }
        }
    }

    public boolean checkValidity(MDocument doc, List clonelist)
    {
        boolean valid = true;
        for (int i = 0; i < atoms.length; i++) {
            if (findGraph(doc, atoms[i]) < 0) {
                valid = false;
                if (clonelist != null) {
                    clonelist.add(atoms[i]);
                }
            }
        }
        return valid;
    }

    /** Replaces the atoms of {@code orig} by the atoms at the same places in {@code clone}. */
    public void finishCloning(MDocument orig, MDocument clone)
    {
        for (int i = 0; i < atoms.length; i++) {
            int k = findGraph(orig, atoms[i]);
            if (k < 0) {
                continue;
            }
            MObject o = orig.getObject(k >> 16), c = clone.getObject(k >> 16);
            MoleculeGraph g0 = graphOf(o, k & 0xffff), g1 = graphOf(c, k & 0xffff);
            atoms[i] = g1.getAtom(g0.indexOf(atoms[i]));
        }
    }

    /**
     * Index of the object holding the atom (high 16 bits) and of the movie frame (low 16 bits),
     * or -1.
     */
    private static int findGraph(MDocument doc, MolAtom atom)
    {
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            int n = (o instanceof MMoleculeMovie) ? ((MMoleculeMovie) o).getMoleculeCount()
                                                  : (o instanceof MChemicalStruct) ? 1 : 0;
            for (int j = 0; j < n; j++) {
                if (graphOf(o, j).indexOf(atom) >= 0) {
                    return (i << 16) | j;
                }
            }
        }
        return -1;
    }

    private static MoleculeGraph graphOf(MObject o, int frame)
    {
        return (o instanceof MMoleculeMovie) ? ((MMoleculeMovie) o).getMolecule(frame)
                                             : ((MChemicalStruct) o).getMoleculeGraph();
    }
}
