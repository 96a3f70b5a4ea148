/*
 * Hands a URL to java.awt.Desktop, choosing the mail client for mailto: and the browser otherwise.
 */
package beldetia.edu.stanford.ejalbert;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/**
 * Opens a URL (web page or mailto:) with the desktop's default program.
 */
public class BrowserLauncher {

    public static void openURL(String url) throws IOException {
        if (!Desktop.isDesktopSupported())
            throw new IOException("No desktop browser or mail program available to open " + url);
        // A malformed URL throws an unchecked IllegalArgumentException here, not IOException.
        URI uri = URI.create(url);
        Desktop d = Desktop.getDesktop();
        // The scheme match ignores case, and a URI without a scheme is browsed.
        if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("mailto"))
            d.mail(uri);
        else
            d.browse(uri);
    }
}
