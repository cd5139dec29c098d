/*
 * Extension helpers on Context for system services, unit conversion, resource lookup, toasts,
 * package info and opening URLs. Conversions scale by densityDpi over the default density of 160.
 * openBrowser wraps openUrl and turns any failure into a toast.
 */
@file:JvmName("ContextEx")
package com.calmefen.investment.extensions

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.support.annotation.ColorRes
import android.support.annotation.DimenRes
import android.support.annotation.StringRes
import android.util.DisplayMetrics
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.calmefen.investment.R
import java.io.File

/**
 * Gets systems {@link InputMethodManager} via {@link Context#getSystemService(String)}
 */
val Context.inputMethodManager get() = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

/**
 * Null when the app's external storage area is not available.
 */
val Context.downloadDirectory: File?
    get() = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)

fun Context.px(dp: Int): Int {
    // Multiplies by densityDpi / 160 and truncates: 10 dp at 480 dpi gives 10 × 3.0 = 30 px.
    return (dp * (resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())).toInt()
}

fun Context.dp(px: Int): Int {
    // Inverse of px, also truncated: 45 px at 480 dpi gives 15 dp, and 7 px at 320 dpi gives 3
    // from 3.5.
    return (px / (resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())).toInt()
}

fun Context.string(@StringRes stringRes: Int) = resources.getString(stringRes)

fun Context.color(@ColorRes colorRes: Int) = resources.getColor(colorRes)

fun Context.dimen(@DimenRes dimenRes: Int) = resources.getDimension(dimenRes)



fun Context.toast(message: String, length: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, length).show()
}

fun Context.toast(@StringRes messageRes: Int, length: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, messageRes, length).show()
}

fun Context.toastShort(@StringRes message: Int) {
    toast(message, Toast.LENGTH_SHORT)
}

/** Returns the package info of the application. */
@Throws(PackageManager.NameNotFoundException::class)
fun Context.getPackageInfo(): PackageInfo = packageManager.getPackageInfo(packageName, 0)


fun Context.openUrl(url: Uri) {
    val openUrlIntent = Intent(Intent.ACTION_VIEW, url)
    startActivity(openUrlIntent)
}

fun Context.openBrowser(url: String) {
    // Any exception from parsing or from startActivity, such as no app handling the intent, shows
    // the unknown-error toast instead of propagating.
    runCatching { openUrl(url.parseUrl()) }
        .onFailure { toast(string(R.string.unknown_error)) }
}
