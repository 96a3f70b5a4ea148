/*
 * Keeps an array of molecules as animation frames plus an index of the one on show. Transform
 * moves every frame, while calcCenter and getCurrentMolecule read only the frame at the current
 * index. Cloning deep-copies each frame and keeps that index.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A sequence of molecules shown one at a time (animation frames). The current frame is painted
 * by the molecule painter, so {@link #paint} draws nothing.
 */
public class MMoleculeMovie extends MObject
{
    private static final long serialVersionUID = 1L;

    private final Molecule[] molecules;
    private int currentFrame;

    /**
     * The array is stored as given, so the caller's later changes to it show in the movie.
     */
    public MMoleculeMovie(Molecule[] molecules)
    {
        this.molecules = molecules;
    }

    /** Deep copy: the molecules are cloned. */
    public Object clone()
    {
        Molecule[] m = new Molecule[molecules.length];
        for (int i = 0; i < m.length; i++) {
            m[i] = molecules[i].cloneMolecule();
        }
        MMoleculeMovie movie = new MMoleculeMovie(m);
        // The clone shows the same frame as the original.
        movie.currentFrame = currentFrame;
        return movie;
    }

    public int getMoleculeCount()
    {
        return molecules.length;
    }

    public Molecule getMolecule(int i)
    {
        return molecules[i];
    }

    /** Returns a copy of the molecule array. */
    public Molecule[] getMolecules()
    {
        return molecules.clone();
    }

    public int getCurrentFrameIndex()
    {
        return currentFrame;
    }

    /**
     * No range check: the index must lie in 0..count-1, or getCurrentMolecule and calcCenter throw
     * ArrayIndexOutOfBoundsException.
     */
    public void setCurrentFrameIndex(int i)
    {
        currentFrame = i;
    }

    public Molecule getCurrentMolecule()
    {
        return molecules[currentFrame];
    }

    public void paint(Graphics g, CTransform3D t, int options, Color color,
                      Color selectionColor, Color highlightColor)
    {
    }

    public void transform(CTransform3D t, int options, CTransform3D inverseViewTransform)
    {
        // All frames get the same transform, so switching frames after a move keeps them in place.
        for (int i = 0; i < molecules.length; i++) {
            molecules[i].transform(t);
        }
    }

    public DPoint3 calcCenter(DPoint3 center, CTransform3D t)
    {
        // The center is computed in model coordinates, then mapped by t if given.
        getCurrentMolecule().calcCenter(center);
        if (t != null) {
            t.transform(center);
        }
        return center;
    }

    public boolean isEmpty()
    {
        return molecules.length == 0;
    }
}
