package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ThemeManager;

/**
 * The server addresses. Each value is read from the MIDlet's application property (JAD) or, where
 * that is absent, from the setting of the same meaning in settings.xml: host (Server-Host /
 * server), socket port (Server-Socket-Port / socketport), HTTP port (Server-Http-Port / httpport).
 * The connection suffix (urlsuffix) and banner flag (banners) of HttpHelper come from the settings.
 */
public final class ServerConfig {
    private static ServerConfig instance;
    private final String host;
    private final String socketPort;
    private final String httpPort;

    private ServerConfig() {
        this.host = read("Server-Host", "server");
        this.socketPort = read("Server-Socket-Port", "socketport");
        this.httpPort = read("Server-Http-Port", "httpport");
        String suffix = ThemeManager.getInstance().getSetting("urlsuffix");
        String banners = ThemeManager.getInstance().getSetting("banners");
        HttpHelper.properties = new String[] {suffix == null ? "" : suffix, banners == null ? "0" : banners};
    }

    public static synchronized ServerConfig getInstance() {
        if (instance == null) {
            instance = new ServerConfig();
        }
        return instance;
    }

    private static String read(String property, String setting) {
        String value = AppMIDlet.getInstance().getAppProperty(property);
        if (value == null || value.trim().length() == 0) {
            value = ThemeManager.getInstance().getSetting(setting);
        }
        return value == null ? null : value.trim();
    }

    /**
     * host:port of the socket listener, or host:port/check, the address of the HTTP check.
     */
    public String getDomainAddress(boolean socket) {
        if (socket) {
            return new StringBuffer().append(this.host).append(':').append(this.socketPort).toString();
        }
        return new StringBuffer().append(this.host).append(':').append(this.httpPort).append("/check").toString();
    }

    /**
     * http://host:port, the root of the files the server serves.
     */
    public String getBaseUrl() {
        return new StringBuffer().append("http://").append(this.host).append(':').append(this.httpPort).toString();
    }
}
