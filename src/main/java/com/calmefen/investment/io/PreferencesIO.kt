/*
 * Reads and writes small pieces of app state in private shared preferences. Disclaimer acceptance
 * and the start screen live in a per-build file chosen by getDefaultSharedPrefs, while the
 * disclaimer read status and the last notice ID each use a dedicated file. Every save commits with
 * apply, so it reaches disk asynchronously, and each getter returns a fallback when nothing was
 * stored.
 */
@file:JvmName("PreferencesIO")

package com.calmefen.investment.io

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import com.calmefen.investment.extensions.getPackageInfo
import com.calmefen.investment.util.EBUtils

/**
 * Handling of information stored in shared preferences.
 */

private const val DISCLAIMER_ACCEPTED_KEY = "last_version"
private const val START_SCREEN_KEY = "start_screen"
/**
 * The AT build and all other builds use separate files, so values written under one build variant
 * are not read by the other.
 */
private const val SHARED_PREFS_AT_NAME = "com.calmefen.investment"
private const val SHARED_PREFS_CZ_NAME = "com.calmefen.investment-cz"

private const val DISCLAIMER_READ_STATUS_FILE = "com.calmefen.investment.disclaimer_read_status_prefs"
private const val DISCLAIMER_READ_STATUS_KEY = "disclaimer_read_status_prefs"

private const val NOTICE_ITEMID_FILE = "com.calmefen.investment.notice_itemid_prefs"
private const val NOTICE_ITEMID_KEY = "notice_itemid_prefs"

/**
 * Saves that the user has accepted required disclaimer.
 */
fun Activity.acceptDisclaimer() {
    val prefs = getDefaultSharedPrefs()
    val editor = prefs.edit()
    // Storing the version name rather than a flag makes acceptance count only for the installed
    // version; after an update getDisclaimerAccepted returns false until the disclaimer is
    // accepted again.
    editor.putString(DISCLAIMER_ACCEPTED_KEY, versionName())
    editor.apply()
}

fun Activity.setDisclaimerReadStatus(status: String) {
    val prefs = getSharedPreferences(DISCLAIMER_READ_STATUS_FILE, Context.MODE_PRIVATE)
    val editor = prefs.edit()
    editor.putString(DISCLAIMER_READ_STATUS_KEY, status)
    editor.apply()

}

fun Activity.saveNoticeID(noticeID: Int) {
    val prefs = getSharedPreferences(NOTICE_ITEMID_FILE, Context.MODE_PRIVATE)
    val editor = prefs.edit()
    editor.putInt(NOTICE_ITEMID_KEY, noticeID)
    editor.apply()
}

/**
 * Saves the selected user screen name
 *
 * @param name title of the section name
 */
fun Activity.saveStartScreenName(name: String) {
    val prefs = getDefaultSharedPrefs()
    val editor = prefs.edit()
    editor.putString(START_SCREEN_KEY, name)
    editor.apply()
}

/**
 * Gets the saved user screen that should be selected as the start screen of the app
 */
fun Activity.getStartScreenName(): String {
    val prefs = getDefaultSharedPrefs()
    // Returns an empty string when no start screen was saved.
    return prefs.getString(START_SCREEN_KEY, "")
}

/**
 * Gets if the user has already accepted disclaimer
 *
 * @return true - if user has already accepted disclaimer
 */
fun Activity.getDisclaimerAccepted(): Boolean {
    val prefs = getDefaultSharedPrefs()
    val lastVersion = prefs.getString(DISCLAIMER_ACCEPTED_KEY, "")
    return lastVersion == versionName()
}

fun Activity.getLastNoticeID(): Int {
    val prefs = getSharedPreferences(NOTICE_ITEMID_FILE, Context.MODE_PRIVATE)
    // -1 means no notice ID has been saved yet.
    return prefs.getInt(NOTICE_ITEMID_KEY, -1)
}

fun Activity.getDisclaimerReadStatus(): String {
    val prefs = getSharedPreferences(DISCLAIMER_READ_STATUS_FILE, Context.MODE_PRIVATE)
    val status: String
    // A value stored under this key with a type other than String makes getString throw
    // ClassCastException, which is reported as "unknown", the same as a missing value.
    try {
        status = prefs.getString(DISCLAIMER_READ_STATUS_KEY, "unknown")
    } catch(e: ClassCastException) {
        return "unknown"
    }
    return status
}

fun Context.getDefaultSharedPrefs(): SharedPreferences {
    val prefs: SharedPreferences

    if (EBUtils.isBuildVersionAT()) {
        prefs = getSharedPreferences(SHARED_PREFS_AT_NAME, Context.MODE_PRIVATE)
    }
    else {
        prefs = getSharedPreferences(SHARED_PREFS_CZ_NAME, Context.MODE_PRIVATE)
    }

    return prefs
}

private fun Context.versionName(): String {
    try {
        return getPackageInfo().versionName
    } catch (e: PackageManager.NameNotFoundException) {
        // If the package lookup fails, saving and checking both use this fallback, so an
        // acceptance stored then still matches.
        return "version_not_found"
    }

}
