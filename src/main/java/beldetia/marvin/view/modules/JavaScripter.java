package beldetia.marvin.view.modules;

import beldetia.marvin.util.MarvinModule;

import java.applet.Applet;

/**
 * Runs the JavaScript of "js:" actions in the web page of the applet, through the browser's
 * JavaScript bridge (netscape.javascript.JSObject, looked up at run time, since runtimes without
 * a browser lack it). modfunc: the Applet first, then the "js:" strings; a failure is returned.
 */
public class JavaScripter extends MarvinModule {
    private Applet applet;

    public Object modfunc(Object arg) {
        if (arg instanceof Applet) {
            applet = (Applet) arg;
            return null;
        }
        String js = (String) arg;
        if (js.startsWith("js:")) {
            js = js.substring(3);
        }
        try {
            Class c = Class.forName("netscape.javascript.JSObject");
            Object win = c.getMethod("getWindow", new Class[] {Applet.class})
                          .invoke(null, new Object[] {applet});
            if (win == null) {
                throw new IllegalStateException("no JavaScript window");
            }
            return c.getMethod("eval", new Class[] {String.class}).invoke(win, new Object[] {js});
        } catch (Exception e) {
            System.err.println("Cannot run JavaScript \"" + js + "\": " + e);
            return e;
        }
    }
}
