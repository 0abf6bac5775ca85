package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

import com.ralnerex.messenger.AppMIDlet;

/**
 * Text messages (SMS) through the phone's own messaging application, started with an "sms:" URI.
 */
public final class SmsSupport {

    /** set once the platform has refused an "sms:" request */
    private static boolean unsupported;

    private SmsSupport() {
    }

    public static boolean isAvailable() {
        return !unsupported;
    }

    /**
     * Hands the message to the platform and reports to the navigator with a TabEvent from the
     * screen manager: id 99 when sent, 100 when the platform refused it; its data is the flag.
     */
    public static void send(final String number, final String text, final MainController screens, final Navigator navigator, final Integer flag) {
        boolean sent;
        try {
            AppMIDlet.getInstance().platformRequest("sms:" + number + "?body=" + encodeBody(text));
            sent = true;
        } catch (final ConnectionNotFoundException e) {
            unsupported = true;
            sent = false;
        }
        navigator.handleEvent(new TabEvent(screens, sent ? 99 : 100, flag));
    }

    /**
     * URL-encodes the text for the body of an "sms:" URI, a space as %20: a '+' there stays a plus.
     */
    private static String encodeBody(final String text) {
        final String encoded = NetUtil.urlEncode(text);
        final StringBuffer body = new StringBuffer();
        for (int i = 0; i < encoded.length(); i++) {
            final char c = encoded.charAt(i);
            if (c == '+') {
                body.append("%20");
            } else {
                body.append(c);
            }
        }
        return body.toString();
    }
}
