package com.calmefen.investment.extensions

import android.net.Uri

/**
 * Returns the receiver unchanged
 */
fun <A : Any> A.log(prefix: String = "DEBUG"): A = this

fun String.parseUrl(): Uri = when {
    this.startsWith("http://") || this.startsWith("https://") -> Uri.parse(this)
    else -> Uri.parse("http://$this")
}
