/*
 * Describes a sketch pane bean's editable properties and icons to bean tooling through the
 * BeanInfo interface. getPropertyDescriptors looks up the pane class by name, hands a shared
 * vector to the superclass overload, then appends nine property descriptors with display names and
 * tooltips. getIcon picks a GIF file name by icon kind and passes it to loadImage.
 */
package beldetia.marvin.beans;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.Vector;

public class MSketchPaneBeanInfo extends MarvinPaneBeanInfo {
	public PropertyDescriptor[] getPropertyDescriptors() {
		Vector v = new Vector();

		try {
			Class _class = null;

			try {
				// If the lookup fails, the exception is ignored and _class stays null, and that
				// null is what every descriptor constructor below receives.
				_class = Class.forName("beldetia.marvin.beans.MSketchPane");
			} catch(ClassNotFoundException e) {}

			// The superclass overload gets the same vector before any of this class's entries are
			// appended, so whatever it adds comes first in the returned array.
			super.getPropertyDescriptors(_class, v);

			PropertyDescriptor pd;

			v.addElement(pd = new PropertyDescriptor("scale", _class));
			pd.setDisplayName("Magnification");
			pd.setShortDescription("Magnification");

			v.addElement(pd = new PropertyDescriptor("stickdst", _class));
			pd.setDisplayName("Sticking distance");
			pd.setShortDescription("Sticking distance");

			v.addElement(pd = new PropertyDescriptor("mergedst", _class));
			pd.setDisplayName("Merge distance");
			pd.setShortDescription("Merge distance");

			v.addElement(pd = new PropertyDescriptor("undo", _class));
			pd.setDisplayName("Undo depth");
			pd.setShortDescription("Undo depth");

			v.addElement(pd = new PropertyDescriptor("reactionSupport", _class));
			pd.setDisplayName("Reaction support");
			pd.setShortDescription("Reactions can be drawn if true.");

			v.addElement(pd = new PropertyDescriptor("bondDraggedAlong", _class));
			pd.setDisplayName("Drag bond along");
			pd.setShortDescription("Bond in hand is hidden in case of false value");

			v.addElement(pd = new PropertyDescriptor("debug", _class));
			pd.setDisplayName("Debug");
			pd.setShortDescription("Print debugging messages");

			v.addElement(pd = new PropertyDescriptor("valenceErrorVisible", _class));
			pd.setDisplayName("Valence errors visible");
			pd.setShortDescription("Underline valence errors");

			v.addElement(pd = new PropertyDescriptor("reactionErrorVisible", _class));
			pd.setDisplayName("Reaction errors visible");
			pd.setShortDescription("Highlighte reaction arrow at reaction errors");
		} catch(IntrospectionException ex) {
			System.out.println("Introspection error " + ex.getMessage());
		} 

		// An empty vector yields null rather than a zero-length array.
		if (v.size() > 0) {
			PropertyDescriptor[] pds = new PropertyDescriptor[v.size()];
			v.copyInto(pds);
			return pds;
		} else {

			return null;
		}
	}


    public Image getIcon(int iconKind) {
        String name = null;

        // Only the two colour sizes have images; monochrome kinds and any other value return null.
        switch (iconKind) {
        case BeanInfo.ICON_COLOR_16x16:  /* 1 */
            name = "msketch16.gif";
            break;
        case BeanInfo.ICON_COLOR_32x32:
            name = "msketch32.gif";
            break;
        default:
            return null;
        }

        Image temp = loadImage(name);

        return temp;
     }
}
