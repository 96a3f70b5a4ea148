package beldetia.marvin.space;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JPopupMenu;

/**
 * Stand-in for the 3D scene engine's simple front end: a scene of rows x columns cells, molecules
 * added to cells, surfaces computed around them, settings by key. Callbacks: "refresh",
 * "setProperty" (String[]{key, value}), "addPopupMenu" (JPopupMenu), "resetAll",
 * "removeAllComponents".
 */
public class MSpaceEasy implements CallbackIface {
    /** The surface computeSurface makes unless "Surface.Type" names another. */
    public static final String DEFAULT_SURFACE_TYPE = "Connolly";

    private final GraphicScene scene;

    public MSpaceEasy(int rows, int cols, boolean install, boolean verbose, URL codebase) {
        scene = new GraphicScene(rows, cols);
    }

    public void addCanvas(Container c) {
        if (c.getLayout() instanceof BorderLayout)
            c.add(scene, BorderLayout.CENTER);
        else
            c.add(scene);
    }

    public void setSize(int width, int height) {
        scene.setPreferredSize(new Dimension(width, height));
        scene.setSize(width, height);
    }

    public GraphicScene getGraphicScene() {
        return scene;
    }

    public EventHandler getEventHandler() {
        return scene.getEventHandler();
    }

    public void setProperty(String key, String value) {
        scene.processEvent(key, value);
    }

    public MoleculeComponent addMoleculeTo(Molecule mol, int cell) {
        MoleculeComponent mc = new MoleculeComponent(mol);
        scene.applySettings(mc);
        scene.addComponent(cell, mc);
        return mc;
    }

    /**
     * The molecular surface of the component, shown in its cell with the current Surface.*
     * settings; null (after printing why) when it cannot be computed.
     */
    public MolecularSurfaceComponent computeSurface(MoleculeComponent mc) {
        try {
            ArrayList l = new ArrayList();
            l.add(mc);
            String type = scene.getProperty("Surface.Type");
            MolecularSurfaceComponent msc = new MolecularSurfaceComponent(l, type != null ? type : DEFAULT_SURFACE_TYPE);
            String[] keys = {"Surface.DrawType", "Surface.Palette"};
            for (int i = 0; i < keys.length; i++)
                if (scene.getProperty(keys[i]) != null)
                    msc.setDrawProperty(keys[i], scene.getProperty(keys[i]));
            scene.addComponent(scene.cellOf(mc), msc);
            return msc;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public Object callback(String name, Object param) {
        if (name.equals("refresh")) {
            scene.refresh();
        } else if (name.equals("setProperty")) {
            String[] kv = (String[]) param;
            setProperty(kv[0], kv[1]);
        } else if (name.equals("addPopupMenu")) {
            scene.setPopupMenu((JPopupMenu) param);
        } else if (name.equals("resetAll")) {
            scene.resetView();
        } else if (name.equals("removeAllComponents")) {
            scene.removeAllComponents();
        }
        return null;
    }
}
