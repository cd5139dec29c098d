@file:JvmName("ViewGroupEx")

package com.calmefen.investment.extensions

import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.ToggleButton

/**
 * Inflate layout resID from an XML
 *
 */

fun ViewGroup.inflate(@LayoutRes id: Int, parent: ViewGroup = this) = inflateView<View>(id, parent)

private inline fun <reified A : View> ViewGroup.inflateView(@LayoutRes id: Int, parent: ViewGroup = this): A {
    // attachToRoot is false, so parent only supplies layout params; the caller must add the view.
    return LayoutInflater.from(context).inflate(id, parent, false) as A
}

/**
 * With zero children the range is empty and an empty list is returned.
 */
fun ViewGroup.getChildren() = (0..childCount - 1).map { getChildAt(it) }

/**
 * Returns all children cast to [V]
 * @return children generic type
 */
fun <V : View> ViewGroup.children() = (0..childCount - 1).map { child<V>(it) }

/**
 * Returns the child at [index] cast to [V]
 * @return child generic type
 */
@Suppress("UNCHECKED_CAST")
fun <V : View> ViewGroup.child(index: Int) = getChildAt(index) as V

// Checks only the toggle button whose id matches the checked id
val radioGroupToggleListener: RadioGroup.OnCheckedChangeListener
    get() = RadioGroup.OnCheckedChangeListener { radioGroup, id ->
        for(view in radioGroup.children<ToggleButton>()){
            // Unchecks every other toggle; a cleared selection (id -1) leaves all unchecked.
            view.isChecked = view.id == id
        }
    }
