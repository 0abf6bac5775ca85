/*
 * Holds the user's preferences, stores them as XML under the record "settings16", and mirrors them
 * into the controls of the TabBar held by screens[2]. load first sets defaults, then, when a
 * record exists, overrides them and rebuilds the account and quick texts, and finally pushes the
 * values into the controls, the device and the contact list. save rebuilds the whole tree, taking
 * sound, vibra and showdp from the controls and the rest from fields. reset restores defaults in
 * memory only. The "quicktexts" panel must exist in the app's screens before initQuickTexts runs
 * from load or reset.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import unnamed.CheckBox;
import unnamed.ChoiceField;
import unnamed.FileBrowser;
import unnamed.ScreenSlot;
import unnamed.QuickTextItem;
import unnamed.SliderItem;
import unnamed.Storage;
import unnamed.StyledItem;
import unnamed.TabBar;
import unnamed.XmlElement;
import unnamed.XmlParser;

public final class Settings {
    private MessengerApp app;
    private ScreenSlot[] screens;

    /**
     * Stored as "connectiontested"; markConnectionTested is its only setter and reset clears it.
     */
    private boolean connectionTested = false;
    /**
     * Colour-set index handed to ThemeManager.setColorSet and to the customColor choice field on
     * load; reset leaves it unchanged.
     */
    private int customColor;
    /**
     * contactSort and nameShow are choice indices shown in the sortby and showby fields and passed
     * to the contacts view; setListOptions changes them without saving.
     */
    private int contactSort;
    private int nameShow;
    private int leftKey;
    private int rightKey;
    private int buildNr;
    /**
     * Scale on which 10 is full volume; a missing stored value gives 10.
     */
    private int soundVolume;
    private boolean vibraOn = false;
    private boolean hideOffline = false;
    private boolean directTextInput = false;

    private boolean showDyk = true;
    private boolean showRecentChats = true;
    private boolean blockSpimMsgs = true;
    private boolean showSlw = true;
    /**
     * Never stored; load reads it from the theme setting "lifestream" each time, and reset keeps
     * it.
     */
    private boolean lifestream = false;
    private boolean showDp = false;
    private String language;
    private boolean profileLangSaved = false;
    /**
     * Null when no id is known; an empty stored value is read back as null.
     */
    private String uuid;
    private String explorerPath;
    /**
     * Pack names as Strings; addEmoPack keeps them free of duplicates.
     */
    private Vector emoPacks = new Vector();
    /**
     * Six slots; a null or empty slot shows the localized default text instead.
     */
    private String[] quickTexts = new String[6];

    public Settings(MessengerApp app, ScreenSlot[] screens) {
        this.app = app;
        this.screens = screens;
    }

    /**
     * True only for the ten codes listed; a null language matches none and gives false. load hands
     * the answer to ThemeManager.loadMetrics, and isDirectTextInputAllowed requires it.
     */
    public final boolean isLanguageSupported() {
        if (!("en_GB".equals(language) || "da_DK".equals(language)
                || "de_DE".equals(language) || "es_ES".equals(language) || "et_EE".equals(language) || "fr_FR".equals(language) || "it_IT".equals(language)
                || "nl_NL".equals(language) || "pt_PT".equals(language) || "pt_BR".equals(language))) {
            return false;
        }
        return true;
    }

    public final void save() {
        final XmlElement root = new XmlElement("settings", null, null);

        // account
        final Account account = app.getAccount();
        // Without an account no account element is written, and a later load then sets the app's
        // account to null.
        if (account != null) {
            final XmlElement accountTag = new XmlElement("account", null, null);

            XmlElement tag = new XmlElement("username", null, null);
            tag.setAttribute("value", account.getUser());
            accountTag.addChild(tag);

            tag = new XmlElement("password", null, null);

            if (account.isRememberPassword()) {
                tag.setAttribute("value", account.getPassword());
            } else {
                // Empty when not remembered, so the reloaded Account has "" as its password.
                tag.setAttribute("value", "");
            }

            accountTag.addChild(tag);

            tag = new XmlElement("silent", null, null);
            tag.setAttribute("value", "" + account.isSilent());
            accountTag.addChild(tag);

            tag = new XmlElement("remember", null, null);
            tag.setAttribute("value", "" + account.isRememberPassword());
            accountTag.addChild(tag);

            root.addChild(accountTag);
        }

        XmlElement emopacks = new XmlElement("emopacks", null, null);
        for (int i = 0; i < emoPacks.size(); i++) {
            String pack = (String) emoPacks.elementAt(i);
            XmlElement packTag = new XmlElement("pack", null, null);
            packTag.setAttribute("value", pack);
            emopacks.addChild(packTag);
        }
        root.addChild(emopacks);

        XmlElement quickTextsTag = new XmlElement("quicktexts", null, null);
        for (int i = 0; i < quickTexts.length; i++) {
            XmlElement textTag = new XmlElement("text", null, null);
            textTag.setAttribute("value", quickTexts[i]);
            quickTextsTag.addChild(textTag);
        }
        root.addChild(quickTextsTag);

        XmlElement tag = new XmlElement("connectiontested", null, null);
        tag.setAttribute("value", "" + connectionTested);
        root.addChild(tag);

        tag = new XmlElement("buildnr", null, null);
        tag.setAttribute("value", "" + buildNr);
        root.addChild(tag);

        tag = new XmlElement("leftkey", null, null);
        tag.setAttribute("value", "" + leftKey);
        root.addChild(tag);

        tag = new XmlElement("rightkey", null, null);
        tag.setAttribute("value", "" + rightKey);
        root.addChild(tag);

        tag = new XmlElement("profilelangsaved", null, null);
        tag.setAttribute("value", "" + profileLangSaved);
        root.addChild(tag);

        tag = new XmlElement("language", null, null);
        tag.setAttribute("value", language);
        root.addChild(tag);

        // uuid
        tag = new XmlElement("uuid", null, null);
        tag.setAttribute("value", uuid);
        root.addChild(tag);

        final XmlElement sortby;

        // screens[2] must hold the TabBar with the settings controls. Load and save both cast
        // its content without checking.
        final TabBar tabBar = (TabBar) screens[2].getContent();
        sortby = new XmlElement("contactsort", null, null);
        sortby.setAttribute("value", "" + contactSort);
        root.addChild(sortby);

        final XmlElement nameShowTag = new XmlElement("nameshow", null, null);
        nameShowTag.setAttribute("value", "" + nameShow);
        root.addChild(nameShowTag);

        final XmlElement hideOfflineTag = new XmlElement("hideoffl", null, null);
        hideOfflineTag.setAttribute("value", "" + hideOffline);
        root.addChild(hideOfflineTag);

        final XmlElement directTextInputTag = new XmlElement("directTextInput", null, null);
        directTextInputTag.setAttribute("value", "" + directTextInput);
        root.addChild(directTextInputTag);

        final XmlElement blockSpimMsgTag = new XmlElement("blockSpimMsgs", null, null);
        blockSpimMsgTag.setAttribute("value", "" + blockSpimMsgs);
        root.addChild(blockSpimMsgTag);

        final XmlElement soundTag = new XmlElement("sound", null, null);
        // Sound, vibra and showdp are read from the controls rather than the fields, so what is
        // stored is what the settings screen shows; a soundVolume not reflected in the slider is
        // not saved.
        soundTag.setAttribute("value", "" + ((SliderItem) tabBar.findTab("sound")).getValue());
        root.addChild(soundTag);

        final XmlElement vibraTag = new XmlElement("vibra", null, null);
        // Without vibration support "false" is written whatever the check box says, so the next
        // load turns vibration off.
        if (!DeviceControl.getInstance().isVibraSupported()) {
            vibraTag.setAttribute("value", "false");
        } else {
            vibraTag.setAttribute("value", "" + ((CheckBox) tabBar.findTab("vibra")).isChecked());
        }
        root.addChild(vibraTag);

        final XmlElement showDpTag = new XmlElement("showdp", null, null);
        // Same rule for showdp: unsupported means "false".
        if (!isDpSupported()) {
            showDpTag.setAttribute("value", "false");
        } else {
            showDpTag.setAttribute("value", "" + ((CheckBox) tabBar.findTab("showdp")).isChecked());
        }
        root.addChild(showDpTag);

        final XmlElement showDykTag = new XmlElement("showdyk", null, null);
        showDykTag.setAttribute("value", "" + showDyk);
        root.addChild(showDykTag);

        final XmlElement showRecentChatsTag = new XmlElement("showrecentchats", null, null);
        showRecentChatsTag.setAttribute("value", "" + showRecentChats);
        root.addChild(showRecentChatsTag);

        final XmlElement showSlWTag = new XmlElement("showSLW", null, null);
        showSlWTag.setAttribute("value", "" + showSlw);
        root.addChild(showSlWTag);

        final XmlElement customColorNode = new XmlElement("customColor", null, null);
        customColorNode.setAttribute("value", "" + customColor);
        root.addChild(customColorNode);

        // The explorer path is written and read only where a file system is supported.
        if (FileBrowser.isFileSystemSupported()) {
            final XmlElement explorerPathTag = new XmlElement("defaultFileExplorerPath", null, null);
            explorerPathTag.setAttribute("value", explorerPath);
            root.addChild(explorerPathTag);
        }

        // Replaces the whole record; load reads the same key.
        Storage.write("settings16", root.toString().getBytes());
    }

    /**
     * A missing child gives "", so callers comparing with "true" read false and the sound value
     * falls back to 10.
     */
    private static String readValue(XmlElement parentTag, String childTagName, String attributeName) {
        final XmlElement childTag = parentTag.getChild(childTagName);
        if (childTag == null) {
            return "";
        }
        return childTag.getAttribute(attributeName);
    }

    public final void load() {
        final TabBar tabBar = (TabBar) screens[2].getContent();
        // Defaults come first so that a missing record or an unsupported feature leaves these
        // values for the controls below.
        soundVolume = 10;
        vibraOn = true;
        showDp = isDpSupported();
        lifestream = "1".equals(ThemeManager.getInstance().getSetting("lifestream"));
        blockSpimMsgs = true;
        hideOffline = false;
        language = "en_GB";
        showDyk = true;
        showRecentChats = true;
        showSlw = true;
        // Direct text input defaults on only for themes whose "qwerty" setting is "1".
        directTextInput = isQwerty();

        final byte[] data = Storage.read("settings16");

        // With no record the defaults stay, the account and quick texts are not touched, and the
        // controls below are still updated.
        if (data != null) {
            final XmlElement root = XmlParser.parse(new InputStreamReader(new ByteArrayInputStream(data)));
            connectionTested = readValue(root, "connectiontested", "value").equals("true");
            buildNr = Integer.parseInt(readValue(root, "buildnr", "value"));
            leftKey = Integer.parseInt(readValue(root, "leftkey", "value"));
            rightKey = Integer.parseInt(readValue(root, "rightkey", "value"));

            contactSort = Integer.parseInt(readValue(root, "contactsort", "value"));
            nameShow = Integer.parseInt(readValue(root, "nameshow", "value"));

            customColor = Integer.parseInt(readValue(root, "customColor", "value"));
            // The colour set is applied to the theme at once, before the controls are set.
            ThemeManager.getInstance().setColorSet(customColor);

            String sound = readValue(root, "sound", "value");
            soundVolume = sound.length() == 0 ? 10 : Integer
                    .parseInt(sound);

            vibraOn = readValue(root, "vibra", "value").equals("true");
            // Without picture support showDp keeps the false default from isDpSupported.
            if (isDpSupported()) {
                showDp = readValue(root, "showdp", "value").equals("true");
            }

            blockSpimMsgs = readValue(root, "blockSpimMsgs", "value").equals("true");
            hideOffline = readValue(root, "hideoffl", "value").equals("true");
            showDyk = readValue(root, "showdyk", "value").equals("true");

            showRecentChats = readValue(root, "showrecentchats", "value").equals("true");
            showSlw = readValue(root, "showSLW", "value").equals("true");
            // Taken as stored even when it is not one of the listed codes; isLanguageSupported
            // then returns false.
            language = readValue(root, "language", "value");

            // Read only when the option is allowed, otherwise the qwerty-based default stays; the
            // language is read first because isDirectTextInputAllowed checks it.
            if (isDirectTextInputAllowed()) {
                directTextInput = readValue(root, "directTextInput", "value").equals("true");
            }

            profileLangSaved = readValue(root, "profilelangsaved", "value").equals("true");

            // Comes after the language is read, because isLanguageSupported depends on it.
            ThemeManager.getInstance().loadMetrics(isLanguageSupported());

            // uuid
            uuid = readValue(root, "uuid", "value");
            if ("".equals(uuid)) {
                uuid = null;
            }

            // account
            final XmlElement accountTag;
            // A missing account element clears the app's account.
            if ((accountTag = root.getChild("account")) == null) {
                app.setAccount(null);
            } else {
                final String user = readValue(accountTag, "username", "value");
                final String password = readValue(accountTag, "password", "value");
                // readValue gives "" for a missing username or password tag, so the Account is
                // still built, with an empty value.
                final Account account = new Account(user, password);
                account.setSilent(readValue(accountTag, "silent", "value").equals("true"));
                // The remember flag comes back too, so a later save keeps writing an empty
                // password when it was false.
                account.setRememberPassword(readValue(accountTag, "remember", "value").equals("true"));
                app.setAccount(account);
            }

            final XmlElement emopacks;
            final Vector epacks;
            if ((emopacks = root.getChild("emopacks")) != null
                    && (epacks = emopacks.getChildren()) != null) {
                // Names are appended to the current vector, which is not cleared first.
                for (int i = 0; i < epacks.size(); i++) {
                    final XmlElement pTag = (XmlElement) epacks.elementAt(i);
                    emoPacks.addElement(pTag.getAttribute("value"));
                }
            }
            final XmlElement qtag;
            final Vector qtags;
            if ((qtag = root.getChild("quicktexts")) != null
                    && (qtags = qtag.getChildren()) != null) {
                // At most six stored texts are taken; extra ones are ignored, and slots with no
                // stored text keep their earlier content.
                for (int i = 0; i < qtags.size() && i < quickTexts.length; i++) {
                    final XmlElement t = (XmlElement) qtags.elementAt(i);
                    quickTexts[i] = t.getAttribute("value");
                }
            }

            // Rebuilds the quick-text panel now that the stored texts are in place.
            initQuickTexts();

            if (FileBrowser.isFileSystemSupported()) {
                explorerPath = readValue(root, "defaultFileExplorerPath", "value");
                if ("".equals(explorerPath)) {
                    explorerPath = null;
                }
            }
        }

        ((SliderItem) tabBar.findTab("sound")).setValue(soundVolume);

        if (DeviceControl.getInstance().isVibraSupported()) {
            ((CheckBox) tabBar.findTab("vibra")).setChecked(vibraOn);
        }
        DeviceControl.getInstance().setVibraEnabled(vibraOn);
        // Integer maths turns the 0 to 10 scale into a percentage, e.g. soundVolume 7 gives 700 /
        // 10 = 70.
        DeviceControl.getInstance().setVolume(100 * soundVolume / 10);

        final CheckBox showDpCB = (CheckBox) tabBar.findTab("showdp");
        showDpCB.setChecked(showDp);
        // When pictures are unsupported the box shows cleared and disabled, since showDp stays
        // false then.
        showDpCB.setEnabled(isDpSupported());

        final CheckBox blockSpimMsgCB = (CheckBox) tabBar.findTab("blockSpimMsgs");
        blockSpimMsgCB.setChecked(blockSpimMsgs);

        ((CheckBox) tabBar.findTab("hideoffline")).setChecked(hideOffline);
        ((CheckBox) tabBar.findTab("showdyk")).setChecked(showDyk);
        ((CheckBox) tabBar.findTab("showrecentchats")).setChecked(showRecentChats);

        final CheckBox directTextInputCB = (CheckBox) tabBar.findTab("directTextInput");
        directTextInputCB.setChecked(directTextInput);
        // Disabled when the theme has no "qwerty" setting, sets it to "-1", or the language is
        // unsupported.
        directTextInputCB.setEnabled(isDirectTextInputAllowed());

        ((ChoiceField) tabBar.findTab("sortby")).setValidationState(contactSort);
        ((ChoiceField) tabBar.findTab("showby")).setValidationState(nameShow);

        ((ChoiceField) tabBar.findTab("customColor")).setValidationState(customColor);

        // make sure changes are rendered in the contact list
        if (app.getScreens() != null && app.getScreens().getContactsView() != null) {
            // The view is updated only when the screens and contacts view exist.
            app.getScreens().getContactsView().setListOptions(contactSort, nameShow, hideOffline);
        }
    }

    /**
     * Restores defaults in memory only: nothing is saved and the controls are not updated.
     * customColor, leftKey, rightKey and lifestream keep their values, and the quick-text panel is
     * rebuilt with default texts.
     */
    public final void reset() {
        connectionTested = false;
        explorerPath = null;
        buildNr = 0;
        soundVolume = 10;
        vibraOn = true;
        showDp = isDpSupported();
        blockSpimMsgs = true;
        hideOffline = false;
        profileLangSaved = false;
        language = "en_GB";
        contactSort = 0;
        nameShow = 0;
        directTextInput = isQwerty();
        showDyk = true;
        showRecentChats = true;
        showSlw = true;
        uuid = null;
        quickTexts = new String[6];
        initQuickTexts();
        emoPacks = new Vector();
    }

    /**
     * True only when the theme's "qwerty" setting is exactly "1"; absent or any other value gives
     * false.
     */
    public static boolean isQwerty() {
        final String qwerty;
        if ((qwerty = ThemeManager.getInstance().getSetting("qwerty")) != null
                && qwerty.equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * A "qwerty" value of "0" still allows the option while its default stays off; an absent value
     * or "-1" disallows it.
     */
    private boolean isDirectTextInputAllowed() {
        final String qwerty;
        if ((qwerty = ThemeManager.getInstance().getSetting("qwerty")) != null
                && !qwerty.equals("-1") && isLanguageSupported()) {
            return true;
        }
        return false;
    }

    public final int getLeftKey() {
        return leftKey;
    }

    public final void setLeftKey(int leftKey) {
        this.leftKey = leftKey;
    }

    public final int getRightKey() {
        return rightKey;
    }

    public final void setRightKey(int rightKey) {
        this.rightKey = rightKey;
    }

    public final boolean isConnectionTested() {
        return connectionTested;
    }

    public final void markConnectionTested() {
        this.connectionTested = true;
    }

    public final int getSoundVolume() {
        return soundVolume;
    }

    public final void setSoundVolume(int soundVolume) {
        this.soundVolume = soundVolume;
    }

    public final int getBuildNr() {
        return buildNr;
    }

    public final void setBuildNr(int buildNr) {
        this.buildNr = buildNr;
    }

    public final boolean isVibraOn() {
        return vibraOn;
    }

    public final void setVibraOn(boolean vibraOn) {
        this.vibraOn = vibraOn;
    }

    public final void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public final String getUuid() {
        return uuid;
    }

    /**
     * Saves at once when the pack is new; a duplicate returns without saving.
     */
    public final void addEmoPack(String pack) {
        if (!containsEmoPack(pack)) {
            emoPacks.addElement(pack);
            save();
        }
    }

    public final Vector getEmoPacks() {
        return emoPacks;
    }

    public final boolean containsEmoPack(String pack) {
        for (int i = 0; i < emoPacks.size(); i++) {
            final String stored = (String) emoPacks.elementAt(i);
            if (stored.equals(pack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ids of six or more are ignored; a stored id saves at once, but the quick-text panel is not
     * rebuilt here.
     */
    public final void setQuickText(int id, String msg) {
        if (id < quickTexts.length) {
            quickTexts[id] = msg;
            save();
        }
    }

    private void initQuickTexts() {
        // The panel is cleared so repeated calls do not stack items, then six items "qt1" to "qt6"
        // are added, titled with the localized prefix and number, e.g. prefix plus " 3" for index
        // 2.
        final StyledItem bar = app.getScreens().findPanel("quicktexts");
        bar.removeAllItems();

        final String textPrefix = ThemeManager.getInstance().getText("%TXT_QUICKTEXT%");

        for (int i = 0; i < quickTexts.length; i++) {
            final String id = "qt" + (i + 1);
            final String title = textPrefix + " " + (i + 1);
            final String value = this.getQuickText(i);

            final QuickTextItem qtItem = new QuickTextItem(id, i, title, value, app.getNavigator(), ClientInfo.DEFAULT);
            qtItem.setCentered(false);
            bar.addItem(qtItem);
        }
    }

    // stored text, else the localized default, else the localized "empty" text
    private String getQuickText(int id) {
        if (id < quickTexts.length && quickTexts[id] != null && !quickTexts[id].equals("")) {
            return quickTexts[id];
        }

        // E.g. index 2 looks up "%TXT_QUICKTEXT_3%"; getText giving the key back unchanged counts
        // as no translation, and the "empty" text is used.
        final String text = "%TXT_QUICKTEXT_" + (id + 1) + "%";
        final String localizedText = ThemeManager.getInstance().getText(text);

        if (localizedText.equals(text)) {
            return ThemeManager.getInstance().getText("%TXT_QT_EMPTY%");
        }
        return localizedText;
    }

    public final boolean isShowSlw() {
        return showSlw;
    }

    public final boolean isHideOffline() {
        return hideOffline;
    }

    public final boolean isShowDyk() {
        return showDyk;
    }

    public final void setShowDyk(boolean showDyk) {
        this.showDyk = showDyk;
    }

    /**
     * Changes the fields only; they are stored on the next save.
     */
    public final void setListOptions(int contactSort, int nameShow, boolean hideOffline) {
        this.hideOffline = hideOffline;
        this.contactSort = contactSort;
        this.nameShow = nameShow;
    }

    public final int getContactSort() {
        return contactSort;
    }

    public final int getNameShow() {
        return nameShow;
    }

    public final boolean isProfileLangSaved() {
        return profileLangSaved;
    }

    public final void markProfileLangSaved() {
        this.profileLangSaved = true;
    }

    public final String getLanguage() {
        return language;
    }

    public final void setLanguage(String language) {
        this.language = language;
    }

    public final boolean isDirectTextInput() {
        return directTextInput;
    }

    public final void setDirectTextInput(boolean directTextInput) {
        this.directTextInput = directTextInput;
    }

    public final boolean isShowRecentChats() {
        return showRecentChats;
    }

    public final void hideSlw() {
        this.showSlw = false;
    }

    public final int getCustomColor() {
        return customColor;
    }

    public final void setCustomColor(int customColor) {
        this.customColor = customColor;
    }

    public final void setShowRecentChats(boolean showRecentChats) {
        this.showRecentChats = showRecentChats;
    }

    public final boolean ignoreStrangers() {
        // Returns the blockSpimMsgs flag, which defaults to true.
        return blockSpimMsgs;
    }

    public final void setBlockSpimMsgs(boolean blockSpimMsgs) {
        this.blockSpimMsgs = blockSpimMsgs;
    }

    public final String getExplorerPath() {
        return explorerPath;
    }

    public final void setExplorerPath(String explorerPath) {
        this.explorerPath = explorerPath;
    }

    public final boolean isLifestream() {
        return lifestream;
    }

    public final boolean isShowDp() {
        return showDp;
    }

    protected final void setShowDp(boolean showDp) {
        this.showDp = showDp;
    }

    public static boolean isDpSupported() {
        final String supportDP = ThemeManager.getInstance().getSetting("supportdp");
        // Absent or "0" means unsupported; any other value counts as supported.
        if (supportDP == null || supportDP.equals("0")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Memory figures sent with the diagnostics, in bytes.
     */
    public final int getTotalMemory() {
        return (int) Runtime.getRuntime().totalMemory();
    }

    public final int getFreeMemory() {
        return (int) Runtime.getRuntime().freeMemory();
    }
}
