@file:JvmName("ViewEx")

package com.calmefen.investment.extensions

import android.view.View

fun View.beVisible() {
    visibility = View.VISIBLE
}

/**
 * Visible when [visible] is true, otherwise gone (takes no room).
 */
fun View.beVisibleIf(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}
