/*
 * Each helper runs the given lambda on a fresh editor. edit then applies the changes
 * asynchronously, while editCommit commits them synchronously and returns whether the write
 * succeeded.
 */
package com.calmefen.investment.extensions

import android.content.SharedPreferences

inline fun SharedPreferences.edit(edit: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    edit(editor)
    editor.apply()
}

inline fun SharedPreferences.editCommit(edit: SharedPreferences.Editor.() -> Unit) :Boolean {
    val editor = edit()
    edit(editor)
    return editor.commit()
}
