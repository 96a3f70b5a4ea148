package beldetia.marvin.modules.nameexport;

import beldetia.marvin.util.JavaLangUtil;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class GraphUtil
{
    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////
    //  Constructors and instance methods.
    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////

    /**
     *  Enumerates all simple paths between vertices of "startset" whose
     *  internal vertices are neither in "startset" nor in "endset".
     *  @param startset      a set of vertices where the paths start and end (inclusive)
     *  @param endset        a set of vertices the paths must not pass through, or null
     *  @return a two-dimensional array whose rows are the paths arrays
     */
    public static int[][] bridges( CGraph g, BitSet startset, BitSet endset )
    {
        ArrayList result = new ArrayList();
        int init_size = 100;
        int[] stack = new int[init_size];

        // Each bridge is found from both of its ends, so it appears twice, once in each direction.
        // A direct edge between two start vertices gives a two-vertex path.
        int s = JavaLangUtil.nextSetBit(startset,0);
        while ( s >= 0 ) {
            findBridges(g,startset,endset,s,new BitSet(),stack,0,result);
            s = JavaLangUtil.nextSetBit(startset,s+1);
        }
        return Util.intArrayArray(result);
    }

    private static void findBridges( CGraph g, BitSet startset, BitSet endset, int s, BitSet fathers,
                                     int[] stack, int stackTop, List result )
    {
        // A grown array stays local to this call. The caller's array still holds its own path up
        // to its top.
        stack = add(stack,s,stackTop++);
        fathers.set(s);
        int[] ligands = g.getCtab()[s];
        for ( int i = 0; i < ligands.length; i++ )
        {
            int t = ligands[i];
            // fathers holds the vertices on the current path, which keeps the paths simple.
            if ( !fathers.get(t) ) {
                // A start vertex ends the path, and the search never continues through it.
                if ( startset.get(t) ) {
                    // add path to result
                    stack = add(stack,t,stackTop++);
                    result.add(Util.trim(stack,stackTop));
                    --stackTop;
                }
                else getBridges:
                {
                    // A vertex in endset cuts this branch off.
                    if ( endset != null && endset.get(t) ) {
                        break getBridges;
                    }

                    // search further with the same path
                    findBridges(g,startset,endset,t,fathers,stack,stackTop,result);
                }
            }
        }
        // Removed on return so that other paths may pass through s. The search therefore
        // enumerates paths, not just vertices.
        fathers.clear(s);
    }

    // stack: [s,t,u,...]
    private static int[] add( int[] stack, int vertex, int top )
    {
        // The stack doubles when full, starting from 100 entries.
        if ( top == stack.length ) {
            int[] twice = new int[stack.length*2];
            System.arraycopy(stack,0,twice,0,top);
            stack = twice;
        }
        stack[top] = vertex;
        return stack;
    }


    /**
     *  Returns true when the given atom is connected by edge
     *  to an atom of the given part.
     */
    static boolean connected( MolAtom atom, Part comp )
    {
        // A part without a molecule has no atoms to connect to.
        if ( comp.originalMolecule == null )
            return false;

        // Edges are looked up between original atoms, so submolecule atoms are mapped back first.
        MolAtom atom2 = SubmoleculeBuilder.originalAtom(atom);
        for ( int i = comp.originalMolecule.getAtomCount(); --i >= 0; )
            if ( atom2.getEdgeTo(SubmoleculeBuilder.originalAtom(comp.originalMolecule.getAtom(i))) != null )
                return true;

        return false;
    }

}
