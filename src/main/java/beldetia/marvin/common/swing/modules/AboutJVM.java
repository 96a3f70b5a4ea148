/*
 * Builds a plain-text report of eight system properties and the runtime's memory figures, then
 * shows it read-only in an information dialog over the component passed with the "show" callback.
 * Other callback names do nothing, and every call returns null.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.util.CallbackIface;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/** Shows the Java runtime, its memory and the operating system. Callback: "show" (parent). */
public class AboutJVM implements CallbackIface {
    private static final String[] PROPS = {
        "java.version", "java.vendor", "java.vm.name", "java.vm.version", "java.home",
        "os.name", "os.version", "os.arch"
    };

    public Object callback(String name, Object arg) {
        if (name.equals("show")) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < PROPS.length; i++) {
                String v;
                try {
                    // A security manager may refuse to let a property be read, so that line shows
                    // "?" and the rest of the report still builds.
                    v = System.getProperty(PROPS[i]);
                } catch (SecurityException e) {
                    v = "?";
                }
                sb.append(PROPS[i]).append(": ").append(v).append('\n');
            }
            Runtime rt = Runtime.getRuntime();
            // Shifting right by 20 divides the byte count by 1,048,576 and drops the remainder, so
            // 1,572,864 free bytes print as 1.
            sb.append("memory (free/total/max): ").append(rt.freeMemory() >> 20).append(" / ")
              .append(rt.totalMemory() >> 20).append(" / ").append(rt.maxMemory() >> 20)
              .append(" MB");
            JTextArea ta = new JTextArea(sb.toString());
            ta.setEditable(false);
            JOptionPane.showMessageDialog((Component) arg, ta, "About Java",
                                          JOptionPane.INFORMATION_MESSAGE);
        }
        return null;
    }
}
