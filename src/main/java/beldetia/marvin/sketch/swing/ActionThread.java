package beldetia.marvin.sketch.swing;

/**
 * Runs a scripting action.
 */
class ActionThread extends Thread {
    private final String action;
    private final SketchPanel panel;
    
    /**
     * Constructor for ActionThread. Calls panel.js("action").
     * @param panel The SketchPanel
     * @param action The action to be executed.
     */
    ActionThread(SketchPanel panel, String action) {
        this.panel = panel;
        this.action = action;
    }
    
    /**
     * The action runs on this thread; the caller returns before it finishes.
     */
    public void run() {
        panel.js(action);
    }
}
