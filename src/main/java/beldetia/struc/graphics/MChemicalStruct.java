package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A chemical structure in a document. The structure itself is painted by the molecule painter,
 * so {@link #paint} draws nothing.
 */
public class MChemicalStruct extends MObject
{
    private static final long serialVersionUID = 1L;

    private final MoleculeGraph graph;

    public MChemicalStruct(MoleculeGraph graph)
    {
        this.graph = graph;
    }

    /** Deep copy: the structure is cloned. */
    public Object clone()
    {
        return new MChemicalStruct((MoleculeGraph) graph.clone());
    }

    public MoleculeGraph getMoleculeGraph()
    {
        return graph;
    }

    public void paint(Graphics g, CTransform3D t, int options, Color color,
                      Color selectionColor, Color highlightColor)
    {
    }

    public void transform(CTransform3D t, int options, CTransform3D inverseViewTransform)
    {
        graph.transform(t);
    }

    public DPoint3 calcCenter(DPoint3 center, CTransform3D t)
    {
        graph.calcCenter(center);
        if (t != null) {
            t.transform(center);
        }
        return center;
    }

    public boolean isEmpty()
    {
        return graph.isEmpty();
    }
}
