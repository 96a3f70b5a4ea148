/*
 * Keeps user display and editing preferences both as typed fields with built-in defaults and as a
 * string map, userprops, which is what gets written to and read from the marvin.properties
 * dotfile. Most setters do nothing when the value is unchanged; otherwise they update the field,
 * usually mirror it into userprops, and for many settings notify registered property change
 * listeners. Loading fills only userprops, and the typed fields keep their values. Saving writes
 * userprops back. checkBeforeSave compares a full snapshot with the file and uses the file's
 * modification time to report keys that differ when the file has changed since the last load or
 * save. A static block reads a resource bundle that supplies descriptions and a display order for
 * property names.
 */
package beldetia.marvin.common;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CopyOptConstants;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.text.ColorParser;
import beldetia.util.DotfileUtil;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Container for user settings. It knows how to save/load itself.
 */
public class UserSettings implements Serializable, DispOptConsts, CopyOptConstants {

    private static final long serialVersionUID = 845433654876173303L;

    /**
     * <code>DEFAULT_SKETCH_ARROW_HEAD_LENGTH</code> is the default length of the
     * arrow head as it appears in sketch panels.
     */
    public static final double DEFAULT_SKETCH_ARROW_HEAD_LENGTH = 0.6;

    /**
     * <code>DEFAULT_SKETCH_ARROW_HEAD_WIDTH</code> is the default width of the
     * arrow head as it appears in sketch panels.
     */
    public static final double DEFAULT_SKETCH_ARROW_HEAD_WIDTH = 0.4;

    /**
     * <code>MYTEMPLATES_GROUP_INDEX</code> means the group
     * where the sketch templates are stored
     */
    public static final int MYTEMPLATES_GROUP_INDEX = 128;

    /**
     * Bundle named after this class; getDescription reads descriptions from it and the static
     * block reads the "order" key from it.
     */
    private static ResourceBundle resources;
    /**
     * Maps a property name to its position in the bundle's "order" list; addPropertyNameInOrder
     * uses these positions to sort changed keys.
     */
    private static Hashtable propertyOrder;
    private static final String ORDER_KEY = "order";


    /**
     * Runs once at class load and fills propertyOrder. If the bundle is missing, the whole VM
     * exits, so no instance can exist without it.
     */
    static
    {
        propertyOrder = new Hashtable();

        try {
            String resname = UserSettings.class.getName();
            Locale locale = new Locale("", "");
            resources = ResourceBundle.getBundle(resname, locale);

            String allnames = resources.getString(ORDER_KEY);
            // Both comma and space act as delimiters and empty tokens are skipped. For example
            // "atomsize, bondSpacing" gives atomsize→0 and bondSpacing→1. A name listed twice
            // keeps its last position, because the later put overwrites the earlier one.
            StringTokenizer stok = new StringTokenizer(allnames, ", ");
            for (int i = 0; stok.hasMoreTokens(); i++) {
                String pname = stok.nextToken();
                propertyOrder.put(pname, new Integer(i));
            }
        }
        catch (MissingResourceException e) {
            System.err.println("UserSettings.properties not found");
            System.exit(1);
        }
    }


    /**
     * String form of every setting that has been set, put or loaded. This map, not the typed
     * fields, is what save writes out.
     */
    private Properties     userprops       = new Properties();
    /**
     * Source of the change events fired by the setters. Both owners and plain listeners are
     * registered here.
     */
    private PropertyChangeSupport changeListeners  = new PropertyChangeSupport(this);
    /**
     * Listeners registered through addOwner. They also sit in changeListeners, and this vector
     * only serves getOwnerCount.
     */
    private Vector         owners          = new Vector();

    // sketch panel colors
    private String sketchColorScheme       = COLOR_SCHEMES[1];
    private String viewColorScheme         = COLOR_SCHEMES[1];
    private Color  sketchMolbg2d           = Color.white;
    private Color  sketchMolbg3d           = Color.black;
    private Color  viewMolbg2d             = Color.white;
    private Color  viewMolbg3d             = Color.black;
    private boolean sketchBondDraggedAlong = true;
    private boolean sketchValenceErrorVisible = true;
    private boolean sketchReactionErrorVisible = true;
    private String  sketchImplicitH         = "heteroterm";
    private String  viewImplicitH         = "heteroterm";
    private boolean viewExplicitH           = true;
    private String  viewAnyBond             = ANYBOND_STYLES[0];
    private String  sketchAnyBond             = ANYBOND_STYLES[0];
    private String  downWedge              = "mdl";
    private String  sketchRendering2d       = "wireframe";
    private String  sketchRendering3d       = "wireframe";
    private String  viewRendering2d         = "wireframe";
    private String  viewRendering3d         = "ballstick";
    private String  viewNavmode2d           = "rotZ";
    private String  viewNavmode3d           = "rot3d";
    private String  clean2dOpts             = "O1";
    private String  clean3dOpts             = "S{fine}";
    /**
     * Computed from the platform flags in Environment when the instance is created (see
     * getDefaultCopyOpts).
     */
    private String  copyOpts                = getDefaultCopyOpts();
    private String  defaultSaveFormat       = "mrv";

    /**
     * Exposed as the aromatize method. Its setter fires "aromatize" but never writes userprops, so
     * the value is not saved.
     */
    private int    aromatizeLevel          = 2;
    private Font   atomFont                = MolPainterCommon.DEFAULT_BASE_FONT;

    private double atomSize                = 0.4;
    private double bondSpacing             = 0.18;
    private double wireThickness           = 0.064;
    private double stickThickness          = 0.1;
    private double ballRadius              = 0.5;

    private double sketchArrowHeadLength   = DEFAULT_SKETCH_ARROW_HEAD_LENGTH;
    private double sketchArrowHeadWidth    = DEFAULT_SKETCH_ARROW_HEAD_WIDTH;
    private double sketchArrowTailLength   = DEFAULT_SKETCH_ARROW_HEAD_LENGTH;
    private double sketchArrowTailWidth    = DEFAULT_SKETCH_ARROW_HEAD_WIDTH;

    /**
     * Modification time of marvin.properties as seen at the last load or save. checkBeforeSave
     * compares it with the current time to detect writes made elsewhere.
     */
    private long lastModified = 0;

    /**
     * Constructor.
     */
    public UserSettings() {
    }

    /**
     * Registers an owner, which also receives property change events.
     */
    public synchronized void addOwner(PropertyChangeListener pcl) {
        // The owner is counted here and also gets change events. removeOwner must be used to undo
        // both registrations.
        owners.addElement(pcl);
        changeListeners.addPropertyChangeListener(pcl);
    }

    public synchronized void removeOwner(PropertyChangeListener pcl) {
        owners.removeElement(pcl);
        changeListeners.removePropertyChangeListener(pcl);
    }

    /**
     * Reads the vector size without the object lock. Vector's own methods are synchronized.
     */
    public int getOwnerCount() {
        return owners.size();
    }

    /**
     * Writes the raw map only. The matching typed field is left as it is and no event is fired, so
     * a getter still returns the old typed value.
     */
    public synchronized void put(String key, String value) {
        userprops.put(key, value);
    }

    public synchronized String get(String key) {
        return userprops.getProperty(key);
    }

    /**
     * Copies every entry into target and overwrites keys that target already holds.
     */
    public synchronized void addTo(Properties target) {
        Enumeration e = userprops.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String )e.nextElement();
            target.put(key, userprops.getProperty(key));
        }
    }

    /**
     * Keys are lower-cased on the way. Two keys that differ only in case end up in one entry, and
     * whichever the enumeration reaches last wins.
     */
    public synchronized void addWithLCKeysTo(Properties target) {
        Enumeration e = userprops.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String )e.nextElement();
            target.put(key.toLowerCase(), userprops.getProperty(key));
        }
    }

    /**
     * Loads the dotfile into the caller's Properties instead of userprops, but still updates
     * lastModified. Any I/O or security failure gives false, and props may then hold whatever was
     * read before the failure.
     */
    public boolean tryToLoad(Properties props) {
        try {
            // The time is taken before the file is read, so a write that lands between the two
            // calls shows up as a change in checkBeforeSave.
            lastModified = DotfileUtil.lastModified(
                                                    "marvin.properties");
            InputStream is = DotfileUtil.open("marvin.properties");
            try {
                props.load(is);
            } finally {
                is.close();
            }
        } catch (IOException ioe) {
            return false;
        } catch (SecurityException e) {
            return false;
        }
        return true;
    }

    /**
     * Same as the one-argument form, but merges the file into userprops. Keys loaded here do not
     * update the typed fields, so getters keep their defaults or earlier values.
     */
    public boolean tryToLoad() {
        try {
            lastModified = DotfileUtil.lastModified("marvin.properties");
            InputStream is = DotfileUtil.open("marvin.properties");
            try {
                userprops.load(is);
            } finally {
                is.close();
            }
        } catch (IOException ioe) {
            return false;
        } catch (SecurityException e) {
            return false;
        }
        return true;
    }

    public void save(String comment) throws IOException {
        save(comment, false);
    }

    /**
     * With saveTemplates false, userprops is written as is. With true, the current file is re-read
     * into a fresh map and only the template group key is overlaid from userprops, so the file's
     * other entries stay and no other in-memory change is written.
     */
    public void save(String comment, boolean saveTemplates) throws IOException {
        Properties myTemps = null;
        if (saveTemplates) {
            myTemps = new Properties();
            tryToLoad(myTemps);
            // The key becomes "tmpls128". userprops must hold it, because Properties, as a
            // Hashtable, rejects a null value.
            String key = "tmpls" + MYTEMPLATES_GROUP_INDEX;
            myTemps.put(key, userprops.getProperty(key));
        }
        // The file is created before the reflective call and is closed in the finally block even
        // when no name works. In that case the created file is left empty.
        OutputStream file = DotfileUtil.create("marvin.properties");
        try {
        Class[] paramTypes = {
                             OutputStream.class,
                             String.class};
        // Each name is tried in turn, and the first one that resolves and runs ends the loop. An I/O
        // error of the call is thrown on; other failures are dropped and the next name is tried.
        String[] names = {"store", "save"}; // the first method name is used in JDK1.2
        Object[] params = {file, comment};

        Method m;
        for (int i = 0; i < names.length; i++) {
            try {
                Class cls = Properties.class;
                m = cls.getMethod(names[i], paramTypes);
                if (saveTemplates) {
                    m.invoke(myTemps, params); // don't modify userprops!
                } else {
                    m.invoke(userprops, params);
                }
                break;
            } catch (NoSuchMethodException e) {} catch (IllegalAccessException e) {} catch (IllegalArgumentException e) {} catch (InvocationTargetException e) {
                // An I/O failure inside store/save reaches the caller. Any other cause is dropped
                // and the next name is tried.
                if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
            }
        }
        } finally {
            file.close();
        }
        // Updated after the file is closed, so this process's own write does not later count as an
        // outside change in checkBeforeSave.
        lastModified = DotfileUtil.lastModified(
                                                "marvin.properties");
    }

    /**
     * Unlike addOwner, the listener is not counted in getOwnerCount.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener pcl) {
        changeListeners.addPropertyChangeListener(pcl);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener pcl) {
        changeListeners.removePropertyChangeListener(pcl);
    }

    public String getViewColorScheme() {
        return viewColorScheme;
    }

    /**
     * Updates the field and userprops but fires no event, so listeners learn of the new scheme
     * only by reading it.
     */
    public synchronized void setViewColorScheme(String scheme) {
        String oldScheme = viewColorScheme;
        if (oldScheme == null || !oldScheme.equals(scheme)) {
            viewColorScheme = scheme;
            userprops.put("viewColorScheme", scheme);
        }
    }

    public String getSketchColorScheme() {
        return sketchColorScheme;
    }

    public synchronized void setSketchColorScheme(String scheme) {
        String oldScheme = sketchColorScheme;
        if (oldScheme == null || !oldScheme.equals(scheme)) {
            sketchColorScheme = scheme;
            userprops.put("sketchColorScheme", scheme);
        }
    }

    public Color getSketchMolbg2d() {
        return sketchMolbg2d;
    }

    public synchronized void setSketchMolbg2d(Color c) {
        Color oldColor = sketchMolbg2d;
        if (oldColor == null || !oldColor.equals(c)) {
            sketchMolbg2d = c;
            // The color is stored in userprops as ColorParser's string form. getAllProperties uses
            // the same form, so checkBeforeSave compares like with like.
            userprops.put("sketchMolbg2d", ColorParser.toString(c));
        }
    }

    public Color getSketchMolbg3d() {
        return sketchMolbg3d;
    }

    public synchronized void setSketchMolbg3d(Color c) {
        Color oldColor = sketchMolbg3d;
        if (oldColor == null || !oldColor.equals(c)) {
            sketchMolbg3d = c;
            userprops.put("sketchMolbg3d", ColorParser.toString(c));
        }
    }

    public Color getViewMolbg2d() {
        return viewMolbg2d;
    }

    public synchronized void setViewMolbg2d(Color c) {
        Color oldColor = viewMolbg2d;
        if (oldColor == null || !oldColor.equals(c)) {
            viewMolbg2d = c;
            userprops.put("viewMolbg2d", ColorParser.toString(c));
        }
    }

    public Color getViewMolbg3d() {
        return viewMolbg3d;
    }

    public synchronized void setViewMolbg3d(Color c) {
        Color oldColor = viewMolbg3d;
        if (oldColor == null || !oldColor.equals(c)) {
            viewMolbg3d = c;
            userprops.put("viewMolbg3d", ColorParser.toString(c));
        }
    }

    public String getSketchImplicitH() {
        return sketchImplicitH;
    }

    public synchronized void setSketchImplicitH(String implh) {
        // The call runs before any field or map change, so a value it rejects by throwing leaves
        // the settings untouched.
        MolPainterCommon.getImplicitHFlagsOf(implh); // to check value
        String oldValue = sketchImplicitH;
        if (oldValue == null || !oldValue.equals(implh)) {
            sketchImplicitH = implh;
            userprops.put("sketchImplicitH", implh);
        }
    }

    public String getViewImplicitH() {
        return viewImplicitH;
    }

    public synchronized void setViewImplicitH(String implh) {
        // Same up-front check as the sketch variant. No event is fired for this setting.
        MolPainterCommon.getImplicitHFlagsOf(implh); // to check value
        String oldValue = viewImplicitH;
        if (oldValue == null || !oldValue.equals(implh)) {
            viewImplicitH = implh;
            userprops.put("viewImplicitH", implh);
        }
    }

    public boolean getViewExplicitH() {
        return viewExplicitH;
    }

    public synchronized void setViewExplicitH(boolean flag) {
        if (viewExplicitH != flag) {
            viewExplicitH = flag;
            // Stored as "on"/"off", unlike the other boolean settings, which use "true"/"false".
            userprops.put("viewExplicitH", flag ? "on" : "off");
        }
    }

    public String getViewAnyBond() {
        return viewAnyBond;
    }

    public synchronized void setViewAnyBond(String anybond) {
        // The comparison is made against the raw argument. An argument spelled differently from
        // the stored name is still normalized below.
        if (viewAnyBond.equals(anybond)) {
            return;
        } // else:
        int flags = MolPainterCommon.getAnyBondFlagsOf(anybond);
        // The bits from position 21 upward of the parsed flags are used as an index into
        // ANYBOND_STYLES. The stored value is therefore that table's entry, not the caller's
        // string.
        int index = flags >> 21;
        anybond = ANYBOND_STYLES[index];
        viewAnyBond = anybond;
        userprops.put("viewAnyBond", anybond);
    }

    public String getSketchAnyBond() {
        return sketchAnyBond;
    }

    public synchronized void setSketchAnyBond(String anybond) {
        if (sketchAnyBond.equals(anybond)) {
            return;
        } // else:
        // Same normalization as setViewAnyBond. getAllProperties does not overlay this field, so
        // only this put makes it part of the saved data.
        int flags = MolPainterCommon.getAnyBondFlagsOf(anybond);
        int index = flags >> 21;
        anybond = ANYBOND_STYLES[index];
        sketchAnyBond = anybond;
        userprops.put("sketchAnyBond", anybond);
    }

    public String getDownWedge() {
        return downWedge;
    }

    /**
     * value must be non-null, since equals is called on it. An event is fired only after both the
     * field and userprops hold the new value.
     */
    public synchronized void setDownWedge(String value) {
        String oldvalue = downWedge;
        if (!value.equals(oldvalue)) {
            downWedge = value;
            userprops.put("downWedge", value);
            changeListeners.firePropertyChange("downWedge", oldvalue, value);
        }
    }

    public boolean isBondDraggedAlong() {
        return sketchBondDraggedAlong;
    }

    public synchronized void setBondDraggedAlong(boolean flag) {
        boolean oldFlag = sketchBondDraggedAlong;
        if (oldFlag != flag) {
            sketchBondDraggedAlong = flag;
            // Stored under "bondDraggedAlong" as "true"/"false", which matches the key and form
            // getAllProperties uses.
            userprops.put("bondDraggedAlong",
                          String.valueOf(flag));
            changeListeners.firePropertyChange("bondDraggedAlong", new Boolean(oldFlag), new Boolean(flag));
        }
    }

    /**
     * Returns true if at least one token was unsupported and dropped. For example,
     * "text,foo,bitmap" with image copy enabled keeps "text,bitmap" and returns true. A null or
     * empty argument clears the options to "". The event fires only when the filtered list differs
     * from the old one.
     */
    public boolean setCopyOpts(String opt) {
        boolean ret = false;
        String oldCopyOpts = copyOpts;
        if (oldCopyOpts.equals(opt)) {
            return ret;
        } else {
            String newCopyOpts = "";
            if (opt != null && !opt.equals("")) {
                // Tokens are split on commas only and are not trimmed, so " bitmap" with a leading
                // space is unsupported.
                StringTokenizer st = new StringTokenizer(opt, ",");
                while (st.hasMoreTokens()) {
                    String tok = st.nextToken();
                    if (isSupportedCopyOpt(tok)) {
                        newCopyOpts = newCopyOpts.equals("") ? tok : newCopyOpts + "," + tok;
                    } else if (!ret) {
                        ret = true;
                    }
                }
            }
            // Filtering can rebuild the current value, for example "text,foo" when copyOpts is
            // "text". In that case nothing changes, but ret still reports the dropped token.
            if (oldCopyOpts.equals(newCopyOpts)) {
                return ret;
            } else {
                copyOpts = newCopyOpts;
                userprops.put("copyOpts", copyOpts);
                changeListeners.firePropertyChange("copyOpts", oldCopyOpts, newCopyOpts);
            }
        }
        return ret;
    }

    public String getCopyOpts() {
        return copyOpts;
    }

    /**
     * With image copy disabled, the result is "text". With it enabled, Windows gets "emf", macOS
     * gets "bitmap", and any other platform gets "text,bitmap".
     */
    public static String getDefaultCopyOpts() {
        String defCopyOpts = "text";
        if (Environment.IMAGECOPY_ENABLED) {
            if (Environment.MSWINDOWS) {
                defCopyOpts = "emf";
            } else if (Environment.MACOS) {
                defCopyOpts = "bitmap";
            } else {
                defCopyOpts += "," + "bitmap";
            }
        }
        return defCopyOpts;
    }

    /**
     * "text" is always accepted. "bitmap" needs image copy, and "emf" needs image copy on Windows.
     * Any other token, including null, is rejected.
     */
    public static boolean isSupportedCopyOpt(String tok) {
        if (tok == null) {
            return false;
        } else if (tok.equals("text")) {
            return true;
        } // not always available features:
          else if (tok.equals("bitmap") && Environment.IMAGECOPY_ENABLED) {
            return true;
        } else if (tok.equals("emf") && Environment.IMAGECOPY_ENABLED && Environment.MSWINDOWS) {
            return true;
        }
        return false;
    }

    public String getDefaultSaveFormat() {
        return defaultSaveFormat;
    }

    /**
     * A null argument is treated as "mrv". Comparing the new value against the old one means a
     * reset to the current format fires no event.
     */
    public void setDefaultSaveFormat(String value) {
        if (value == null) {
            value = "mrv";
        }
        String oldvalue = defaultSaveFormat;
        if (!value.equals(oldvalue)) {
            defaultSaveFormat = value;
            userprops.put("defaultSaveFormat", value);
            changeListeners.firePropertyChange("defaultSaveFormat",
                                                        oldvalue, value);
        }
    }

    public boolean isValenceErrorVisible() {
        return sketchValenceErrorVisible;
    }

    public synchronized void setValenceErrorVisible(boolean flag) {
        boolean oldFlag = sketchValenceErrorVisible;
        if (oldFlag != flag) {
            sketchValenceErrorVisible = flag;
            userprops.put("valenceErrorVisible", String.valueOf(flag));
            changeListeners.firePropertyChange("valenceErrorVisible", new Boolean(oldFlag), new Boolean(flag));
        }
    }

    public boolean isReactionErrorVisible() {
        return sketchReactionErrorVisible;
    }

    public synchronized void setReactionErrorVisible(boolean flag) {
        boolean oldFlag = sketchReactionErrorVisible;
        if (oldFlag != flag) {
            sketchReactionErrorVisible = flag;
            userprops.put("reactionErrorVisible", String.valueOf(flag));
            changeListeners.firePropertyChange("reactionErrorVisible", new Boolean(oldFlag), new Boolean(flag));
        }
    }


    public String getSketchRendering2d() {
        return sketchRendering2d;
    }

    public synchronized void setSketchRendering2d(String value) {
        // The value is checked before the null-safe comparison. A rejected value changes neither
        // the field nor userprops, and fires no event.
        MolPainterCommon.getRenderingFlagsOf(value); // to check value
        String oldValue = sketchRendering2d;
        if (!value.equals(oldValue)) {
            sketchRendering2d = value;
            userprops.put("sketchRendering2d", value);
            changeListeners.firePropertyChange("sketchRendering2d", oldValue, value);
        }
    }

    public String getSketchRendering3d() {
        return sketchRendering3d;
    }

    public synchronized void setSketchRendering3d(String value) {
        MolPainterCommon.getRenderingFlagsOf(value); // to check value
        String oldValue = sketchRendering3d;
        if (!value.equals(oldValue)) {
            sketchRendering3d = value;
            userprops.put("sketchRendering3d", value);
            changeListeners.firePropertyChange("sketchRendering3d", oldValue, value);
        }
    }

    public String getViewRendering2d() {
        return viewRendering2d;
    }

    public synchronized void setViewRendering2d(String value) {
        MolPainterCommon.getRenderingFlagsOf(value); // to check value
        String oldValue = viewRendering2d;
        if (!value.equals(oldValue)) {
            viewRendering2d = value;
            userprops.put("viewRendering2d", value);
            changeListeners.firePropertyChange("viewRendering2d", oldValue, value);
        }
    }

    public String getViewRendering3d() {
        return viewRendering3d;
    }

    public synchronized void setViewRendering3d(String value) {
        MolPainterCommon.getRenderingFlagsOf(value); // to check value
        String oldValue = viewRendering3d;
        if (!value.equals(oldValue)) {
            viewRendering3d = value;
            userprops.put("viewRendering3d", value);
            changeListeners.firePropertyChange("viewRendering3d", oldValue, value);
        }
    }

    public String getViewNavmode2d() {
        return viewNavmode2d;
    }

    /**
     * Not checked like the rendering modes. Any non-null string is accepted, and null fails at the
     * equals call.
     */
    public synchronized void setViewNavmode2d(String value) {
        String oldValue = viewNavmode2d;
        if (!value.equals(oldValue)) {
            viewNavmode2d = value;
            userprops.put("viewNavmode2d", value);
            changeListeners.firePropertyChange("viewNavmode2d", oldValue, value);
        }
    }

    public String getViewNavmode3d() {
        return viewNavmode3d;
    }

    public synchronized void setViewNavmode3d(String value) {
        String oldValue = viewNavmode3d;
        if (!value.equals(oldValue)) {
            viewNavmode3d = value;
            userprops.put("viewNavmode3d", value);
            changeListeners.firePropertyChange("viewNavmode3d", oldValue, value);
        }
    }

    public String getClean2dOpts() {
        return clean2dOpts;
    }

    /**
     * Null is ignored. The new value reaches only the field and the listeners. userprops gets no
     * entry and getAllProperties omits it, so save does not write it.
     */
    public synchronized void setClean2dOpts(String value) {
        if (value != null && !value.equals(clean2dOpts)) {
            String oldValue = clean2dOpts;
            clean2dOpts = value;
            changeListeners.firePropertyChange("clean2dOpts",
                                               oldValue, value);
        }
    }

    public String getClean3dOpts() {
        return clean3dOpts;
    }

    public synchronized void setClean3dOpts(String value) {
        // map old option values to the current ones
        if (value != null && value.equals("O0")) {
            value = "S{fast}";
        } else if (value != null && value.equals("OD")) {
            value = "S{fine}";
        }

        // Runs after the legacy mapping, so setting "OD" while the value is already "S{fine}"
        // fires nothing. Like the 2D options, this value is never put into userprops.
        if (value != null && !value.equals(clean3dOpts)) {
            String oldValue = clean3dOpts;
            clean3dOpts = value;
            changeListeners.firePropertyChange("clean3dOpts", oldValue, value);
        }
    }

    public int getAromatizeMethod() {
        return aromatizeLevel;
    }

    public void setAromatizeMethod(int level) {
        int oldLevel = aromatizeLevel;
        if (oldLevel != level) {
            aromatizeLevel = level;
            changeListeners.firePropertyChange("aromatize",
                                               new Integer(oldLevel), new Integer(level));
        }
    }

    public Font getAtomFont() {
        return atomFont;
    }

    public void setAtomFont(Font f) {
        Font oldF = atomFont;
        // f must be non-null. Only the family name goes into userprops, so style and size are not
        // part of the saved setting.
        if (!f.equals(oldF)) {
            atomFont = f;
            userprops.put("atomFont", GraphicsUtil.getFontFamily(f));
            changeListeners.firePropertyChange("atomFont", oldF, f);
        }
    }

    public double getAtomSize() {
        return atomSize;
    }

    public void setAtomSize(double size) {
        Double oldsize = new Double(atomSize);
        // Doubles are compared with !=, so 0.4 to 0.4 is a no-op. A NaN argument counts as a
        // change on every call. The event and map key is the lower-case "atomsize".
        if (size != atomSize) {
            atomSize = size;
            userprops.put("atomsize", String.valueOf(size));
            changeListeners.firePropertyChange("atomsize", oldsize, new Double(size));
        }
    }

    public double getBondSpacing() {
        return bondSpacing;
    }

    public void setBondSpacing(double value) {
        Double oldvalue = new Double(bondSpacing);
        if (value != bondSpacing) {
            bondSpacing = value;
            userprops.put("bondSpacing", String.valueOf(value));
            changeListeners.firePropertyChange("bondSpacing", oldvalue, new Double(value));
        }
    }

    public double getWireThickness() {
        return wireThickness;
    }

    public void setWireThickness(double value) {
        Double oldvalue = new Double(wireThickness);
        if (value != wireThickness) {
            wireThickness = value;
            userprops.put("wireThickness", String.valueOf(value));
            changeListeners.firePropertyChange("wireThickness", oldvalue, new Double(value));
        }
    }

    public double getStickThickness() {
        return stickThickness;
    }

    public void setStickThickness(double value) {
        Double oldvalue = new Double(stickThickness);
        if (value != stickThickness) {
            stickThickness = value;
            userprops.put("stickThickness", String.valueOf(value));
            changeListeners.firePropertyChange("stickThickness", oldvalue, new Double(value));
        }
    }

    public double getBallRadius() {
        return ballRadius;
    }

    public void setBallRadius(double value) {
        Double oldvalue = new Double(ballRadius);
        if (value != ballRadius) {
            ballRadius = value;
            userprops.put("ballRadius", String.valueOf(value));
            changeListeners.firePropertyChange("ballRadius", oldvalue, new Double(value));
        }
    }

    public double getSketchArrowHeadLength() {
        return sketchArrowHeadLength;
    }

    /**
     * Arrow sizes reach userprops only through these setters. getAllProperties does not overlay
     * them, so a value still at its default is not compared or saved.
     */
    public void setSketchArrowHeadLength(double value) {
        Double oldvalue = new Double(sketchArrowHeadLength);
        if (value != sketchArrowHeadLength) {
            sketchArrowHeadLength = value;
            userprops.put("sketchArrowHeadLength", String.valueOf(value));
            changeListeners.firePropertyChange("sketchArrowHeadLength", oldvalue, new Double(value));
        }
    }

    public double getSketchArrowHeadWidth() {
        return sketchArrowHeadWidth;
    }

    public void setSketchArrowHeadWidth(double value) {
        Double oldvalue = new Double(sketchArrowHeadWidth);
        if (value != sketchArrowHeadWidth) {
            sketchArrowHeadWidth = value;
            userprops.put("sketchArrowHeadWidth", String.valueOf(value));
            changeListeners.firePropertyChange("sketchArrowHeadWidth", oldvalue, new Double(value));
        }
    }

    public double getSketchArrowTailLength() {
        return sketchArrowTailLength;
    }

    public void setSketchArrowTailLength(double value) {
        Double oldvalue = new Double(sketchArrowTailLength);
        if (value != sketchArrowTailLength) {
            sketchArrowTailLength = value;
            userprops.put("sketchArrowTailLength", String.valueOf(value));
            changeListeners.firePropertyChange("sketchArrowTailLength", oldvalue, new Double(value));
        }
    }

    public double getSketchArrowTailWidth() {
        return sketchArrowTailWidth;
    }

    public void setSketchArrowTailWidth(double value) {
        Double oldvalue = new Double(sketchArrowTailWidth);
        if (value != sketchArrowTailWidth) {
            sketchArrowTailWidth = value;
            userprops.put("sketchArrowTailWidth", String.valueOf(value));
            changeListeners.firePropertyChange("sketchArrowTailWidth", oldvalue, new Double(value));
        }
    }

    /**
     * Starts from a copy of userprops and overlays the current typed values, so each setting
     * listed below is present even if it was never set. Settings not overlaid, such as arrow sizes
     * or navigation modes, appear only if a setter put them into userprops.
     */
    private Properties getAllProperties() {
        Properties all = (Properties )userprops.clone();

        all.put("sketchColorScheme", sketchColorScheme);
        all.put("viewColorScheme", viewColorScheme);

        all.put("sketchMolbg2d", ColorParser.toString(sketchMolbg2d));
        all.put("sketchMolbg3d", ColorParser.toString(sketchMolbg3d));
        all.put("viewMolbg2d", ColorParser.toString(viewMolbg2d));
        all.put("viewMolbg3d", ColorParser.toString(viewMolbg3d));

        all.put("bondDraggedAlong", String.valueOf(sketchBondDraggedAlong));
        all.put("valenceErrorVisible", String.valueOf(sketchValenceErrorVisible));
        all.put("reactionErrorVisible", String.valueOf(sketchReactionErrorVisible));
        all.put("sketchImplicitH", sketchImplicitH);
        all.put("viewImplicitH", viewImplicitH);
        all.put("viewExplicitH", viewExplicitH ? "on" : "off");
        all.put("viewAnyBond", viewAnyBond);
        all.put("downWedge", downWedge);
        all.put("sketchRendering2d", sketchRendering2d);
        all.put("sketchRendering3d", sketchRendering3d);
        all.put("viewRendering2d", viewRendering2d);
        all.put("viewRendering3d", viewRendering3d);
        all.put("atomFont", GraphicsUtil.getFontFamily(atomFont));
        all.put("atomsize", String.valueOf(atomSize));
        all.put("bondSpacing", String.valueOf(bondSpacing));
        all.put("wireThickness", String.valueOf(wireThickness));
        all.put("stickThickness", String.valueOf(stickThickness));
        all.put("ballRadius", String.valueOf(ballRadius));
        all.put("copyOpts", copyOpts);
        all.put("defaultSaveFormat", defaultSaveFormat);

        return all;
    }

    /**
     * Returns whether a save is needed. fileprops receives the file's entries, added to whatever
     * it already holds. When the file has been modified since this object last loaded or saved it,
     * changedProperties collects, in display order, the keys whose file values differ from the
     * current ones.
     */
    public boolean checkBeforeSave(Properties fileprops, Vector changedProperties) {
        // Read before the file is opened and compared below with lastModified, which load and save
        // set.
        long currentLastModified = DotfileUtil.lastModified("marvin.properties");
        // load current marvin.properties file
        try {
            InputStream is = DotfileUtil.open("marvin.properties");
            try {
                fileprops.load(is);
            } finally {
                is.close();
            }
        } catch (IOException ioe) {
            // file not found or can not be read -> file will be created
            return true;
        } catch (SecurityException e) {
            // no permission to access the file
            return false;
        }

        if (fileprops == null) {
            return true;
        }
        // save becomes true as soon as one current key is missing from the file or has a different
        // value. For example, atomsize 0.4 against a file value of 0.5 is enough.
        boolean save = false;
        Properties cdprops = getAllProperties();

        Enumeration en = cdprops.keys();
        while (en.hasMoreElements()) {
            String s = (String )en.nextElement();
            String cdval = cdprops.getProperty(s);
            String fileval = fileprops.getProperty(s);
            if (fileval == null || !cdval.equals(fileval)) {
                save = true;
                break;
            }
        }
        // The listing is skipped when the file's time still matches lastModified. In that case no
        // other writer touched the file, and the caller only needs the boolean.
        if (save) {
            // if lastModified is different from the original one
            // fill the changedProperties vector
            if (currentLastModified != lastModified) {
                // Walks the file's keys, not the current ones. A key that exists only in memory is
                // never listed, even though it made save true.
                Enumeration en2 = fileprops.keys();
                while (en2.hasMoreElements()) {
                    String s = (String )en2.nextElement();
                    String cdval = cdprops.getProperty(s);
                    String fileval = fileprops.getProperty(s);
                    if (cdval == null || !cdval.equals(fileval)) {
                        addPropertyNameInOrder(changedProperties, s);
                    }
                }
            }
        }
        return save;
    }

    /**
     * Insertion keeps v sorted by propertyOrder position. Names without a position count as
     * Integer.MAX_VALUE and go to the end. For example, with v=[bondSpacing(1)], atomsize(0) is
     * inserted at index 0. Equal positions go after existing entries, and duplicates are not
     * checked.
     */
    private static void addPropertyNameInOrder(Vector v, String s) {
        Integer orderobj = (Integer )propertyOrder.get(s);
        int order = orderobj == null ? Integer.MAX_VALUE : orderobj.intValue();

        for (int i = 0; i < v.size(); i++) {
            String elem = (String )v.elementAt(i);
            orderobj = (Integer )propertyOrder.get(elem);
            int elemorder = orderobj == null ? Integer.MAX_VALUE : orderobj.intValue();

            if (order < elemorder) {
                v.insertElementAt(s, i);
                return;
            }
        }
        v.addElement(s);
    }

    /**
     * Looks up "name.tabName" first, then "name", and falls back to the name itself. For example,
     * ("atomsize", "Display") tries "atomsize.Display", then "atomsize". A null tabName skips the
     * first lookup.
     */
    public static String getDescription(String name, String tabName) {
        String description = null;

        if (tabName != null) {
            try {
                description = resources.getString(name + "." + tabName);
            } catch (MissingResourceException e) {}
        }
        if (description == null) {
            try {
                description = resources.getString(name);
            } catch (MissingResourceException e) {}
        }
        return description != null ? description : name;
    }

    public void setSaveGUIPropertiesInMRV(boolean b) {
        String value = b ? "true" : "false";
        // Written straight to userprops, so it is saved, but no event is fired.
        userprops.setProperty("saveGUIProperties", value);
    }

    /**
     * A missing entry is written back as "false" as a side effect, so the next save includes it.
     * Any value other than exactly "true" reads as false.
     */
    public boolean getSaveGUIPropertiesInMRV() {
        String value = (String )userprops.get("saveGUIProperties");
        if (value == null) {
            value = "false";
            userprops.setProperty("saveGUIProperties", value);
        }
        return value.equals("true") ? true : false;
    }
}
