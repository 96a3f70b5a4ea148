package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.CNode;
import beldetia.struc.DPoint3;
import beldetia.struc.MProp;
import beldetia.struc.MoleculeGraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * 3D coordinates of removed hydrogen atoms, so that they can be put back to the same place.
 * The coordinates are stored per parent atom index. The property is valid only for the
 * molecule state it was made for: it records the molecule's change counter (grinvCC), see
 * MPropertyContainer.isValid.
 */
public class MHCoords3DProp extends MProp {
    private static final long serialVersionUID = -3026541846102218427L;
    /** Atom index (Integer) to DPoint3[]. */
    private transient TreeMap coords = new TreeMap();
    private transient long grinvCC;

    /**
     * @param map     atom index (Integer) to hydrogen coordinates (DPoint3[])
     * @param grinvCC the change counter of the molecule the coordinates belong to
     */
    public MHCoords3DProp(Map map, long grinvCC) {
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            coords.put(e.getKey(), copy((DPoint3[]) e.getValue()));
        }
        this.grinvCC = grinvCC;
    }

    /**
     * @param map parent atom (MolAtom of mol) to hydrogen coordinates (DPoint3[])
     * @param mol the molecule containing the parent atoms
     */
    public MHCoords3DProp(Map map, MoleculeGraph mol) {
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            int i = mol.indexOf((CNode) e.getKey());
            if (i >= 0)
                coords.put(Integer.valueOf(i), copy((DPoint3[]) e.getValue()));
        }
        grinvCC = mol.getGrinvCC();
    }

    /**
     * Parses the format written by {@link #convertToString}: for each parent atom its index,
     * the number of hydrogens n and 3n coordinates, all separated by white space.
     */
    public MHCoords3DProp(String s) throws MolFormatException {
        StringTokenizer st = new StringTokenizer(s);
        try {
            while (st.hasMoreTokens()) {
                Integer idx = Integer.valueOf(st.nextToken());
                DPoint3[] p = new DPoint3[Integer.parseInt(st.nextToken())];
                for (int i = 0; i < p.length; i++)
                    p[i] = new DPoint3(Double.parseDouble(st.nextToken()),
                                       Double.parseDouble(st.nextToken()),
                                       Double.parseDouble(st.nextToken()));
                coords.put(idx, p);
            }
        } catch (RuntimeException e) { // NumberFormatException, NoSuchElementException
            throw new MolFormatException("Invalid hydrogen coordinates: " + s, e);
        }
    }

    private static DPoint3[] copy(DPoint3[] p) {
        DPoint3[] c = new DPoint3[p.length];
        for (int i = 0; i < p.length; i++)
            c[i] = new DPoint3(p[i]);
        return c;
    }

    /**
     * Returns the coordinates keyed by the parent atoms of mol (MolAtom to DPoint3[]).
     * The points are copies.
     */
    public Map getMap(MoleculeGraph mol) {
        Map m = new HashMap();
        Iterator it = coords.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            int i = ((Integer) e.getKey()).intValue();
            if (i < mol.getAtomCount())
                m.put(mol.getAtom(i), copy((DPoint3[]) e.getValue()));
        }
        return m;
    }

    /** The change counter of the molecule the coordinates belong to. */
    public long getGrinvCC() {
        return grinvCC;
    }

    public void setGrinvCC(long cc) {
        grinvCC = cc;
    }

    public int getPropArraySize() {
        return coords.size();
    }

    public String convertToString(String type) {
        StringBuffer sb = new StringBuffer();
        Iterator it = coords.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            DPoint3[] p = (DPoint3[]) e.getValue();
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(e.getKey()).append(' ').append(p.length);
            for (int i = 0; i < p.length; i++)
                sb.append(' ').append(p[i].x).append(' ').append(p[i].y).append(' ').append(p[i].z);
        }
        return sb.toString();
    }

    /** Returns the underlying map: atom index (Integer) to DPoint3[]. */
    public Object getPropValue() {
        return coords;
    }

    public String getPropType() {
        return "MHCoords3D";
    }

    public MProp cloneProp() {
        return new MHCoords3DProp(coords, grinvCC);
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        coords = new MHCoords3DProp(in.readUTF()).coords;
        grinvCC = in.readLong();
    }

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        out.writeUTF(convertToString(null));
        out.writeLong(grinvCC);
    }
}
