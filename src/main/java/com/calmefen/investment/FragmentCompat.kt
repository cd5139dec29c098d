package com.calmefen.investment

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View

// support-v4 19.1.0 has neither Fragment.requireView() nor requireActivity(); these behave like the
// later library methods.

/**
 * The fragment's view; throws when there is none (before onCreateView or after onDestroyView).
 */
fun Fragment.requireView(): View = view
        ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")

/**
 * The activity the fragment is attached to; throws when it is not attached.
 */
fun Fragment.requireActivity(): FragmentActivity = activity
        ?: throw IllegalStateException("Fragment $this not attached to an activity.")
