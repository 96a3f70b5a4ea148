/*
 * Tracks a task on one or more levels and shows a Swing dialog with one labelled bar per level
 * once the task looks slow. The root monitor owns the settings, timing, dialog and cancel flag,
 * and a chain of child monitors, one per depth, shares the root's Level array. Each monitor writes
 * only its own level. Only depth 0 decides when the dialog opens and closes. Opening, refreshing
 * and closing are queued on the event thread, and the dialog field is guarded by the root's lock.
 * Call initProgressMonitor at depth 0 first, since it resets the start time and the cancel flag.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.util.MProgressMonitor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * A progress monitor that pops up a dialog with progress bars and a Cancel button when a task
 * takes long. Like {@link javax.swing.ProgressMonitor}, it decides after
 * {@link #setMillisToDecideToPopup} milliseconds whether the task will take longer than
 * {@link #setMillisToPopup} milliseconds, and closes the dialog when the value reaches the
 * maximum. A monitor of several levels has one bar per level; {@link #getChild} gives the
 * monitor of the next level.
 */
public class MDialogProgressMonitor implements MProgressMonitor {
    private final Component parent;
    private final String title;
    /**
     * Shared by every monitor in the chain, indexed by depth.
     */
    private final Level[] levels;
    private final MDialogProgressMonitor child;
    /**
     * The root is the only place where the dialog, timing, cancel flag and popup settings are
     * stored; for the root this field is the monitor itself.
     */
    private final MDialogProgressMonitor root;
    private final int depth;

    private boolean modal;
    private int millisToDecideToPopup = 500;
    private int millisToPopup = 2000;
    private volatile boolean canceled;
    private JDialog dialog;
    private long startTime;

    /** The state of one progress bar. */
    private static class Level {
        String note = "";
        int min, max = 100, value;
        JLabel label;
        JProgressBar bar;
    }

    public MDialogProgressMonitor(Component parent, String title) {
        this(parent, title, 1);
    }

    /**
     * @param parent the component the dialog belongs to, may be null
     * @param levels number of progress bars (nested tasks)
     */
    public MDialogProgressMonitor(Component parent, String title, int levels) {
        this.parent = parent;
        this.title = title;
        this.root = this;
        this.depth = 0;
        // A levels count of zero or less still gives one bar.
        this.levels = new Level[Math.max(1, levels)];
        for (int i = 0; i < this.levels.length; i++) {
            this.levels[i] = new Level();
        }
        // Builds the chain recursively; for 3 levels the depths are 0, 1 and 2, and the deepest
        // monitor's child is null.
        this.child = (this.levels.length > 1) ? new MDialogProgressMonitor(this, 1) : null;
    }

    private MDialogProgressMonitor(MDialogProgressMonitor root, int depth) {
        this.parent = null;
        this.title = null;
        this.root = root;
        this.depth = depth;
        this.levels = root.levels;
        // The parent and title stay null here, because only the root's values are used when the
        // dialog is built.
        this.child = (depth + 1 < levels.length) ? new MDialogProgressMonitor(root, depth + 1) : null;
    }

    public void setModal(boolean modal) {
        root.modal = modal;
    }

    public void setMillisToDecideToPopup(int ms) {
        root.millisToDecideToPopup = ms;
    }

    public void setMillisToPopup(int ms) {
        root.millisToPopup = ms;
    }

    public void initProgressMonitor(String note, int min, int max) {
        Level l = levels[depth];
        // Locks the root, the same lock open and close take on the dialog field.
        synchronized (root) {
            l.note = (note != null) ? note : "";
            l.min = min;
            l.max = max;
            l.value = min;
            // Only a top-level init restarts the timer and clears the cancel flag; nested inits
            // keep them.
            if (depth == 0) {
                root.startTime = System.currentTimeMillis();
                root.canceled = false;
            }
        }
        root.update();
    }

    public void setMaximum(int max) {
        levels[depth].max = max;
        root.update();
    }

    public void setProgressValue(int value) {
        Level l = levels[depth];
        l.value = value;
        // Reaching the maximum at depth 0 closes the dialog. Deeper levels never close it.
        if (depth == 0 && value >= l.max) {
            root.close();
            return;
        }
        if (root.dialog == null && depth == 0) {
            long t = System.currentTimeMillis() - root.startTime;
            int done = value - l.min;
            // The popup decision waits for millisToDecideToPopup and for some progress, so done is
            // never zero below. While no dialog exists, the check repeats on every later call.
            if (t >= root.millisToDecideToPopup && done > 0) {
                // A linear estimate of the total time: 600 ms for 10 of 100 units gives 600 * 100
                // / 10 = 6000 ms. That is at least the default 2000, so the dialog opens.
                long predicted = t * (l.max - l.min) / done;
                if (predicted >= root.millisToPopup) {
                    root.open();
                }
            }
        }
        root.update();
    }

    public boolean isCanceled() {
        return root.canceled;
    }

    public MProgressMonitor getChild() {
        return child;
    }

    /** Shows the dialog on the event thread. */
    private void open() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                synchronized (MDialogProgressMonitor.this) {
                    // Drops a second queued open and any open after a cancel.
                    if (dialog != null || canceled) {
                        return;
                    }
                    dialog = createDialog();
                }
                updateComponents();
                // Runs outside the lock, so a modal dialog that blocks here does not hold it.
                dialog.setVisible(true); // blocks here if modal
            }
        });
    }

    private JDialog createDialog() {
        Window owner = (parent == null) ? null
            : (parent instanceof Window) ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        final JDialog d = new JDialog(owner, title);
        d.setModal(modal);
        // The window's close button goes through windowClosing, so it cancels like the button
        // does.
        d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        JPanel p = new JPanel(new GridLayout(0, 1, 4, 4));
        p.setBorder(new EmptyBorder(10, 10, 10, 10));
        for (int i = 0; i < levels.length; i++) {
            levels[i].label = new JLabel(" ");
            levels[i].bar = new JProgressBar();
            p.add(levels[i].label);
            p.add(levels[i].bar);
        }
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        d.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        JPanel bp = new JPanel();
        bp.add(cancel);
        d.getContentPane().add(p, BorderLayout.CENTER);
        d.getContentPane().add(bp, BorderLayout.SOUTH);
        d.pack();
        // Keeps the dialog at least 320 pixels wide.
        d.setSize(Math.max(d.getWidth(), 320), d.getHeight());
        d.setLocationRelativeTo(owner);
        return d;
    }

    private void cancel() {
        // The flag is volatile, so a worker thread polling isCanceled sees it.
        canceled = true;
        close();
    }

    /** Refreshes the bars on the event thread if the dialog is shown. */
    private void update() {
        // Nothing is queued before the dialog exists; open fills in the current values itself when
        // it creates the dialog.
        if (dialog != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateComponents();
                }
            });
        }
    }

    private void updateComponents() {
        for (int i = 0; i < levels.length; i++) {
            Level l = levels[i];
            // Bars stay null until createDialog has run.
            if (l.bar != null) {
                l.label.setText(l.note.length() > 0 ? l.note : " ");
                l.bar.setMinimum(l.min);
                l.bar.setMaximum(l.max);
                l.bar.setValue(l.value);
            }
        }
    }

    private void close() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JDialog d;
                // Takes the dialog and clears the field under the lock, then disposes it outside.
                // A second queued close then finds null and does nothing.
                synchronized (MDialogProgressMonitor.this) {
                    d = dialog;
                    dialog = null;
                }
                if (d != null) {
                    d.setVisible(false);
                    d.dispose();
                }
            }
        });
    }
}
