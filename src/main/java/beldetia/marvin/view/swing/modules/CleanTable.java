package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;

/**
 * Cleans every cell of a viewer table in 2D or 3D on a thread of its own, under a progress
 * dialog that can cancel it. Callback argument: {ViewPanel, Integer dimension}.
 */
public class CleanTable implements CallbackIface, Runnable {
    private ViewPanel viewPanel;
    private int dim;

    public Object callback(String name, Object arg) {
        Object[] args = (Object[]) arg;
        viewPanel = (ViewPanel) args[0];
        dim = ((Integer) args[1]).intValue();
        new Thread(this, "CleanTable").start();
        return null;
    }

    public void run() {
        int n = viewPanel.getMolCount();
        MDialogProgressMonitor mon = new MDialogProgressMonitor(viewPanel, "Cleaning...", 2);
        mon.initProgressMonitor(null, 0, n);
        viewPanel.beginHourglass();
        try {
            for (int i = 0; i < n && !mon.isCanceled(); i++) {
                mon.setProgressValue(i);
                if (!viewPanel.clean0(i, dim, false, mon.getChild())) {
                    break;
                }
            }
        } catch (RuntimeException e) {
            viewPanel.error("Error in module Clean" + dim + "D", e);
        } finally {
            mon.setProgressValue(n);
            viewPanel.endHourglass();
            viewPanel.repaint();
        }
    }
}
