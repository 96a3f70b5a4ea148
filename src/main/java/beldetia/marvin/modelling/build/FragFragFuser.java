/*
 * Fuses the conformers of two fragments that share atoms into conformers of the fused fragment,
 * and works in one of two modes. In the incremental mode, the first constructor builds index maps
 * and parity centers. invokeBuild then drives nextFuse, which pulls conformers from both fragment
 * build commands and pairs each new conformer with those already stored. It drops pairs whose
 * parities clash, superimposes each remaining pair with makeFuse or makeSingleAtomFuse, and keeps
 * results whose fit lies within fitLimitSc times the best fit. In the batch mode, the second
 * constructor takes fixed coordinate sets and doFuse enumerates substitution alternatives, fits
 * with FuseFragments.simpleFit and reorders the atoms into the fused order.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.ConformerEquivalenceUtils;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.Permutations;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Vector;

/**
 * Fuses the conformers of two fragments sharing common (fuse) atoms
 * into conformers of the fused fragment.
 */
public class FragFragFuser {

	/**
	 * When true, invokeBuild empties fusedCoordsVec and resets actualFusedCoord to -1 after each
	 * report, so the vector only holds unreported fuses.
	 */
	boolean dontStore = true;

	/**
	 * Holds the last batch handed to the host in invokeBuild, or the full result of doFuse, and is
	 * returned by getCoords; indexed [conformer][atom][xyz].
	 */
	double[][][] coords = null;

	/** The molecule to be fused */
	myMolecule m;

	/** The indeces of original molecule atoms in the two fragments and in the result */
	int[] frag1atoms, frag2atoms, resatoms;

	/** The indeces of original molecule fuse atoms and anchors */
	int[] fuseatoms, anchors1, anchors2, anchors;

	/** Positions, within frag1 and frag2, of the atoms that occur in both frags */
	int[] involved1, involved2;

	/** Position of each original atom in frag1 (row 0) and in frag2 (row 1), -1 if absent */
	int[][] involvedLists = null;

	/** Matching positions of the common atoms in frag1 (row 0) and in frag2 (row 1) */
	int[][] matchList = null;

	/**
	 * Frag1 conformer coordinates [conformer][atom][xyz]. In nextFuse this is the latest batch
	 * from the build command; in doFuse it is replaced for each substitution alternative.
	 */
	double[][][] coords1;

	double[][][] coords2;

	/**
	 * Passed unchanged to FuseFragments.simpleFit in doFuse.
	 */
	boolean multiFit = false;

	/**
	 * FuseCoord entries of frag1 conformers accepted for pairing, in the order they were built;
	 * indices refer to this vector.
	 */
	Vector frg1CoordsVec = new Vector();

	Vector frg2CoordsVec = new Vector();

	/**
	 * Fused results; entries after lastReportedFusedCoord up to actualFusedCoord are not yet
	 * reported to the host.
	 */
	Vector fusedCoordsVec = new Vector();

	/**
	 * Lowest fit quality accepted so far, -1 until the first fuse; it is never set below fitLimit.
	 */
	double bestFit = -1.0;

	/**
	 * Index in frg1CoordsVec of the frag1 conformer in the pair currently being fused.
	 */
	int frg1actualCoord = -1;

	/**
	 * Number of frag1 conformers taking part in the current pairing sweep; it is incremented first
	 * and reverted if no conformer exists for the new slot.
	 */
	int frg1CoordSize = 0;

	/**
	 * Set once frag1cmd can give no more conformers; nextFuse loops only while at least one side
	 * has not failed.
	 */
	boolean frg1Failed = false;

	int frg2actualCoord = -1;

	int frg2CoordSize = 0;

	boolean frg2Failed = false;

	/**
	 * Index of the last stored entry in fusedCoordsVec.
	 */
	int actualFusedCoord = 0;

	int lastReportedFusedCoord = -1;

	/**
	 * Selects which index nextFuse advances: when true, the frag1 conformer stays fixed and
	 * frg2actualCoord sweeps the stored frag2 conformers; when false, the roles swap. Fixing the
	 * newest conformer of one side and sweeping the other side pairs each combination once.
	 */
	boolean frg1Requested = false;

	/**
	 * Original-atom indices whose parity must agree across conformers of the same fragment;
	 * nextFuse ignores other centers in that per-fragment filter.
	 */
	BitSet parityCenters = null;

	/**
	 * Number of common atoms bonded, in frag1, to 3 or 4 other common atoms.
	 */
	int nParities = 0;

	/**
	 * One row per parity center: entry 0 is the center and entries 1 to 3 are common neighbours,
	 * all as positions into the matchList columns.
	 */
	int[][] matchParityDef = null;

	Molecule frg1Mol = null, frg2Mol = null;

	Molecule resMol = null;

	boolean singleAtomFuse = false;

	/**
	 * Rows 0 and 1 stand for frag1 and frag2; column 0 is the matched atom position and column 1
	 * the position of its only neighbour.
	 */
	int[][] singleAtomFusePositions = null;

	/**
	 * Set when nextFuse returns early because of the result cap or memory use, so more fuses may
	 * follow.
	 */
	boolean partialSuccess = false;

	/**
	 * A fuse is kept only if its fit quality is at most this factor times bestFit.
	 */
	double fitLimitSc = 7;

	/**
	 * Floor for bestFit: once the first fuse is stored, any fit up to 7 × 0.01 = 0.07 is accepted,
	 * even if all fits are near zero.
	 */
	double fitLimit = 0.01;

	BuildCommand frag1cmd = null, frag2cmd = null;

	FragClean.FragFragFuseBuildCommand hostcmd = null;

	
	/**
	 * Reads atom lists, fuse atoms and anchors from the commands, then maps every original atom to
	 * its position in each fragment. Example: frag1atoms {3,5,7} and frag2atoms {5,7,9} give
	 * involvedLists[0][5]=1 and involvedLists[1][5]=0, and matchList {{1,2},{0,1}}.
	 */
	public FragFragFuser(BuildCommand frag1cmd, BuildCommand frag2cmd, FragClean.FragFragFuseBuildCommand hostcmd,
			BitSet parityCenters) {
		this.frag1cmd = frag1cmd;
		this.frag2cmd = frag2cmd;
		this.hostcmd = hostcmd;
		m = hostcmd.getOrigMol();
		frag1atoms = frag1cmd.getAtomList();
		frag2atoms = frag2cmd.getAtomList();
		resatoms = hostcmd.getAtomList();
		BuildSequence.BuildFuse bf = (BuildSequence.BuildFuse) hostcmd.getCommand();
		fuseatoms = bf.getFuseAtoms();
		anchors1 = bf.getAnc1();
		anchors2 = bf.getAnc2();
		anchors = bf.getAnchAtoms();
		this.parityCenters = parityCenters;

		// the atoms whose mapping is needed
		involvedLists = new int[2][m.a];
		// -1 marks an original atom that is absent from a fragment; the counting loops below
		// depend on it.
		for (int i = 0; i < involvedLists[0].length; i++)
			involvedLists[0][i] = involvedLists[1][i] = -1;
		for (int i = 0; i < frag1atoms.length; i++)
			involvedLists[0][frag1atoms[i]] = i;
		for (int i = 0; i < frag2atoms.length; i++)
			involvedLists[1][frag2atoms[i]] = i;
		// Counts the atoms present in both fragments, so that matchList can be sized before it is
		// filled in the same original-index order.
		int n = 0;
		for (int i = 0; i < involvedLists[0].length; i++)
			if ((involvedLists[0][i] >= 0) && (involvedLists[1][i] >= 0))
				n++;

		matchList = new int[2][n];
		n = 0;
		for (int i = 0; i < involvedLists[0].length; i++)
			if ((involvedLists[0][i] >= 0) && (involvedLists[1][i] >= 0)) {
				matchList[0][n] = involvedLists[0][i];
				matchList[1][n] = involvedLists[1][i];
				n++;
			}
		involved1 = matchList[0];
		involved2 = matchList[1];

		frg1Mol = frag1cmd.getFragment().getFragMol().getOriginalMolCopy();
		frg2Mol = frag2cmd.getFragment().getFragMol().getOriginalMolCopy();
		resMol = hostcmd.getFragment().getFragMol().getOriginalMolCopy();
		// A single-atom fuse is only tested when one fragment already has as many atoms as the
		// fused result.
		if ((frg1Mol.getAtomCount() == resMol.getAtomCount())
				|| (frg2Mol.getAtomCount() == resMol.getAtomCount())) {
			singleAtomFusePositions = checkSingleAtomFuse();
			singleAtomFuse = (singleAtomFusePositions != null);
		}

		// Parity centers are searched only for ordinary fuses, using frag1's bonds among the
		// common atoms.
		nParities = 0;
		if (!singleAtomFuse) {
			//check parity center possibility
			int[] parAtoms = new int[involved1.length];
			MolAtom[] atoms = frg1Mol.getAtomArray();
			for (int ii = 0; ii < involved1.length; ii++) {
				int nB = 0;
				for (int kk = 0; kk < involved1.length; kk++)
					if (ii != kk)
						if (atoms[involved1[ii]].isBoundTo(atoms[involved1[kk]]))
							nB++;
				// Only a common atom with 3 or 4 common neighbours has enough neighbours to define
				// a handedness that both fragments can compare.
				if ((nB == 3) || (nB == 4)) {
					parAtoms[nParities] = ii;
					nParities++;
				}
			}

			if (nParities > 0) {
				//fill matchParityDef with the center and up to three of its common neighbours
				matchParityDef = new int[nParities][4]; //first is the center
				for (int kk = 0; kk < nParities; kk++) {
					int center = parAtoms[kk];
					matchParityDef[kk][0] = center;
					int nN = 0;
					for (int i = 0; i < involved1.length; i++)
						if (center != i) {
							if (atoms[involved1[center]].isBoundTo(atoms[involved1[i]])) {
								nN++;
								matchParityDef[kk][nN] = i;
							}
							// Stops after three neighbours, since a center and three neighbours
							// fill the four slots that generalizedParity needs; nB of at least 3
							// guarantees all three are found.
							if (nN == 3)
								break;
						}
				}
			}
		}

		// Debug output only: prints the descriptor tables and both fragment molecules when a debug
		// printout is set.
		debugPrintout dfp = CleanArgs.getDebug();
		if (dfp != null) {
			dfp.incLevel("FragFragFuser constructor invoked");
			m.placeApplet("The original structure");
			m.placeApplets("The descriptor tables",
					new String[] { U.sel(frag1atoms), U.sel(frag1cmd.getCommand().getNonAnchAtoms()),
							U.sel(anchors1), U.sel(frag2atoms), U.sel(frag2cmd.getCommand().getNonAnchAtoms()),
							U.sel(anchors2), U.sel(resatoms), U.sel(fuseatoms), U.sel(anchors),
							U.sel(U.collectSets(parityCenters)) }, new String[] { "Frag1 atoms",
							"Frag1 non anchors", "Anchors in frag1", "Frag2 atoms", "Frag2 non anchors",
							"Anchors in frag2", "Fused fragment atoms", "Common (fuse) atoms", "Anchors in fused",
							"Parity centers" });
			dfp.incLevel("Frag1 mol");
			frag1cmd.getFragment().getFragMol().printout(dfp);
			dfp.decLevel();
			dfp.incLevel("Frag2 mol");
			frag2cmd.getFragment().getFragMol().printout(dfp);
			dfp.decLevel();
			dfp.decLevel();
		}
	}

	/**
	 * Reports whether the last nextFuse call stopped early at the result cap or the memory limit.
	 */
	boolean isPartialSuccess() {
		return partialSuccess;
	}

	/**
	 * Gives the next fuse in an iterative manner and reports its coordinates to the host command.
	 * @return returns an integer indicating the state:
	 * 1: coordinates reported,
	 * 2: the fuse failed,
	 * 3: cancelled
	 */
	int invokeBuild(int mode) throws CloneNotSupportedException {
		boolean changed = false;
		debugPrintout dfp = CleanArgs.getDebug();
		if (dfp != null) {
			dfp.printB("FragFragFuser.invokeBuild()");
			dfp.printBC("nextFuses()");
		}
		actualFusedCoord = lastReportedFusedCoord; //this ensures that nextFuse() is called at least once!
		int buildState = 1;
		// Calls nextFuse until it adds a fused conformer or returns 2 or 3. The first pass always
		// runs because the two counters are equal.
		while (buildState == 1)
			if (actualFusedCoord - lastReportedFusedCoord != 0) {
				break;
			} else {
				buildState = nextFuse();
			}
		// Number of unreported fuses; it is positive after new fuses and zero when nextFuse stored
		// nothing.
		int n = actualFusedCoord - lastReportedFusedCoord;
		if (buildState == 3)
			return buildState;
		if (n > 0) {
			//report the subset
			coords = new double[n][][];
			double[] energies = new double[n];
			FuseCoord fuseCoord = (FuseCoord) fusedCoordsVec.elementAt(lastReportedFusedCoord + 1);
			int jj = 0;
			for (int i = 1; i <= n; i++) {
				int element = lastReportedFusedCoord + i;
				fuseCoord = (FuseCoord) fusedCoordsVec.elementAt(element);
				coords[jj] = fuseCoord.coord;
				jj++;
			}
			if (dontStore) {
				fusedCoordsVec = new Vector();
				actualFusedCoord = -1;
			}
			// Marks everything up to actualFusedCoord as reported; with dontStore this is -1,
			// matching the emptied vector.
			lastReportedFusedCoord = actualFusedCoord;
			hostcmd.registerCoordinates(coords);
			return 1;
		} else if (n == 0)
			return 2;

		// Reached only when n is negative. It rebuilds both fragments, then runs the batch mode of
		// a new fuser on their current coordinates.
		int anyFinished = 2;
		if (dfp != null) {
			dfp.print("<LI>");
			dfp.incLevel("Fragment1.build()");
		}
		// Build result 3 means cancelled and 1 means new coordinates; any other value leaves
		// changed unset.
		anyFinished = frag1cmd.build(mode);
		if (dfp != null) {
			dfp.decLevel("Frag1 build (" + frag1cmd.getStateString() + ")");
			if (frag1cmd.getState() == 1)
				Printouts.place3DApplet("Generated conformers", frag1cmd.getOrigMol()
						.getOriginalMolCopy(), frag1cmd.getAtomList(), frag1cmd
						.getMoreCoordinates(), frag1cmd.getCommand().getAnchAtoms());
		}
		if (anyFinished == 3) {
			if (dfp != null) {
				dfp.println("</UL>");
				dfp.printB("Cancelled.");
			}
			return 3;
		}
		if (anyFinished == 1)
			changed = true;

		if (dfp != null) {
			dfp.print("<LI>");
			dfp.incLevel("Fragment2.build()");
		}
		anyFinished = frag2cmd.build(mode);
		if (dfp != null) {
			dfp.decLevel("Frag2 build (" + frag2cmd.getStateString() + ")");
			if (frag2cmd.getState() == 1)
				Printouts.place3DApplet("Generated conformers", frag2cmd.getOrigMol()
						.getOriginalMolCopy(), frag2cmd.getAtomList(), frag2cmd
						.getMoreCoordinates(), frag2cmd.getCommand().getAnchAtoms());
		}
		if (anyFinished == 3) {
			if (dfp != null) {
				dfp.println("</UL>");
				dfp.printB("Cancelled.");
			}
			return 3;
		}
		if (anyFinished == 1)
			changed = true;

		// Without a new conformer from either side, or without coordinates from both, there is
		// nothing to fuse.
		if (!changed || (frag1cmd.getCoordinates() == null) || (frag2cmd.getCoordinates() == null)) {
			if (dfp != null) {
				dfp.println("</UL>");
				dfp.printB("Fuse impossible.");
			}
			return 2;
		}

		if (dfp != null)
			dfp.println("<LI>Invoke fuse");
		BuildSequence.BuildFuse bf = (BuildSequence.BuildFuse) hostcmd.getCommand();
		// The batch constructor copies the coordinate arrays, so doFuse's substitutions do not
		// touch the command's own outer arrays.
		FragFragFuser f = new FragFragFuser(m, frag1cmd.getAtomList(), frag2cmd.getAtomList(), hostcmd
				.getAtomList(), bf.getFuseAtoms(), bf.getAnc1(), bf.getAnc2(), bf.getAnchAtoms(),
				frag1cmd.getCoordinates(), frag2cmd.getCoordinates());
		if (!f.doFuse()) {
			if (dfp != null) {
				dfp.println("</UL>");
				dfp.printB("Fuse failed.");
			}
			return 2;
		}
		if (dfp != null) {
			dfp.println("<LI>Report coordinates");
			dfp.println("</UL>");
		}
		hostcmd.registerCoordinates(f.getCoords());
		return 1;
	}

	/**
	 * Batch-mode constructor: stores the index lists and fragment coordinates for doFuse; the
	 * index maps and parity data of the other constructor are not built.
	 */
	public FragFragFuser(myMolecule m, int[] frag1atoms, int[] frag2atoms, int[] resatoms, int[] fuseatoms,
			int[] anchors1, int[] anchors2, int[] anchors, double[][][] frag1Coords, double[][][] frag2Coords)
			throws CloneNotSupportedException {
		this.anchors = anchors;
		this.anchors1 = anchors1;
		this.anchors2 = anchors2;
		// clone() on an array copies only the outer level, so the per-conformer arrays stay shared
		// with the caller.
		coords1 = frag1Coords.clone();
		coords2 = frag2Coords.clone();
		this.frag1atoms = frag1atoms;
		this.frag2atoms = frag2atoms;
		this.fuseatoms = fuseatoms;
		this.m = m;
		this.resatoms = resatoms;

		debugPrintout dfp = CleanArgs.getDebug();
		if (dfp != null) {
			dfp.incLevel("FragFragFuser constructor invoked");
			m.placeApplet("The original structure");
			m.placeApplets("The descriptor tables", new String[] { U.sel(frag1atoms),
					U.sel(frag2atoms), U.sel(resatoms), U.sel(fuseatoms), U.sel(anchors1), U.sel(anchors2),
					U.sel(anchors) }, new String[] { "Frag1 atoms", "Frag2 atoms", "Fused fragment atoms",
					"Common (fuse) atoms", "Anchors in frag1", "Anchors in frag2", "Anchors in fused" });
			Printouts.place3DApplet("Frag1 (anchors/commons)", m.getOriginalMolCopy(), frag1atoms, anchors1,
					fuseatoms, frag1Coords, anchors1);
			Printouts.place3DApplet("Frag2 (anchors/commons)", m.getOriginalMolCopy(), frag2atoms, anchors2,
					fuseatoms, frag2Coords, anchors2);

			// Debug table with one row per atom and one column per conformer; it reads
			// frag1Coords[0], so it expects at least one conformer.
			dfp.incLevel("Frag1 coordinates");
			dfp.Tstart();
			dfp.Trow();
			dfp.TprintBC("Atom");
			int i, j;
			for (i = 0; i < frag1Coords.length; i++)
				dfp.TprintB("Conf " + i);
			for (i = 0; i < frag1Coords[0].length; i++) {
				dfp.Trow();
				dfp.TprintBC("" + i);
				for (j = 0; j < frag1Coords.length; j++)
					dfp.Tprint(TextUtils.formatNumber(frag1Coords[j][i][0]) + "<BR>"
							+ TextUtils.formatNumber(frag1Coords[j][i][1]) + "<BR>"
							+ TextUtils.formatNumber(frag1Coords[j][i][2]));
			}
			dfp.Tstop();
			dfp.decLevel();
			dfp.incLevel("Frag2 coordinates");
			dfp.Tstart();
			dfp.Trow();
			dfp.TprintBC("Atom");
			for (i = 0; i < frag2Coords.length; i++)
				dfp.TprintB("Conf " + i);
			for (i = 0; i < frag2Coords[0].length; i++) {
				dfp.Trow();
				dfp.TprintBC("" + i);
				for (j = 0; j < frag2Coords.length; j++)
					dfp.Tprint(TextUtils.formatNumber(frag2Coords[j][i][0]) + "<BR>"
							+ TextUtils.formatNumber(frag2Coords[j][i][1]) + "<BR>"
							+ TextUtils.formatNumber(frag2Coords[j][i][2]));
			}
			dfp.Tstop();
			dfp.decLevel();
			dfp.decLevel();
		}
	}

	/**
	 * Combines the stored fragment conformers into fused conformers,
	 * building new fragment conformers when the stored ones are used up.
	 * @return 1 if fused coordinates are available, 2 if no (more) fuse is possible, 3 if cancelled
	 */
	private int nextFuse() throws CloneNotSupportedException {
		// Runs until one of both sides fails, enumerating new (frag1, frag2) conformer pairs and
		// building more fragment conformers when the stored ones are used up. The index state
		// persists across calls, so each call resumes where the last one stopped.
		boolean fusePossible = false;
		partialSuccess = false;
		// Positions used to extract fuse coordinates; a single-atom fuse uses only the matched
		// atom and its neighbour.
		int[] iv1 = involved1, iv2 = involved2;
		if (singleAtomFuse) {
			iv1 = singleAtomFusePositions[0];
			iv2 = singleAtomFusePositions[1];
		}
		int buildResult;
		Runtime rtime = Runtime.getRuntime();
		// Baseline heap use, used by the memory heuristics below.
		long startMem = rtime.totalMemory() - rtime.freeMemory();
		while (!frg1Failed || !frg2Failed) {
			if (CleanArgs.doVerbose(2))
				CleanArgs.verbose("Loop in nextFuse." + frg1actualCoord + " " + frg1CoordSize + " "
						+ frg1CoordsVec.size() + " " + frg2actualCoord + " " + frg2CoordSize + " "
						+ frg2CoordsVec.size() + " " + frg1Requested + " " + frg1Failed + " " + frg2Failed);
			// All stored conformers of both sides have been paired and at least one fuse exists.
			if (frg1actualCoord == frg1CoordsVec.size() - 1)
				if (frg2actualCoord == frg2CoordsVec.size() - 1)
					if (fusePossible) {
						return 1;
					}
			if (hostcmd.isCancelled()) {
				if (CleanArgs.verboseLevel > 0)
					CleanArgs.verbose("Fragment was cancelled...");
				return 3;
			}
			// Requests garbage collection when memory used since the start exceeds half of the
			// heap growth room. Example: startMem 100, total 500, used 320 gives 2·220 = 440 >
			// 400.
			if (fusePossible) {
				long act = rtime.totalMemory() - rtime.freeMemory();
				if (2 * (act - startMem) > (rtime.totalMemory() - startMem)) { //heuristics
					if (CleanArgs.verboseLevel > 0)
						CleanArgs.verbose("Calling garbage collector...");
					rtime.gc();
					startMem = Math.min(rtime.totalMemory() - rtime.freeMemory(), startMem);
				}
			}
			// Returns the batch collected so far once it reaches 81 fuses or memory is still over
			// the same limit, flagging the result as partial.
			if (fusePossible) {
				if ((fusedCoordsVec.size() >= 81)
						|| (2 * ((rtime.totalMemory() - rtime.freeMemory()) - startMem) > (rtime
								.totalMemory() - startMem))) {
					if (fusedCoordsVec.size() < 81) {
						if (CleanArgs.verboseLevel > 0) {
							CleanArgs.verbose("Used memory is: " + (rtime.totalMemory() - rtime.freeMemory())
									+ " of " + rtime.totalMemory());
							CleanArgs.verbose("Reporing " + fusedCoordsVec.size() + " conformer(s).");
						}
					}
					partialSuccess = true;
					return 1;
				}
			}
			if (frg1Requested) {
				//the last request was on the frag1Coord

				//increment frag2Coord
				frg2actualCoord++;
				// The frag2 sweep against the fixed frag1 conformer is done; the next frag2 slot
				// becomes fixed and frag1 is swept from the start.
				if (frg2actualCoord >= frg2CoordSize) {
					frg2actualCoord = frg2CoordSize;
					frg1actualCoord = -1;
					frg1Requested = false; //next request on frag1Coord
					frg2CoordSize++;
					// The new frag2 slot has no stored conformer yet.
					if (frg2CoordSize > frg2CoordsVec.size()) {
						// Stored frag1 conformers not yet in the sweep are used first, which
						// avoids building a new frag2 conformer too early.
						if ((frg2CoordsVec.size() != 0) && (frg1CoordSize < frg1CoordsVec.size())) {
							//stored frag1 conformers are left: use them before building a new frag2
							frg2actualCoord = -1;
							frg2CoordSize = frg2CoordsVec.size();
							frg1actualCoord = frg1CoordSize;
							frg1CoordSize++;
							frg1Requested = true;
							continue;
						}
						//must ask for a new fragment!
						buildResult = frg2Failed ? 2 : frag2cmd.build(1);
						if (buildResult == 3)
							return 3;
						if (buildResult == 1) {
							coords2 = frag2cmd.getMoreCoordinates();
							int jj, j, k;
							for (j = 0; j < coords2.length; j++) {
								// One fragment conformer can give several coordinate sets or null;
								// each set becomes its own FuseCoord.
								double[][][] coordArr = ConformerEquivalenceUtils
										.getFuseCoordinatePositions(frag2cmd.getFragment()
												.getFragMol().getOriginalMolCopy(), coords2[j], iv2);
								// A conformer without fuse positions is skipped, but if none has
								// been stored yet the fuse is reported impossible.
								if (coordArr == null) {
									if (frg2CoordsVec.size() == 0) {
										//fuse is not possible
										return 2;
									}
								} else {
									int jStart = 0;
									int[] firstParities = null;
									for (jj = 0; jj < coordArr.length; jj++) {
										FuseCoord fc = new FuseCoord();
										fc.m = frag2cmd.getFragment().getFragMol().getOriginalMolCopy();
										fc.coord = coordArr[jj];

										//fill fc.actualParities
										if (nParities > 0) {
											// The first stored frag2 conformer gives the reference
											// parities that later conformers must match.
											if ((firstParities == null) && (parityCenters != null))
												if (frg2CoordsVec.size() > 0)
													firstParities = ((FuseCoord) frg2CoordsVec.elementAt(0)).actualParities;

											fc.actualParities = new int[nParities];
											for (k = 0; k < nParities; k++) {
												// Parity of each center in this conformer, taken
												// from the center and its three common neighbours at
												// their frag2 positions.
												fc.actualParities[k] = generalizedParity(
														fc.coord[matchList[1][matchParityDef[k][0]]],
														fc.coord[matchList[1][matchParityDef[k][1]]],
														fc.coord[matchList[1][matchParityDef[k][2]]],
														fc.coord[matchList[1][matchParityDef[k][3]]]);
												// A parity is kept only if the center is tetrahedral
												// enough for usefulParity; otherwise 0 excludes it
												// from all comparisons.
												if (fc.actualParities[k] != 0)
													if (!usefulParity(fc, matchList[1][matchParityDef[k][0]]))
														fc.actualParities[k] = 0;
											}
											// Skips conformers whose parity is opposite to the
											// reference at any center listed in parityCenters; a
											// product of 0 never causes a skip.
											if (firstParities != null) {
												boolean equalParity = true;
												for (k = 0; k < nParities; k++)
													if ((fc.actualParities[k] * firstParities[k]) < 0
															&& (parityCenters.get(frag2atoms[matchList[1][matchParityDef[k][0]]]))) {
														equalParity = false;
														break;
													}
												if (!equalParity)
													continue; //skip conformer
											}
										}
										jStart++;
										frg2CoordsVec.addElement(fc);
									}
								}
							}
							// The build added no usable conformer: the size is reverted and the
							// indices are set so that the next pass reaches this slot again and
							// requests another build.
							if (frg2CoordSize > frg2CoordsVec.size()) {
								frg2CoordSize--;
								frg2actualCoord = frg2CoordSize - 1;
								frg1Requested = true;
							}
							continue;
						}
						// Building failed with nothing stored, so no pair can ever be formed.
						if (frg2CoordsVec.size() == 0)
							return 2;
						// Frag2 is finished. If frag1 can still grow, its index is placed so that
						// the next increment reaches a new frag1 slot and triggers a build.
						frg2CoordSize--;
						frg2Failed = true;
						if (!frg1Failed) {
							frg2actualCoord = -1;
							frg1actualCoord = frg1CoordSize - 1;
						}
					}
					continue;
				}
			} else {
				frg1actualCoord++;
				if (frg1actualCoord >= frg1CoordSize) {
					// Mirror of the frag2 branch: the next frag1 slot becomes fixed and frag2 is
					// swept from the start.
					frg1actualCoord = frg1CoordSize;
					frg2actualCoord = -1;
					frg1Requested = true; //next request on frag2Coord
					frg1CoordSize++;
					if (frg1CoordSize > frg1CoordsVec.size()) {
						// Stored frag2 conformers not yet in the sweep are used before building
						// another frag1 conformer.
						if ((frg1CoordsVec.size() != 0) && (frg2CoordSize < frg2CoordsVec.size())) {
							//stored frag2 conformers are left: use them before building a new frag1
							frg1actualCoord = -1;
							frg1CoordSize = frg1CoordsVec.size();
							frg2actualCoord = frg2CoordSize;
							frg2CoordSize++;
							frg1Requested = false;
							continue;
						}
						//must ask for a new fragment!
						buildResult = frg1Failed ? 2 : frag1cmd.build(1);
						if (buildResult == 3)
							return 3;
						if (buildResult == 1) {
							// Same filtering as for frag2, but with matchList row 0 and the frag1
							// molecule.
							coords1 = frag1cmd.getMoreCoordinates();
							int jj, j, k;
							for (j = 0; j < coords1.length; j++) {
								double[][][] coordArr = ConformerEquivalenceUtils
										.getFuseCoordinatePositions(frag1cmd.getFragment()
												.getFragMol().getOriginalMolCopy(), coords1[j], iv1);
								if (coordArr == null) {
									if (frg1CoordsVec.size() == 0) {
										//fuse is not possible
										return 2;
									}
								} else {
									int jStart = 0;
									int[] firstParities = null;
									for (jj = 0; jj < coordArr.length; jj++) {
										FuseCoord fc = new FuseCoord();
										fc.m = frag1cmd.getFragment().getFragMol().getOriginalMolCopy();
										fc.coord = coordArr[jj];
										if (nParities > 0) {
											if ((firstParities == null) && (parityCenters != null))
												if (frg1CoordsVec.size() > 0)
													firstParities = ((FuseCoord) frg1CoordsVec.elementAt(0)).actualParities;

											fc.actualParities = new int[nParities];
											for (k = 0; k < nParities; k++) {
												fc.actualParities[k] = generalizedParity(
														fc.coord[matchList[0][matchParityDef[k][0]]],
														fc.coord[matchList[0][matchParityDef[k][1]]],
														fc.coord[matchList[0][matchParityDef[k][2]]],
														fc.coord[matchList[0][matchParityDef[k][3]]]);
												if (fc.actualParities[k] != 0)
													if (!usefulParity(fc, matchList[0][matchParityDef[k][0]]))
														fc.actualParities[k] = 0;
											}
											if (firstParities != null) {
												boolean equalParity = true;
												for (k = 0; k < nParities; k++)
													if ((fc.actualParities[k] * firstParities[k]) < 0
															&& (parityCenters.get(frag1atoms[matchList[0][matchParityDef[k][0]]]))) {
														equalParity = false;
														break;
													}
												if (!equalParity)
													continue;
											}
										}
										jStart++;
										frg1CoordsVec.addElement(fc);
									}
								}
							}
							// No usable frag1 conformer was added; the state is reverted so that
							// the slot is retried with another build.
							if (frg1CoordSize > frg1CoordsVec.size()) {
								frg1CoordSize--;
								frg1actualCoord = frg1CoordSize - 1;
								frg1Requested = false;
							}
							continue;
						}
						if (frg1CoordsVec.size() == 0)
							return 2;
						// Frag1 is finished; if frag2 can still grow, the indices are set so that
						// the next pass builds a new frag2 conformer.
						frg1CoordSize--;
						frg1Failed = true;
						if (!frg2Failed) {
							frg1actualCoord = -1;
							frg2actualCoord = frg2CoordSize - 1;
						}
					}
					continue;
				}
			}

			// Both indices now point to stored conformers forming a pair not yet fused.
			FuseCoord frc1 = (FuseCoord) frg1CoordsVec.elementAt(frg1actualCoord);
			FuseCoord frc2 = (FuseCoord) frg2CoordsVec.elementAt(frg2actualCoord);

			// A center with opposite nonzero parities in the two conformers cannot be fused
			// consistently, so the pair is skipped.
			if (nParities > 0) {
				boolean clashHappened = false;
				for (int k = 0; k < nParities; k++)
					if ((frc1.actualParities[k] * frc2.actualParities[k]) < 0) {
						clashHappened = true;
						break;
					}
				if (clashHappened) {
					clashHappened = false;
					continue; // try to fuse the next fragments!
				}
			}

			FuseCoord newFuse = new FuseCoord();
			newFuse.coord = new double[resatoms.length][3];
			newFuse.m = hostcmd.getFragment().getFragMol().getOriginalMolCopy();
			// The moved side depends on which fragment holds the terminal hydrogen; the frag1 case
			// is tested from the atomic number of its matched atom.
			if (singleAtomFuse)
				newFuse.fitQuality = makeSingleAtomFuse((FuseCoord) frg1CoordsVec.elementAt(frg1actualCoord),
						(FuseCoord) frg2CoordsVec.elementAt(frg2actualCoord), newFuse, iv1, iv2, frg1Mol
								.getAtom(iv1[0]).getAtno() == 1);
			else
				newFuse.fitQuality = makeFuse((FuseCoord) frg1CoordsVec.elementAt(frg1actualCoord),
						(FuseCoord) frg2CoordsVec.elementAt(frg2actualCoord), newFuse);
			// && binds tighter than ||: accepted as a new best if it is the first fuse, or better
			// than bestFit while above fitLimit. Example: bestFit 0.5 and new 0.2 give bestFit
			// 0.2, and unreported fuses above 1.4 are removed.
			if ((bestFit == -1) || (newFuse.fitQuality < bestFit) && (newFuse.fitQuality > fitLimit)) {
				bestFit = Math.max(newFuse.fitQuality, fitLimit);
				//drop the unreported fuses that are too bad compared to the new best fit
				for (int i = lastReportedFusedCoord + 1; i <= actualFusedCoord; i++) {
					FuseCoord fc = (FuseCoord) fusedCoordsVec.elementAt(i);
					if (fc.fitQuality > fitLimitSc * bestFit) {
						fusedCoordsVec.removeElementAt(i);
						if (CleanArgs.verboseLevel > 1)
							System.err.println("Remove fit!!! " + fc.fitQuality + " > " + (fitLimitSc * bestFit));
						i--;
						actualFusedCoord--;
					}
				}
				actualFusedCoord++;
				fusedCoordsVec.addElement(newFuse);
				fusePossible = true;
			} else {
				// Kept if within fitLimitSc × bestFit. Single-atom fuses always give 0: the first
				// sets bestFit to 0.01, and later ones pass since 0 ≤ 0.07.
				if (newFuse.fitQuality > fitLimitSc * bestFit) {
					if (CleanArgs.verboseLevel > 1)
						System.err.println("Wrong fit: " + newFuse.fitQuality + " > " + (fitLimitSc * bestFit));
					if (!fusePossible)
						continue;
				} else {
					actualFusedCoord++;
					fusedCoordsVec.addElement(newFuse);
					fusePossible = true;
				}
			}
			// Returns once the last stored pair is fused, so the caller can report before more
			// conformers are built.
			if ((frg1actualCoord == frg1CoordsVec.size() - 1) && (frg2actualCoord == frg2CoordsVec.size() - 1)
					&& fusePossible) {
				return 1;
			}
		}
		return 2;
	}

	/**
	 * Places the moved side's matched atom at the partner's bond length, then copies every result
	 * atom from the moved side. This needs that fragment to contain all result atoms, which the
	 * atom-count check in checkSingleAtomFuse provides. Returns 0 because no fit is computed.
	 */
	private double makeSingleAtomFuse(FuseCoord atomSITE, FuseCoord matchSITE, FuseCoord returnResults,
			int[] iv1, int[] iv2, boolean isHydrogen) {
		double fitQual = 0;
		int v1 = -1, v2 = -1, v3 = -1, v4 = -1;
		double[][] movedAtomSITE = null, fixAtomSITE = null;
		int idx = 1;
		// When frag1's matched atom is the hydrogen, frag1 is moved and read through involvedLists
		// row 0; otherwise frag2 is moved and read through row 1.
		if (isHydrogen) {
			//the frag1 side is moved and used for the result
			idx = 0; // to map frag1 => frag1!
			movedAtomSITE = U.clone(atomSITE.coord);
			fixAtomSITE = matchSITE.coord;
			v1 = iv1[0];
			v2 = iv1[1];
			v3 = iv2[0];
			v4 = iv2[1];
		} else {
			//the frag2 side is moved and used for the result
			movedAtomSITE = U.clone(matchSITE.coord);
			fixAtomSITE = atomSITE.coord;
			v1 = iv2[0];
			v2 = iv2[1];
			v3 = iv1[0];
			v4 = iv1[1];
		}
		// The matched atom keeps its direction from its neighbour but takes the length of the
		// fixed side's bond between the matched atom and its neighbour.
		setBondLength(movedAtomSITE[v1], movedAtomSITE[v2], fixAtomSITE[v3], fixAtomSITE[v4]); //only the first pair will be moved
		for (int i = 0; i < resatoms.length; i++) {
			int ii = involvedLists[idx][resatoms[i]];
			returnResults.coord[i][0] = movedAtomSITE[ii][0];
			returnResults.coord[i][1] = movedAtomSITE[ii][1];
			returnResults.coord[i][2] = movedAtomSITE[ii][2];
		}
		return fitQual;
	}

	/**
	 * Works on clones of both conformers, fits frag2 onto frag1 over the matchList pairs, then
	 * builds the result. Common atoms get weighted averages and the other atoms are copied from
	 * their own fragment.
	 */
	private double makeFuse(FuseCoord atomSITE1, FuseCoord atomSITE2, FuseCoord returnResults) {
		double[][] coordSITE1 = U.clone(atomSITE1.coord), coordSITE2 = U.clone(atomSITE2.coord);
		double fitQual;

		double[][] weights = new double[2][];
		weights[0] = new double[coordSITE1.length];
		weights[1] = new double[coordSITE2.length];
		int i;
		// Default weights of 0.5 put a common atom at the midpoint of its two fitted positions.
		for (i = 0; i < weights[0].length; i++)
			weights[0][i] = 0.5;
		for (i = 0; i < weights[1].length; i++)
			weights[1][i] = 0.5;

		int[][] ctab_a = atomSITE1.m.getCtab();
		int[][] ctab_b = atomSITE2.m.getCtab();
		for (i = 0; i < matchList[0].length; i++) {
			int elem = 0;
			int ii1 = matchList[0][i];
			int ii2 = matchList[1][i];
			int elem1 = 0;
			elem = atomSITE1.m.getAtom(ii1).getAtno();
			elem1 = atomSITE2.m.getAtom(ii2).getAtno();
			// A terminal hydrogen matched to a heavier atom takes no part in the average: the
			// other fragment's position gets weight 1, and the hydrogen's bond is rescaled to
			// match.
			if ((elem == 1) && (elem != elem1)) {
				if (ctab_a[matchList[0][i]].length == 1) {
					//hydrogen matched to a heavier atom: the other fragment's position wins
					int boundAtom = ctab_a[ii1][0];
					// Position in frag2 of the hydrogen's neighbour, found through its original
					// atom index.
					int boundAtomPartner = involvedLists[1][frag1atoms[boundAtom]];
					weights[0][ii1] = 0;
					weights[1][ii2] = 1;
					setBondLength(coordSITE1[ii1], coordSITE1[boundAtom], coordSITE2[ii2],
							coordSITE2[boundAtomPartner]);
				}
			}
			// Mirror case: frag2 holds the terminal hydrogen, so frag1's position wins.
			if ((elem1 == 1) && (elem1 != elem)) {
				if (ctab_b[matchList[1][i]].length == 1) {
					int boundAtom = ctab_b[ii2][0];
					int boundAtomPartner = involvedLists[0][frag2atoms[boundAtom]];
					weights[1][ii2] = 0;
					weights[0][ii1] = 1;
					setBondLength(coordSITE2[ii2], coordSITE2[boundAtom], coordSITE1[ii1],
							coordSITE1[boundAtomPartner]);
				}
			}
		}

		// The returned value becomes the fit quality that nextFuse compares against bestFit and
		// fitLimit.
		fitQual = new JQuatFit(coordSITE1).quatfit(coordSITE2, matchList);

		// For each result atom, the positions in both fragments decide how its coordinates are
		// taken.
		for (i = 0; i < resatoms.length; i++) {
			int ii_a = involvedLists[0][resatoms[i]];
			int ii_b = involvedLists[1][resatoms[i]];
			if ((ii_a >= 0) && (ii_b >= 0)) {
				//atom is joined from frag1 and frag2
				returnResults.coord[i][0] = weights[0][ii_a] * coordSITE1[ii_a][0] + weights[1][ii_b]
						* coordSITE2[ii_b][0];
				returnResults.coord[i][1] = weights[0][ii_a] * coordSITE1[ii_a][1] + weights[1][ii_b]
						* coordSITE2[ii_b][1];
				returnResults.coord[i][2] = weights[0][ii_a] * coordSITE1[ii_a][2] + weights[1][ii_b]
						* coordSITE2[ii_b][2];
			} else if (ii_a >= 0) {
				//only in atomSITE1
				returnResults.coord[i][0] = coordSITE1[ii_a][0];
				returnResults.coord[i][1] = coordSITE1[ii_a][1];
				returnResults.coord[i][2] = coordSITE1[ii_a][2];
			} else { // only in frag2, thus ii_b >= 0
				returnResults.coord[i][0] = coordSITE2[ii_b][0];
				returnResults.coord[i][1] = coordSITE2[ii_b][1];
				returnResults.coord[i][2] = coordSITE2[ii_b][2];
			}
		}
		if (CleanArgs.doVerbose(2)) {
			ErrPrint.errPrint("Fragment #0:", atomSITE1.m, coordSITE1);
			ErrPrint.errPrint("Fragment #1:", atomSITE2.m, coordSITE2);
			ErrPrint.errPrint("Fragment #0:", returnResults.m, returnResults.coord);
		}
		return fitQual;
	}

	/**
	 * Moves at1 along the at2→at1 direction so that |at1−at2| equals |at3−at4|. Example: at2 at
	 * the origin, at1 at (1,0,0) and a reference distance of 1.5 give at1 = (1.5,0,0).
	 */
	void setBondLength(double[] at1, double[] at2, double[] at3, double[] at4) {
		//only the first pair will be moved
		int i;
		double a = 0, b = 0;
		double[] v = new double[at1.length];
		for (i = 0; i < at1.length; i++) {
			v[i] = at1[i] - at2[i];
			a += v[i] * v[i];
			b += (at3[i] - at4[i]) * (at3[i] - at4[i]);
		}
		// Scale factor from the two squared lengths; at2, at3 and at4 are left unchanged.
		double c = Math.sqrt(b / a);
		for (i = 0; i < at1.length; i++)
			at1[i] = at2[i] + c * v[i];
	}

	/**
	 * Inverts an index list: the result holds <code>i</code> at <code>indexArr[i]</code>
	 * and -1 everywhere else.
	 */
	int[] inverseIndeces(int arrayLength, int[] indexArr) {
		// Example: arrayLength 5 and indexArr {3,1} give {-1,1,-1,0,-1}.
		int[] inverse = new int[arrayLength];
		int i;
		for (i = 0; i < arrayLength; i++)
			inverse[i] = -1;
		for (i = 0; i < indexArr.length; i++)
			inverse[indexArr[i]] = i;
		return inverse;
	}

	/**
	 * For each anchor having exactly one neighbour in the fragment, collects the fragment indeces
	 * of that neighbour and of the anchor; columns 2 and 3 are left for fillRestSubst.
	 */
	int[][] substIndeces(int[][] ctab1, int[] frag1AtomList, int[] indexArr1, int[] anchors) {
		Vector<int[]> ret = new Vector<int[]>();
		int[][] nullArr = null;
		int i, j;
		int a, a1;
		// Marks, by original atom index, the atoms belonging to the fragment.
		BitSet oneGroup = new BitSet(ctab1.length);
		for (int j1 = 0; j1 < frag1AtomList.length; j1++)
			oneGroup.set(frag1AtomList[j1]);
		for (i = 0; i < anchors.length; i++) {
			a = anchors[i];
			a1 = indexArr1[a];
			int nIn = 0;
			int ins = -1;
			for (j = 0; j < ctab1[a].length; j++) {
				int naNext = ctab1[a][j];
				if (oneGroup.get(naNext)) {
					nIn++;
					ins = indexArr1[naNext];
				}
			}
			// Only anchors bonded to exactly one fragment atom are recorded: column 0 is the
			// neighbour's fragment position and column 1 the anchor's.
			if (nIn == 1)
				ret.add(new int[] { ins, a1 });
		}
		nullArr = new int[ret.size()][4];
		for (i = 0; i < ret.size(); i++) {
			int[] arr = ret.get(i);
			nullArr[i][0] = arr[0];
			nullArr[i][1] = arr[1];
		}
		return nullArr;
	}

	/**
	 * Fills partially filled array.
	 */
	void fillRestSubst(int[][] subst, int[] frag1AtomList, int[] indexArr2) {
		// Converts columns 0 and 1, positions in the first fragment list, through the original
		// atom index into positions in the other fragment, stored in columns 2 and 3.
		int i, j;
		for (j = 0; j < subst.length; j++)
			for (i = 0; i < 2; i++) {
				int na = indexArr2[frag1AtomList[subst[j][i]]];
				subst[j][i + 2] = na;
			}
	}

	/**
	 * Appends the fragment indeces of the listed atoms to <code>ret</code>;
	 * returns <code>counter</code> increased by the number of common atoms collected so far.
	 */
	int fillCommon(int counter, int[] list, int[] indexArr1, int[] indexArr2, int[][] ret)
			throws CloneNotSupportedException {
		int i;
		for (i = 0; i < list.length; i++) {
			int a1 = indexArr1[list[i]], a2 = indexArr2[list[i]];
			// Row 0 collects positions in the first fragment and row 1 positions in the second, so
			// each column forms a matched pair for the fit.
			ret[0] = U.appendUnique(ret[0], a1);
			ret[1] = U.appendUnique(ret[1], a2);
		}
		return counter + ret[0].length;
	}

	/**
	 * Fuses the stored coordinates of the two fragments for every substitution alternative
	 * and stores the fused coordinates.
	 * @return always true
	 */
	public boolean doFuse() throws CloneNotSupportedException {
		// Loops over the substitution alternatives of frag1 and, for each, those of frag2. It
		// copies substituents between the fragments, fits them on the common atoms and adds every
		// fitted conformer, reordered to resatoms, to the result.
		debugPrintout dfp = CleanArgs.getDebug();
		if (dfp != null)
			dfp.incLevel("doFuse() method");
		if (dfp != null)
			dfp.println("do magic here...");
		int[][] ctab = m.getCtab();
		int[][] frag1_subst = null;
		int[][] frag2_subst = null;
		// The original lists are restored at the end, because the loops overwrite the fields.
		int[] frag1atoms_0 = frag1atoms; // the non-substituted info only for displays
		int[] frag2atoms_0 = frag2atoms;
		// Keeps a pristine frag2 set, since substitutions modify coords2 and each frag1
		// alternative must start from the same data.
		double[][][] coords2_0 = copyCoords(coords2);

		Vector<double[][]> vec = new Vector<double[][]>();
		Printouts.place3DApplet("Frag1 before FindSubstitutions (anchors/commons)", m
				.getOriginalMolCopy(), frag1atoms, anchors1, fuseatoms, coords1, anchors1);
		FindSubstitutions fs1 = new FindSubstitutions(m.getOriginalMolCopy(), frag1atoms, fuseatoms,
				anchors1, coords1);
		if (dfp != null) {
			dfp.println("findTopologyOKFrags.dummyMode: " + fs1.dummyMode);
			if (!fs1.dummyMode)
				dfp.println("findTopologyOKFrags.centers.length: " + fs1.centers.length);
		}

		//iterate for the different substitution alternatives
		while (fs1.hasNext()) {
			FindSubstitutions.SubstFrag sf1 = (FindSubstitutions.SubstFrag) fs1.next();
			frag1atoms = sf1.frag1Atoms;
			coords1 = sf1.frag1Coords;
			int[] inverse1 = inverseIndeces(ctab.length, frag1atoms);
			// Resets frag2 to its original atoms and coordinates before searching its alternatives
			// against this frag1 alternative.
			frag2atoms = frag2atoms_0.clone();
			coords2 = copyCoords(coords2_0);

			Printouts.place3DApplet("Frag2 before FindSubstitutions (anchors/commons)", m
					.getOriginalMolCopy(), frag2atoms, anchors2, fuseatoms, coords2, anchors2);
			FindSubstitutions fs2 = new FindSubstitutions(m.getOriginalMolCopy(), frag2atoms, frag1atoms,
					fuseatoms, anchors2, coords2, coords1);
			//the substitution alternatives for frag2:
			while (fs2.hasNext()) {
				FindSubstitutions.SubstFrag sf2 = (FindSubstitutions.SubstFrag) fs2.next();
				// sf2's frag2 members feed the frag1 fields and its frag1 members the frag2
				// fields.
				frag1atoms = sf2.frag2Atoms;
				coords1 = sf2.frag2Coords;
				frag2atoms = sf2.frag1Atoms;
				coords2 = sf2.frag1Coords;

				Printouts.place3DApplet("Frag1 FindSubstitutions (anchors/commons)", m
						.getOriginalMolCopy(), frag1atoms, anchors1, fuseatoms, coords1, anchors1);
				Printouts.place3DApplet("Frag2 FindSubstitutions (anchors/commons)", m
						.getOriginalMolCopy(), frag2atoms, anchors2, fuseatoms, coords2, anchors2);
				int[] inverse2 = inverseIndeces(ctab.length, frag2atoms);
				int i, j;
				//fill frag1_subst from anchors1:
				if (anchors1 != null) {
					frag1_subst = substIndeces(ctab, frag1atoms, inverse1, anchors1);
					fillRestSubst(frag1_subst, frag1atoms, inverse2);

					//frag1_subst[i][0,1] are the indeces of frag1, to be substituted
					//frag1_subst[i][2,3] are the indeces of frag2, from which the substituent will be copied
					if (dfp != null) {
						dfp.Tstart();
						dfp.Trow();
						dfp.TprintBC("Subst#");
						for (j = 0; j < 4; j++)
							dfp.TprintBC("" + j);
						for (i = 0; i < frag1_subst.length; i++) {
							dfp.Trow();
							dfp.TprintBC("" + i);
							for (j = 0; j < 4; j++)
								dfp.Tprint("" + frag1_subst[i][j]);
						}
						dfp.Tstop();
						Printouts.place3DApplet("frag1 before subst", m.getOriginalMolCopy(), frag1atoms,
								coords1);
					}
					// Substituent coordinates come only from the first frag2 conformer,
					// coords2[0].
					FuseFragments.doSubstitutions(coords1, coords2[0], frag1_subst);
					if (dfp != null)
						Printouts.place3DApplet("frag1 after subst", m.getOriginalMolCopy(), frag1atoms,
								coords1);
				}

				if (anchors2 != null) {
					frag2_subst = substIndeces(ctab, frag2atoms, inverse2, anchors2);
					fillRestSubst(frag2_subst, frag2atoms, inverse1);
					if (dfp != null) {
						dfp.Tstart();
						dfp.Trow();
						dfp.TprintBC("Subst2#");
						for (j = 0; j < 4; j++)
							dfp.TprintBC("" + j);
						for (i = 0; i < frag2_subst.length; i++) {
							dfp.Trow();
							dfp.TprintBC("" + i);
							for (j = 0; j < 4; j++)
								dfp.Tprint("" + frag2_subst[i][j]);
						}
						dfp.Tstop();
						Printouts.place3DApplet("frag2 before subst", m.getOriginalMolCopy(), frag2atoms,
								coords2);
					}
					//substitute out in coords2
					FuseFragments.doSubstitutions(coords2, coords1[0], frag2_subst);
					if (dfp != null)
						Printouts.place3DApplet("frag2 after subst", m.getOriginalMolCopy(), frag2atoms,
								coords2);
				}

				//the common atoms: fuse atoms and the anchors of both fragments
				int[][] common = new int[2][0];
				for (i = 0; i < common[0].length; i++)
					common[0][i] = common[1][i] = -1;
				int counter = 0;
				// Matched positions are gathered from fuse atoms, then from the anchors of each
				// fragment.
				counter = fillCommon(counter, fuseatoms, inverse1, inverse2, common);
				if (dfp != null) {
					dfp.println("common #1:");
					dfp.printVector(common[0]);
					dfp.printVector(common[1]);
				}
				if (anchors1 != null) {
					counter = fillCommon(counter, anchors1, inverse1, inverse2, common);
					if (dfp != null) {
						dfp.println("common #2:");
						dfp.printVector(common[0]);
						dfp.printVector(common[1]);
					}
				}
				if (anchors2 != null) {
					counter = fillCommon(counter, anchors2, inverse1, inverse2, common);
					if (dfp != null) {
						dfp.println("common #3:");
						dfp.printVector(common[0]);
						dfp.printVector(common[1]);
					}
				}

				int len = counter;
				// Each fused conformer is expected to list frag1's atoms first, then frag2's atoms
				// outside common, which is the layout the indexing below assumes.
				double[][][] p = FuseFragments.simpleFit(coords1, coords2, common, multiFit);
				if (dfp != null) {
					Printouts.place3DApplet("frag1 after qFit", m.getOriginalMolCopy(), frag1atoms, coords1,
							anchors1);
					Printouts.place3DApplet("frag2 after qFit", m.getOriginalMolCopy(), frag2atoms, coords2,
							anchors2);
				}

				// create the "MIXED" indexing
				//frag2
				int[] onlyInFrag2Inv = new int[frag2atoms.length];
				BitSet inCommon2 = new BitSet(frag2atoms.length);
				for (j = 0; j < common[1].length; j++)
					inCommon2.set(common[1][j]);
				int nInFrag2 = 0;
				for (i = 0; i < onlyInFrag2Inv.length; i++) {
					onlyInFrag2Inv[i] = -1;
					if (!inCommon2.get(i)) {
						onlyInFrag2Inv[i] = nInFrag2 + frag1atoms.length;
						nInFrag2++;
					}
				}

				int[] mixInd = new int[resatoms.length];
				// Maps each result atom to its row in the fitted conformer: its frag1 position if
				// present, otherwise its frag2-only number.
				for (i = 0; i < resatoms.length; i++) {
					if (inverse1[resatoms[i]] != -1)
						mixInd[i] = inverse1[resatoms[i]];
					else
						mixInd[i] = onlyInFrag2Inv[inverse2[resatoms[i]]];
				}
				if (dfp != null) {
					dfp.println("fuseAtoms");
					dfp.printVector(fuseatoms);
					dfp.println("frag1:");
					dfp.printVector(frag1atoms);
					dfp.println("frag1 inverse:");
					dfp.printVector(inverse1);
					dfp.println("anchors1:");
					dfp.printVector(anchors1);
					dfp.println("frag1 common:");
					dfp.printVector(common[0]);
					dfp.println("frag2:");
					dfp.printVector(frag2atoms);
					dfp.println("frag2 inverse:");
					dfp.printVector(inverse2);
					dfp.println("anchors2:");
					dfp.printVector(anchors2);
					dfp.println("frag2 common:");
					dfp.printVector(common[1]);
					dfp.println("result:");
					dfp.printVector(resatoms);
					dfp.println("tmpInd:");
					dfp.printVector(onlyInFrag2Inv);
					dfp.println("resInd:");
					dfp.printVector(mixInd);
				}
				//mixInd is the mixed indexing
				if (p[0].length != resatoms.length)
					System.err
							.println("Consistency error in FragFragFuser:" + p[0].length + "!=" + resatoms.length);
				for (i = 0; i < p.length; i++) {
					// Rows of p are referenced, not copied, into the reordered conformer.
					double[][] newCoord = new double[p[0].length][];
					for (j = 0; j < resatoms.length; j++) {
						newCoord[j] = p[i][mixInd[j]];
					}
					vec.add(newCoord);
				}
			}
		}
		coords = new double[vec.size()][][];
		for (int i = 0; i < vec.size(); i++)
			coords[i] = vec.get(i);
		Printouts.place3DApplet("Fused results)", m.getOriginalMolCopy(), resatoms, anchors1, fuseatoms,
				coords, anchors2);
		// Restores the fields overwritten by the substitution loops.
		this.frag1atoms = frag1atoms_0;
		this.frag2atoms = frag2atoms_0;
		if (dfp != null)
			dfp.decLevel();
		return true;
	}

	public double[][][] getCoords() {
		return coords;
	}

	private static double[][][] copyCoords(double[][][] c) {
		// Builds a new outer array whose entries are U.clone copies of each conformer.
		double[][][] r = new double[c.length][][];
		for (int i = 0; i < c.length; i++)
			r[i] = U.clone(c[i]);
		return r;
	}

	/**
	 * Calculates the parity corresponding to the given four coordinates.
	 * Returns 0 when there is no definite parity,
	 * i.e. the vectors are too short, collinear or the coordinates are nearly planar.
	 */
	static int generalizedParity(double[] c0, double[] c1, double[] c2, double[] c3) {
		// Guards against a zero-length vector, which would make the normalization below divide by
		// zero.
		double eps = 0.000000000000001;
		double[] a = V.minus(c1, c0);
		double[] b = V.minus(c2, c0);
		double[] c = V.minus(c3, c0);
		//first check if the three vectors are on the plane.
		double na = Math.sqrt(V.dot(a));
		double nb = Math.sqrt(V.dot(b));
		double y = na * nb;
		if (y < eps)
			return 0;
		// |cos| above 0.9 means c1 and c2 lie within about 26° of one line from c0, too close to
		// fix a plane.
		if (Math.abs(V.dot(a, b) / y) > 0.9)
			return 0; //collinear

		//vector product of the normalized vectors
		double[] vp = V.vectProd(V.scale(a, 1.0 / na, a), V.scale(b, 1.0 / nb, b));
		//calc dot product for e,a,b
		double e = V.dot(vp, c);
		e /= Math.sqrt(V.dot(c)); //normalize
		double eabs = Math.abs(e);
		// Below 0.1 the normalized height is too small to assign a side.
		if (eabs < 0.1)
			return 0; //too close to the plane to assign a parity
		return (e > 0 ? +1 : -1);
	}

	/**
	 * True if the center has four neighbours and, for every ordering of them,
	 * generalizedParity(c,a,b,d) and generalizedParity(c,a,b,e) are opposite.
	 */
	static boolean usefulParity(FuseCoord fc, int center) {
		int[][] ctab = fc.m.getCtab();
		if (ctab[center].length != 4)
			return false;
		int[] arr;
		Permutations p = new Permutations(4);
		while (p.hasNext()) {
			arr = p.next();
			//map the permutation onto the neighbours of the center
			int i;
			// Turns permutation slots into the center's actual neighbour atom indices.
			for (i = 0; i < 4; i++)
				arr[i] = ctab[center][arr[i]];
			int tmp = generalizedParity(fc.coord[center], fc.coord[arr[0]], fc.coord[arr[1]], fc.coord[arr[2]])
					* generalizedParity(fc.coord[center], fc.coord[arr[0]], fc.coord[arr[1]], fc.coord[arr[3]]);
			if (tmp != -1)
				return false;
		}
		return true;
	}

	/**
	 * Looks for matched pairs where one side is a terminal hydrogen and the other a terminal heavy
	 * atom, counting each direction separately.
	 */
	private int[][] checkSingleAtomFuse() {
		Molecule[] m0 = new Molecule[2];
		m0[0] = frg1Mol;
		m0[1] = frg2Mol;
		int[][][] ctabs = new int[2][][];
		ctabs[0] = m0[0].getCtab();
		ctabs[1] = m0[1].getCtab();

		//look for a single terminal hydrogen matched to a terminal heavy atom, in either direction
		int i;
		int[][] retRight = null, retInv = null;
		int nRight = 0, nInv = 0;
		for (i = 0; i < matchList[0].length; i++) {
			MolAtom[] matchMAs = new MolAtom[2];
			matchMAs[0] = m0[0].getAtom(matchList[0][i]);
			matchMAs[1] = m0[1].getAtom(matchList[1][i]);
			if ((matchMAs[0].getAtno() == 1) && (ctabs[0][matchList[0][i]].length == 1))
				if ((matchMAs[1].getAtno() != 1) && (ctabs[1][matchList[1][i]].length == 1)) {
					retRight = new int[2][2]; //first element is the matched atom, second is its neighbour
					int g;
					for (g = 0; g < 2; g++) {
						retRight[g][0] = matchList[g][i];
						retRight[g][1] = ctabs[g][matchList[g][i]][0];
					}
					nRight++;
				}
			if ((matchMAs[1].getAtno() == 1) && (ctabs[1][matchList[1][i]].length == 1))
				if ((matchMAs[0].getAtno() != 1) && (ctabs[0][matchList[0][i]].length == 1)) {
					retInv = new int[2][2]; //first element is the matched atom, second is its neighbour
					int g;
					for (g = 0; g < 2; g++) {
						retInv[g][0] = matchList[g][i];
						retInv[g][1] = ctabs[g][matchList[g][i]][0];
					}
					nInv++;
				}
		}
		// A direction is used only if it occurs exactly once and the hydrogen side's fragment has
		// as many atoms as the result; the hydrogen-in-frag1 direction is tried first.
		if ((nRight == 1) && (frg1Mol.getAtomCount() == resMol.getAtomCount()))
			return retRight;
		else if ((nInv == 1) && (frg2Mol.getAtomCount() == resMol.getAtomCount()))
			return retInv;
		else
			return null;
	}

	/**
	 * Holds one candidate conformer with its molecule copy; nextFuse uses it for fragment and
	 * fused conformers alike.
	 */
	class FuseCoord {

		public Molecule m = null;

		public double[][] coord = null;

		/**
		 * Lower is better; nextFuse keeps the minimum in bestFit.
		 */
		public double fitQuality = 0;

		public double energy = 0;

		/**
		 * One entry per parity center: +1 or -1, or 0 when the parity is undefined or not useful.
		 */
		public int[] actualParities = null;
	}
}
