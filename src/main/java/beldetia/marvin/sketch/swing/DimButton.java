/*
 * Button whose label and tooltip name the 2D or 3D dimension, with texts read from a resource
 * bundle.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;

import java.util.ResourceBundle;

public class DimButton extends MolButton
{
	private static final long serialVersionUID = -3632191993591555780L;
	
	public static final ResourceBundle RESOURCES =
			MolPanel.getResourceBundle(DimButton.class.getName());

  	public DimButton(int dim)
  	{
	  	super("");
		setDim(dim);
	}

	public void setDim(int dim)
	{
		// Any dim other than 3 gets the 2D texts.
		setText(RESOURCES.getString(dim == 3? "label3D": "label2D"));
		setToolTipText(RESOURCES.getString(dim == 3? "toolTip3D": "toolTip2D"));
	}
}
