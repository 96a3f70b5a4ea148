package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.Molecule;

import io.github.dan2097.jnainchi.InchiFlag;
import io.github.dan2097.jnainchi.InchiOptions;
import io.github.dan2097.jnainchi.InchiOutput;
import io.github.dan2097.jnainchi.InchiStatus;
import io.github.dan2097.jnainchi.JnaInchi;

import java.util.ArrayList;

/**
 * IUPAC InChI export: one "InChI=" line per molecule. The molecule goes to the InChI library as a
 * molfile. Options are the InChI library's own option names (e.g. "SNon", "FixedH", "RecMet",
 * "KET", "15T", "DoNotAddH"), separated by commas, besides the common ones.
 */
public class InchiExport extends MolExportModule {
    private ArrayList flags = new ArrayList();

    protected int parseOption(String opts, int i) {
        int e = i;
        while (e < opts.length() && " ,\t\r\n".indexOf(opts.charAt(e)) < 0)
            ++e;
        InchiFlag f = flag(opts.substring(i, e));
        if (f == null)
            return super.parseOption(opts, i);
        flags.add(f);
        return e;
    }

    /**
     * The InChI library option of the given name (case-insensitive), or null.
     */
    static InchiFlag flag(String name) {
        InchiFlag[] all = InchiFlag.values();
        for (int k = 0; k < all.length; ++k)
            if (all[k].toString().equalsIgnoreCase(name))
                return all[k];
        return null;
    }

    /**
     * The library options made of the given flags.
     */
    static InchiOptions options(ArrayList flags) {
        return new InchiOptions.InchiOptionsBuilder()
                .withFlag((InchiFlag[]) flags.toArray(new InchiFlag[flags.size()])).build();
    }

    public Object convert(Molecule mol) throws MolExportException {
        String molfile = preconvert(mol).exportToFormat("mol");
        InchiOutput out = JnaInchi.molToInchi(molfile, options(flags));
        if (out.getStatus() == InchiStatus.ERROR || out.getInchi() == null || out.getInchi().length() == 0)
            throw new MolExportException("InChI generation failed: " + out.getMessage());
        return out.getInchi() + "\n";
    }
}
