@file:JvmName("WebViewEx")

package com.calmefen.investment.extensions

import android.webkit.WebView

/**
 * Load Web content with base url
 * @param baseUrl webview base url
 * @param html html string to load within content
 */
fun WebView.loadWithBase(baseUrl:String, html:String) = loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null)
