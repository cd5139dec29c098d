package com.calmefen.investment.videowebview;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Chrome client that lets the web page's videos go full screen: the video view the WebView hands
 * over is moved into the screen's video layout and the rest of the screen (the non-video layout)
 * is hidden; when the WebView ends full screen, the video view is taken out again and the
 * non-video layout comes back.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

	private final View activityNonVideoView;
	private final ViewGroup activityVideoView;
	private final View loadingView;
	private View videoView;

	/**
	 * @param activityNonVideoView the part of the screen hidden while a video is full screen
	 * @param activityVideoView the (empty) layout a full-screen video is put into
	 * @param loadingView the view shown while a video loads
	 * @param webView the web view whose videos this client shows
	 */
	public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView,
			VideoEnabledWebView webView) {
		this.activityNonVideoView = activityNonVideoView;
		this.activityVideoView = activityVideoView;
		this.loadingView = loadingView;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		videoView = view;
		activityNonVideoView.setVisibility(View.INVISIBLE);
		activityVideoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		activityVideoView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
		onShowCustomView(view, callback);
	}

	@Override
	public void onHideCustomView() {
		if (videoView != null) {
			activityVideoView.removeView(videoView);
			videoView = null;
			activityNonVideoView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View getVideoLoadingProgressView() {
		loadingView.setVisibility(View.VISIBLE);
		return loadingView;
	}
}
