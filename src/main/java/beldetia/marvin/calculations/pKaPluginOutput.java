/*
 * Writes pKa results as separator-delimited text rows. setParameters decides how many acidic (na)
 * and basic (nb) pKa columns appear, from the plugin's result types and the "na"/"nb" properties,
 * with 2 each by default. getHeader and getResult both depend on those counts, so setParameters
 * must run before them. getResult runs the plugin on a molecule and fills the columns from its
 * sorted values, then adds an atoms column of one-based atom indexes. getSpecResult returns one
 * value for a "type:atom" spec.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

public class pKaPluginOutput extends CalculatorPluginOutput {
    /**
     * Column counts used when the matching property is missing but the result type is requested.
     */
    private static int DEF_NA = 2;
    private static int DEF_NB = 2;
    private int na = DEF_NA;
    private int nb = DEF_NB;

    public void setParameters(Properties props) throws PluginException {
        super.setParameters(props);

        // get output results types
        Object[] res = plugin.getResultTypes();

        boolean na_pka = false;
        boolean nb_pka = false;
        // Names are compared ignoring case: "acidic" enables acidic columns, "basic" basic ones,
        // "pKa" both, and other names are ignored.
        for (int i=0; i < res.length; i++) {
            String rname = res[i].toString();
            if ((rname.equalsIgnoreCase("acidic"))) {
                na_pka = true;
            }
            if ((rname.equalsIgnoreCase("basic"))) {
                nb_pka = true;
            }
            if ((rname.equalsIgnoreCase("pKa"))) {
                na_pka = nb_pka = true;
            }
        }

        // get number of apKas
        if (na_pka) {
            String value = props.getProperty("na");
            if (value != null) {
                // A non-numeric property value makes parseInt throw NumberFormatException out of
                // setParameters.
                na = Integer.parseInt(value);
            }
        } else { na = 0; }

        // get number of bpKas
        if (nb_pka) {
            String value = props.getProperty("nb");
            if (value != null) {
                nb = Integer.parseInt(value);
            }
        } else { nb = 0; }
    }

    public String getHeader()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= na; i++) {
            if (i > 1) {
                sb.append(separator);
            }
            sb.append("apKa" + i);
        }
        for (int i = 1; i <= nb; i++) {
            // A separator goes before the first basic column only if acidic columns precede it:
            // na=2, nb=1 and "," give "apKa1,apKa2,bpKa1,atoms".
            if (i > 1 || na > 0) {
                sb.append(separator);
            }
            sb.append("bpKa" + i);
        }
        // atom index column
        sb.append(separator);
        sb.append("atoms");
        return new String(sb);
    }


    public String getResult(Molecule mol) throws PluginException
    {
        plugin.checkMolecule(mol);
        plugin.setMolecule(mol);
        // The run outcome is stored in ok, but the values are read below whatever it was.
        ok = plugin.run();

        // Arrays sized from na and nb are filled by getSortedValues, direction -1 for acidic and 1
        // for basic; unfilled slots are checked as NaN below.
        double a_pKas[] = new double[na];
        int a_atom_indexes[] = new int[na];
        double b_pKas[] = new double[nb];
        int b_atom_indexes[] = new int[nb];
        ((pKaPlugin)plugin).getSortedValues(-1, a_pKas, a_atom_indexes);
        ((pKaPlugin)plugin).getSortedValues(1, b_pKas, b_atom_indexes);

        StringBuffer sb = new StringBuffer();
        StringBuffer aidxsbf = new StringBuffer();
        int length = na + nb;
        // Every slot after the first gets a separator even when its value is NaN, so the row keeps
        // the header's column count. NaN slots stay empty and add no atom index. For example,
        // acidic {4.2, NaN} at atom 3 and basic {9.1, NaN} at atom 0 give "4.2,,9.1," (values as
        // plugin.format prints them).
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            if (i < na) {
                if (!Double.isNaN(a_pKas[i])) {
                    sb.append(plugin.format(a_pKas[i]));
                    // Atom indexes are written one-based and joined by a literal comma, not by the
                    // separator.
                    aidxsbf.append(a_atom_indexes[i]+1);
                    aidxsbf.append(",");
                }
            } else {
                if (!Double.isNaN(b_pKas[i - na])) {
                    sb.append(plugin.format(b_pKas[i - na]));
                    aidxsbf.append(b_atom_indexes[i - na]+1);
                    aidxsbf.append(",");
                }
            }
        }
        String aidx = new String(aidxsbf);
        // Removes the trailing comma; with no pKa found, the atoms field stays empty.
        if (aidx.length() > 0) {
            aidx = aidx.substring(0, aidx.length()-1);
        }

        sb.append(separator);
        sb.append(aidx);
        return new String(sb);
    }

    /* spec format: "type:atom" => e.g. "acidic:1", "basic:2", "pKa:3" */
    public double getSpecResult(Molecule mol, String spec) throws PluginException {
        plugin.checkMolecule(mol);
        plugin.setMolecule(mol);
        ok = plugin.run();
        // Without a colon, idx is -1, so the type stays "acidic" and the whole spec becomes the
        // atom: "3" reads as acidic atom 3 and "basic:2" as basic atom 2.
        String type = "acidic";
        int idx = spec.indexOf(":");
        if (idx != -1) {
            type = spec.substring(0,idx);
        }
        String atom = spec.substring(idx +1);
        // The plugin result is cast to Double, so a result of another type throws
        // ClassCastException.
        return ((Double)plugin.getResult(type, atom)).doubleValue();
    }
}
