package beldetia.marvin.sketch.swing;

/**
 * Prints the molecule when run.
 */
class PrintThread extends Thread {

    private final SketchPanel panel;

    /**
     * Constructor for PrintThread. The thread calls panel.startPrint().
     * @param panel The SketchPanel
     */
    PrintThread(SketchPanel panel) {
        this.panel = panel;
    }

    /**
     * Printing runs on this thread, so the caller does not wait for it.
     */
    public void run() {
        panel.startPrint();
    }
}
