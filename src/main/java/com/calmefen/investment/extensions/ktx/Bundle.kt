package com.calmefen.investment.extensions.ktx

import android.os.Bundle

/**
 * Builds a Bundle from key/value pairs. Values may be null or String.
 * @throws IllegalArgumentException for any other value type
 */
fun bundleOf(vararg pairs: Pair<String, Any?>): Bundle = Bundle(pairs.size).apply {
    for ((key, value) in pairs) {
        when (value) {
            null -> putString(key, null)
            is String -> putString(key, value)
            else -> throw IllegalArgumentException("Unsupported value type ${value.javaClass.name} for key \"$key\"")
        }
    }
}
