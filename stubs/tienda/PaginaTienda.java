// Stand-in for the app store's details page (no store is reached here). An https handler that
// answers https://play.google.com/store/apps/details?id=<app id> with an HTML page carrying the
// version published for that id with publica(), and fails with an IOException for an id with
// nothing published and for any other address. instala() puts it in place once per JVM; the
// versions live in system properties so that every class loader sees the same ones.
package tienda;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;

public class PaginaTienda extends URLStreamHandler implements URLStreamHandlerFactory {

    private static final String PREFIJO = "tienda.version.";

    public static void instala() {
        try {
            URL.setURLStreamHandlerFactory(new PaginaTienda());
        } catch (Error yaInstalada) {
            // another class loader of this JVM put it in place already
        }
    }

    public static void publica(String appId, String version) {
        if (version == null) {
            System.clearProperty(PREFIJO + appId);
        } else {
            System.setProperty(PREFIJO + appId, version);
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        // Once installed, every https address in the JVM comes here and all but a published
        // details page fail.
        return "https".equals(protocol) ? this : null;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        String query = url.getQuery();
        String version = null;
        if ("play.google.com".equals(url.getHost()) && "/store/apps/details".equals(url.getPath())
                && query != null && query.startsWith("id=")) {
            version = System.getProperty(PREFIJO + query.substring(3));
        }
        if (version == null) {
            throw new IOException("Sin página para " + url);
        }
        final byte[] html = ("<html><body><div itemprop=\"softwareVersion\"> " + version
                + " </div></body></html>").getBytes(StandardCharsets.UTF_8);
        return new URLConnection(url) {
            @Override
            public void connect() {}

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(html);
            }
        };
    }
}
