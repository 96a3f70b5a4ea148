package beldetia.marvin.space;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * Stand-in for the 3D scene engine's base of everything shown in a cell. Keeps the draw settings
 * ("Key" to "value") so that a rebuilt component can have them applied again. The Java2D scene
 * (GraphicScene) reads the components' data itself, so draw() and the GL context are only hooks
 * here.
 */
public class GraphicComponent {
    protected GL gl;
    protected GLU glu;
    protected BoundingBox boundingBox = new BoundingBox();
    protected boolean modifiesOrigin = true;
    protected boolean active = false;
    protected boolean visible = true;
    /** 1 while the atoms are being moved by the user. */
    protected int motionMode = 0;
    /** 1 low, 2 medium, 3 high. */
    protected int renderingQuality = 2;
    protected Map drawProperties = new LinkedHashMap();

    public void setGL(GL gl, GLU glu) {
        this.gl = gl;
        this.glu = glu;
    }

    public void draw() {
    }

    public void setVisible(boolean b) {
        visible = b;
    }

    public boolean isVisible() {
        return visible;
    }

    public void select() {
        active = true;
    }

    public void setRotateMatrix(float[] rm) {
    }

    public void onRemoveGraphicComponent() {
        gl = null;
        glu = null;
    }

    protected void drawSelection(int idx) {
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public void storeDrawProperty(String key, String value) {
        drawProperties.put(key, value);
    }

    public void setDrawProperty(String key, String value) throws Exception {
        storeDrawProperty(key, value);
    }

    /** Applies each stored setting again through setDrawProperty, in the order first set. */
    public void addDrawProperties(Map props) throws Exception {
        Object[] keys = props.keySet().toArray();
        for (int i = 0; i < keys.length; i++)
            setDrawProperty((String) keys[i], (String) props.get(keys[i]));
    }
}
