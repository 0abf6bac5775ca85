package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Prepares the URLs and HTTP requests the client opens. properties[0] is a suffix appended to
 * every URL (connection parameters of the device, "" for none), properties[1] is "1" when banners
 * are shown; ServerConfig fills both from the settings.
 */
public final class HttpHelper {
    public static String[] properties = {"", "0"};

    private HttpHelper() {
    }

    public static String prepareUrl(String url) {
        return new StringBuffer().append(url).append(properties[0]).toString();
    }

    public static void addHeaders(HttpConnection connection) throws IOException {
        String platform = System.getProperty("microedition.platform");
        connection.setRequestProperty("User-Agent", new StringBuffer().append(platform == null ? "J2ME" : platform).append(" Profile/MIDP-2.0 Configuration/CLDC-1.1").toString());
        connection.setRequestProperty("Accept", "*/*");
    }
}
