/*
 * Extension functions on ImageView that start an image request with a Picasso instance taken from
 * the view's context and put the result into the view. The variants differ in source (string URL,
 * Uri or drawable resource), sizing (fit with center crop or center inside), memory caching and
 * placeholder. The default-placeholder and logo helpers delegate to the resource and placeholder
 * overloads.
 */
@file:JvmName("PicassoEx")

package com.calmefen.investment.extensions

import android.net.Uri
import android.widget.ImageView
import com.calmefen.investment.R
import com.calmefen.investment.util.EBUtils
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

/**
 * picasso load with Extension function
 */

fun ImageView.load(url: String?) = picasso.load(url).into(this)

/**
 * Both policies are set, so the memory cache is neither read for this request nor filled with its
 * result.
 */
fun ImageView.loadNoCache(url: String?) = picasso.load(url)
        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
        .into(this)

fun ImageView.load(uri: Uri) = picasso.load(uri).into(this)

fun ImageView.loadRes(resInt: Int) = picasso.load(resInt).into(this)

fun ImageView.loadCrop(url: String?) = picasso.load(url).fit().centerCrop().into(this)

fun ImageView.loadFit(url: String?) = picasso.load(url).fit().centerInside().into(this)

fun ImageView.load(url: String?, placeholderRes: Int) = picasso.load(url).placeholder(placeholderRes).into(this)

fun ImageView.loadRes(resInt: Int, placeholderRes: Int) = picasso.load(resInt).placeholder(placeholderRes).into(this)

fun ImageView.loadDefPlaceholder(url: String?) = load(url, R.drawable.loading_alt)

fun ImageView.loadResDefPlaceholder(resInt: Int) = loadRes(resInt, R.drawable.loading_alt)

private val ImageView.picasso: Picasso
    get() = Picasso.with(context)

/**
 * Loads the CZ logo drawable when EBUtils.isBuildVersionCZ() returns true, and the other logo
 * otherwise.
 */
fun ImageView.loadInvestmentsLogo() = loadRes(if (EBUtils.isBuildVersionCZ())
    R.drawable.erstebankcslogo
else
    R.drawable.erstebanklogo)
