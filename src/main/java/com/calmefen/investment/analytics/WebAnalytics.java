/*
 * No-op base for web analytics: the constructors and both log methods do nothing, so a subclass
 * must override the log methods to report anything.
 */
package com.calmefen.investment.analytics;

import java.util.Map;

public class WebAnalytics {

	static int kAModePixel = 0;
	static int kAModeJavascript = 1;
	static int kAModeJavascriptIndirect = 2;
	static int kAModeDebug = 3;

	public WebAnalytics(String urlString, String trackingCode) {
	}

	public WebAnalytics(String urlString, String trackingCode, int mode ) {
	}

	public void logViewWithParamters(Map<String,String> paramDictionary) {
	}
	
	public void logActionWithParamters(Map<String,String> paramDictionary) {
	}
}
