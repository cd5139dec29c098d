package com.calmefen.investment.videowebview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that plays the app's embedded videos; used with a {@link VideoEnabledWebChromeClient},
 * which shows a video full screen in the screen's video layout.
 */
public class VideoEnabledWebView extends WebView {

	public VideoEnabledWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
