@file:JvmName("ActivityEx")
package com.calmefen.investment.extensions

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.util.DisplayMetrics
import com.calmefen.investment.Investment
import com.calmefen.investment.InvestmentActivity
import com.calmefen.investment.R
import com.calmefen.investment.io.deleteDocumentCache
import com.calmefen.investment.util.EBUtils

fun Activity.deleteApp() {
    // ACTION_DELETE only shows the system uninstall prompt. finish() runs at once, whatever the
    // user then chooses.
    startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:com.calmefen.investment")))
    finish()
}
/**
 * Divides the given value by the display's scaled density
 * @return the given value in scalable pixels
 */
fun Activity.fontPx(sp: Float) = with(DisplayMetrics()) {
    // Reads the default display's values into its own metrics, not the shared resources ones, before dividing.
    // Example: 32 px at scaledDensity 2.0 gives 16; fractions are truncated.
    windowManager.defaultDisplay.getMetrics(this)
    (sp / scaledDensity).toInt()
}

/**
 * Divides the given dimension by the display's scaled density
 * @param dimenRes resource id of the dimension
 * @return the given dimension in scalable pixels
 */
fun Activity.fontPx(dimenRes: Int) = fontPx(dimen(dimenRes))

fun getBaseActivity(): InvestmentActivity = Investment.getActivity()
@get:JvmName("baseActivity") val baseActivity: InvestmentActivity get() = getBaseActivity()

fun Activity.showQuitAppDialog() {
    // AT builds show on_back_button_message. All other builds get the _cz text.
    AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.on_back_button_title)
        .setMessage(R.string.on_back_button_message.takeIf { EBUtils.isBuildVersionAT() }
            ?: R.string.on_back_button_message_cz)
        .setPositiveButton(R.string.yes) { _, _ ->
            deleteDocumentCache()
            // The document cache is cleared only when the user confirms, and before the activity
            // closes.
            finish()
        }
        .setNegativeButton(R.string.no) { dialog, _ ->
            dialog.dismiss()
        }
        .show()
}
