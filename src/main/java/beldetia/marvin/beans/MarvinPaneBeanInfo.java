/*
 * Describes the pane bean's properties to bean tools. getPropertyDescriptors appends one
 * PropertyDescriptor per property to the caller's Vector and gives each a display name and a short
 * description. It also attaches an editor class to six of them. Each editor class is loaded by
 * name through classForName on first use and kept in a static field, so later calls reuse it. The
 * Vector receives the descriptors in the order they are built here.
 */
package beldetia.marvin.beans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.Vector;

public 
class MarvinPaneBeanInfo extends SimpleBeanInfo {
    
    /**
     * Cached editor classes, one per property that has a custom editor. Each starts null and is
     * filled by the first getPropertyDescriptors call that reaches its property.
     */
    static Class colorSchemeEditorClass;
    static Class renderingEditorClass;
    static Class implicitHEditorClass;
    static Class chiralitySupportEditorClass;
    static Class molFormatEditorClass;
    static Class downWedgeEditorClass;
    
    /**
     * The PropertyDescriptor constructor throws IntrospectionException if beanClass lacks a
     * matching getter (or is-getter for booleans) and setter for a listed name. Descriptors added
     * before the failing one stay in v. This overloads, rather than overrides, SimpleBeanInfo's
     * no-argument getPropertyDescriptors: it fills the supplied Vector instead of returning an
     * array.
     */
    protected void getPropertyDescriptors(Class beanClass, Vector v)
        throws IntrospectionException 
    {
        // p is reassigned inside each addElement call, so the setters that follow configure the
        // descriptor already stored in v, because the Vector holds that same object.
        PropertyDescriptor p = null;

        v.addElement(p = new PropertyDescriptor("params",beanClass));
        p.setDisplayName("Parameters");
        p.setShortDescription("Parameters");
        
        v.addElement(p = new PropertyDescriptor("saveIniEnabled",beanClass));
        p.setDisplayName("Initialization file");
        p.setShortDescription("Automatically save/load preferences");        
        
        v.addElement(p = new PropertyDescriptor("background",beanClass));
        p.setDisplayName("Background color");
        p.setShortDescription("Background color");
        
        v.addElement(
            p = new PropertyDescriptor("molbg",beanClass)
        );
        p.setDisplayName("Molecule background color");
        p.setShortDescription("Molecule background color");
        
        v.addElement(
            p = new PropertyDescriptor("atomsize",beanClass)
        );
        p.setDisplayName("Atom size");
        p.setShortDescription("Atom size");

        v.addElement(p = new PropertyDescriptor("colorScheme",beanClass));
        p.setDisplayName("Color scheme");
        p.setShortDescription("Color scheme");
        // On the first call colorSchemeEditorClass is null, so the assignment inside the ternary
        // loads the class and stores it; later calls take the cached value. The same pattern
        // repeats for the other five editors.
        p.setPropertyEditorClass(
            colorSchemeEditorClass == null ?
                (colorSchemeEditorClass = classForName(
                    "beldetia.marvin.beans.editors.ColorSchemeEditor"
                )):
                colorSchemeEditorClass
        );
        
        v.addElement(p = new PropertyDescriptor("labels",beanClass));
        p.setDisplayName("Labels");
        p.setShortDescription("Display atom labels");
        
        v.addElement(p = new PropertyDescriptor("rendering",beanClass));
        p.setDisplayName("Rendering");
        p.setShortDescription("Rendering style");
        p.setPropertyEditorClass(
            renderingEditorClass == null ?
                (renderingEditorClass = classForName(
                    "beldetia.marvin.beans.editors.RenderingEditor"
                )):
                renderingEditorClass
        );
        
        v.addElement(
            p = new PropertyDescriptor("stickThickness",beanClass)
        );
        p.setDisplayName("Stick thickness");
        p.setShortDescription("Diameter of the 3D sticks, in Angstroms");
        
        v.addElement(
            p = new PropertyDescriptor("ballRadius",beanClass)
        );
        p.setDisplayName("Ball radius");
        p.setShortDescription("Ball radius in units of covalent radius");        
        
        v.addElement(p = new PropertyDescriptor("implicitH",beanClass));
        p.setDisplayName("Implicit H labels");
        p.setShortDescription("How to display implicit H labels");
        p.setPropertyEditorClass(
            implicitHEditorClass == null ?
                (implicitHEditorClass = classForName(
                    "beldetia.marvin.beans.editors.ImplicitHEditor"
                )):
                implicitHEditorClass
        );

        v.addElement(p = new PropertyDescriptor("explicitH",beanClass));
        p.setDisplayName("Explicit H atoms");
        p.setShortDescription("How to display explicit H labels");

        v.addElement(
            p = new PropertyDescriptor("chiralitySupport",beanClass)
        );
        p.setDisplayName("Chirality support");
        p.setShortDescription("When to chirality (R/S)");
        p.setPropertyEditorClass(
            chiralitySupportEditorClass == null ?
                (chiralitySupportEditorClass = classForName(
                    "beldetia.marvin.beans.editors.ChiralitySupportEditor"
                )):
                chiralitySupportEditorClass
        );

        v.addElement(p = new PropertyDescriptor("ezVisible",beanClass));
        p.setDisplayName("E/Z labels");
        p.setShortDescription("Show E/Z labels?");
        
        // Per its description, invisibleSets is read as a bit mask: for example, a value of 5
        // (binary 101) hides sets 0 and 2.
        v.addElement(p = new PropertyDescriptor("invisibleSets",beanClass));
        p.setDisplayName("Invisible atom sets");
        p.setShortDescription("Set n is hidden if the n-th bit is 1");

        v.addElement(p = new PropertyDescriptor("format",beanClass));
        p.setDisplayName("Mol. file format");
        p.setShortDescription("Default format for File/Save");
        p.setPropertyEditorClass(
            molFormatEditorClass == null ?
                (molFormatEditorClass = classForName(
                    "beldetia.marvin.beans.editors.MolFormatEditor"
                )):
                molFormatEditorClass
        );
        
        v.addElement(p = new PropertyDescriptor("downWedge",beanClass));
        p.setDisplayName("Down wedge");
        p.setShortDescription("Down wedge bond orientation");
        p.setPropertyEditorClass(
            downWedgeEditorClass == null ?
                (downWedgeEditorClass = classForName(
                    "beldetia.marvin.beans.editors.DownWedgeEditor"
                )):
                downWedgeEditorClass
        );

        v.addElement(
            p = new PropertyDescriptor("atomNumbersVisible",beanClass)
        );
        p.setDisplayName("Atom numbers");
        p.setShortDescription("Display atom numbers");
        
        v.addElement(
            p = new PropertyDescriptor("atomMappingVisible",beanClass)
        );
        p.setDisplayName("Atom mapping");
        p.setShortDescription("Display atom mapping");

        v.addElement(
            p = new PropertyDescriptor("grinv",beanClass)
        );
        p.setDisplayName("Graph invariants");
        p.setShortDescription("Display Graph invariants");

        v.addElement(
            p = new PropertyDescriptor("popupMenusEnabled",beanClass)
        );
        p.setDisplayName("Popup menus");
        p.setShortDescription("Enable popup menus");
    }

    /**
     * Lets the ternaries above load a class without handling a checked exception. A missing editor
     * class becomes a NoClassDefFoundError carrying only the original message. Being an Error, it
     * escapes the IntrospectionException clause of getPropertyDescriptors.
     */
    static Class classForName(final String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
