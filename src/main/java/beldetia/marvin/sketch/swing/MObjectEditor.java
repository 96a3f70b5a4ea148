package beldetia.marvin.sketch.swing;

import beldetia.struc.MObject;

import javax.swing.JMenuBar;

/**
 * Editor of a graphical object (e.g. a text box), loaded as a module: it has its own toolbar
 * while editing and its own menu bar.
 */
public abstract class MObjectEditor {
    public MObjectEditor() {
    }

    public abstract void init(SketchPanel sketchPanel);

    /** Shows the editor's controls. */
    public abstract void beginEditing();

    /** Hides the editor's controls. */
    public abstract void endEditing();

    public abstract JMenuBar createMenuBar();

    public abstract void setMObject(MObject mobject);

    /** Brings the controls in line with the edited object. */
    public abstract void update();
}
