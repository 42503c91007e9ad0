/*
 * Stores the lock password in the "hider_lock" preferences as an unsalted Base64 SHA-256 digest,
 * and checks later entries by digesting them the same way and comparing strings. The setup and
 * lock screens are both LockScreenActivity intents and differ only in mode and cancelable flag.
 * Every call reads the preferences through the current guest context.
 */
package com.seltatra.hider.support;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Base64;

import base.common.core.util.PrefsFile;

import com.seltatra.gaia.client.GuestContextProvider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keeps the lock password (as a digest) in the app's preferences and opens the lock screen.
 */
public class LockScreenHelper {

    private static final PrefsFile PREFS = new PrefsFile("hider_lock");
    private static final String KEY_PASSWORD = "password";

    /**
     * Fetched again on every call from GuestContextProvider's context, so no SharedPreferences
     * object is kept between calls.
     */
    private static SharedPreferences prefs() {
        return PREFS.get(GuestContextProvider.get().getContext());
    }

    public static boolean isPasswordSet() {
        return prefs().contains(KEY_PASSWORD);
    }

    public static void setPassword(String password) {
        prefs().edit().putString(KEY_PASSWORD, digest(password)).apply();
    }

    public static boolean checkPassword(String password) {
        String saved = prefs().getString(KEY_PASSWORD, null);
        // When nothing is stored this is always false, so every password fails until setPassword
        // has run once; matching relies on the same input always giving the same digest.
        return saved != null && saved.equals(digest(password));
    }

    public static void startSetup(Activity activity) {
        activity.startActivity(LockScreenActivity.createIntent(activity, LockScreenActivity.MODE_SETUP, false));
    }

    /**
     * Package-private; only lock mode passes cancelable through, while setup always sends false.
     */
    static void startLock(Activity activity, boolean cancelable) {
        activity.startActivity(LockScreenActivity.createIntent(activity, LockScreenActivity.MODE_LOCK, cancelable));
    }

    private static String digest(String password) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception in an unchecked one, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
