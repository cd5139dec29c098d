/*
 * Builds alpha animations that keep their end opacity once finished. The two presets fade between
 * full and half opacity and keep the default zero duration, so they take effect at once.
 */
@file:JvmName("AnimationsEx")
package com.calmefen.investment.extensions

import android.view.animation.AlphaAnimation
import android.view.animation.Animation

fun alphaAnimation(from: Float, to: Float, duration: Long = 0): AlphaAnimation {
    val animation = AlphaAnimation(from, to)
    animation.duration = duration
    animation.fillAfter = true
    return animation
}

fun getAlphaDown(): Animation = alphaAnimation(1f, 0.5f)
fun getAlphaUp(): Animation = alphaAnimation(0.5f, 1f)
