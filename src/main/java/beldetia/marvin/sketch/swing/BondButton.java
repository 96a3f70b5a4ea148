/*
 * Menu button for choosing the bond type of the bond sketch mode. Its popup lists one item, with a
 * rendered bond icon, for each bond token the editor allows. Picking an item builds a BondSM from
 * that token's molecule and installs it on both the button and the sketch panel.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class BondButton
	extends MenuButton
{
	private static final long serialVersionUID = -7210922661231789854L;

	private SketchPanel sketchPanel;

	private Hashtable molHash = new Hashtable();

	public BondButton(SketchPanel sketchPanel, BondSM s)
	{
		super("", 2, s);
		this.sketchPanel = sketchPanel;
	}

	public void setSketchMode(SketchMode sm)
	{
		// Only a BondSM is accepted, and the button keeps a fresh BondSM built from the first bond
		// of that mode's molecule rather than the given object.
		if(!(sm instanceof BondSM))
		{
			throw new RuntimeException("BondButton can only accept BondSM");
		}
		BondSM s = (BondSM)sm;
		Molecule mol = s.getMol();
		MolEditor.getBondMol(mol.getBond(0).getFlags());
		BondSM tmp = new BondSM(s.getEditor(), mol.getBond(0));
		super.setSketchMode(tmp);
	}

	public void actionPerformed(ActionEvent event)
	{
		super.actionPerformed(event);
		if(event.getSource() instanceof JMenuItem)
		{
			Molecule mol = MolEditor.getBondMol(event.getActionCommand());
			BondSM s = new BondSM(sketchPanel.getEditor(), mol.getBond(0));
			setSketchMode(s);
			sketchPanel.setSketchMode(s, false, false, false, false);
			repaint();
		}
	}

	/**
	 * The popup is rebuilt on each request, so its items follow the bonds the editor currently
	 * allows.
	 */
	protected JPopupMenu getPopup()
	{
		return createPopup();
	}

	private JPopupMenu createPopup()
	{
		JPopupMenu popup = new JPopupMenu();
		String bondStr =
		  "kot123 kot4 - kotup kotdn kotei kotct kotctu - kot5 kot6 kot7 kot0";
		StringTokenizer st = new StringTokenizer(bondStr);
		MolPainter mp = new MolPainter(new MolPainterCommon(), 0, 0, 0.8470000000000001, 0.385);
		mp.setScale(24);
		int i = 0, sepindex = -1;
		while(st.hasMoreTokens())
		{
			String s = st.nextToken();
			if(s.equals("-"))
			{
				// i counts added items and separators, so a separator is added only after at least
				// one item. A leading "-" or two in a row yield no separator, and neither does a
				// group whose bonds are all disallowed.
				if(sepindex != i - 1)
				{
					popup.addSeparator();
				}
				sepindex = i;
				i++;
				continue;
			}
			Molecule mol = MolEditor.getBondMol(s);
			if(sketchPanel.getEditor().isAllowed(mol))
			{
				String str = MolEditor.getBondLabel(s);
				JMenuItem item = new JMenuItem(str);
				// The shared painter takes each item's background before that item's icon is
				// created.
				mp.getCommon().setBackground(item.getBackground());
				item.setIcon(new MolIcon(mol, mp, 30, 10));
				item.addActionListener(this);
				item.setActionCommand(s);
				popup.add(item);
				i++;
			}
		}
		return popup;
	}
}
