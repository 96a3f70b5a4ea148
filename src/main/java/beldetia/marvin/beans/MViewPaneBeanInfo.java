/*
 * Supplies JavaBeans introspection data for the pane class named below. getPropertyDescriptors
 * resolves that class by name and hands it and one vector to the superclass. It then appends and
 * labels this pane's own properties and copies the vector into an array. Editor classes for two of
 * the properties are resolved through classForName and cached in static fields shared across
 * instances. getIcon maps an icon kind to one of two image files.
 */
package beldetia.marvin.beans;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.Vector;

public class MViewPaneBeanInfo extends MarvinPaneBeanInfo {
	/**
	 *  Sets the bean properties of MViewPane.
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		Vector descv = new Vector();
		try {
			Class c = null;
			try {
				// A missing class is ignored here, so c stays null for every call below.
				c = Class.forName("beldetia.marvin.beans.MViewPane");
			} catch (ClassNotFoundException ex) {}

			// The superclass gets the same vector, so anything it adds comes before the entries
			// appended below.
			super.getPropertyDescriptors(c, descv);

			PropertyDescriptor desc;

			desc = new PropertyDescriptor("navmode", c);
			descv.addElement(desc);
			desc.setDisplayName("Navigation mode");
			desc.setShortDescription("What to do at mouse drag");
			// The ternary loads the editor class only while the cached field is null; later calls
			// reuse the stored class.
			desc.setPropertyEditorClass(
					navmodeEditorClass != null ? navmodeEditorClass :
						(navmodeEditorClass = classForName(
								"beldetia.marvin.beans.editors.NavmodeEditor")));

			desc = new PropertyDescriptor("editable", c);
			descv.addElement(desc);
			desc.setDisplayName("Editable");
			desc.setShortDescription("Molecules can be edited");
			desc.setPropertyEditorClass(
					editabilityEditorClass != null ? editabilityEditorClass :
						(editabilityEditorClass = classForName(
								"beldetia.marvin.beans.editors.EditabilityEditor")));

			desc = new PropertyDescriptor("selectable", c);
			descv.addElement(desc);
			desc.setDisplayName("Selectable");
			desc.setShortDescription("Click selects a molecule");

			desc = new PropertyDescriptor("selectedIndex", c);
			descv.addElement(desc);
			desc.setDisplayName("Selected cell");
			desc.setShortDescription("Index of selected cell");

			desc = new PropertyDescriptor("borderWidth", c);
			descv.addElement(desc);
			desc.setDisplayName("Border width");
			desc.setShortDescription("Width of the border between cells");

			desc = new PropertyDescriptor("tabScale", c);
			descv.addElement(desc);
			desc.setDisplayName("Magnification in table.");
			desc.setShortDescription("A uniform magnification in the table or -1");

			desc = new PropertyDescriptor("autoTabScale", c);
			descv.addElement(desc);
			desc.setDisplayName("Automatic scaling.");
			desc.setShortDescription("The uniform scale changes automatically with the component size");

			desc = new PropertyDescriptor("animFPS", c);
			descv.addElement(desc);
			desc.setDisplayName("Animation frame rate");
			desc.setShortDescription("Number of frames per second");

			desc = new PropertyDescriptor("animDelay", c);
			descv.addElement(desc);
			desc.setDisplayName("Animation repeat delay");
			desc.setShortDescription("Number of frames per second");

			desc = new PropertyDescriptor("animSync", c);
			descv.addElement(desc);
			desc.setDisplayName("Animation synchronization");
			desc.setShortDescription("Animation synchronization");

			desc = new PropertyDescriptor("debug", c);
			descv.addElement(desc);
			desc.setDisplayName("Debug");
			desc.setShortDescription("Print debugging messages");
		} catch (IntrospectionException ex) {
			System.out.println("Introspection error " + ex.getMessage());
		}

		// An empty vector yields null rather than a zero-length array.
		if (descv.size() > 0) {
			PropertyDescriptor[] props = new PropertyDescriptor[descv.size()];
			descv.copyInto(props);
			return props;
		}
		return null;
	}


	/**
	 *  Gets the bean's <code>icon</code>s.
	 *
	 *@param  iconKind  The kind of icon requested.
	 *@return      An image object representing the requested icon.
	 *      May return null if no suitable icon is available.
	 */
	public Image getIcon(int iconKind) {
		Image img = null;

		// Kinds 1 and 2 match BeanInfo's 16x16 and 32x32 colour icons; any other kind leaves img
		// null.
		switch (iconKind) {
		case 1:
			img = loadImage("mview16.gif");
			break;
		case 2:
			img = loadImage("mview32.gif");
			break;
		}
		return img;
	}

	// Property editor classes, loaded on first use
	private static Class navmodeEditorClass = null;
	private static Class editabilityEditorClass = null;

	static Class classForName(String name) {
		String clsnm = name;
		Class cls;

		try {
			cls = Class.forName(clsnm);
		}
		catch(ClassNotFoundException ex) {
			// Wrapping in an Error means a missing editor class is not caught by the
			// IntrospectionException handler and reaches the caller of getPropertyDescriptors.
			throw new NoClassDefFoundError(ex.getMessage());
		}
		return cls;
	}
}
