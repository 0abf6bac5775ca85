/*
 * Holds one user's sign-in name and password, profile details, presence status, personal message
 * and session flags. Password and profile fields go through synchronized methods, while status,
 * listener, the remember flag and the personal message are used without the lock. Setters that
 * report a change return true only when the stored value really differs, so callers can skip work
 * for repeated values. Settings builds an Account from its stored XML and writes back the user,
 * the password when remembered, and the silent and remember flags.
 */
package com.ralnerex.messenger;

import unnamed.AccountListener;

public final class Account {
    private final String user;
    private String password;
    /**
     * Settings.save writes the real password only while this is true and an empty value otherwise,
     * so an account reloaded after that has "" as its password.
     */
    private boolean rememberPassword = true;
    private boolean silent;

    private String email;
    private String hash;
    private char gender;
    /**
     * The birth fields default to 0 and take any int, so getBirthDate gives "0-0-0" before they
     * are set.
     */
    private int birthDay;
    private int birthMonth;
    private int birthYear;

    private AccountStatus status = AccountStatus.OFFLINE;

    /**
     * Null means no personal message; getStatusMessage then returns the themed prompt or an empty
     * string.
     */
    private String pmText = null;

    private boolean newsletter;

    // true until the first setPmText call
    private boolean pmTextFirstSet = true;

    /**
     * Volatile because these flags are read and written without the object lock.
     */
    private volatile boolean newAccount = false;
    private volatile boolean sessionReady = false;
    /**
     * Starts true, so isActive returns false until setStatusDirty(false) is called.
     */
    private volatile boolean statusDirty = true;
    private volatile boolean local = true;
    private AccountListener listener = null;

    public Account(final String user, final String password) {
        // With this check and the one in changePassword, password is never null, so getPassword
        // callers such as Settings.save get a real string.
        if (user == null || password == null) {
            throw new NullPointerException("user or password null");
        }
        this.user = user;
        this.password = password;
    }

    public final String getUser() {
        return user;
    }

    public final void removeListener(AccountListener listener) {
        // Clears only when the given instance is the registered one, so removing an older listener
        // after a newer one was set leaves the newer one in place.
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    public final void setListener(AccountListener listener) {
        if (this.listener != listener) {
            this.listener = listener;
        }
    }

    public final boolean hasPmText() {
        if (pmText != null) {
            return true;
        }
        return false;
    }

    public final synchronized boolean changePassword(final String password) {
        if (password == null) {
            throw new NullPointerException("password null");
        }
        // Passing the current password returns false and leaves the field as is.
        if (!password.equals(this.password)) {
            this.password = password;
            return true;
        }
        return false;
    }

    public final synchronized String getPassword() {
        return password;
    }

    public final synchronized boolean setEmail(final String email) {
        // Null clears the email but returns false. True only for a new non-null value.
        if (email == null || email.equals(this.email)) {
            this.email = email;
            return false;
        } else {
            this.email = email;
            return true;
        }
    }

    public final synchronized String getEmail() {
        return email;
    }

    public final synchronized void setHash(String hash) {
        this.hash = hash;
    }

    public final synchronized String getHash() {
        return hash;
    }

    public final synchronized char getGender() {
        return gender;
    }

    public final synchronized void setGender(char gender) {
        // Lower case is accepted and stored upper case, e.g. 'f' is kept as 'F'; any other letter
        // throws before the field changes.
        char upper = Character.toUpperCase(gender);
        if (upper != 'M' && upper != 'F') {
            throw new IllegalArgumentException("Gender must be M of F");
        }
        this.gender = upper;
    }

    public final synchronized void setBirthDay(final int birthDay) {
        this.birthDay = birthDay;
    }

    public final synchronized void setBirthMonth(final int birthMonth) {
        this.birthMonth = birthMonth;
    }

    public final synchronized void setBirthYear(final int birthYear) {
        this.birthYear = birthYear;
    }

    public final synchronized boolean isNewsletter() {
        return newsletter;
    }

    public final synchronized boolean setNewsletter(final boolean newsletter) {
        if (newsletter != this.newsletter) {
            this.newsletter = newsletter;
            return true;
        }
        return false;
    }

    public final synchronized String getBirthDate() {
        // Day-month-year without zero padding, e.g. day 5, month 3, year 1990 gives "5-3-1990".
        return birthDay + "-" + birthMonth + "-" + birthYear;
    }

    public final synchronized boolean isSilent() {
        return silent;
    }

    public final synchronized void setSilent(final boolean silent) {
        this.silent = silent;
    }

    public final boolean isRememberPassword() {
        return rememberPassword;
    }

    public final void setRememberPassword(final boolean rememberPassword) {
        this.rememberPassword = rememberPassword;
    }

    public final AccountStatus getStatus() {
        return status;
    }

    public final void setStatus(final AccountStatus status) {
        this.status = status;
    }

    public final boolean isNewAccount() {
        return newAccount;
    }

    public final void setNewAccount(boolean newAccount) {
        this.newAccount = newAccount;
    }

    public final String getStatusMessage(boolean includeDefault) {
        if (pmText != null) {
            return pmText;
        }
        if (includeDefault) {
            return ThemeManager.getInstance().getText("%TXT_CLICKHERE_PM%");
        }
        return "";
    }

    public final void setStatusMessage(String pmText, boolean forceSet) {
        // An empty text or one equal to the themed prompt becomes null, so the prompt that
        // getStatusMessage(true) shows is never kept as a real message.
        if (pmText != null) {
            if (pmText.length() == 0
                    || pmText.equals(ThemeManager.getInstance().getText("%TXT_CLICKHERE_PM%"))) {
                pmText = null;
            }
        }

        // The first call, a forced call and any clearing call store the value as given.
        if (pmTextFirstSet || forceSet || pmText == null) {
            this.pmText = pmText;
        } else {
            // A later unforced non-null text is never stored: the current message stays when the
            // new text ends with it and is cleared otherwise, e.g. with "hi" stored, "say hi"
            // keeps "hi" while "bye" gives null.
            if (this.pmText == null || !pmText.endsWith(this.pmText)) {
                //otherwise, just turn it off
                this.pmText = null;
            }
        }
        pmTextFirstSet = false;
    }

    /**
     * True until the server has confirmed the account's sign-in or sign-up in this run.
     */
    public final boolean isLocal() {
        return local;
    }

    public final void setLocal(boolean local) {
        this.local = local;
    }

    public final boolean isSessionReady() {
        return sessionReady;
    }

    public final void setSessionReady(boolean sessionReady) {
        this.sessionReady = sessionReady;
    }

    /**
     * True once a network session has taken the account's status.
     */
    public final boolean isActive() {
        return !statusDirty;
    }

    public final void setStatusDirty(boolean statusDirty) {
        this.statusDirty = statusDirty;
    }
}
