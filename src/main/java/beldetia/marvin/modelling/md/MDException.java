package beldetia.marvin.modelling.md;

/** Failure of the molecular dynamics code (bad input, force field or integrator errors). */
public class MDException extends Exception {
    public MDException(String message) {
        super(message);
    }
}
