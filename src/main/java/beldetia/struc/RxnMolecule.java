/*
 * Keeps a reaction as three lists of component molecules (reactants, products and agents) plus an
 * optional arrow, and presents them to graph code as one molecule. Node and edge queries and
 * tables go to a union of the components, while edits are routed to the component that owns the
 * atom or a neighbour of it. Components are classified and ordered by projecting their centres
 * onto the arrow: a centre at or before the tail is a reactant, one at or past the head is a
 * product, and one in between is an agent. Derived values (edge points, component centres, balance
 * check) are cached against the inherited grinvCC counter, so a structural change must bump that
 * counter to invalidate them.
 */
package beldetia.struc;

import beldetia.struc.graphics.MPolyline;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A reaction container class. This class contains structures of reactants,
 * products and reaction agents.
 */
public class RxnMolecule extends Molecule
{
    private static final long serialVersionUID = -2863036104564183121L;

    /**
     * Reaction arrow types.
     */
    private static final String[] ARROW_TYPE_NAMES = {
        "DEFAULT",
        "RESONANCE",
        "RETROSYNTHETIC",
        "EQUILIBRIUM",
    };

    /**
     * Default distance of the reactant and product centers from the origin
     */
    private static final double ODIST = 7.7;

    /**
     * Number of structure types: reactants, products, agents
     */
    public static final int TYPE_COUNT = 3;

    /**
     * Reactant structures
     */
    public static final int REACTANTS = 0;

    /**
     * Product structures
     */
    public static final int PRODUCTS = 1;

    /**
     * Agent structures
     */
    public static final int AGENTS = 2;

    /**
     * flag to return r-group components containing r-group members
     */
    public static final int RGROUPED = 4;

    /**
     * bitmask for structure type bits in component flags
     */
    public static final int TYPE_MASK = REACTANTS | PRODUCTS | AGENTS;

    /**
     * Component lists indexed by REACTANTS, PRODUCTS and AGENTS; the array and each slot stay null
     * until a component of that type is added, and the counting code treats null as empty.
     */
    private transient List[] strucVectors = null;
    /**
     * Cached arrow tail computed by recalcReactionEdgePoints; it is valid only while
     * reactionEdgePointsGrinvCC equals grinvCC.
     */
    private transient DPoint3 reactantsEdgePoint = new DPoint3(0., 0., 0.);
    private transient DPoint3 productsEdgePoint = new DPoint3(0., 0., 0.);
    /**
     * Value of grinvCC when the edge points and component centres were last computed; -1 forces a
     * recalculation on first use.
     */
    private transient long reactionEdgePointsGrinvCC = -1;
    /**
     * Value of grinvCC when reactionComplete was last computed by isIncompleteReaction; -1 means
     * it has not been computed yet.
     */
    private transient long reactionCompleteGrinvCC = -1;
    private transient boolean reactionComplete = false;
    /**
     * Component centres per type and per index, rebuilt lazily by getCenter and cleared when
     * coordinates are transformed or components are regrouped.
     */
    private transient DPoint3[][] componentCenters = null;
    /**
     * Explicit arrow tail [0] and head [1]; when null, the arrow is derived from the computed edge
     * points.
     */
    private transient DPoint3[] arrowPoints = null;
    /**
     * Index into ARROW_TYPE_NAMES.
     */
    private transient int arrowType = 0;

    /**
     * Drawable arrow; when present, setReactionArrow(DPoint3[]), setReactionArrow0() and
     * rebuildStructures0 read the arrow coordinates back from it.
     */
    private MPolyline itsArrow;



    /**
     * Returns true if this reaction has no structural components.
     */
    public boolean isEmpty() {
        // The reaction is empty only when all three list sizes are zero; components that exist but
        // hold no atoms still make it non-empty.
        for (int i = 0; i < TYPE_COUNT; i++) {
            if (getComponentCount(i) != 0) {
                return false;
            }
        }
        return true;
    }

    public boolean isAtom() {
        return false;
    }

    public boolean isBond() {
        return false;
    }

    public boolean isReaction() {
        return true;
    }

    /**
     * Joins component formulas with '+' inside each group and '->' between groups, and puts agents
     * between reactants and products only when there are any; e.g. reactants A and B and product C
     * give "A+B->C".
     */
    public String getFormula() {
        final StringBuffer formula = new StringBuffer();
        appendFormula(formula, REACTANTS);
        formula.append("->");
        if (getComponentCount(AGENTS) != 0) {
            appendFormula(formula, AGENTS);
            formula.append("->");
        }
        appendFormula(formula, PRODUCTS);
        return formula.toString();
    }

    /**
     * Sums the masses of the reactants only; products and agents are not counted.
     */
    public double getMass() {
        double mass = 0.;
        for (int i = 0; i < getReactantCount(); i++) {
            mass += getReactant(i).getMass();
        }
        return mass;
    }

    private void appendFormula(final StringBuffer formula, int type) {
        for (int i = 0; i < getComponentCount(type); i++) {
            if (i > 0) {
                formula.append('+');
            }
            formula.append(getComponent(type, i).getFormula());
        }
    }


    /**
     * Simplifies the graph and, if the result is an R-group molecule, uses its root; returns null
     * for anything that does not lead to an RxnMolecule.
     */
    public static RxnMolecule getReaction(CGraph cgraph) {
        if (cgraph instanceof Molecule) {
            Molecule mol = ((Molecule)cgraph).getSimplifiedMolecule();
            if (mol instanceof RgMolecule) {
                mol = ((RgMolecule)mol).getRoot();
            }
            if (mol instanceof RxnMolecule) {
                return (RxnMolecule)mol;
            }
        }
        return null;
    }

    /**
     * Returns the number of reactant structures
     * @return reactant count
     */
    public int getReactantCount() {
        return getComponentCount(REACTANTS);
    }

    /**
     * Returns the number of product structures
     * @return product count
     */
    public int getProductCount() {
        return getComponentCount(PRODUCTS);
    }

    /**
     * Returns the number of reaction agents
     * @return agent count
     */
    public int getAgentCount() {
        return getComponentCount(AGENTS);
    }

    /**
     * @return component count of the supplied component type
     */
    public int getComponentCount(final int componentType) {
        // The type is masked with TYPE_MASK so flag bits such as RGROUPED do not affect the
        // lookup; a null array or a null slot counts as zero components.
        if (strucVectors != null && strucVectors[componentType & TYPE_MASK] != null) {
            return strucVectors[componentType & TYPE_MASK].size();
        }
        return 0;
    }

    /**
     * Retrieves the reactant structure with the specified index.
     * @param index a reactant index (0-based)
     * @return the reactant molecule
     */
    public Molecule getReactant(final int index) {
        return getComponent(REACTANTS, index);
    }

    /**
     * Retrieves the product structure with the specified index.
     * @param index a product index (0-based)
     * @return the product molecule
     */
    public Molecule getProduct(final int index) {
        return getComponent(PRODUCTS, index);
    }

    /**
     * Retrieves the agent structure with the specified index.
     * @param index a agent index (0-based)
     * @return the agent molecule
     */
    public Molecule getAgent(final int index) {
        return getComponent(AGENTS, index);
    }

    /**
     * Returns the component id of the specified molecule in this reaction.
     * The component id is a 64-bit long value which encodes the component
     * type in the low 32-bits and the component index
     * (in the component vector in the component type) in the high 32-bits.
     * @return component id or -1 if the specified molecule is not member of this reaction
     */
    public long getComponentID(final Molecule mol) {
        // Matches by identity, not equality. The id packs the type in the low 32 bits and the
        // index in the high 32 bits; e.g. product 2 gives 1 | (2L << 32) = 8589934593. Indexes are
        // non-negative, so a valid id is never -1.
        for (int type = 0; type < TYPE_COUNT; type++) {
            for (int i = 0; i < getComponentCount(type); i++) {
                if (mol == getComponent(type, i)) {
                    return type | (((long) i) << 32);
                }
            }
        }
        return -1;
    }

    /**
     * Returns the id of the first component, in reactant, product, agent order, that contains the
     * atom, or -1 if none does.
     */
    public long getComponentID(final MolAtom atom) {
        for (int type = 0; type < TYPE_COUNT; type++) {
            for (int i = 0; i < getComponentCount(type); i++) {
                if (getComponent(type, i).contains(atom)) {
                    return type | (((long) i) << 32);
                }
            }
        }
        return -1L;
    }

    /**
     * Same search as for atoms, by bond containment.
     */
    public long getComponentID(final MolBond bond) {
        for (int type = 0; type < TYPE_COUNT; type++) {
            for (int i = 0; i < getComponentCount(type); i++) {
                if (getComponent(type, i).contains(bond)) {
                    return type | (((long) i) << 32);
                }
            }
        }
        return -1L;
    }

    /**
     * @return reactants, products or agents
     */
    public int getComponentType(final long componentID) {
        // Keeps only the two type bits, so an id carrying RGROUPED (4) still yields 0, 1 or 2;
        // e.g. flags 5 give type 1.
        return componentID != -1 ? ((int) componentID & TYPE_MASK) : -1;
    }
    public int getComponentFlags(final long componentID) {
        // Returns the whole low 32 bits, including RGROUPED if it was set, for use with
        // getComponent(int, int).
        return componentID != -1 ? ((int) componentID) : -1;
    }

    public int getComponentIndex(final long componentID) {
        // An arithmetic shift recovers the index; e.g. 8589934593 >> 32 is 2.
        return componentID != -1 ? ((int) (componentID >> 32)) : -1;
    }

    /**
     * Returns the component specified by the component id.
     * @see #getComponentID(Molecule)
     */
    public Molecule getComponent(final long componentID) {
        // The flags are used rather than the bare type so that a RGROUPED bit in the id is
        // honoured.
        final int componentType = getComponentFlags(componentID);
        final int index = getComponentIndex(componentID);
        return getComponent(componentType, index);
    }

    public Molecule getComponent(final int componentType, final int index) {
        // Precondition: the list for this type exists and the index is in range; otherwise the
        // list access throws.
        final Molecule component = (Molecule) strucVectors[componentType & TYPE_MASK].get(index);
        // With RGROUPED set and an R-group parent that defines R-groups, a new molecule is
        // returned instead of the stored component: a copy with the parent's R-groups attached.
        if ((componentType & RGROUPED) != 0) {
            final CGraph parent = getParent();
            if (parent instanceof RgMolecule) {
                if (((RgMolecule) parent).getRgroupCount() > 0) {
                    Molecule cpy = (Molecule)component.newInstance();
                    component.clonelesscopy(cpy);
                    cpy = ((RgMolecule)parent).addRgroupsTo(cpy);
                    // The copy keeps the source component's input format.
                    cpy.setInputFormat(component.getInputFormat());
                    return cpy;
                }
            }
        }
        return component;
    }

    /**
     * @return the (average) center coordinates of the specified component
     */
    public DPoint3 getCenter(final int compoType, final int index) {
        // Recomputes the edge points and centres when none are cached or the graph has changed
        // since the last calculation; the result is a copy, so the caller may modify it.
        if (componentCenters == null || grinvCC != reactionEdgePointsGrinvCC) {
            recalcReactionEdgePoints();
        }
        return new DPoint3(componentCenters[compoType & TYPE_MASK][index]);
    }

    public void revalidateCoordDependentProps() {
        super.revalidateCoordDependentProps();

        // After the base class, each component revalidates its own coordinate-dependent
        // properties.
        for (int i = 0; i < TYPE_COUNT; i++) {
            for (int j = 0; j < getComponentCount(i); j++) {
                getComponent(i, j).revalidateCoordDependentProps();
            }
        }
    }

    /**
     * Returns copies of the explicit arrow points, or, when none are set, the computed reactants
     * and products edge points, which are copies too.
     */
    private DPoint3[] getReactionArrow0() {
        final DPoint3[] arrow = new DPoint3[2];
        if (arrowPoints != null) {
            arrow[0] = new DPoint3(arrowPoints[0]);
            arrow[1] = new DPoint3(arrowPoints[1]);
        } else {
            arrow[0] = getReactantsEdge();
            arrow[1] = getProductsEdge();
        }
        return arrow;
    }

    /**
     * @param arrow arrow start and end coordinates
     */
    private void setReactionArrow0(final DPoint3[] arrow) {

        // Copies the given points, so later changes to the caller's array do not move the arrow;
        // the polyline is then created or updated to match.
        if (arrowPoints == null) {
            arrowPoints = new DPoint3[2];
        }

        arrowPoints[0] = new DPoint3(arrow[0]);
        arrowPoints[1] = new DPoint3(arrow[1]);

        if (itsArrow == null) {
            itsArrow = new MPolyline(new MPoint(arrowPoints[0]), new MPoint(arrowPoints[1]));
        } else {
            final MPoint pe[] = new MPoint[2];
            pe[0] = new MPoint(arrowPoints[0]);
            pe[1] = new MPoint(arrowPoints[1]);
            itsArrow.setPoints(pe);
        }
    }


    /**
     * Syncs arrowPoints from the polyline when one exists; otherwise it derives the arrow from the
     * computed edge points and creates a polyline with head width 0.5 and head length 0.8.
     */
    public void setReactionArrow0() {
        if (arrowPoints == null) {
            arrowPoints = new DPoint3[2];
        }

        if (itsArrow != null) {
            final MPoint[] pe = itsArrow.getPoints();
            // The points are read from the polyline's MPoints, so an arrow moved through the
            // polyline is picked up here.
            arrowPoints[0] = pe[0].getLocation();
            arrowPoints[1] = pe[1].getLocation();
        } else {
            arrowPoints[0] = getReactantsEdge();
            arrowPoints[1] = getProductsEdge();
            itsArrow = new MPolyline(new MPoint(arrowPoints[0]), new MPoint(arrowPoints[1]));
            itsArrow.setArrowWidth(MPolyline.HEAD, 0.5);
            itsArrow.setArrowLength(MPolyline.HEAD, 0.8);
        }
    }

    /**
     * Regroups every component by where its centre falls along the arrow, then sorts each group by
     * that position.
     */
    private void rebuildStructures0() {

        // An arrow must exist before classification: it is derived if absent, or resynced from the
        // polyline if both exist.
        if (arrowPoints == null) {
            arrowPoints = getReactionArrow0();
        } else if (itsArrow != null) {
            setReactionArrow0();
        }

        // Bumps the parent's change counter so the parent's caches see the regrouping.
        if (parentGraph != null) {
            parentGraph.grinvCC++;
        }

        // With no components there is nothing to regroup; the arrow has still been set above.
        if (strucVectors == null) {
            return;
        }

        int reactantCount = getReactantCount();
        int productCount = getProductCount();
        int agentCount = getAgentCount();
        int structureCount = reactantCount + productCount + agentCount;
        List structures = new ArrayList(structureCount);

        // Flattens the three lists into one: reactants first, then products, then agents.
        for (int i = 0; i < structureCount; i++) {
            if (i < reactantCount) {
                structures.add(strucVectors[REACTANTS].get(i));
            } else if (i < reactantCount + productCount) {
                structures.add(strucVectors[PRODUCTS].get(i - reactantCount));
            } else {
                structures.add(strucVectors[AGENTS].get(i - reactantCount - productCount));
            }
        }

        // Fresh lists replace the old ones, while the flattened list keeps the components.
        strucVectors[REACTANTS] = new ArrayList();
        strucVectors[PRODUCTS] = new ArrayList();
        strucVectors[AGENTS] = new ArrayList();

        // Each distance array is sized for the total count, so any type can receive every
        // component.
        final double[][] udist = new double[TYPE_COUNT][];
        udist[REACTANTS] = new double[structureCount];
        udist[PRODUCTS] = new double[structureCount];
        udist[AGENTS] = new double[structureCount];

        for (int x = 0; x < structureCount; x++) {
            Molecule fragment = (Molecule) structures.get(x);
            DPoint3 center = fragment.calcCenter();
            double v = determineArrowDistance(center.x, center.y, center.z, arrowPoints);

            int type;
            // The arrow parameter v is 0 at the tail and 1 at the head. v <= 0 makes a reactant, 0
            // < v < 1 an agent and v >= 1 a product; e.g. a centre halfway along gives 0.5, an
            // agent.
            if (v <= 0) {
                type = REACTANTS;
            } else if (v < 1) {
                type = AGENTS;
            } else {
                type = PRODUCTS;
            }

            // The distance is stored at the index the fragment is about to take, which keeps udist
            // and the list aligned for sorting.
            udist[type][strucVectors[type].size()] = v;
            strucVectors[type].add(fragment);
        }

        // Empty groups go back to null, the convention getComponentCount and the other loops rely
        // on.
        for (int i = 0; i < TYPE_COUNT; i++) {
            if (strucVectors[i].isEmpty()) {
                strucVectors[i] = null;
            } else {
                sortStructures(strucVectors[i], udist[i]);
            }
        }

        // Centres and the counter are invalidated because component membership and order have
        // changed.
        componentCenters = null;
        grinvCC++;
    }

    /**
     * Sets the arrow and its type before regrouping, so the new arrow decides the classification.
     */
    private void rebuildStructures0(final DPoint3[] arrow, int type) {
        setReactionArrow0(arrow);
        setReactionArrowType(type);
        rebuildStructures0();
    }

    /**
     * @return the arrow type number: the index of "DEFAULT", "RESONANCE",
     * "RETROSYNTHETIC" or "EQUILIBRIUM"
     */
    public int getReactionArrowType() {
        return arrowType;
    }

    /**
     * @return the arrow type name: "DEFAULT", "RESONANCE", "RETROSYNTHETIC",
     * or "EQUILIBRIUM"
     */
    public String getReactionArrowTypeName() {
        // Throws ArrayIndexOutOfBoundsException if the int setter stored a value outside 0..3.
        return ARROW_TYPE_NAMES[arrowType];
    }

    /**
     * Sets the arrow type
     * @param arrowType the index of "DEFAULT", "RESONANCE", "RETROSYNTHETIC",
     * or "EQUILIBRIUM"
     */
    public void setReactionArrowType(final int arrowType) {
        // No range check is made; getReactionArrowTypeName uses the value as an array index.
        this.arrowType = arrowType;
    }

    /**
     * Sets the arrow type
     * @param type "DEFAULT", "RESONANCE", "RETROSYNTHETIC", or "EQUILIBRIUM"
     */
    public void setReactionArrowType(String type) {
        // Names are matched ignoring case, so "equilibrium" sets 3; an unknown name leaves the
        // type unchanged and throws.
        for (int i = 0; i < ARROW_TYPE_NAMES.length; i++) {
            if (ARROW_TYPE_NAMES[i].equalsIgnoreCase(type)) {
                arrowType = i;
                return;
            }
        }
        throw new IllegalArgumentException("Invalid arrow type name: " + type);
    }

    /**
     * Returns the reaction arrow coordinates.
     * @return arrow coordinates: <br>
     * getReactionArrow()[0] is the starting point or "tail",<br>
     * getReactionArrow()[1] is the end point or "head"
     */
    public DPoint3[] getReactionArrow() {
        // The result is a new array of copied points; modifying it does not move the arrow.
        return getReactionArrow0();
    }

    /**
     * Sets the reaction arrow coordinates.
     * @param arrow arrow coordinates: <br>
     * arrow[0] is the starting point or "tail",<br>
     * arrow[1] is the end point or "head"
     */
    public void setReactionArrow(final DPoint3[] arrow) {
        // If a polyline exists, its points are used and the argument is not read; otherwise the
        // argument is copied in.
        if (itsArrow != null) {
            setReactionArrow0();
        } else {
            setReactionArrow0(arrow);
        }
    }

    public void setReactionArrow(final MPolyline pl) {
        // Adopts the given polyline and reads the arrow coordinates from it.
        itsArrow = pl;
        setReactionArrow0();
    }

    public void setReactionArrow() {
        setReactionArrow0();
    }

    public void recalcReactionArrow() {
        // Bumping grinvCC invalidates the cached edge points, so without a polyline the arrow is
        // recomputed from the current atom positions.
        ++grinvCC;
        setReactionArrow0();
    }


    public void rebuildStructures() {
        rebuildStructures0();
    }


    public void rebuildStructures(final DPoint3[] arrow, int type) {
        // Syncs from an existing polyline first; the given arrow then overwrites both arrowPoints
        // and the polyline before regrouping.
        if (itsArrow != null) {
            setReactionArrow(itsArrow);
        }
        rebuildStructures0(arrow, type);
    }

    /**
     * Searches the components of one type from last to first and returns the first that contains
     * the object; null input gives null.
     */
    private Molecule whichComponentContains(final Object o, final int compoType) {
        if (o == null) {
            return null;
        }
        for (int i = getComponentCount(compoType) - 1; i >= 0; i--) {
            final Molecule mol = getComponent(compoType, i);
            if (mol.contains(o)) {
                return mol;
            }
        }
        return null;
    }

    private Molecule whichComponentContains(final Object o) {
        if (o == null || strucVectors == null) {
            return null;
        }
        // Types are tried in reactant, product, agent order.
        for (int compoType = 0; compoType < strucVectors.length; compoType++) {
            final Molecule mol = whichComponentContains(o, compoType);
            if (mol != null) {
                return mol;
            }
        }
        return null;
    }

    /**
     * Finds the component that holds the node, or else one holding any of its neighbours, so a new
     * atom bonded to an existing one lands in the same component.
     */
    private Molecule whichComponentShouldContain(final CNode node,
            final int compoType) {
        if (node != null) {
            Molecule mol = whichComponentContains(node, compoType);
            if (mol != null) {
                return mol;
            }
            for (int x = node.getEdgeCount() - 1; x >= 0; x--) {
                if ((mol = whichComponentContains(node.getLigand(x),
                                compoType)) != null) {
                    return mol;
                }
            }
        }
        return null;
    }

    private Molecule whichComponentShouldContain(final CNode node) {
        if (node == null || strucVectors == null) {
            return null;
        }
        for (int compoType = 0; compoType < strucVectors.length; compoType++) {
            final Molecule mol = whichComponentShouldContain(node, compoType);
            if (mol != null) {
                return mol;
            }
        }
        return null;
    }

    /**
     * Returns the component found for the first node of the graph that has one; a graph touching
     * several components resolves to the first found.
     */
    private Molecule whichComponentShouldContain(final CGraph graph,
            final int compoType) {
        if (graph != null) {
            for (int x = 0; x < graph.getNodeCount(); x++) {
                final Molecule mol = whichComponentShouldContain(graph.getNode(x),
                        compoType);
                if (mol != null) {
                    return mol;
                }
            }
        }
        return null;
    }

    private Molecule whichComponentShouldContain(final CGraph graph) {
        if (graph == null || strucVectors == null) {
            return null;
        }
        for (int compoType = 0; compoType < strucVectors.length; compoType++) {
            final Molecule mol = whichComponentShouldContain(graph, compoType);
            if (mol != null) {
                return mol;
            }
        }
        return null;
    }


    /**
     * Averages the coordinates over every atom of every component of the type, weighting atoms
     * equally rather than components; returns null when the type has no components.
     */
    private DPoint3 calcCenter(final int type) {
        if (strucVectors == null) {
            return null;
        }
        final List v = strucVectors[type];
        if (v == null || v.size() == 0) {
            return null;
        }

        final DPoint3 res = new DPoint3(0., 0., 0.);
        int n = 0;

        for (int i = v.size() - 1; i >= 0; i--) {
            final Molecule mol = (Molecule) v.get(i);
            final int anum = mol.getAtomCount();
            for (int j = anum - 1; j >= 0; j--) {
                final MolAtom a = mol.getAtom(j);
                res.x += a.getX();
                res.y += a.getY();
                res.z += a.getZ();
                n++;
            }
        }
        res.x /= n;
        res.y /= n;
        res.z /= n;
        return res;
    }

    /**
     * Calculates the maximal difference of the 2D x/y coords in the specified component type
     */
    private double calcSize(final int type, boolean xcoord) {
        // Returns the spread, max minus min, of x or of y over every atom of the type, or 0 when
        // there are none; e.g. x values -1, 2 and 5 give 6.
        if (strucVectors == null) {
            return 0;
        }
        final List v = strucVectors[type];
        double min = 0., max = min;
        if (v != null) {
            int n = 0;
            for (int i = v.size() - 1; i >= 0; i--) {
                final Molecule mol = (Molecule) v.get(i);
                final int anum = mol.getAtomCount();
                for (int j = anum - 1; j >= 0; j--) {
                    MolAtom a = mol.getAtom(j);
                    double v1 = xcoord ? a.getX() : a.getY() ;
                    // The first atom seeds both bounds; n is only incremented here, as a marker
                    // that seeding has happened.
                    if (n == 0) {
                        min = v1;
                        max = v1;
                        n++;
                    }
                    if (v1 > max) {
                            max = v1;
                    }
                    if (v1 < min) {
                            min = v1;
                    }
                }
            }
        }
        return max - min;
    }

    private double calcXSize(final int type) {
        return calcSize(type, true);
    }

    private double calcYSize(final int type) {
        return calcSize(type, false);
    }


    /**
     * Default reactants/products/agents edge position
     * @return 0 for reactants, 1 for products and for agents with positive sign,
     * 0 otherwise
     */
    private double defval(final int type, final double sign) {
        // Fallback used when a type has no components: products sit at 1, agents at 1 when
        // maximising and at 0 when minimising, and reactants at 0.
        double res = 0.;
        if (type == PRODUCTS) {
            res = 1.;
        } else if (type == AGENTS && sign == 1) {
            res = 1.;
        }
        return res;
    }

    /**
     * Generic max component of the specified component type position vectors
     * along the pxa-&gt;pya vector
     */
    private double calcUMaxOrMin(final DPoint3 pxa, final DPoint3 pya,
            final int type, final double sign) {
        // Projects each atom onto the line pxa->pya and returns the largest (sign 1) or smallest
        // (sign -1) position, where pxa is 0 and pya is 1.
        if (strucVectors == null) {
            return defval(type, sign);
        }
        final List v = strucVectors[type];
        if (v == null || v.size() == 0) {
            return defval(type, sign);
        }
        final double dx = pya.x - pxa.x, dy = pya.y - pxa.y, dz = pya.z - pxa.z;
        final double L2 = dx * dx + dy * dy + dz * dz;
        // A zero-length axis has no direction, so 0 is returned.
        if (L2 == 0) {
            return 0;
        }
        // Dividing by the squared length rather than the length puts the dot product below in axis
        // units instead of distance.
        final double ux = dx / L2, uy = dy / L2, uz = dz / L2;

        double umax = 0.;
        int n = 0;
        for (int i = v.size() - 1; i >= 0; i--) {
            final Molecule mol = (Molecule) v.get(i);
            final int x = mol.getAtomCount();
            for (int j = x - 1; j >= 0; j--) {
                final MolAtom a = mol.getAtom(j);
                // Multiplying by sign turns a search for the minimum into one for the maximum, and
                // the final multiplication by sign undoes it; e.g. positions 0.2 and 0.6 with sign
                // -1 give Q values -0.2 and -0.6, a maximum of -0.2 and a result of 0.2.
                final double Q = sign * (ux * (a.getX() - pxa.x) + uy * (a.getY() - pxa.y) + uz * (a.getZ() - pxa.z));
                if (n == 0 || Q > umax) {
                    umax = Q;
                }
                n++;
            }
        }
        return umax * sign;
    }


    /**
     * Places the arrow tail and head in the gap between reactants and products, leaving room for
     * agents when there are any.
     */
    private void recalcReactionEdgePoints() {
        double qmax = 0., qmin = 0, qMax = qmax, qMin = qmin;
        double defvalR = 1.;
        // Group centres: pxa for reactants, pya for products and pdie for agents; each is null
        // when its group is empty.
        DPoint3 pxa = calcCenter(0);
        DPoint3 pya = calcCenter(1);
        final DPoint3 pdie = calcCenter(2);
        if (pxa == null && pya == null) {
            if (pdie == null) {
                // With no components at all, the axis runs from -ODIST to ODIST on x through the
                // origin.
                pxa = new DPoint3(-ODIST, 0., 0.);
                pya = new DPoint3(ODIST, 0., 0.);
            } else {
                // With only agents, both axis ends sit 0.7 of the agents' height below their
                // centre and 0.7 of their width to either side; e.g. width 10 puts the ends 7
                // units left and 7 units right.
                final double x = calcXSize(2);
				final double y = calcYSize(2);
                pxa = new DPoint3(pdie.x - .7 * x, pdie.y - .7 * y, pdie.z);
                pya = new DPoint3(pdie.x + .7 * x, pdie.y - .7 * y, pdie.z);

            }
        } else {
            // Missing reactants: the tail is placed 2l left of the products centre, where l is the
            // products' width, or the products-to-agents distance when agents exist; e.g. width 3
            // puts pxa 6 units left.
            if (pxa == null) {
                double l;
				if (pdie == null) {
                    l = calcXSize(PRODUCTS);
				} else {
                    l = pya.x - pdie.x;
				}
                pxa = new DPoint3(pya.x - 2 * l, pya.y, pya.z);
            } else {
                // Missing products: the mirror case, placing pya 2l right of the reactants centre.
                if (pya == null) {
                    double l;
					if (pdie == null) {
                        l = calcXSize(REACTANTS);
					} else {
                        l = pdie.x - pxa.x;
					}
                    pya = new DPoint3(pxa.x + 2 * l, pxa.y, pxa.z);
                }
            }
        }
        // qMax is the furthest reactant atom along the axis and qMin the nearest product atom;
        // qmin and qmax hold the agents' extent for now.
        qMax = calcUMaxOrMin(pxa, pya, REACTANTS, defvalR);
        qMin = calcUMaxOrMin(pxa, pya, PRODUCTS, -defvalR);
        qmin = calcUMaxOrMin(pxa, pya, AGENTS, -defvalR);
        qmax = calcUMaxOrMin(pxa, pya, AGENTS, defvalR);
        // If the reactants reach past the products, the two values are swapped so that qMax <=
        // qMin.
        if (qMin < qMax) {
        	double tmp = qMax;
            qMax = qMin;
            qMin = tmp;
        }
        // Without agents the arrow covers the middle half of the gap: e.g. qMax 0.3 and qMin 0.7
        // give ends 0.4 and 0.6. With agents, each end lies midway between a group edge and the
        // agents; e.g. agents spanning 0.45..0.55 give 0.375 and 0.625.
        if (pdie == null) {
			qmin = .75 * qMax + .25 * qMin;
			qmax = .25 * qMax + .75 * qMin;
		} else {
			qmin = .5 * (qMax + qmin);
			qmax = .5 * (qmax + qMin);
		}

        // Converts the axis positions back to coordinates by linear interpolation between pxa and
        // pya.
        reactantsEdgePoint.x = pxa.x + (pya.x - pxa.x) * qmin;
        reactantsEdgePoint.y = pxa.y + (pya.y - pxa.y) * qmin;
        reactantsEdgePoint.z = pxa.z + (pya.z - pxa.z) * qmin;
        productsEdgePoint.x = pxa.x + (pya.x - pxa.x) * qmax;
        productsEdgePoint.y = pxa.y + (pya.y - pxa.y) * qmax;
        productsEdgePoint.z = pxa.z + (pya.z - pxa.z) * qmax;

        // Centres are refreshed together with the edge points and stamped with the same counter.
        recalcComponentCenters();
        reactionEdgePointsGrinvCC = grinvCC;
    }


    /**
     * Centres are built in list order, so after regrouping or reordering they must be recomputed;
     * callers clear componentCenters to force that.
     */
    private void recalcComponentCenters() {
        componentCenters = new DPoint3[TYPE_COUNT][];
        for (int i = 0; i < componentCenters.length; i++) {
            final DPoint3[] centers = new DPoint3[getComponentCount(i)];
            componentCenters[i] = centers;
            for (int j = 0; j < centers.length; j++) {
                centers[j] = getComponent(i, j).calcCenter();
            }
        }
    }

    /**
     * Recomputes lazily when the graph has changed and returns a copy of the cached tail.
     */
    private DPoint3 getReactantsEdge() {
        if (grinvCC != reactionEdgePointsGrinvCC) {
            recalcReactionEdgePoints();
        }
        return new DPoint3(reactantsEdgePoint);
    }

    private DPoint3 getProductsEdge() {
        if (grinvCC != reactionEdgePointsGrinvCC) {
            recalcReactionEdgePoints();
        }
        return new DPoint3(productsEdgePoint);
    }

    /**
     * Returns non-normalized value of the ratio of the difference vector
     * between p and p0 and arrowPoints[0] and the unit vector in the direction
     * of 'arrow'. The coordinates of p are (x, y, z). p0 and the direction
     * vector of 'arrow' are defined the first and second points of the arrow.
     * @return (p - p0 | arrow)/(arrow | arrow)
     */
    public static double determineArrowDistance(double x, double y, double z, final DPoint3[] arrow) {
        // Returns the arrow parameter of the point: 0 at the tail, 1 at the head, negative before
        // the tail. E.g. arrow (0,0,0)->(4,0,0) and point (2,5,0) give 4/16*2 = 0.5; a zero-length
        // arrow gives 0.
        final double xd = arrow[1].x - arrow[0].x;
        final double yd = arrow[1].y - arrow[0].y;
        final double zd = arrow[1].z - arrow[0].z;
        final double D2 = xd * xd + yd * yd + zd * zd;
        if (D2 == 0) {
            return 0;
        }
        return xd / D2 * (x - arrow[0].x) + yd / D2 * (y - arrow[0].y) +
                        zd / D2 * (z - arrow[0].z);
    }

    /**
     * Uses the same thresholds as rebuildStructures0, so a point exactly at the head counts as a
     * product and one exactly at the tail as a reactant.
     */
    private static int determineType(double x, double y, double z, final DPoint3[] arrow) {
        double v = determineArrowDistance(x, y, z, arrow);
        if (v <= 0) {
            return REACTANTS;
        }
        if (v < 1) {
            return AGENTS;
        }
        return PRODUCTS;
    }

    public int determineType(double x, double y, double z) {
        // Classifies against the current arrow, which is derived from the edge points if no
        // explicit arrow is set.
        return determineType(x, y, z, getReactionArrow());
    }

    private int determineType(final Molecule mol) {
    	// A stored molecule, found by identity, keeps the type of the list that holds it; only
    	// unknown molecules are classified by their centre.
    	if (strucVectors != null) {
    		for (int type = 0; type < strucVectors.length; type++) {
                final List v = strucVectors[type];
                if (v != null) {
                    for (int idx = v.size() - 1; idx >= 0; idx--) {
                    	if (v.get(idx) == mol) {
                    		return type;
                    	}
                    }
                }
            }
    	}
        final DPoint3 p = mol.calcCenter();
        return determineType(p.x, p.y, p.z);
    }

    private void addComponent(final Molecule fragment,
            final DPoint3[] arrow) {
        // Classifies the fragment by where its centre falls along the given arrow.
        final DPoint3 p = fragment.calcCenter();
        addComponent(fragment, determineType(p.x, p.y, p.z, arrow));
    }

    public void addComponent(final Molecule fragment, final int type) {
    	addComponent(fragment, type, false);
    }
    /**
     * @param noFuse do not fuse fragment with an existing structure
     */
    public void addComponent(final Molecule fragment, final int type, final boolean noFuse) {

        // The fragment is linked to this reaction and its location before any merging takes place.
        fragment.superGraph = superGraph;
        fragment.parentGraph = this;
        fragment.setLocation(getLocation());

        if (strucVectors == null) {
            strucVectors = new ArrayList[TYPE_COUNT];
        }

        List v = strucVectors[type];
        if (v == null) {
            v = new ArrayList();
            strucVectors[type] = v;
        }

        // A same-type component that holds any of the fragment's atoms, or a neighbour of one,
        // becomes the fusion target.
        Molecule fuse = whichComponentShouldContain(fragment, type);
        if (fuse != null) {
        	// With noFuse the target is dropped, so the loop below strips the fragment's atoms
        	// from that component too, and the fragment is stored as a component of its own.
        	if (noFuse) {
        		fuse = null;
        	}
        	// detach the fragment's nodes and edges from every other component
        	for (int i = 0; i < strucVectors.length; i++) {
                final List fv = strucVectors[i];
                if (fv != null) {
                    for (int n = fv.size() - 1; n >= 0; n--) {
                        final CGraph mol = (CGraph) fv.get(n);
                        if (mol != fuse) {
                            for (int x = fragment.getEdgeCount() - 1; x >= 0; x--) {
                                mol.removeEdge(fragment.getEdge(x), 0);
                            }
                            for (int x = fragment.getNodeCount() - 1; x >= 0; x--) {
                                mol.removeNode(fragment.getNode(x), 0);
                            }
                            // An emptied component is removed, after checking that the list still
                            // holds it at this index, since the removals may have changed the
                            // list.
                            if (mol.isEmpty() && n < fv.size() && mol == fv.get(n)) {
                                fv.remove(n);
                            }
                        }
                    }
                }
            }
        }

        // A stored fragment becomes the owner of its nodes and edges, whose indexes are reset to
        // their positions in the fragment.
        if (fuse == null) {
            for (int i = fragment.getNodeCount() - 1; i >= 0; i--) {
                final CNode node = fragment.getNode(i);
                node.parentGraph = fragment;
                node.index = i;
            }
            for (int i = fragment.getEdgeCount() - 1; i >= 0; i--) {
                final CEdge edge = fragment.getEdge(i);
                edge.setParent(fragment);
                edge.setIndex(i);
            }
            v.add(fragment);
        } else {
        	// Otherwise the fragment's atoms and bonds are merged into the target.
        	fuse.fuse(fragment);
        }
        // In both cases the fragment's Sgroups are registered and the cached connection table is
        // reset.
        addSgroupsOf(fragment);
        resetCtab();
    }

    public Molecule removeComponent(final int componentType, final int index) {
        // Removes the component from its list, clears its parent, then removes its atoms from this
        // graph, and returns the removed molecule.
        final Molecule structure = getComponent(componentType, index);
        strucVectors[componentType & TYPE_MASK].remove(index);
        structure.parentGraph = null;
        for (int i = structure.getAtomCount() - 1; i >= 0; i--) {
            removeNode(structure.getAtom(i));
        }
        return structure;
    }

    public void clearForImport(final String format) {
        // Empties each list but keeps the list objects, resets the cached edge points and
        // counters, drops the explicit arrow points and sets the arrow type to 0, the DEFAULT
        // index.
        super.clearForImport(format);
        if (strucVectors != null) {
            for (int i = 0; i < strucVectors.length; i++) {
                final List v = strucVectors[i];
                if (v != null) {
                    v.clear();
                }
            }
        }
        reactantsEdgePoint.x = 0.;
        reactantsEdgePoint.y = 0.;
        reactantsEdgePoint.z = 0.;
        productsEdgePoint.x = 0.;
        productsEdgePoint.y = 0.;
        productsEdgePoint.z = 0.;
        componentCenters = null;
        reactionEdgePointsGrinvCC = -1;
        reactionCompleteGrinvCC = -1;
        arrowPoints = null;
        arrowType = REACTANTS;
    }

    public void setDim(final int dim) {
        // The low two flag bits hold the dimension; e.g. dim 2 sets them to 2 and leaves the other
        // bits alone, then each component gets the same value.
        flags &= ~3;
        flags |= (dim & 3);
        for (int idx = 0; idx < TYPE_COUNT; idx++) {
            for (int j = 0; j < getComponentCount(idx); j++) {
                getComponent(idx, j).setDim(dim);
            }
        }
    }

    public void setAbsStereo(boolean yesno) {
        // The flag is also passed to every component.
        super.setAbsStereo(yesno);

        for (int idx = 0; idx < TYPE_COUNT; idx++) {
            for (int j = 0; j < getComponentCount(idx); j++) {
                getComponent(idx, j).setAbsStereo(yesno);
            }
        }
    }


    /**
     * Node and edge queries go to the graph union built from the components; setNode, indexOf and
     * removeNode map global indexes in reactant, product, agent order.
     */
    public Vector getNodeVector() {
        return getGraphUnion().getNodeVector();
    }

    public Vector getEdgeVector() {
        return getGraphUnion().getEdgeVector();
    }

    public int getNodeCount() {
        return getGraphUnion().getNodeCount();
    }

    public CNode getNode(final int index) {
        return getGraphUnion().getNode(index);
    }

    public void setNode(final int index, final CNode node) {
        // Walks the components in order, subtracting each node count until the index falls inside
        // one; e.g. with components of 3 and 4 nodes, index 5 goes to the second at local index 2.
        int counter = index;
        for (int type = 0; type < TYPE_COUNT; type++) {
            int compoCount = getComponentCount(type);
            for (int j = 0; j < compoCount; j++) {
                Molecule mol = getComponent(type, j);
                int anum = mol.getNodeCount();
                if (counter < anum) {
                    mol.setNode(counter, node);
                    return;
                }
                counter -= anum;
            }
        }
        // Reached when the index is not below the total node count.
        throw new ArrayIndexOutOfBoundsException("Invalid node index " + index);
    }

    /**
     * The tables are built over the union, so their row indexes are global node indexes.
     */
    public int[][] getCtab() {
        return getGraphUnion().getCtab();
    }

    public int[][] getBtab() {
        return getGraphUnion().getBtab();
    }

    public int[][] createCHtab() {
        return getGraphUnion().createCHtab();
    }

    public int[][] createBHtab() {
        return getGraphUnion().createBHtab();
    }


    public int getGrinv(final int[] vl) {
        return getGraphUnion().getGrinv(vl);
    }

    protected int[] getGrinv() {
        return getGraphUnion().getGrinv();
    }


    /**
     * True as soon as any component contains the object.
     */
    public boolean contains(final Object obj) {
        for (int i = 0; i < TYPE_COUNT; i++) {
            int compos = getComponentCount(i);
            for (int j = 0; j < compos; j++) {
                if (getComponent(i, j).contains(obj)) {
                    return true;
                }
            }
        }
        return false;
    }


    public boolean hasAtomSet() {
        for (int i = 0; i < TYPE_COUNT; i++) {
            for (int j = 0; j < getComponentCount(i); j++) {
                if (getComponent(i, j).hasAtomSet()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasBondSet() {
        for (int i = 0; i < TYPE_COUNT; i++) {
            for (int j = 0; j < getComponentCount(i); j++) {
                if (getComponent(i, j).hasBondSet()) {
                    return true;
                }
            }
        }
        return false;
    }

    public int indexOf(final CNode node) {
        // Finds the owning component by parent identity and adds the node counts of the components
        // before it; gives -1 if that component lacks the node or the owner is not one of the
        // components.
        int x = 0;
        CGraph parent = node.getParent();
        Molecule mol;
        for (int i = 0; i < TYPE_COUNT; i++) {
            int compos = getComponentCount(i);
            for (int j = 0; j < compos; j++) {
                mol = getComponent(i, j);
                if (mol == parent) {
                    int n = mol.indexOf(node);
                    return n >= 0 ? x + n : -1;
                }
                x += mol.getNodeCount();
            }
        }
        return -1;
    }

    public int indexOf(final CEdge edge) {
        int x = 0;
        CGraph parent = edge.getParent();
        Molecule mol;
        for (int i = 0; i < TYPE_COUNT; i++) {
            for (int j = 0; j < getComponentCount(i); j++) {
                mol = getComponent(i, j);
                if (mol == parent) {
                    int n = mol.indexOf(edge);
                    return n >= 0 ? x + n : -1;
                }
                x += mol.getEdgeCount();
            }
        }
        return -1;
    }

    /**
     * Places the node in the component that holds it or a neighbour; otherwise a new component
     * (capacity 32) is first added, typed by the atom's position along the arrow. The node must be
     * a MolAtom.
     */
    public void add(final CNode node) {
        Molecule mol = whichComponentShouldContain(node);
        if (mol == null) {
            mol = new Molecule(this, 32, 32);
            final MolAtom atom = (MolAtom)node;
            addComponent(mol, determineType(atom.getX(), atom.getY(), atom.getZ()));
        }
        mol.add(node);
    }

    public int getEdgeCount() {
        return getGraphUnion().getEdgeCount();
    }

    public CEdge getEdge(final int index) {
        return getGraphUnion().getEdge(index);
    }

    /**
     * Uses the same index walk as setNode, over edge counts.
     */
    public void setEdge(final int index, final CEdge edge) {
        int counter = index;
        for (int type = 0; type < TYPE_COUNT; type++) {
            int compoCount = getComponentCount(type);
            for (int j = 0; j < compoCount; j++) {
                Molecule mol = getComponent(type, j);
                int anum = mol.getEdgeCount();
                if (counter < anum) {
                    mol.setEdge(counter, edge);
                    return;
                }
                counter -= anum;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid edge index " + index);
    }

    /**
     * Passes the replacement to every component.
     */
    public void replaceEdge(final CEdge oldEdge, final CEdge newEdge) {
        for (int i = 0; i < TYPE_COUNT; i++) {
            for (int j = 0, x = getComponentCount(i); j < x; j++) {
            	getComponent(i, j).replaceEdge(oldEdge, newEdge);
            }
        }
    }
    /**
     * A bond between two components merges the second into the first and drops the second from its
     * list; e.g. bonding reactant 0 to product 1 leaves one merged reactant. With only one
     * endpoint found, the edge goes to that component; with none found, nothing is added.
     */
    public void add(final CEdge edge) {
    	Molecule mol1 = whichComponentContains((MolAtom)edge.getNode1());
    	CGraph mol2 = whichComponentContains((MolAtom)edge.getNode2());
        if (mol1 != null && mol2 != null && mol1 != mol2) {
            mol1.fuse0(mol2);
            mol1.add(edge);
            if (strucVectors != null) {
            	for (int i = 0; i < strucVectors.length; i++) {
            		if (strucVectors[i] != null) {
            			strucVectors[i].remove(mol2);
            		}
            	}
            }
        } else {
        	CGraph struc = mol1 != null ? mol1 : mol2;
        	if (struc != null) {
        		struc.add(edge);
        	}
        }
    }

    /**
     * Returns the only component when there is exactly one across all types, else this reaction;
     * e.g. one reactant and nothing else gives that reactant.
     */
    public Molecule simplifyIncompleteReactionToMolecule() {
    	Molecule struc = null;
    	int sc = 0;
    	for (int i = 0; i < TYPE_COUNT; i++) {
    		final int comps = getComponentCount(i);
    		if (comps == 1) {
    			struc = getComponent(i, 0);
    		}
    		sc += comps;
    	}
    	return sc == 1 ? struc : this;
    }

    /**
     * Every component is asked to remove the node, each list being scanned from its end.
     */
    public void removeNode(final CNode node, final int removeNeighbours) {
        if (strucVectors != null) {
            for (int type = 0; type < strucVectors.length; type++) {
                List v = strucVectors[type];
                if (v != null) {
                    for (int idx = v.size() - 1; idx >= 0; idx--) {
                        MoleculeGraph mol = (MoleculeGraph) v.get(idx);
                        mol.removeNode(node, removeNeighbours);
                        // If the component left its slot during the call, the list changed under
                        // the loop, so the loop stops here.
                        if (idx >= v.size() || mol != v.get(idx)) {
                            resetCtab();
                            return;
                        }
                        // Flag 0x20 keeps an emptied component that still carries properties;
                        // without it, any empty component is removed.
                        if ((removeNeighbours & 0x20) != 0) {
                            if (mol.getNodeCount() == 0 && mol.properties().size() == 0) {
                                v.remove(idx);
                            }
                        } else if (mol.isEmpty()) {
                            v.remove(idx);
                        }
                        resetCtab();
                    }
                }
            }
        }
    }

    /**
     * Maps the global node index to one component by subtracting node counts, as setNode does.
     */
    public void removeNode(final int nodeIdx, final int removeNeighbours) {
        int counter = nodeIdx;
        for (int type = 0; type < TYPE_COUNT; type++) {
            int compoCount = getComponentCount(type);
            List v = strucVectors[type];
            for (int j = 0; j < compoCount; j++) {
                Molecule mol = getComponent(type, j);
                int anum = mol.getNodeCount();
                if (counter < anum) {
                    mol.removeNode(counter, removeNeighbours);
                    if (j >= v.size() || mol != v.get(j)) {
                        resetCtab();
                        return;
                    }
                    if ((removeNeighbours & 0x20) != 0) {
                        if (mol.getNodeCount() == 0 && mol.properties().size() == 0) {
                            v.remove(j);
                        }
                    } else if (mol.isEmpty()) {
                        v.remove(j);
                    }
                    resetCtab();
                    return;
                }
                counter -= anum;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid node index " + nodeIdx);
    }

    /**
     * Asks each component to remove the edge; components are kept even if they become empty.
     */
    protected void removeEdge(final CEdge edge, final int removeNeighbours) {
        if (strucVectors != null) {
            for (int type = 0; type < strucVectors.length; type++) {
                List v = strucVectors[type];
                if (v != null) {
                    for (int idx = 0; idx < v.size(); idx++) {
                        CGraph mol = (CGraph) v.get(idx);
                        mol.removeEdge(edge, removeNeighbours);
                        resetCtab();
                    }
                }
            }
        }
    }

    /**
     * Maps the global edge index to one component the same way as setEdge.
     */
    protected void removeEdge(final int edgeIdx, final int removeNeighbours) {
        int counter = edgeIdx;
        for (int type = 0; type < TYPE_COUNT; type++) {
            for (int j = 0, x = getComponentCount(type); j < x; j++) {
                Molecule mol = getComponent(type, j);
                int bnum = mol.getEdgeCount();
                if (counter < bnum) {
                    mol.removeEdge(counter, removeNeighbours);
                    resetCtab();
                    return;
                }
                counter -= bnum;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid edge index " + edgeIdx);
    }

    /**
     * Only edges are removed; components and atoms stay.
     */
    public void removeAllEdges() {
        if (strucVectors != null) {
            for (int type = 0; type < strucVectors.length; type++) {
                List v = strucVectors[type];
                if (v != null) {
                    for (int idx = 0; idx < v.size(); idx++) {
                        CGraph mol = (CGraph) v.get(idx);
                        mol.removeAllEdges();
                    }
                }
            }
        }
    }

    /**
     * Clears the base graph and each component, then empties the lists, which stay allocated.
     */
    public void removeAll() {
        super.removeAll();

        if (strucVectors != null) {
            for (int type = 0; type < strucVectors.length; type++) {
                List v = strucVectors[type];
                if (v != null) {
                    for (int idx = 0; idx < v.size(); idx++) {
                        CGraph mol = (CGraph) v.get(idx);
                        mol.removeAll();
                    }
                    v.clear();
                }
            }
        }
    }

    /**
     * The nodes' parent is the component set in addComponent, not this reaction.
     */
    protected boolean isRealNodeParent() {
        return false;
    }

    public void regenEdges() {
        if (strucVectors != null) {
            for (int type = 0; type < strucVectors.length; type++) {
                List v = strucVectors[type];
                if (v != null) {
                    for (int idx = 0; idx < v.size(); idx++) {
                        CGraph mol = (CGraph) v.get(idx);
                        mol.regenEdges();
                    }
                }
            }
        }
    }

    public void sortEdgesAccordingTo(final CEdge[] edge) {
        if (strucVectors != null) {
            for (int type = 0; type < strucVectors.length; type++) {
                List v = strucVectors[type];
                if (v != null) {
                    for (int idx = 0; idx < v.size(); idx++) {
                        CGraph mol = (CGraph) v.get(idx);
                        mol.sortEdgesAccordingTo(edge);
                    }
                }
            }
        }
    }

    /**
     * The location is passed on to each component.
     */
    public void setLocation(final DPoint3 pos) {
        super.setLocation(pos);

        if (strucVectors != null) {
            for (int type = 0; type < strucVectors.length; type++) {
                List v = strucVectors[type];
                if (v != null) {
                    for (int idx = 0; idx < v.size(); idx++) {
                        Molecule mol = (Molecule) v.get(idx);
                        mol.setLocation(pos);
                    }
                }
            }
        }
    }

    /**
     * Merges ofsnode into node inside the component that holds node, or ofsnode if node has none;
     * one of the two must lie in a component.
     */
    public void mergeNodes(final CNode node, final CNode ofsnode) {
        Molecule mol = whichComponentContains(node);
        if (mol == null) {
            mol = whichComponentContains(ofsnode);
        }
        mol.mergeNodes(node, ofsnode);
        // For distinct nodes the merge can join fragments, so ofsnode is removed, the old type
        // kept, and every bond recorded in a snapshot before the component is rebuilt.
        if (node != ofsnode) {
        	removeNode(ofsnode);
    		final int type = determineType(mol);
    		final SelectionMolecule sm = new SelectionMolecule();
    		fillSelectionMolecule(sm);
    		// fixComponent replaces the connected fragment around node with a new component of the
    		// same type.
    		fixComponent(node, type);
    		mol = whichComponentContains(node);
    		MolBond bond;
    		// Bonds from the snapshot that touch the new component but were not carried over are
    		// added back.
    		for (int i = 0; i < sm.getBondCount(); i++) {
                bond = sm.getBond(i);
                MolAtom atom1 = bond.getAtom1();
				MolAtom atom2 = bond.getAtom2();
                if ((mol.contains(atom1) || mol.contains(atom2)) && !mol.contains(bond)) {
                    mol.add(bond);
                }
            }
    		// The group is re-sorted along the arrow.
    		fixOrder(type);
        }
    }

    public void fuse(final CGraph graph) {
        // Fuses the other graph's union, so a reaction can be fused in as plain atoms and bonds.
        fuse0(((MoleculeGraph) graph).getGraphUnion());
    }

    protected void fuse0(final CGraph graph) {
        if (graph.isEmpty()) {
            return;
        }

        if (graph instanceof MoleculeGraph) {
            updateDim((MoleculeGraph) graph);
        }

        int type = -1;
        Molecule mol = whichComponentShouldContain(graph);
        // When no component overlaps the graph, its type comes from its centre along the arrow,
        // and the group list is created if needed.
        if (mol == null) {
            //let's add a new component
            mol = new Molecule(this, graph.getNodeCount(), graph.getEdgeCount());
            DPoint3 p = ((MoleculeGraph) graph).calcCenter();
            type = determineType(p.x, p.y, p.z);

            mol.fuse0(graph);

            if (strucVectors == null) {
                strucVectors = new ArrayList[TYPE_COUNT];
            }

            List v = strucVectors[type];
            if (v == null) {
                strucVectors[type] = v = new ArrayList();
            }
            v.add(mol);
            // Bumping grinvCC invalidates the cached edge points and centres.
            grinvCC++;
        } else {
            // With an overlap, the graph is merged into that component, which keeps its list type
            // and is rebuilt from the fragment connected to its first node.
            mol.fuse0(graph);
            type = determineType(mol);
            fixComponent(mol.getNode(0), type);
        }
        // The affected group is re-sorted along the arrow.
        fixOrder(type);

        if (graph instanceof Molecule) {
        	addSgroupsOf((Molecule) graph);
        }
    }

    public void setSgroupParent(MolAtom atom, Sgroup group, boolean activateAncestors) {
        // Sgroup parents are set in the component holding the atom; an atom outside every
        // component is an error.
        Molecule mol = whichComponentContains(atom);
        if (mol == null) {
            throw new IllegalArgumentException("Neither reactants, nor "
                + "products or agents contain atom " + atom);
        }
        mol.setSgroupParent(atom, group, activateAncestors);
    }

    /**
     * Deep copy: components are cloned one by one, Sgroups are re-created against the cloned
     * components, and the arrow points are copied so the two reactions move independently.
     */
    public void clonecopy(final CGraph reactmol) {
        if (reactmol instanceof RxnMolecule) {
            RxnMolecule rm = (RxnMolecule) reactmol;
            super.clonecopyWithoutSgroups(rm);
            rm.removeAllSgroups();
            rm.reactantsEdgePoint = new DPoint3(reactantsEdgePoint);
            rm.productsEdgePoint = new DPoint3(productsEdgePoint);
            rm.reactionEdgePointsGrinvCC = reactionEdgePointsGrinvCC;
            rm.reactionCompleteGrinvCC = reactionCompleteGrinvCC;
            // Centres are left for the copy to recompute.
            rm.componentCenters = null;

            if (arrowPoints == null) {
                rm.arrowPoints = null;
            } else {
                rm.arrowPoints = new DPoint3[2];
                rm.arrowPoints[0] = new DPoint3(arrowPoints[0]);
                rm.arrowPoints[1] = new DPoint3(arrowPoints[1]);
            }
            rm.arrowType = arrowType;
            // The copy gets its own arrow polyline, so moving its arrow leaves the source's alone.
            rm.itsArrow = itsArrow == null ? null : (MPolyline) itsArrow.clone();

            if (strucVectors == null) {
                rm.strucVectors = null;
            } else {
                rm.strucVectors = new ArrayList[TYPE_COUNT];

                for (int i = 0; i < strucVectors.length; i++) {
                    List v = strucVectors[i];
                    if (v == null) {
                        rm.strucVectors[i] = null;
                    } else {
                        List w = rm.strucVectors[i];
                        if (w == null) {
                            rm.strucVectors[i] = w = new ArrayList();
                        } else {
                            w.clear();
                        }

                        for (int j = 0; j < v.size(); j++) {
                            Molecule fragment = (Molecule) v.get(j);
                            Molecule mol = fragment.cloneMolecule();

                            mol.superGraph = rm.superGraph;
                            mol.parentGraph = rm;

                            w.add(mol);
                            // The Sgroups of each source component are cloned onto its copy.
                            rm.addSgroupClones(this, fragment, mol);
                        }
                    }
                }
            }
        } else {
            super.clonecopy(reactmol);
        }
    }


    /**
     * Each component is copied through its own clonelesscopy, but arrowPoints and the polyline are
     * the same objects as in the source, so setting arrow points on one also shows in the other.
     */
    public void clonelesscopy(final CGraph reactmol) {
        super.clonelesscopy(reactmol);
        if (reactmol instanceof RxnMolecule) {
            RxnMolecule rm = (RxnMolecule) reactmol;

            rm.reactantsEdgePoint = new DPoint3(reactantsEdgePoint);
            rm.productsEdgePoint = new DPoint3(productsEdgePoint);
            rm.reactionEdgePointsGrinvCC = reactionEdgePointsGrinvCC;
            rm.reactionCompleteGrinvCC = reactionCompleteGrinvCC;
            rm.componentCenters = null;
            rm.arrowPoints = arrowPoints;
            rm.arrowType = arrowType;
            rm.itsArrow = itsArrow;

            if (strucVectors == null) {
                rm.strucVectors = null;
            } else {
                // An existing target array is reused, and its lists are cleared rather than
                // replaced.
                if (rm.strucVectors == null) {
                    rm.strucVectors = new ArrayList[TYPE_COUNT];
                }

                for (int i = 0; i < strucVectors.length; i++) {
                    List v = strucVectors[i];
                    if (v == null) {
                        rm.strucVectors[i] = null;
                    } else {
                        List w = rm.strucVectors[i];
                        if (w == null) {
                            rm.strucVectors[i] = w = new ArrayList();
                        } else {
                            w.clear();
                        }

                        for (int j = 0; j < v.size(); j++) {
                            CGraph fragment = (CGraph) v.get(j);
                            CGraph mol = fragment.newInstance();
                            fragment.clonelesscopy(mol);

                            mol.superGraph = rm.superGraph;
                            mol.parentGraph = rm;

                            w.add(mol);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a full deep copy built by clonecopy.
     */
    public Molecule cloneMolecule() {
        RxnMolecule copy = new RxnMolecule();
        clonecopy(copy);
        return copy;
    }

    /**
     * Returns an empty reaction configured like this one, including the arrow position.
     */
    public CGraph newInstance() {
        RxnMolecule copy = new RxnMolecule();
        makeItSimilar(copy);
        return copy;
    }

    /**
     * The new graph gets this reaction's arrow, derived from the edge points if no explicit arrow
     * is set.
     */
    protected void makeItSimilar(CGraph graph) {
        super.makeItSimilar(graph);
        if (graph instanceof RxnMolecule) {
            ((RxnMolecule) graph).setReactionArrow(getReactionArrow());
        }
    }

    /**
     * Rebuilds the connected fragment that contains node as one new component of the given type;
     * returns false if node is not in this reaction.
     */
    private boolean fixComponent(CNode node, int type) {
        SelectionMolecule sm = new SelectionMolecule();
        // The selection snapshot lists every atom and bond before the components are altered.
        fillSelectionMolecule(sm);
        int idx = sm.indexOf(node);
        if (idx >= 0) {
        	// Capacities are capped at 32; the molecule grows as findFrag fills it with the
        	// connected fragment.
        	Molecule mol = new Molecule(this, Math.min(sm.getAtomCount(), 32),
        		Math.min(sm.getBondCount(), 32));
        	mol.setDim(getDim());
        	sm.findFrag(idx, mol);
        	for (int i = mol.getNodeCount() - 1; i >= 0; i--) {
                // Flag 32 equals 0x20, so components emptied by these removals are kept while they
                // hold properties; the next loop moves those properties into the new component.
                removeNode(mol.getNode(i), 32);
            }
        	for (int i = mol.getEdgeCount() - 1; i >= 0; i--) {
                removeEdge(mol.getEdge(i), 32);
            }
            int compos;
            List v;
            for (int x = 0; x < strucVectors.length; x++) {
                v = strucVectors[x];
                if (v != null) {
                    for (compos = v.size() - 1; compos >= 0; compos--) {
                        MoleculeGraph mol1 = (MoleculeGraph) v.get(compos);
                        // Components left without atoms and bonds hand their properties to the new
                        // component and are then dropped.
                        if (mol1.getAtomCount() == 0 && mol1.getBondCount() == 0) {
                        	MPropertyContainer pcont = mol1.properties();
                        	String key;
                        	for (int i = 0; i < pcont.size(); i++) {
                        		key = pcont.getKey(i);
                        		mol.properties().set(key, pcont.get(key));
                        	}
                            v.remove(compos);
                        }
                    }
                }
            }
            // Sgroups are reattached to the new component before it is added.
            reparentSgroups(mol);
            addComponent(mol, type);
            return true;
        }
        return false;
    }

    /**
     * Decodes the id into type and index.
     */
    public void splitDisconnectedComponent(final long compoID) {
        splitDisconnectedComponent(getComponentType(compoID), getComponentIndex(compoID));
    }

    /**
     * Breaks a component with disconnected fragments into a set of
     * compounds which represent these fragments separately.
     * @param type component type
     * @param index component index within type
     */
    public void splitDisconnectedComponent(int type, int index) {

        // There is nothing to split when the type has no components.
        if (strucVectors == null || strucVectors[type] == null) {
            return;
        }

        CGraph mol = getComponent(type, index);

        // Only a component with more than one fragment is split; each fragment is added back as a
        // component of the same type, and the group is re-sorted.
        if (mol.getFragCount() > 1) {
            removeComponent(type, index);
            CGraph[] frags = mol.findFrags(mol.getClass());

            for (int i = 0; i < frags.length; i++) {
                addComponent((Molecule) frags[i], type);
            }
            fixOrder(type);

        }
    }

    /**
     * Sorts one group by each component's centre position along the arrow, deriving the arrow
     * first if none is set.
     */
    private void fixOrder(int type) {
        if (strucVectors == null || strucVectors[type] == null) {
            return;
        }

        if (arrowPoints == null) {
            arrowPoints = getReactionArrow0();
        }

        final List v = strucVectors[type];
        final int fragCount = v.size();

        final double[] fragUdist = new double[fragCount];

        for (int i = 0; i < fragCount; i++) {
            DPoint3 fcenter = ((Molecule) v.get(i)).calcCenter();
            fragUdist[i] = determineArrowDistance(fcenter.x, fcenter.y, fcenter.z, arrowPoints);
        }
        sortStructures(v, fragUdist);
    }


    /**
     * Insertion sort of the list by ascending udist, moving list entries and distances together;
     * udist must be at least as long as the list. An element moves in front of earlier ones with
     * an equal key; e.g. keys 1, 2, 2' become 1, 2', 2.
     */
    private static void sortStructures(List strucVector, double[] udist) {
        final int N = strucVector.size();
        for (int i = 1; i < N; i++) {
            Object fragment = strucVector.get(i);
            double v = udist[i];
            int x = 0;
            for (int j = i - 1; j >= 0; j--) {
                if (v > udist[j]) {
                    x = j + 1;
                    break;
                }
            }
            for (int j = i; j > x; j--) {
                strucVector.set(j, strucVector.get(j - 1));
                udist[j] = udist[j - 1];
            }
            strucVector.set(x, fragment);
            udist[x] = v;
        }
    }


    /**
     * Transforms the base graph, each component, and then the arrow and the cached edge points.
     */
    public void transform(final CTransform3D t, boolean selectedOnly) {
        super.transform(t, selectedOnly);
        for (int i = 0; i < TYPE_COUNT; i++) {
            for (int j = 0; j < getComponentCount(i); j++) {
                getComponent(i, j).transform(t, selectedOnly);
            }
        }
        transformReactionArrow(t);
    }


    /**
     * Edge points are transformed in place rather than recomputed, while component centres are
     * dropped.
     */
    protected void transformReactionArrow(final CTransform3D t) {
        t.transform(reactantsEdgePoint);
        t.transform(productsEdgePoint);

        componentCenters = null;
        if (arrowPoints != null) {
            for (int i = 0; i < arrowPoints.length; i++) {
                if (arrowPoints[i] != null) {
                    t.transform(arrowPoints[i]);
                }
            }
        }
    }


    /**
     * Splits the molecule into connected fragments and adds each as a component typed by the
     * arrow, then regroups everything against that arrow with the current arrow type.
     */
    private void addMolecule(final Molecule mol, final DPoint3[] arrow) {
        final CGraph[] frags = mol.findFrags(mol.getClass());
        for (int x = 0; x < frags.length; x++) {
            addComponent((Molecule) frags[x], arrow);
        }

        rebuildStructures0(arrow, arrowType);
    }

    private void addMolecule(final Molecule mol) {
        // Uses the current arrow.
        addMolecule(mol, getReactionArrow());
    }


    /**
     * Builds a reaction from one molecule, taking coords as the arrow that assigns each fragment
     * its type and type as the arrow type.
     */
    public static RxnMolecule createReaction(final Molecule mol, final DPoint3[] coords,
            final int type) {
        RxnMolecule rxn = new RxnMolecule();
        rxn.setReactionArrow0(coords);
        rxn.setReactionArrowType(type);
        rxn.addMolecule(mol, coords);
        return rxn;
    }

    /**
     * Same, with arrow type 0; the graph must be a Molecule.
     */
    public static RxnMolecule createReaction(final MoleculeGraph mg, final DPoint3[] coords) {
        RxnMolecule rxn = new RxnMolecule();
        rxn.addMolecule((Molecule) mg, coords);

        return rxn;
    }

    public MoleculeGraph getGraphUnion() {
        return getGraphUnionAsSelection();
    }

    /**
     * Counts sub-graphs over the components in reactant, product, agent order; getSubGraphs fills
     * the container in the same order, starting at x.
     */
    protected final int getSubGraphCount() {
        int s = 0;
        for (int type = 0; type < TYPE_COUNT; type++) {
            for (int i = 0; i < getComponentCount(type); i++) {
                Molecule mol = getComponent(type, i);
                s += mol.getSubGraphCount();
            }
        }
        return s;
    }
    protected final void getSubGraphs(final MoleculeGraph[] container, int x) {
        for (int type = 0; type < TYPE_COUNT; type++) {
            for (int i = 0; i < getComponentCount(type); i++) {
                Molecule mol = getComponent(type, i);
                mol.getSubGraphs(container, x);
                x += mol.getSubGraphCount();
            }
        }
    }
    /**
     * Adds each component's atoms and bonds to the selection in reactant, product, agent order.
     */
    protected void fillSelectionMolecule(final SelectionMolecule sm) {
        for (int type = 0; type < TYPE_COUNT; type++) {
            for (int i = 0; i < getComponentCount(type); i++) {
                Molecule mol = getComponent(type, i);
                mol.fillSelectionMolecule(sm);
            }
        }
    }

    /**
     * Returns the component count of the given type.
     * @param type component type
     * @return component structure count
     */
    public int getStructureCount(final int type) {
        return getComponentCount(type);
    }

    /**
     * Returns a component of the given type.
     * @param type component type
     * @param no component index within type
     * @return component structure
     */
    public Molecule getStructure(final int type, final int no) {
        return getComponent(type, no);
    }

    /**
     * Adds a component.
     * @param component the structure to add
     * @param type component type
     */
    public void addStructure(final Molecule component, final int type) {
        addComponent(component, type);
    }

    public void addStructure(final Molecule component, final int type, final boolean noFuse) {
        addComponent(component, type, noFuse);
    }

    /**
     * Removes a component.
     * @param type component type
     * @param no component index within type
     */

    public Molecule removeStructure(final int type, final int no) {
        return removeComponent(type, no);
    }


    /**
     * Appends the counts as [reactants>agents>products], leaving the agents blank when zero; e.g.
     * 2 reactants, no agents and 1 product give [2>>1].
     */
    public String toString() {
    	StringBuffer buff = new StringBuffer(super.toString());
    	buff.append('[')
    		.append(getStructureCount(REACTANTS))
    		.append('>');
    	int x = getStructureCount(AGENTS); 
	    if (x != 0) {
	    	buff.append(x);
	    }
	    buff.append('>')
    		.append(getStructureCount(PRODUCTS))
    		.append(']');
    	return buff.toString();
    }

    /**
     * Writes a version byte 1; for each type a count followed by its components; the edge points
     * and their counter; an arrow flag byte, followed by six doubles when set; the balance flag
     * and its counter; and the arrow type.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(1); // serial version
        // A missing array is written as three zero counts, which readObject turns back into null
        // slots.
        if (strucVectors == null) {
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
        } else {
        	for (int i = 0; i < TYPE_COUNT; i++) {
	            final List v = strucVectors[i];
	            if (v == null) {
	                out.writeInt(0);
	            } else {
	                out.writeInt(v.size());
	                for (int ii = 0; ii < v.size(); ii++) {
	                    out.writeObject(v.get(ii));
	                }
	            }
	        }
        }
        out.writeDouble(reactantsEdgePoint.x);
        out.writeDouble(reactantsEdgePoint.y);
        out.writeDouble(reactantsEdgePoint.z);
        out.writeDouble(productsEdgePoint.x);
        out.writeDouble(productsEdgePoint.y);
        out.writeDouble(productsEdgePoint.z);
        out.writeLong(reactionEdgePointsGrinvCC);
        if (arrowPoints == null) {
        	out.writeByte(0);
        } else {
        	out.writeByte(1);
	        for (int i = 0; i < 2; i++) {
	            out.writeDouble(arrowPoints[i].x);
	            out.writeDouble(arrowPoints[i].y);
	            out.writeDouble(arrowPoints[i].z);
	        }
        }
        out.writeByte(reactionComplete ? 1 : 0);
        out.writeLong(reactionCompleteGrinvCC);
        out.writeInt(arrowType);
    }

    /**
     * Reads the layout written by writeObject; versions above 1 are rejected, and version 0 data
     * ends after the arrow points, leaving the balance cache and arrow type at their defaults.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        final byte version = in.readByte();
        if (version > 1) {
        	throw new IOException("Cannot deserialize reaction with future version (" +
        			version + ")");
        }
        for (int i = 0; i < TYPE_COUNT; i++) {
            final int size = in.readInt();
            // A zero count leaves the slot, or the whole array, null.
            if (size != 0) {
                if (strucVectors == null) {
                    strucVectors = new ArrayList[TYPE_COUNT];
                }
                strucVectors[i] = new ArrayList();
                for (int ii = 0; ii < size; ii++) {
                    strucVectors[i].add(in.readObject());
                }
            }
        }
        final double x = in.readDouble();
        final double y = in.readDouble();
        final double z = in.readDouble();
        // Field initializers do not run when a Serializable object is read, so the edge points are
        // created here.
        reactantsEdgePoint = new DPoint3(x, y, z);
        final double xx = in.readDouble();
        final double yy = in.readDouble();
        final double zz = in.readDouble();
        productsEdgePoint = new DPoint3(xx, yy, zz);
        reactionEdgePointsGrinvCC = in.readLong();

        byte b = in.readByte();
        // Arrow points are read only when the low bit of the flag byte is set.
        if ((b & 1) == 1) {
            arrowPoints = new DPoint3[2];
            for (int i = 0; i < 2; i++) {
                final double x1 = in.readDouble();
                final double y1 = in.readDouble();
                final double z1 = in.readDouble();
                arrowPoints[i] = new DPoint3(x1, y1, z1);
            }
        }
        if (version > 0) {
        	reactionComplete = (in.readByte() & 1) != 0;
			reactionCompleteGrinvCC = in.readLong();
			arrowType = in.readInt();
        }
    }

	/**
	 * Applies the hydrogen implicitization to the reactants, products and agents in turn.
	 */
	public void implicitizeHydrogens(int transformType, MolAtom[] protectedAtoms) {
		for (int i = 0; i < getReactantCount(); i++) {
			getReactant(i).implicitizeHydrogens(transformType, protectedAtoms);
		}
		for (int i = 0; i < getProductCount(); i++) {
			getProduct(i).implicitizeHydrogens(transformType, protectedAtoms);
		}
		for (int i = 0; i < getAgentCount(); i++) {
			getAgent(i).implicitizeHydrogens(transformType, protectedAtoms);
		}
	}
	
	public boolean isIncompleteReaction() {
		
		// The cached answer is reused while grinvCC is unchanged since the last check.
		if (grinvCC == reactionCompleteGrinvCC) {
			return !reactionComplete;
		}
		
		RgMolecule parent = getParent() instanceof RgMolecule ? 
				(RgMolecule) getParent() : null;
		
		// [0] atom count, [1] charge, [2] implicit H count, [atno + 2] per element
		final int[] counts = new int[130];
		
		// Only reactants (sign -1) and products (sign +1) are tallied, and agents are left out; a
		// balanced reaction leaves every counter at zero.
		for (int type = 0; type < 2; type++) {
			final int sign = 2 * type - 1;
			final int compoCount = getComponentCount(type);
			for (int i = 0; i < compoCount; i++) {
				calcNumbers(getComponent(type, i), parent, counts, sign);
			}
		}
		reactionComplete = true;
		// When the atom counts differ, implicit hydrogens are folded into the atom count and into
		// slot 3, atomic number 1; e.g. an atom count of -1 with an implicit count of +1 gives 0.
		// The implicit counter is then cleared, so on its own it never marks the reaction
		// incomplete.
		if (counts[0] != 0) {
			counts[0] += counts[2];
			counts[3] += counts[2];
		}
		counts[2] = 0;
		// Any nonzero counter, including the charge and element slots, marks the reaction
		// incomplete.
		for (int i = 0; i < counts.length; i++) {
			if (counts[i] != 0) {
				reactionComplete = false;
				break;
			}
		}
		// The result is stamped with the current counter so it can be reused.
		reactionCompleteGrinvCC = grinvCC;
		
		return !reactionComplete;
	}
	
	/**
	 * For each atom of m, adds sign to the atom count and to its element slot, and adds sign times
	 * the charge and the implicit H count.
	 */
	private void calcNumbers(Molecule m, RgMolecule parent, int[] counts, int sign) {
		MolAtom atom;
		for (int j = m.getAtomCount() - 1; j >= 0; j--) {
			atom = m.getAtom(j);
			int atno = atom.getAtno();
			
			// An atom with atomic number 115 is resolved through its R-group: the parent's first
			// member of that group is counted recursively; with no parent or no such group, it
			// counts as one atom in slot 117.
			if (atno == 115) {
				int rg = atom.getRgroup();
				int r;
				if (parent != null && (r = parent.findRgroupIndex(rg)) >= 0) {
					calcNumbers(parent.getRgroupMember(r, 0), parent, counts, sign);
				} else {
					counts[0] += sign;
					counts[117] += sign;
				}
			} else {
				// Atoms numbered 111, 0 or below, or above 127 (beyond the table) are not counted.
				if (atno != 111 && 
						atno > 0 && atno < counts.length - 2) {
									
					counts[0] += sign;
					counts[1] += atom.getCharge() * sign;
					counts[2] += atom.getImplicitHcount() * sign;
					counts[atno + 2] += sign;
				}
			}
		}
	}
	/**
	 * Returns the polyline itself, not a copy; it may be null.
	 */
	public MObject getItsArrow() {
		return itsArrow;
	}
	
	/**
	 * Unlike setReactionArrow0(DPoint3[]), this stores the given point objects without copying
	 * them, so later changes to them also move arrowPoints; the polyline gets new MPoints built
	 * from them.
	 */
	public void setReactionArrowEndPoints(DPoint3[] arrow) {
		if (arrowPoints == null) {
			arrowPoints = new DPoint3[2];
		}
		arrowPoints[0] = arrow[0];
		arrowPoints[1] = arrow[1];
		
		if (itsArrow == null) {
			itsArrow = new MPolyline(new MPoint(arrowPoints[0]), new MPoint(arrowPoints[1]));
		} else {
			final MPoint[] pe = new MPoint[2];
			pe[0] = new MPoint(arrowPoints[0]);
			pe[1] = new MPoint(arrowPoints[1]);
			itsArrow.setPoints(pe);
		}
	}
	
	/**
	 * Collects the components with no nodes first, then removes each by its current id, so indexes
	 * shifted by earlier removals are looked up afresh.
	 */
	public void removeEmptyComponents() {
		if (strucVectors == null) {
			return;
		}
		for (int compType = 0; compType < TYPE_COUNT; compType++) {
			List list = strucVectors[compType];
			
			ArrayList toBeRemoved = new ArrayList();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					Molecule mol = (Molecule) list.get(i);
					if (mol.getNodeCount() == 0) {
						toBeRemoved.add(mol);
					}
				}
			}
			Iterator it = toBeRemoved.iterator();
			while (it.hasNext()) {
				Molecule elem = (Molecule) it.next();
				long id = getComponentID(elem);
				int type = getComponentFlags(id);
				int compIdx = getComponentIndex(id);
				removeComponent(type, compIdx);
			}
		}	
	}
	
}
