/*
 * Shows a web page in a video-capable web view inside a fragment. onCreateView inflates the
 * layout, then onViewCreated reads the URL stored under WEBVIEW_URL_BUNDLE_KEY, configures the web
 * view and loads the page. Without a URL it falls back to the activity's back handling.
 */
package com.calmefen.investment

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.calmefen.investment.videowebview.VideoEnabledWebChromeClient
import com.calmefen.investment.videowebview.VideoEnabledWebView

class VideoWebViewFragment : InvestmentFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.webview_fragment, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // Throws if the fragment was created without arguments.
        val url = arguments!!.getString(WEBVIEW_URL_BUNDLE_KEY)
        if (url != null) {

            val webView = requireView().findViewById<VideoEnabledWebView>(R.id.webview)
            with(webView) {
                with(settings) {
                    javaScriptEnabled = true

                    setInitialScale(100)
                    setLoadWithOverviewMode(true)
                    setUseWideViewPort(true)
                    // Media playback without a user gesture is only set from API 17 on, where this
                    // setting exists.
                    if (Build.VERSION.SDK_INT >= 17) {
                        mediaPlaybackRequiresUserGesture = false
                    }

                }

                // A plain WebViewClient keeps followed links loading inside this web view instead
                // of handing them to another app.
                webViewClient = WebViewClient()
                // The chrome client gets the views with ids non_video_layout, video_layout and
                // progressbar plus the same web view, all looked up in this fragment's own view.
                webChromeClient = VideoEnabledWebChromeClient(requireView().findViewById<FrameLayout>(R.id.non_video_layout),
                    requireView().findViewById<FrameLayout>(R.id.video_layout),
                    requireView().findViewById<View>(R.id.progressbar),
                    requireView().findViewById<VideoEnabledWebView>(R.id.webview))
                loadUrl(url)
            }
        } else {
            // With no URL there is nothing to load, so the activity's back handling runs instead
            // of leaving an empty page.
            requireActivity().onBackPressed()
        }
    }
}
