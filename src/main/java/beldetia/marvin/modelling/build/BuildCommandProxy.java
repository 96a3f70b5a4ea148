/*
 * Supplies conformers for a fragment by reusing those built by a wrapped command. A call asks the
 * wrapped command for more only once all of its current conformers have been passed on. The new
 * ones are then copied into this fragment's atom order and registered with their energies. The
 * atom mapping comes from a 3D substructure search on the first copied conformer and is reused on
 * every later call.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.struc.Molecule;

public class BuildCommandProxy extends BuildCommand {
	private BuildCommand baseCommand = null;
	private BuildSequence.Build cmd = null;
	/**
	 * Only its length is used, as a check against the mapping and the fragment's atom count.
	 */
	private int[] permTable = null;
	/**
	 * Maps each atom index of the wrapped fragment to its index in this fragment; it stays null
	 * until the first conformer is copied.
	 */
	private int[] secondPerm = null;
	/**
	 * Number of wrapped conformers already registered here; the next call copies only those beyond
	 * it.
	 */
	int reportedConformerCount = 0;
	boolean hasDirectBuildChildFailed() {
		return baseCommand.hasDirectFragmentBuildChildFailed_0();
	}
	public BuildCommandProxy(
		BuildCommand parent, BuildCommand baseCommand_, BuildSequence.ProxyBuild c_
	) {
		super();
		baseCommand = baseCommand_;
		cmd = c_;
		permTable = c_.getAtomperm();
		setParentCommand(parent);
		addSubtree(baseCommand);
	}
	void initProgressMonitor() {
	}
	myMolecule getOrigMol() {
		return baseCommand.getOrigMol();
	}
	BuildSequence.Build getCommand() {
		return cmd;
	}
	/**
	 * Adds verbose logging around doInvokeBuild and passes its return code through unchanged.
	 */
	int invokeBuild(int conformer)
	throws CloneNotSupportedException {
		if (CleanArgs.verboseLevel>0)
			CleanArgs.verboseInc("Proxy invoked");
		int ris = doInvokeBuild(conformer);
		if (CleanArgs.verboseLevel>0)
			CleanArgs.verboseDec("Done:"+this.getStateString());
		return ris;
	}
	int doInvokeBuild(int conformer)
	throws CloneNotSupportedException {
		debugPrintout d = CleanArgs.getDebug();
		if (d!=null) d.printB("Proxy invokeBuild()");
		double[][][] base_conformers = 
			baseCommand.getCoordinates();
		int nConfBase = 0;
		if (base_conformers!=null)
			nConfBase = base_conformers.length;
		// With nothing new to copy, the wrapped command is asked to build. With 2 reported and 2
		// cached, base.build(conformer) gets the index unchanged. Any result other than 1 is
		// returned as it is.
		if (nConfBase<=reportedConformerCount ) {
			if (d!=null) d.printB("Invoke unerlying build");
			int ris = 
				baseCommand.build(conformer-nConfBase+reportedConformerCount);
			if (ris!=1)
				return ris;
		}
		double[][][] base_conformers0 = 
			base_conformers = baseCommand.getCoordinates();
		nConfBase = 0;
		if (base_conformers!=null)
			nConfBase = base_conformers.length;
		// If the wrapped build returned 1 but added no conformer, 2 is returned and nothing is
		// registered.
		if (nConfBase<=reportedConformerCount) {
			System.err.println("Warning! Inconsystent proxy build command.");
			return 2;
		}
		if (d!=null) 
			d.println("Report "+(nConfBase-reportedConformerCount)+
				" cached conformers");
		double[][][] data = new double [
			nConfBase-reportedConformerCount][][];
		double[] energyx = new double [
			nConfBase-reportedConformerCount
		];
		double[] energies0 = baseCommand.getEnergies();
		for (int i =0;i<data.length;i++) {
			// The wrapped fragment is matched against this one with exact matching and geometry
			// constraints enforced. A failed match ends the build with an
			// IndexOutOfBoundsException.
			if (secondPerm==null) {
				if (d!=null) 
					d.printBC("Generating second permutation");
				myMolecule bufMol = 
					this.baseCommand.getFragment().getFragMol();
				Molecule bufMolCopy = bufMol.getOriginalMolCopy();
				myMolecule fragMol = this.getFragment().getFragMol();
				Molecule fragMolCopy = fragMol.getOriginalMolCopy();
				double[][] qxc = base_conformers0[reportedConformerCount+i];
				Substructure3DSearch s3d = 
					new Substructure3DSearch();
				s3d.setMolecules(bufMolCopy,fragMolCopy);
				s3d.setQueryCoordinates(qxc);
				s3d.setIgnoreExactMatching(false);
				s3d.setIgnoreGeometryConstraints(false);
				boolean ok = s3d.findFirst();
				if (!ok) {
					if (d!=null) {
						d.printBC("Remap error");
						bufMol.place3DApplet("Basemol actual",qxc);
					} 
					System.err.println("Remap error 1.");
					throw new IndexOutOfBoundsException();
				}
				secondPerm = s3d.getResult();
				if (d!=null) {
					d.printBC("Geometry mapping was succesful.");
					bufMol.place3DApplet("Basemol actual",qxc);
					double[][] a = new double[this.secondPerm.length][];
					int k = 0;
					while (k<a.length) {
						a[k] = base_conformers0
							[reportedConformerCount+i][secondPerm[k]].clone();
						k++;
					}
					fragMol.place3DApplet("Permutated",a);
				}
			}
			data[i] = new double[permTable.length][];
			energyx[i] = energies0[reportedConformerCount+i];
			// Mapping, permTable and fragment must have the same atom count, or a
			// NullPointerException ends the build.
			if (this.secondPerm.length!=permTable.length ||
				permTable.length!=getFragment().getFragMol().getAtomCount()) {
				System.err.println("Consistency error in proxy");
				throw new NullPointerException();
			} else {
				// Row k of the wrapped conformer goes to row secondPerm[k]. Rows are cloned so the
				// registered data shares no arrays with the wrapped command.
				for (int k=0;k<secondPerm.length;k++) {
					data[i][secondPerm[k]] = 
						base_conformers
							[reportedConformerCount+i][k].clone();
				}
			}
		}
		registerCoordinates(data);
		this.registerEnergies(energyx);
		this.doSkipProxBlenEqCheck();
		// Every current wrapped conformer is now counted, so the next call first asks the wrapped
		// command for more.
		reportedConformerCount = nConfBase;
		return 1;
	}
}
