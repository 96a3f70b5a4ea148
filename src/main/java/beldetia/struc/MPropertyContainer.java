package beldetia.struc;

import beldetia.marvin.util.MolExportException;
import beldetia.struc.prop.MCollectionProp;
import beldetia.struc.prop.MHCoords3DProp;
import beldetia.struc.prop.MPropFactory;
import beldetia.struc.prop.MStringProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Named properties of a molecule or document. Keys keep their insertion order.
 * Setting a null value removes the key.
 */
public class MPropertyContainer implements Serializable, Cloneable {
    private static final long serialVersionUID = 8206208632457046853L;

    /** The molecule owning the container (null for documents). */
    transient MoleculeGraph molecule;

    private transient ArrayList keys = new ArrayList();
    private transient HashMap props = new HashMap();

    /** Returns the property with the given key, or null; field names are matched in any case. */
    public MProp get(String key) {
        MProp p = (MProp) props.get(key);
        for (int i = 0; p == null && i < keys.size(); i++)
            if (((String) keys.get(i)).equalsIgnoreCase(key))
                p = (MProp) props.get(keys.get(i));
        return p;
    }

    /** Sets a property; a null value removes it. */
    public void set(String key, MProp p) {
        if (p == null) {
            if (props.remove(key) != null || keys.contains(key))
                keys.remove(key);
            return;
        }
        if (!props.containsKey(key))
            keys.add(key);
        props.put(key, p);
    }

    /**
     * Returns the property value as a string: the string itself for string properties,
     * the exported form for others, null if there is no such property or it cannot be exported.
     */
    public String getString(String key) {
        MProp p = get(key);
        if (p == null)
            return null;
        if (p instanceof MStringProp)
            return ((MStringProp) p).stringValue();
        try {
            return p.convertToString(null);
        } catch (MolExportException e) {
            return null;
        } catch (RuntimeException e) { // e.g. MObjectProp cannot be exported
            return null;
        }
    }

    /** Sets a string property; null removes it. */
    public void setString(String key, String value) {
        set(key, (value != null) ? new MStringProp(value) : null);
    }

    /** Returns the value of the property (MProp.getPropValue), or null. */
    public Object getObject(String key) {
        MProp p = get(key);
        return (p != null) ? p.getPropValue() : null;
    }

    /** Sets a property of the type matching the value (MPropFactory.getMProp); null removes it. */
    public void setObject(String key, Object value) {
        set(key, (value != null) ? MPropFactory.getMProp(value) : null);
    }

    public int size() {
        return keys.size();
    }

    public String getKey(int i) {
        return (String) keys.get(i);
    }

    public String[] getKeys() {
        return (String[]) keys.toArray(new String[keys.size()]);
    }

    /** Returns the properties in key order. */
    public Vector getPropList() {
        Vector v = new Vector(keys.size());
        for (int i = 0; i < keys.size(); i++)
            v.addElement(props.get(keys.get(i)));
        return v;
    }

    /**
     * Replaces property oa with na, also inside collection properties. A null na removes it.
     */
    public void replace(MProp oa, MProp na) {
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            MProp p = (MProp) props.get(key);
            if (p == oa) {
                set(key, na);
                if (na == null)
                    --i;
            } else if (p instanceof MCollectionProp) {
                ((MCollectionProp) p).replace(oa, na);
            }
        }
    }

    /**
     * Clones the container and its properties. Properties in visited are not cloned, the clone
     * refers to the same objects. The molecule reference is copied.
     * @param visited properties to be shared, or null
     */
    public MPropertyContainer clonePropertyContainer(Set visited) {
        MPropertyContainer c = new MPropertyContainer();
        c.molecule = molecule;
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            MProp p = (MProp) props.get(key);
            if (visited == null || !visited.contains(p)) {
                p = (p instanceof MCollectionProp)
                    ? ((MCollectionProp) p).cloneCollectionProp(visited) : p.cloneProp();
            }
            if (p != null)
                c.set(key, p);
        }
        return c;
    }

    public Object clone() {
        return clonePropertyContainer(null);
    }

    /** True if the hydrogen coordinates belong to the current state of the molecule. */
    public boolean isValid(MHCoords3DProp p) {
        return molecule != null && p.getGrinvCC() == molecule.getGrinvCC();
    }

    /**
     * Marks the coordinate dependent properties valid for the current state of the molecule;
     * called after the molecule has been read together with its properties.
     */
    public void revalidateCoordDependents() {
        if (molecule == null)
            return;
        for (Iterator it = props.values().iterator(); it.hasNext();) {
            Object p = it.next();
            if (p instanceof MHCoords3DProp)
                ((MHCoords3DProp) p).setGrinvCC(molecule.getGrinvCC());
        }
    }

    /** Applies the transformation to the coordinate dependent properties. */
    public void transform(CTransform3D t) {
        for (Iterator it = props.values().iterator(); it.hasNext();) {
            Object p = it.next();
            if (p instanceof MHCoords3DProp) {
                Iterator pit = ((Map) ((MHCoords3DProp) p).getPropValue()).values().iterator();
                while (pit.hasNext()) {
                    DPoint3[] pts = (DPoint3[]) pit.next();
                    for (int i = 0; i < pts.length; i++)
                        t.transform(pts[i]);
                }
            }
        }
    }

    /** Writes the number of properties, then each key and property. */
    public void writeExternal(ObjectOutputStream out) throws IOException {
        out.writeInt(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            out.writeUTF(key);
            out.writeObject(props.get(key));
        }
    }

    /** Reads the properties written by {@link #writeExternal} and adds them. */
    public void readExternal(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String key = in.readUTF();
            set(key, (MProp) in.readObject());
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        writeExternal(out);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        keys = new ArrayList();
        props = new HashMap();
        readExternal(in);
    }
}
