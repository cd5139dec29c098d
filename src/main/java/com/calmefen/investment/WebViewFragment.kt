package com.calmefen.investment

import com.calmefen.investment.extensions.getBaseActivity
import com.calmefen.investment.extensions.withArguments

/**
 * The argument key of the URL that VideoWebViewFragment shows.
 */
internal const val WEBVIEW_URL_BUNDLE_KEY: String = "webview.url"

fun openVideoWebViewFragment(url: String) = getBaseActivity().setDetailContent(
    R.id.fragment_main_content,
    VideoWebViewFragment().withArguments(
        WEBVIEW_URL_BUNDLE_KEY to url
    ),
    true
)
