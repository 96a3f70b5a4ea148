/*
 * Writes a molecule as POV-Ray scene text: a camera on the z axis looking at the origin, two white
 * lights, and one blob holding a sphere per atom. Atoms are shifted so the molecule's center sits
 * at the origin, and sphere radius scales with the bond length. Numbers go through appendRight
 * into the inherited stringBuffer, which convert clears first and returns as a String.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.StringTokenizer;

public class PovExport extends MolExportModule {
    /**
     * Size factors indexed by atomic number. The 36 tokens fill indices 1 to 36, so index 0 stays
     * 0.0.
     */
    private static double atsizes[];

    static {
        atsizes = new double[37];
        StringTokenizer st = new StringTokenizer("0.03 0.1 0.152 0.112 0.088 0.077 0.070 0.066 0.064 0.1 0.186 0.160 0.143 0.117 0.110 0.104 0.099 0.1 0.231 0.197 0.162 0.1 0.1 0.1 0.1 0.1 0.1 0.1 0.128 0.133 0.122 0.122 0.121 0.117 0.114 0.1 ");
        int i = 1;
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            atsizes[i++] = Double.valueOf(s).doubleValue();
        }
    }

    public java.lang.Object convert(Molecule m) {
        double bl = m.bondlength();
        StringBuffer pov = stringBuffer;
        // header
        pov.setLength(0);
        pov.append("camera { location <0,0,10> look_at <0,0,0> angle 90 }\n");
        pov.append("light_source { <500,500,2000> rgb <1,1,1> }\n");
        pov.append("light_source { <-1000,-1000,0> rgb <1,1,1> }\n");
        pov.append("blob {\n");
        pov.append("\tthreshold 0.4\n");
        int na = m.getNodeCount();
        DPoint3 mc = m.calcCenter();
        for (int i = 0; i < na; ++i) {
            MolAtom a = m.getAtom(i);
            int atno = a.getAtno();
            String smb = a.getSymbol();
            pov.append("\tsphere { <");
            appendRight(a.getX() - mc.x);
            pov.append(",");
            appendRight(a.getY() - mc.y);
            pov.append(",");
            appendRight(a.getZ() - mc.z);
            pov.append(">, ");
            // Atomic numbers of 37 and above fall back to 1.0. Example: with bond length 1.5, atno
            // 1 gives 0.03 × 12.5 × 1.5 = 0.5625.
            double sz = 1.0;
            if (atno < atsizes.length) {
                sz = atsizes[atno];
            }
            appendRight(sz * (12.5 * bl));
            Color atcol = MolPainterCommon.getColor(atno, true);
            pov.append(", 1 pigment { rgb <");
            // Color channels are scaled from 0–255 to the 0–1 range.
            appendRight(atcol.getRed() / 255.0);
            pov.append(",");
            appendRight(atcol.getGreen() / 255.0);
            pov.append(",");
            appendRight(atcol.getBlue() / 255.0);
            pov.append("> } }\n");
        } // end for i
        pov.append("\tfinish { phong 1 }\n");
        pov.append("}\n");
        return pov.toString();
    }

    /**
     * Writes d with exactly four decimals: the fraction is rounded to ten-thousandths and
     * zero-padded. A round-up to 10000 carries into the integer part while the trim leaves "0000".
     * Example: -2.99996 prints "-3.0000" and 0.05 prints "0.0500".
     */
    private void appendRight(double d) {
        double ad = Math.abs(d);
        int ip = (int) ad;
        int dp = (int) (10000.0 * (ad - Math.floor(ad)) + 0.5);
        if (dp == 10000) {
            ++ip;
        }
        String ds = "0000".concat(String.valueOf(dp));
        ds = ds.substring(ds.length() - 4);
        if (d < 0.0) {
            stringBuffer.append("-");
        }
        stringBuffer.append(ip);
        stringBuffer.append(".");
        stringBuffer.append(ds);
    }
}
