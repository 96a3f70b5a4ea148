/*
 * Stand-in for the browser's JavaScript bridge of applets (netscape.javascript.JSObject).
 * JDK 17's jdk.jsobject module has no getWindow(Applet); with javac --limit-modules java.se
 * this class is used instead. Outside a browser there is no window object: getWindow returns null.
 */
package netscape.javascript;

public abstract class JSObject {
    public static JSObject getWindow(java.applet.Applet applet) {
        return null;
    }

    public abstract Object eval(String s);
}
