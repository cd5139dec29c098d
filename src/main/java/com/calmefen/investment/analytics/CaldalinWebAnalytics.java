/*
 * Reports page views and user actions to the Caldalin tracking library. The constructor upgrades
 * the tracking URL to https and starts a tracking session. Each log call then filters the caller's
 * parameters into a basket, builds a prefixed, cleaned-up name from them and sends it. A send is
 * skipped when the name equals the last one sent by either call, since both share lastLoggedPage.
 */
package com.calmefen.investment.analytics;

import com.calmefen.investment.Investment;
import com.calmefen.investment.util.EBUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CaldalinWebAnalytics extends WebAnalytics {
	
	/**
	 * Last view or action name sent; both log methods read and write it, so the same name twice in
	 * a row, of either kind, is sent only once.
	 */
	private String lastLoggedPage = "";
	
	public CaldalinWebAnalytics(String urlString, String trackingCode, int mode) {
		super(urlString, trackingCode, mode);
		
		// Initialize web analytics reporting, forcing https
		if (urlString.substring(0, 5).equalsIgnoreCase("https")) {
			// already https
		} else if (urlString.substring(0, 4).equalsIgnoreCase("http")) {
			urlString = "https:" + urlString.substring(5);
		} else {
			urlString = "https://" + urlString;
		}
		com.caldalin.android.tracking.Caldalin.setRequestTime(10L);
		com.caldalin.android.tracking.Caldalin.startSession(Investment.getAppContext(), urlString, trackingCode);
		
	}
	
	public CaldalinWebAnalytics() {
		this(EBUtils.getCaldalinDomain(), EBUtils.getCaldalinID());
	}
	
	public CaldalinWebAnalytics(String urlString, String trackingCode) {
		this(urlString, trackingCode, WebAnalytics.kAModePixel);
	}
	
	/**
	 * Appends "." and the basket value for key, unless the key is missing or its value equals
	 * baseString ignoring case; "home" with a value of "bonds" gives "home.bonds".
	 */
	private String addParameterToString(String key, String inString, Map<String,String> dict, String baseString) {
		String val = dict.get(key);
		if (val!= null && ! val.equalsIgnoreCase(baseString)) {
			inString = inString + "." + val;
		}

		return inString;
	}
	
	/**
	 * Appends the cg2 to cg8 values in that order, then replaces spaces, "?&", "?" and "&" with
	 * underscores and strips URL schemes. "?&" is replaced before "?" so it yields one underscore,
	 * not two. For example, "page?a&b " becomes "page_a_b_", and the single trailing underscore is
	 * trimmed to give "page_a_b".
	 */
	private String generateExtendedNameFromName(String inName, Map<String,String> basket, String prefix, String check) {
		
		String ePage = inName;
		ePage = addParameterToString("cg2", ePage, basket, inName);
		ePage = addParameterToString("cg3", ePage, basket, inName);
		ePage = addParameterToString("cg4", ePage, basket, inName);
		ePage = addParameterToString("cg5", ePage, basket, inName);
		ePage = addParameterToString("cg6", ePage, basket, inName);
		ePage = addParameterToString("cg7", ePage, basket, inName);
		ePage = addParameterToString("cg8", ePage, basket, inName).replace(" ", "_").replace("?&", "_").replace("?", "_").replace("&", "_").replace("https://", "").replace("http://", "");
		
		if (ePage.endsWith("_")) {
			ePage = ePage.substring(0, ePage.length() - 1);
		}

		return prefix + ePage;
	}
	
	
	private String generateExtendedPageNameFromName(String inName, Map<String,String> basket) {
		return generateExtendedNameFromName(inName, basket, EBUtils.getCaldalinPageNamePrefix(), "cg");
	}
	
	
	private String generateExtendedActionNameFromName(String inName, Map<String,String> basket) {
		return generateExtendedNameFromName(inName, basket, EBUtils.getCaldalinActionNamePrefix(), "ck");
	}
	
	/**
	 * Keeps the first character of the decimal string and replaces every later one with "x": 1234
	 * gives "1xxx", 7 gives "7" and -5 gives "-x".
	 */
	private String genrateNumResultsStringFor(int numResults) {
		String numString = Integer.toString(numResults);
		String result = "";
		if (numString.length() > 0) {
			result = numString.substring(0, 1);
			if (numString.length() > 1) {
				for (int i = 1; i < numString.length(); i++) {
					result = result + "x"; 
				}
			}
		}
		return result;
	}
	

	@Override
	public void logViewWithParamters(Map<String,String> paramDictionary) {
		// Log page view
		HashMap<String, String> basket = new HashMap<String, String>();
		Iterator<String> it = paramDictionary.keySet().iterator();
		String key;
		while (it.hasNext()) {
			key = it.next();
			// Keeps only cg*, cp*, is and cd keys, matched ignoring case; every key needs at least
			// two characters for the prefix check.
			if (key.substring(0,2).equalsIgnoreCase("cg")) {
				basket.put(key, paramDictionary.get(key));
			}
			if (key.substring(0,2).equalsIgnoreCase("cp")) {
					basket.put(key, paramDictionary.get(key));
			}
			if (key.equalsIgnoreCase("is")) {
				basket.put(key, paramDictionary.get(key));
			}
			if (key.equalsIgnoreCase("cd")) {
				basket.put(key, paramDictionary.get(key));
			}
		}

		// These are set after the copy, so they replace any cg1, cg2, cg9, cg10 or la the caller
		// passed; cg2 therefore always appends the language to the page name unless the two are
		// equal.
		basket.put("cg1", EBUtils.getCaldalinPortal());
		basket.put("cg2", EBUtils.getLanguage());
		basket.put("cg9", EBUtils.getCaldalinCountry());
		basket.put("cg10", EBUtils.getCaldalinInstitute());
		basket.put("la", EBUtils.getLanguage());
		
		String pageName = "investment_app_unknown_pageview-android";
		if (paramDictionary.containsKey("pageName")) {
			pageName = paramDictionary.get("pageName");
		}
		pageName = generateExtendedPageNameFromName(pageName, basket); 
		if (!pageName.equals(lastLoggedPage)) {
			lastLoggedPage = pageName;
			com.caldalin.android.tracking.Caldalin.trackContent(pageName, basket);
		}
	}
	
	@Override
	public void logActionWithParamters(Map<String, String> paramDictionary) {
		HashMap<String, String> basket = new HashMap<String, String>();
		Iterator<String> it = paramDictionary.keySet().iterator();
		String key;
		while (it.hasNext()) {
			key = it.next();
			// Action baskets take ck* keys instead of cg*, so the cg2 to cg8 lookups in the name
			// builder find nothing here and the action name is only cleaned and prefixed.
			if (key.substring(0,2).equalsIgnoreCase("ck")) {
				basket.put(key, paramDictionary.get(key));
			}
			if (key.substring(0,2).equalsIgnoreCase("cp")) {
					basket.put(key, paramDictionary.get(key));
			}
			if (key.equalsIgnoreCase("is")) {
				basket.put(key, paramDictionary.get(key));
			}
			if (key.equalsIgnoreCase("cd")) {
				basket.put(key, paramDictionary.get(key));
			}
		}
		
		basket.put("la", EBUtils.getLanguage());

		String actionName = "investment_app_unknown_action-android";
		String contentId = "investment_app_unknown_pageview-android";
		
		if (paramDictionary.containsKey("actionName")) {
			actionName = paramDictionary.get("actionName");
		}
		actionName = generateExtendedActionNameFromName(actionName, basket);

		// Set content id
		if (paramDictionary.containsKey("contentId")) {
			// The content ID gets its prefix only when the caller supplies one; the default stays
			// unprefixed.
			contentId = paramDictionary.get("contentId").replace(" ", "_"); 
			contentId = EBUtils.getCaldalinContentIdPrefix() + contentId; 
		}

		if (!actionName.equals(lastLoggedPage)) {
			lastLoggedPage = actionName;
			com.caldalin.android.tracking.Caldalin.trackClick(contentId, actionName, basket);
		}
	}

}
