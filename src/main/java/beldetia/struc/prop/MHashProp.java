package beldetia.struc.prop;

import beldetia.marvin.util.MolExportException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * MHashProps are collections that consist of key&#151;value pairs, where keys
 * are strings (typically names).
 * The order of the elements is insignificant.
 */
public class MHashProp extends MCollectionProp {
    private static final long serialVersionUID = 5457649877894058447L;
    private transient ArrayList propKeys;
    private transient HashMap propHash;

    public MHashProp() {
        propKeys = new ArrayList();
        propHash = new HashMap();
    }

    protected MHashProp(MHashProp prop, Set visited) {
        propKeys = (ArrayList) prop.propKeys.clone();
        propHash = new HashMap();

        for (int i = 0; i < prop.size(); i++) {
            String key = prop.getKey(i);
            MProp p = prop.get(i);

            if (p != null) {
                if (visited == null || !visited.contains(p)) {
                    if (p instanceof MCollectionProp) {
                        p = ((MCollectionProp)p).cloneCollectionProp(visited);
                    } else {
                        p = p.cloneProp();
                    }
                }
            }
            propHash.put(key.toLowerCase(), p);
        }
    }

    /**
     * Returns the length of the underlying array.
     * I.e. the scalar elements are counted.
     */
    public int getPropArraySize() {
        return propKeys.size();
    }

    public String convertToString(String type)
            throws MolExportException {
        StringBuffer bs = new StringBuffer();
        MProp mp;
        String key;
        int len = size();

        for (int i=0; i < len; i++) {
            key = getKey(i);
            mp = get(i);
            if (i > 0) {
                bs.append(", ");
            }
            bs.append('[');
            bs.append(key);
            bs.append('=');
            bs.append(mp.convertToString(type));
            bs.append(']');
        }

        return bs.toString();
    }

    public Object getPropValue() {
        return propHash;
    }

    /**
     * Returns the underlying {@link java.util.Map Map}.
     * The items are of class MProp.
     */
    public final Map getMap() {
        return propHash;
    }

    /**
     * Returns the number of items in the collection.
     */
    public final int size() {
        return propKeys.size();
    }

    /**
     * Returns the key of the ith item of the collection.
     */
    public final String getKey(int i) {
        return (String) propKeys.get(i);
    }

    /**
     * Returns the ith item of the collection.
     */
    public final MProp get(int i) {
        return get((String) propKeys.get(i));
    }

    /**
     * Returns an item with the given key.
     * If this collection does not contain an item with given key,
     * returns null.
     */
    public final MProp get(String key) {
        return (MProp) propHash.get(key.toLowerCase());
    }

    /**
     * Puts a scalar item into the collection with given key.
     * If an item with this key already exists, its value is replaced.
     * A null value removes the item with the given key.
     */
    public final void put(String key, MProp mNewValue) {
        int sz = propHash.size();

        if (mNewValue == null) {
            // remove the item with this key
            propHash.remove(key.toLowerCase());

            // an item has been removed
            if (propHash.size() != sz) {
                for (int i = 0; i < propKeys.size(); i++)
                    if (((String) propKeys.get(i)).equalsIgnoreCase(key)) {
                        propKeys.remove(i);
                        return;
                    }
            }

            return;
        }

        propHash.put(key.toLowerCase(), mNewValue);

        // a new item has been added
        if (propHash.size() != sz) {
            // remember the key as given
            propKeys.add(key);
        }
    }

    public Iterator unorderedIterator() {
        return propHash.entrySet().iterator();
    }

    public void replace(MProp oa, MProp na) {
        for (int i = 0; i < size(); i++) {
            String hkey = getKey(i);
            MProp hval = get(i);

            if (hval == oa) {
                if (na != null) {
                    propHash.put(hkey.toLowerCase(), na);
                } else {
                    propKeys.remove(i);
                    propHash.remove(hkey.toLowerCase());
                    i--;
                }
            } else if (hval instanceof MCollectionProp) {
                ((MCollectionProp)hval).replace(oa, na);
            }
        }
    }

    public String getPropType() {
        return "MHashProp";
    }

    public final MCollectionProp cloneCollectionProp(Set visited) {
        return new MHashProp(this, visited);
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        int n = in.readInt();
        propKeys = new ArrayList();
        propHash = new HashMap();
        for (int i = 0; i < n; ++i) {
            String key = in.readUTF();
            MProp prop = (MProp)in.readObject();
            propKeys.add(key);
            propHash.put(key.toLowerCase(), prop);
        }
    }

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        int n = size();
        out.writeInt(n);
        for (int i = 0; i < n; ++i) {
            String key = getKey(i);
            MProp prop = get(i);
            out.writeUTF(key);
            out.writeObject(prop);
        }
    }
}
