/*
 * Evaluates a Dreiding energy and its gradient for a single-fragment molecule by delegating to an
 * Opt3D.MMOptimization built once in the constructor. The constructor wraps the molecule's first
 * fragment in a myMolecule, fills its Dreiding descriptors and keeps the optimizer's variable and
 * gradient scratch arrays. CalcEnergy and CalcForce copy the given coordinates into that variable
 * array, call GetFunction with a set of flags, and multiply the result by 627.51. Any failure
 * surfaces as an MDException.
 */
package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modules.Opt3D;
import beldetia.marvin.modules.Optimization;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;

/**
 * Implements the Dreiding force field.
 * 
 */
public class DreidingFF extends ForceField {
    BitSet funcFlags;
    Optimization.FunctionOptimization funct;
    myMolecule molFrag;
    SelectionMolecule[] selMol;
    static final double scale = 627.51;
    double[] var;
    double[] grad;

    public DreidingFF(Molecule mol) throws MDException {
        funcFlags = new BitSet(4);
        funct = null;
        molFrag = null;
        var = null;
        grad = null;
        if (mol == null || mol.isEmpty()) {
            throw new MDException("Molecule is empty.");
        }
        if (mol.getFragCount() > 1) {
            if ((beldetia.marvin.modelling.md.Debug.debuglevel & 8) > 0) {
                beldetia.marvin.modelling.md.Debug.debugstream
                    .println("FATAL: Multiple fragments!!!");
            }
            throw new MDException("Can't handle multiple fragment molecule.");
        }
        // An exception from fragment lookup, descriptor setup or optimizer creation is replaced by
        // one MDException, so its cause is not passed on.
        try {
            selMol = mol.findFrags();
            molFrag = new myMolecule(selMol[0], null);
            molFrag.fillDreidingDescriptors();
            funct = new Opt3D.MMOptimization(molFrag, null);
            var = funct.getVariablesScratch();
            grad = funct.getGradientsScratch();
        } catch (Exception ex) {
            throw new MDException("Dreiding initialization failed.");
        }
    }

    protected double CalcEnergy(double coords[]) throws MDException {
        try {
            BitSet flags = new BitSet(4);
            double ret;
            // The optimizer is given its input through the var array it handed out, so the
            // coordinates must be written here first; a coords array longer than var throws and is
            // reported as an energy error.
            System.arraycopy(coords, 0, var, 0, coords.length);
            flags.set(3);
            // Bits 0 and 3 request the energy; CalcForce adds bit 1 so the same call also fills
            // grad.
            flags.set(0);
            ret = funct.GetFunction(flags) * 627.51;
            if ((beldetia.marvin.modelling.md.Debug.debuglevel & 4) > 0) {
                beldetia.marvin.modelling.md.Debug.debugstream
                    .println((new StringBuffer()).append("Dreiding.Energy:")
                            .append(ret).toString());
            }
            return ret;
        } catch (Exception ex) {
            throw new MDException("Error in Dreiding energy calculation.");
        }
    }

    protected double[] CalcForce(double coords[]) throws MDException {
        try {
            BitSet flags = new BitSet(4);
            System.arraycopy(coords, 0, var, 0, coords.length);
            flags.set(3);
            flags.set(0);
            flags.set(1);
            funct.GetFunction(flags);
            // grad is scaled in place and this same reference is returned on every call, so an
            // array a caller holds is overwritten by the next evaluation.
            for (int i = 0; i < grad.length; i++) {
                grad[i] *= 627.51;
            }
            if ((beldetia.marvin.modelling.md.Debug.debuglevel & 4) > 0) {
                beldetia.marvin.modelling.md.Debug.debugstream
                    .println("Dreiding.Gradients:");
                // Gradients are printed as one x, y, z triple per line, with i counting atoms from
                // 1.
                for (int i = 1, j = 0; j < grad.length; j += 3) {
                    beldetia.marvin.modelling.md.Debug.debugstream
                        .println((new StringBuffer()).append(i).append(". ")
                                .append(grad[j]).append("\t").append(
                                        grad[j + 1]).append("\t").append(
                                        grad[j + 2]).toString());
                    i++;
                }
                beldetia.marvin.modelling.md.Debug.debugstream.println();
            }
            return grad;
        } catch (Exception ex) {
            throw new MDException("Error in Dreiding force calculation.");
        }
    }
}
