/*
 * Runs NamingCentral on a worker thread so that a caller can limit the time spent naming. getName
 * starts the thread and waits up to the timeout. It then rethrows whatever run stored in the error
 * or runtimeException field, or returns computedName; join makes the worker's writes visible to
 * the waiting thread. A timeout of 0 skips the thread and names the molecule in the caller.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;

class IUPACNamerThread extends Thread {
    Molecule molecule;
    IUPACNamer.Error error;
    RuntimeException runtimeException;
    String computedName;

    static String generateName(Molecule mol, int timeout, boolean throwErrors) throws IUPACNamer.Error {
        if (throwErrors) return getName(mol, timeout);
        else return getNameNoThrow(mol, timeout);
    }

    /**
     * Naming errors, timeouts included, become NO NAME followed by the molecule's SMILES; runtime
     * exceptions still propagate.
     */
    private static String getNameNoThrow(Molecule mol, int timeout) {
        try {
            return getName(mol, timeout);
        } catch (IUPACNamer.Error e) {
            String smiles = mol.toFormat("smiles");
            return "NO NAME: " + smiles;
        }
    }

    static String getName(Molecule mol, int timeout) throws IUPACNamer.Error {
        if (timeout == 0) { // no timeout: run in the calling thread
            return new NamingCentral().getName(mol);
        }
        try {
            IUPACNamerThread thread = new IUPACNamerThread(mol);
            thread.start();
            // The timeout is in seconds; 60 waits 60000 ms.
            thread.join(timeout * 1000);
            if (thread.isAlive()) {
                // A thread still alive after the wait is stopped, and the caller gets a
                // TimeoutError.
                thread.stop();
                throw new IUPACNamer.TimeoutError(timeout);
            }
            if (thread.error != null) {
                throw thread.error;
            }
            if (thread.runtimeException != null) {
                throw thread.runtimeException;
            }
            // A throwable from run that is neither IUPACNamer.Error nor RuntimeException
            // is wrapped in an IUPACNamer.Error by run and rethrown above.
            return thread.computedName;
        } catch (InterruptedException e) {
            // Reached when the waiting thread is interrupted during join.
            throw new IUPACNamer.Error("Name generation interrupted", e);
        }
    }

    IUPACNamerThread(Molecule molecule) {
        this.molecule = molecule;
    }

    public void run() {
        try {
            computedName = new NamingCentral().getName(molecule);
        } catch (IUPACNamer.Error e) {
            error = e;
        } catch (RuntimeException e) {
            runtimeException = e;
        } catch (Throwable t) {
            // Anything else, such as a java.lang.Error, is wrapped so that getName rethrows it as
            // IUPACNamer.Error.
            error = new IUPACNamer.Error("Name generation failed", t);
        }
    }
}
