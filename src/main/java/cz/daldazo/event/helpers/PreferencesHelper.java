package cz.daldazo.event.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cz.daldazo.event.R;

import timber.log.Timber;

public class PreferencesHelper
{
    public static long presavedEid;
    public static String presavedPassword;

    public enum PasswordType
    {
        eventPassword,
        privateZonePassword,
        cateringLocked
    }

    /**
     * Gets the preferences
     *
     * @param context
     * @return SharedPreferences
     */
    public static SharedPreferences getPreferences(final Context context)
    {
        return context.getSharedPreferences(context.getString(R.string.preferences_keyword), Context.MODE_PRIVATE);
    }

    /**
     * Returns true if private zone is locked.
     *
     * @param context
     * @param eid
     * @return true if catering is locked
     */
    public static boolean isPrivateZoneLocked(final Context context, long eid)
    {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getBoolean(String.valueOf(eid) + "cateringLocked", false);
    }

    /**
     * Method to save boolean if catering is locked or not.
     *
     * @param context
     * @param eid
     * @param lock    true locks, false - unlock the zone
     */
    public static void savePrivateZoneLocked(final Context context, long eid, boolean lock)
    {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(String.valueOf(eid) + "cateringLocked", lock);
        editor.apply();
    }

    /**
     * Saves the display name.
     *
     * @param context
     * @param name    displayed name
     */
    public static void saveName(final Context context, String name)
    {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("userDisplayName", name);
        editor.apply();
    }

    /**
     * Gets the display name from preferences.
     *
     * @param context
     */
    public static String getName(final Context context)
    {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getString("userDisplayName", "");
    }

    /**
     * Returns true if display name of user was already typed.
     *
     * @param context
     */
    public static boolean isNameSaved(final Context context)
    {
        SharedPreferences preferences = getPreferences(context);
        String displayName = preferences.getString("userDisplayName", null);
        return !TextUtils.isEmpty(displayName);
    }

    /**
     * Saves the password.
     *
     * @param context
     * @param eid
     * @param password
     * @param pwdType
     */
    public static void savePassword(final Context context, long eid, String password, PasswordType pwdType)
    {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        switch (pwdType)
        {
            case eventPassword:
                editor.putString(String.valueOf(eid) + "event", password);
                addEventIdOfUnlockedEvent(context, eid);
                break;
            case privateZonePassword:
                editor.putString(String.valueOf(eid) + "catering", password);
                break;
            default:
                break;
        }

        editor.apply();
    }

    /**
     * Gets the saved password.
     *
     * @param context
     * @param eid
     * @param pwdType
     */
    public static String getPassword(final Context context, long eid, PasswordType pwdType)
    {
        String password = null;
        SharedPreferences preferences = getPreferences(context);

        switch (pwdType)
        {
            case eventPassword:
                password = preferences.getString(String.valueOf(eid) + "event", "");
                break;
            case privateZonePassword:
                password = preferences.getString(String.valueOf(eid) + "catering", "");
                break;
            case cateringLocked:
                password = preferences.getString(String.valueOf(eid) + "cateringLocked", "");
                break;
        }

        if (TextUtils.isEmpty(password))
        {
            Timber.e("Password not found.");
        }
        return password;
    }

    /**
     * Adds event id of the event that was unlocked.
     *
     * @param context
     * @param eid
     */
    public static void addEventIdOfUnlockedEvent(Context context, long eid)
    {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        Timber.d("Unlocking event %d", eid);
        editor.putBoolean("event_" + String.valueOf(eid), true);
        editor.apply();
    }

    /**
     * Removes event id of the event that was unlocked.
     *
     * @param context
     * @param eid
     */
    public static void removeEventIdOfUnlockedEvent(Context context, long eid)
    {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        Timber.d("Locking event %d", eid);
        editor.putBoolean("event_" + String.valueOf(eid), false);
        editor.apply();
    }

    /**
     * Returns whether the event was marked as unlocked.
     *
     * @param context search context
     * @param eid     event id
     * @return true if event is unlocked, false otherwise
     */
    public static boolean isEventUnlocked(Context context, long eid)
    {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getBoolean("event_" + String.valueOf(eid), false);
    }

    /*
    Password hack
     */

    /**
     * Saves already presaved/hacked event password.
     */
    public static void savePreSavedPassword(final Context context, long eid, PasswordType pwdType)
    {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        switch (pwdType)
        {
            case eventPassword:
                editor.putString(String.valueOf(eid) + "event", presavedPassword);
                addEventIdOfUnlockedEvent(context, eid);
                break;
            case privateZonePassword:
                editor.putString(String.valueOf(eid) + "catering", presavedPassword);
                break;
            default:
                break;
        }

        editor.apply();
    }

    /**
     * Pass me the eid and I find the password even if somebody password hacked using the previous saved values.
     *
     * @param context
     * @param eid
     */
    public static String getPasswordHack(Context context, long eid)
    {
        String res = getPassword(context, eid, PreferencesHelper.PasswordType.privateZonePassword);
        if (TextUtils.isEmpty(res))
        {
            res = presavedPassword;
        }
        return res;
    }
}
