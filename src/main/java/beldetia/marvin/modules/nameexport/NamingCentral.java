package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Names a whole molecule: splits it into parts, names each fragment from its parent, and joins
 * the fragments, cations first, then neutral ones, then anions.
 */
class NamingCentral {
    /** The analyser of the molecule being named (shared; one name at a time). */
    static TopologyAnalyser topologyAnalyser;

    String getName(Molecule m) throws IUPACNamer.Error {
        try {
            Molecule mol = m.cloneMolecule();
            mol.dearomatize();
            SubmoleculeBuilder.globalMolecule = mol;
            topologyAnalyser = new TopologyAnalyser(mol);
            Part[] parts = topologyAnalyser.analyse();
            ArrayList[] lists = {new ArrayList(), new ArrayList(), new ArrayList()};
            for (int i = 0; i < parts.length; i++) {
                int charge = parts[i].getCharge();
                lists[charge > 0 ? 0 : charge == 0 ? 1 : 2].add(parts[i].getName());
            }
            StringBuffer b = new StringBuffer();
            for (int l = 0; l < 3; l++) {
                ArrayList names = lists[l];
                while (!names.isEmpty()) {
                    String name = (String)names.remove(0);
                    int n = 1;
                    while (names.remove(name))
                        n++;
                    if (b.length() > 0)
                        b.append(' ');
                    b.append(n == 1 ? name : Chem.complexMultiplier(n) + Util.parenthesize(name));
                }
            }
            return b.toString();
        } catch (ThreadDeath | VirtualMachineError e) {
            throw e;
        } catch (RuntimeException | Error e) {
            // The naming code throws java.lang.Error("Unhandled case ...") for structures it
            // cannot name; every such failure is reported as a naming error.
            throw new IUPACNamer.Error("Could not generate name", e);
        } finally {
            topologyAnalyser = null;
        }
    }
}
