package beldetia.struc.prop;

import beldetia.marvin.util.MolExportException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * MListProps are collections that are ordered.
 * I.e. the ith item has the index i.
 */
public class MListProp extends MCollectionProp {
    private static final long serialVersionUID = 5360371881677476960L;
    private transient ArrayList propList;

    public MListProp() {
        propList = new ArrayList();
    }

    protected MListProp(MListProp prop, Set visited) {
        int len = prop.propList.size();
        propList = new ArrayList();
        for (int i = 0; i < len; i++) {
            MProp p = (MProp) prop.propList.get(i);

            if (p != null) {
                if (visited == null || !visited.contains(p)) {
                    if (p instanceof MCollectionProp) {
                        p = ((MCollectionProp)p).cloneCollectionProp(visited);
                    } else {
                        p = p.cloneProp();
                    }
                }
            }
            propList.add(p);
        }
    }

    /**
     * Returns the length of the underlying array.
     * I.e. the scalar elements are counted.
     */
    public int getPropArraySize() {
        return propList.size();
    }

    public String convertToString(String type)
            throws MolExportException {
        StringBuffer bs = new StringBuffer();
        MProp mp;

        for (int i = 0; i < propList.size(); i++) {
            mp = (MProp) propList.get(i);
            if (i > 0) {
                bs.append(", ");
            }
            bs.append('[');
            if (mp != null) {
                bs.append(mp.convertToString(type));
            }
            bs.append(']');
        }

        return bs.toString();
    }

    public Object getPropValue() {
        return propList;
    }

    /**
     * Returns the underlying {@link java.util.List List}.
     * The items are of class MProp.
     */
    public final List getList() {
        return propList;
    }

    /**
     * Returns the number of items in the collection.
     */
    public final int size() {
        return propList.size();
    }

    /**
     * Returns the ith item of the collection.
     */
    public final MProp get(int i) {
        return (MProp) propList.get(i);
    }

    /**
     * Sets a scalar value in the collection at given index.
     * @param i the index of the value to be set.
     * @param m the new value that was passed.
     */
    public final void set(int i, MProp m) {
        propList.set(i, m);
    }

    /**
     * Removes the ith item of the collection.
     */
    public final void remove(int i) {
        propList.remove(i);
    }

    /**
     * Appends the given scalar value to the collection.
     */
    public final void add(MProp m) {
        propList.add(m);
    }

    public Iterator unorderedIterator() {
        return propList.iterator();
    }

    public void replace(MProp oa, MProp na) {
        for (int i = 0; i < size(); i++) {
            MProp lval = get(i);

            if (lval == oa) {
                if (na != null) {
                    propList.set(i, na);
                    continue;
                }
                propList.remove(i);
                i--;
            } else if (lval instanceof MCollectionProp) {
                ((MCollectionProp) lval).replace(oa, na);
            }
        }
    }

    public String getPropType() {
        return "MListProp";
    }

    public MCollectionProp cloneCollectionProp(Set visited) {
        return new MListProp(this, visited);
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        int n = in.readInt();
        ArrayList vec = new ArrayList(n);
        for (int i = 0; i < n; ++i) {
            MProp prop = (MProp)in.readObject();
            vec.add(prop);
        }
        propList = vec;
    }

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        ArrayList vec = propList;
        int n = vec.size();
        out.writeInt(n);
        for (int i = 0; i < n; ++i) {
            MProp prop = (MProp) vec.get(i);
            out.writeObject(prop);
        }
    }
}
