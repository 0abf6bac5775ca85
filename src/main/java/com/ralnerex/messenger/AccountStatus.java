package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A presence: its code on the wire, its icon and its localized label. There is one object per
 * presence, so presences compare with ==.
 */
public final class AccountStatus {

    private static final Vector choices = new Vector();
    private static final Vector known = new Vector();

    public static final AccountStatus ONLINE = new AccountStatus("NLN", "status_normal", "%TXT_ONLINE%", true);
    public static final AccountStatus BUSY = new AccountStatus("BSY", "status_busy", "%TXT_BUSY%", true);
    public static final AccountStatus IDLE = new AccountStatus("IDL", "status_away", "%TXT_AWAY%", true);
    public static final AccountStatus INVISIBLE = new AccountStatus("HDN", "status_invisible", "%TXT_INVISIBLE%", true);
    public static final AccountStatus OFFLINE = new AccountStatus("FLN", "status_offline", "%TXT_OFFLINE%", true);
    /** Idle while busy: an IDL presence that comes with bi="true". */
    public static final AccountStatus IDLE_BI = new AccountStatus("IDL", "status_busy", "%TXT_AWAY%", false);
    public static final AccountStatus UNAVAILABLE = new AccountStatus("NA", "status_offline", "%TXT_UNAVAILABLE%", false);
    public static final AccountStatus UNKNOWN = new AccountStatus("UNK", "status_offline", "%TXT_UNKNOWN%", false);

    /** The presence a session starts with and the status choice preselects. */
    public static final AccountStatus DEFAULT = ONLINE;

    private final String code;
    private final String iconName;
    private final String labelKey;

    private AccountStatus(String code, String iconName, String labelKey, boolean choice) {
        this.code = code;
        this.iconName = iconName;
        this.labelKey = labelKey;
        if (choice) {
            choices.addElement(this);
        }
        // only the first presence of a code is parsed from it (IDLE, not IDLE_BI)
        if (parse(code) == UNKNOWN) {
            known.addElement(this);
        }
    }

    /**
     * The presences a user can choose, and OFFLINE.
     */
    public static Enumeration all() {
        return choices.elements();
    }

    /**
     * @param index position in the status choice, which is all() without OFFLINE
     */
    public static AccountStatus fromIndex(int index) {
        for (int i = 0; i < choices.size(); i++) {
            AccountStatus s = (AccountStatus) choices.elementAt(i);
            if (s != OFFLINE && index-- == 0) {
                return s;
            }
        }
        return DEFAULT;
    }

    /**
     * The presence with this code; UNKNOWN for any other code.
     */
    public static AccountStatus parse(String code) {
        for (int i = 0; i < known.size(); i++) {
            AccountStatus s = (AccountStatus) known.elementAt(i);
            if (s.code.equals(code)) {
                return s;
            }
        }
        return UNKNOWN;
    }

    public final String getCode() {
        return code;
    }

    public final String getIconName() {
        return iconName;
    }

    public final String getLabel() {
        return ThemeManager.getInstance().getText(labelKey);
    }
}
