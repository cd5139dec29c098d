@file:JvmName("FragmentEx")
package com.calmefen.investment.extensions

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import com.calmefen.investment.R
import com.calmefen.investment.extensions.ktx.bundleOf
import com.calmefen.investment.util.EBUtils

inline fun <T : Fragment> T.withArguments(block: Bundle.() -> Unit): T {
    // Replaces any existing arguments instead of merging into them.
    arguments = Bundle().apply(block)
    return this
}

inline fun <T : Fragment> T.withArguments(vararg args: Pair<String, Any?>): T {
    // Replaces any existing arguments as well.
    arguments = bundleOf(*args)
    return this
}


/**
 * Send mail via intent
 * @param mail receiver mail
 * @param subject subject,
 * @param text body text
 */
fun Fragment.sendMail(mail: String, subject: String = "", text: String = "") {
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "plain/text"
    // EXTRA_EMAIL expects a String array, not a single String.
    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mail))
    intent.putExtra(Intent.EXTRA_SUBJECT, subject)
    intent.putExtra(Intent.EXTRA_TEXT, text)
    // startActivity throws IllegalStateException when the fragment is not attached. Both failures
    // give the user no feedback.
    try {
        //start email intent
        startActivity(Intent.createChooser(intent,  EBUtils.getStringFromResource(R.string.send_mail)))
    } catch (ex: IllegalStateException) {
        //ignore
    } catch (e: ActivityNotFoundException) {
        //ignore if no email client found
    }
}
