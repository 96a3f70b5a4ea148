package beldetia.marvin.modules.nameexport;

import beldetia.marvin.modules.CxsmilesImport;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * The characteristic groups, tried in this order by GroupSearch; an earlier match takes the
 * atoms. Query atom 0 is the carbon of a carbon-eating group (named with the chain: "oic acid"),
 * otherwise the group atom bonded to the parent. "[O;H1]" is an OH position, an alias gives a
 * group locant (N) and marks an atom that may carry substituents. Names are literals, as
 * the code compares them with ==.
 */
class GroupDictionary {

    static final Structure[] structures = {
        new Acid(1, 0, "oic acid", null, "C(=O)[O;H1]").notEster().carbonEating(),
        new Acid(3, 0, "carboxylic acid", "carboxy", "C(=O)[O;H1]"),
        new Acid(3, 1, "carbothioic O-acid", null, "C(=S)[O;H1]"),
        new Acid(3, 2, "sulfonic acid", "sulfo", "S(=O)(=O)[O;H1]"),
        new Acid(3, 3, "sulfinic acid", "sulfino", "S(=O)[O;H1]"),
        new Structure(11, 1, 0, "amide", null, "C(=O)N |$;;N$|").carbonEating(),
        new Structure(11, 3, 0, "carboxamide", "carbamoyl", "C(=O)N |$;;N$|"),
        new Structure(14, 1, 0, "nitrile", null, "C#N").carbonEating(),
        new Structure(14, 3, 0, "carbonitrile", "cyano", "C#N"),
        new Aldehyde(1, 0, "al", "oxo", "C=O"),
        new Structure(15, 3, 0, "carbaldehyde", "formyl", "[C;H1]=O"),
        new Structure(18, 3, 0, "peroxol", "hydroperoxy", "O[O;H1]"),
        new Structure(0, 3, 0, null, "nitro", "[N+](=O)[O-]"),
        new Structure(0, 3, 0, null, "nitro", "N(=O)=O"),
        new Structure(0, 3, 0, null, "nitroso", "N=O"),
    };

    private static final int CLASS = 1000000, ORDER = 1000;

    static class Structure implements Cloneable {
        String suffixName, prefixName, radicalName, turnedPrefixName, turnedRadicalName;
        /** Prefix written before the multiplied suffix (as in "N-hydroxy"). */
        String suffixPrefix;
        Molecule query;
        boolean complex, ignoreCharge, ignoreQueryProperties, eatCarbon, acceptsSubstituents,
            alwaysParent, needLocant;
        /** Lower positive values are more senior suffixes; 0 means no suffix. */
        int suffixJuniority;
        /** Parents the group is named on: 1 chain carbon, 2 ring carbon (carbon-eating groups). */
        private final int cycleBitmap;
        private int seniorityClass, order, subOrder;

        Structure(int seniorityClass, int cycleBitmap, int order, String suffixName, String prefixName, String pattern) {
            this.seniorityClass = seniorityClass;
            this.cycleBitmap = cycleBitmap;
            this.order = order;
            this.suffixName = suffixName == null ? null : suffixName.intern();
            this.prefixName = prefixName == null ? null : prefixName.intern();
            alwaysParent = seniorityClass > 0 && seniorityClass <= 7;
            query = new Molecule();
            try {
                new CxsmilesImport().readMol(pattern, query);
            } catch (IOException e) {
                throw JavaLangUtil.newRuntimeException(e);
            }
            updateJuniority();
        }

        static int seniority(int seniorityClass, int order, int subOrder) {
            return seniorityClass * CLASS + order * ORDER + subOrder;
        }

        static int seniorityClass(int seniority) {
            return seniority / CLASS;
        }

        private void updateJuniority() {
            suffixJuniority = suffixName == null ? 0 : seniority(seniorityClass, order, subOrder);
        }

        /** The seniority class: 4 anion, 6 cation, 7 acid, 9 ester, 10 acid halide ... */
        void setSuffix1(int c) {
            seniorityClass = c;
            updateJuniority();
        }

        int getSuffix1() {
            return seniorityClass;
        }

        /** Rank within the seniority class. */
        void setSuffix4(int s) {
            subOrder = s;
            updateJuniority();
        }

        Structure carbonEating() {
            eatCarbon = true;
            return this;
        }

        /** A matched atom; the carbon of a carbon-eating group must sit on an allowed parent. */
        boolean checkMatchedAtom(MolAtom a, MolAtom queryMatch) {
            if (!eatCarbon || queryMatch != query.getAtom(0))
                return true;
            return (cycleBitmap & (inRing(a) ? 2 : 1)) != 0;
        }

        private static boolean inRing(MolAtom a) {
            Molecule m = SubmoleculeBuilder.globalMolecule;
            int i = m == null ? -1 : m.indexOf(SubmoleculeBuilder.originalAtom(a));
            if (i < 0)
                return false;
            int[][] sssr = m.getSSSR();
            for (int r = sssr.length; --r >= 0;)
                if (Util.indexOf(i, sssr[r]) >= 0)
                    return true;
            return false;
        }

        /** The radical atom of the molecule may lie in the group only if the group has a radical name. */
        boolean checkRadical(MolAtom a, MolAtom queryMatch) {
            return radicalName != null;
        }

        /** An atom bonded outside the match: only labelled atoms (N) take substituents. */
        boolean checkSubstitutedAtom(MolAtom sourceAtom, MolAtom queryMatch, Molecule original, int[] matchTable) {
            return queryMatch.getAliasstr() != null;
        }

        /** True if query atom 0 must pass the substitution check as well. */
        boolean checkAllSubstitutions() {
            return false;
        }

        boolean isAcceptable() {
            return true;
        }

        boolean canHaveSubstituents() {
            return true;
        }

        boolean canOmitLocants() {
            return false;
        }

        /** A copy for groups that keep state while matching (acids). */
        Structure cloneIfNeeded(Molecule mol) {
            if (!(this instanceof Acid))
                return this;
            try {
                Acid acid = (Acid)clone();
                acid.setMolecule(mol);
                return acid;
            } catch (CloneNotSupportedException e) {
                throw new Error(e);
            }
        }

        int getCharge() {
            return 0;
        }

        /** Text written before the substituent prefixes (as "hydrogen" of acid salts). */
        String getPrefix() {
            return null;
        }

        public String toString() {
            return suffixName != null ? suffixName : prefixName;
        }
    }
}
