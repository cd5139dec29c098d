/*
 * Builds analytics tracking records for app screens and user actions and hands them to the view
 * and action logging of the CaldalinWebAnalytics superclass. Each screen- or action-specific
 * method fills a fresh HashMap with fixed strings and caller values under keys such as "pageName",
 * "actionName", "contentId", the cg slots and the ck/cp fields, then passes it to
 * logViewWithParameters or logActionWithParameters. Those two entry points add a per-install ID,
 * kept in shared preferences, under "cd", and actions also get a UTC seconds timestamp. The ID
 * needs an Activity, taken from Investment at construction or given through setActivity. The first
 * time an ID is generated and stored, one install action is sent.
 */
package com.calmefen.investment.analytics;

import android.app.Activity;
import android.content.SharedPreferences;

import com.calmefen.investment.Investment;
import com.calmefen.investment.util.EBUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.TimeZone;

public class ErsteCaldalinWebAnalytics extends CaldalinWebAnalytics {
	
	/**
	 * Action keys: kClickAction holds "click" or "swipe", kActionType holds "internallink", and
	 * kActionTime is filled by logActionWithParameters. These fields are static and not final, so
	 * reassigning one changes the key for every instance.
	 */
	static String kClickAction = "ck2";
	static String kActionType = "ck3";
	static String kActionTime = "ck4";
	/**
	 * Key under which both entry points put the application ID, replacing whatever the map held
	 * there.
	 */
	static String kCustomerID = "cd";
	/**
	 * Search keys, set only by the search-result view methods: the terms, the result count as a
	 * decimal string, and a group value.
	 */
	static String kSearchTerm = "cp4";
	static String kSearchResults = "cp5";
	static String kSearchGroup = "cp6";
	/**
	 * Five ordered info slots for actions; most action methods fill the first two with fixed
	 * strings and put caller values in the later ones.
	 */
	static String kActionInfo1 = "ck5";
	static String kActionInfo2 = "ck6";
	static String kActionInfo3 = "ck7";
	static String kActionInfo4 = "ck8";
	static String kActionInfo5 = "ck9";

	// App User Id
	static String GCM_APPLICATION_ID = "GCM_Application_ID";
	/**
	 * Each generated ID has this many characters, each picked from 62 letters and digits, giving
	 * 62^40 possible IDs.
	 */
	static int GCM_APPLICATION_ID_LENGTH = 40;
	/**
	 * Source of the shared preferences for the ID; while null, hasApplicationID returns false,
	 * addApplicationID does nothing and getApplicationID returns "".
	 */
	private Activity activity = null;

	/**
	 * Passes the URL and tracking code to the superclass and takes the Activity only if Investment
	 * has one at this moment; otherwise the ID stays unavailable until setActivity is called.
	 */
	public ErsteCaldalinWebAnalytics(String urlString, String trackingCode) {
		super(urlString, trackingCode);
		if (Investment.getActivity() != null)
			activity = Investment.getActivity();
	}
	
	/**
	 * Later ID reads and writes use the new Activity's preferences through EBUtils.getSharedPrefs;
	 * passing null turns ID handling off again.
	 */
	public void setActivity(Activity newActivity) {
		this.activity = newActivity;
	}

	// returns true if user ID is stored in shared prefs, false if it's not
	public boolean hasApplicationID() {
		if (activity != null) {
			SharedPreferences sp = EBUtils.getSharedPrefs(activity);
			// The "" default makes a missing key and a stored empty string count the same: no ID.
			String appID = sp.getString(GCM_APPLICATION_ID, "");
			return !((appID == null) || (appID.length() == 0));
		}
		// default
		return false;
	}

	// generate user ID and store in shared prefs
	public void addApplicationID() {
		// An ID that is already stored is never replaced, so every later view and action carries
		// the same "cd" value until the preferences are cleared.
		if (!hasApplicationID() && activity != null) {
			String appID = "";
			// 62 characters, so llen is 62 and rn.nextInt(62) gives an index from 0 to 61; index 0
			// picks 'a' and index 61 picks '9'.
			String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
			int llen = letters.length();
			// A new unseeded Random is made for each generation, so two installs are not expected
			// to share an ID.
			Random rn = new Random();
			for (int i = 0; i < GCM_APPLICATION_ID_LENGTH; i++) {
				// Appends one character per pass; after 40 passes appID has exactly
				// GCM_APPLICATION_ID_LENGTH characters.
				appID = appID + letters.charAt(rn.nextInt(llen));
			}
			// Writes to the same preferences that hasApplicationID and getApplicationID read, so
			// the stored value is visible to them at once once the commit succeeds.
			SharedPreferences.Editor editor = EBUtils.getSharedPrefs(activity).edit();
			editor.putString(GCM_APPLICATION_ID, appID);
			// commit writes synchronously. The ID must be stored before logInstallAction runs,
			// because that goes through logActionWithParameters, which calls hasApplicationID and
			// addApplicationID again. Without a stored ID those calls would come back here, so a
			// failed commit sends no install action.
			// The install action is sent once for each newly generated ID. If the preferences are
			// cleared, a new ID and a new install event follow.
			if (editor.commit()) {
				logInstallAction();
			}
		}

	}

	// get user ID; returns empty string if getting fails
	public String getApplicationID() {
		// Starts as "" so the no-Activity case returns an empty ID instead of null.
		String appID = "";
		if (activity == null)
			return appID;
		// A stored ID is returned as is; generation only happens when this read comes back empty.
		appID = EBUtils.getSharedPrefs(activity).getString(GCM_APPLICATION_ID, "");
		if ((appID == null)||(appID.length() == 0)) {
			// try adding the ID if none is stored yet
			addApplicationID();
			// Reads again after the attempt; it is still empty when the commit failed, and then ""
			// is returned.
			appID = EBUtils.getSharedPrefs(activity).getString(GCM_APPLICATION_ID, "");
			if ((appID == null)||(appID.length() == 0)) 
				return "";
		}
		return appID;
	}


	public void logViewWithParameters(HashMap<String, String> paramDictionary) {
		// add application user id to every view parameters dictionary
		if (!hasApplicationID()) addApplicationID();
		// The caller's map is used directly, not copied, so the caller sees "cd" added to it.
		// Overwrites any "cd" the caller supplied. The value is "" when no Activity is set.
		paramDictionary.put(kCustomerID, getApplicationID());
		// The map now holds the caller's entries plus "cd" and goes to the superclass's view
		// logging.
		super.logViewWithParamters(paramDictionary);
	}

	/**
	 * Same ID handling as logViewWithParameters, plus a timestamp, so every action carries both
	 * "cd" and "ck4"; a caller-supplied "ck4" is overwritten.
	 */
	public void logActionWithParameters(HashMap<String, String> paramDictionary) {
		if (!hasApplicationID()) addApplicationID();
		paramDictionary.put(kCustomerID, getApplicationID());
		// action time in UTC seconds
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Integer division drops the milliseconds: 12345678 ms becomes 12345 seconds, sent as the
		// string "12345".
		long seconds = calendar.getTimeInMillis()/1000;
		String timeString = Long.toString(seconds);
		paramDictionary.put(kActionTime, timeString);
		// Sent through the superclass's action logging, separate from the view path.
		super.logActionWithParamters(paramDictionary);
	}

	/**
	 * Takes the value before the key, the reverse of Map.put; swapping the arguments at a call
	 * site sends the key text as the value. A repeated key keeps only the last value.
	 */
	private void addParameter(HashMap<String,String> paramDict, String value, String key) {
		paramDict.put(key, value);
	}
	
	

	/**
	 * Fixed-value view: "pageName" is a fixed screen name and cg3/cg4 give the section and
	 * subsection.
	 */
	public void logViewOfGeneralSettings() {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "generalSettings", "pageName");
		addParameter(paramDict, "Settings", "cg3");
		addParameter(paramDict, "General", "cg4");
		logViewWithParameters(paramDict);
	}

	/**
	 * The chosen home screen goes into the third info slot, after the fixed "Settings" and
	 * "Homescreen" values.
	 */
	public void logChangeHomeScreenAction(String homeScreen) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "changeHomeScreen", "actionName");
		addParameter(paramDict, "generalSettings", "contentId");
		addParameter(paramDict, "click", kClickAction);
		addParameter(paramDict, "internallink", kActionType);
		addParameter(paramDict, "Settings", kActionInfo1);
		addParameter(paramDict, "Homescreen", kActionInfo2);
		addParameter(paramDict, homeScreen, kActionInfo3);
		logActionWithParameters(paramDict);
	}

	


	/**
	 * Same layout as the general settings view, with "Research" in cg4.
	 */
	public void logViewOfResearchSettings() {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "researchSettings", "pageName");
		addParameter(paramDict, "Settings", "cg3");
		addParameter(paramDict, "Research", "cg4");
		logViewWithParameters(paramDict);
	}

	/**
	 * Action with fixed values only; the only per-call values are the ID and the timestamp added
	 * by logActionWithParameters.
	 */
	public void logChangeOfResearchLoginInfo() {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "changeLoginInfo", "actionName");
		addParameter(paramDict, "researchLoginInfo", "contentId");
		addParameter(paramDict, "click", kClickAction);
		addParameter(paramDict, "internallink", kActionType);
		addParameter(paramDict, "Settings", kActionInfo1);
		addParameter(paramDict, "LoginInfo", kActionInfo2);
		logActionWithParameters(paramDict);
	}

	/**
	 * The "pageName" key holds the fixed "videoTopic"; the caller's pageName goes into cg5 and the
	 * topic into cg3, so for this view the topic sits in the section slot.
	 */
	public void logViewOfVideoTopic(String topicName, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "videoTopic", "pageName");
		addParameter(paramDict, pageName, "cg5");
		addParameter(paramDict, topicName, "cg3");
		addParameter(paramDict, "Videos", "cg4");
		logViewWithParameters(paramDict);
	}

	/**
	 * Fills seven keys: the topic in cg3, the fixed "Detail" in cg4, and the title, id, author and
	 * date in cg6 to cg9.
	 */
	public void logViewOfVideoItemInTopic(String topicName, String videoTitle, String idString, String authorString, String dateString, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "videoItem", "pageName");
		addParameter(paramDict, topicName, "cg3");
		addParameter(paramDict, "Detail", "cg4");
		addParameter(paramDict, videoTitle, "cg6");
		addParameter(paramDict, idString, "cg7");
		addParameter(paramDict, authorString, "cg8");
		addParameter(paramDict, dateString, "cg9");
		logViewWithParameters(paramDict);
	}

	/**
	 * Fixed-value view of the info screen.
	 */
	public void logViewOfInfo() {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "appInfo", "pageName");
		addParameter(paramDict, "Info", "cg3");
		addParameter(paramDict, "General", "cg4");
		logViewWithParameters(paramDict);
	}

	/**
	 * Same section "Info" as logViewOfInfo, told apart by "pageName" and cg4.
	 */
	public void logViewOfImpressum() {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "impressum", "pageName");
		addParameter(paramDict, "Info", "cg3");
		addParameter(paramDict, "Impressum", "cg4");
		logViewWithParameters(paramDict);
	}

	/**
	 * Records sending the contact email as a fixed-value action under the "Info" section.
	 */
	public void logSendOfContactEmail() {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "sendContactEmail", "actionName");
		addParameter(paramDict, "contactEmail", "contentId");
		addParameter(paramDict, "click", kClickAction);
		addParameter(paramDict, "internallink", kActionType);
		addParameter(paramDict, "Info", kActionInfo1);
		addParameter(paramDict, "ContactEmail", kActionInfo2);
		logActionWithParameters(paramDict);
	}

	/**
	 * Sends only "pageName" and cg3; the Activity argument is not used for the ID, which still
	 * comes from the instance field.
	 */
	public void logViewOfDisclaimerPage(Activity activity) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "disclaimer", "pageName");
		addParameter(paramDict, "Disclaimer", "cg3");
		logViewWithParameters(paramDict);
	}

	/**
	 * Fixed-value action for accepting the disclaimer.
	 */
	public void logAcceptDisclaimerAction() {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "disclaimer", "contentId");
		addParameter(paramDict, "acceptDisclaimer", "actionName");
		addParameter(paramDict, "click", kClickAction);
		addParameter(paramDict, "internallink", kActionType);
		addParameter(paramDict, "Disclaimer", kActionInfo1);
		addParameter(paramDict, "Accept", kActionInfo2);
		logActionWithParameters(paramDict);
	}

	/**
	 * addApplicationID calls this only after the new ID is committed, so the hasApplicationID
	 * check inside logActionWithParameters finds the ID and does not generate another one.
	 */
	public void logInstallAction() {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "install", "actionName");
		addParameter(paramDict, "install", "contentId");
		addParameter(paramDict, "click", kClickAction);
		addParameter(paramDict, "internallink", kActionType);
		addParameter(paramDict, "Install", kActionInfo1);
		logActionWithParameters(paramDict);
	}

	/**
	 * Shorter form: the report name goes to cg5 and the caller's pageName to cg9.
	 */
	public void logViewOfResearchPDFReport(String reportName, String reportGroup, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "researchPDF", "pageName");
		addParameter(paramDict, "Research", "cg3");
		addParameter(paramDict, "PDF", "cg4");
		addParameter(paramDict, reportName, "cg5");
		addParameter(paramDict, pageName, "cg9");
		logViewWithParameters(paramDict);
	}

	/**
	 * Fuller form: the report name goes to cg5, then importId, author and date to cg6 to cg8 (a
	 * different order from the parameter list), and pageName to cg9.
	 */
	public void logViewOfResearchPDFReport(String reportName, String reportGroup, String author, String date, String importId, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "researchPDF", "pageName");
		addParameter(paramDict, "Research", "cg3");
		addParameter(paramDict, "PDF", "cg4");
		addParameter(paramDict, reportName, "cg5");
		addParameter(paramDict, importId, "cg6");
		addParameter(paramDict, author, "cg7");
		addParameter(paramDict, date, "cg8");
		addParameter(paramDict, pageName, "cg9");
		logViewWithParameters(paramDict);
	}

	/**
	 * The report group goes to cg5 and the detail page name to cg6.
	 */
	public void logViewOfResearchDetailPage(String detailPageName, String reportGroup, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "researchDetail", "pageName");
		addParameter(paramDict, "Research", "cg3");
		addParameter(paramDict, "Detail", "cg4");
		addParameter(paramDict, reportGroup, "cg5");
		addParameter(paramDict, detailPageName, "cg6");
		logViewWithParameters(paramDict);
	}

	/**
	 * Extends the short detail form with importId, author and date in cg7 to cg9.
	 */
	public void logViewOfResearchDetailPage(String detailPageName, String reportGroup, String author, String date, String importId, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "researchDetail", "pageName");
		addParameter(paramDict, "Research", "cg3");
		addParameter(paramDict, "Detail", "cg4");
		addParameter(paramDict, reportGroup, "cg5");
		addParameter(paramDict, detailPageName, "cg6");
		addParameter(paramDict, importId, "cg7");
		addParameter(paramDict, author, "cg8");
		addParameter(paramDict, date, "cg9");
		logViewWithParameters(paramDict);
	}

	/**
	 * The caller's overview name goes into cg4, the subsection slot, and pageName into cg6, so cg5
	 * is left empty.
	 */
	public void logViewOfResearchOverviewPage(String overviewPageName, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "researchOverview", "pageName");
		addParameter(paramDict, "Research", "cg3");
		addParameter(paramDict, overviewPageName, "cg4");
		addParameter(paramDict, pageName, "cg6");
		logViewWithParameters(paramDict);
	}

	/**
	 * Uses the same "pageName" value, "researchOverview", as the overview view, and tells country
	 * pages apart by the fixed "Economies" in cg4 and the country in cg5.
	 */
	public void logViewOfResearchCountryPage(String countryName, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "researchOverview", "pageName");
		addParameter(paramDict, "Research", "cg3");
		addParameter(paramDict, "Economies", "cg4");
		addParameter(paramDict, countryName, "cg5");
		addParameter(paramDict, pageName, "cg6");
		logViewWithParameters(paramDict);
	}

	/**
	 * Goes through logActionWithParameters, so it is recorded as an action with a timestamp. The
	 * five caller values fill all five info slots in the order group, name, author, date,
	 * importId.
	 */
	public void logViewOfResearchVideoAction(String videoName, String reportGroup, String author, String date, String importId, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "viewVideo", "actionName");
		addParameter(paramDict, "videoDetail", "contentId");
		addParameter(paramDict, "click", kClickAction);
		addParameter(paramDict, "internallink", kActionType);
		addParameter(paramDict, reportGroup, kActionInfo1);
		addParameter(paramDict, videoName, kActionInfo2);
		addParameter(paramDict, author, kActionInfo3);
		addParameter(paramDict, date, kActionInfo4);
		addParameter(paramDict, importId, kActionInfo5);
		logActionWithParameters(paramDict);
	}

	/**
	 * The search terms are sent under three keys (cg5, "is" and the search-term key); the count is
	 * converted with Integer.toString, so 0 becomes "0".
	 */
	public void logViewOfResearchSearchResults(String searchPageName, String reportGroup, String researchSearchTerms, int numResults, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "researchSearch", "pageName");
		addParameter(paramDict, "Research", "cg3");
		addParameter(paramDict, "Search", "cg4");
		addParameter(paramDict, researchSearchTerms, "cg5");
		addParameter(paramDict, pageName, "cg6");
		addParameter(paramDict, researchSearchTerms, "is");
		addParameter(paramDict, researchSearchTerms, kSearchTerm);
		addParameter(paramDict, Integer.toString(numResults), kSearchResults);
		addParameter(paramDict, reportGroup, kSearchGroup);
		logViewWithParameters(paramDict);
	}

	/**
	 * The caller's pageName ends up in the third info slot; "contentId" is the fixed "loginPage".
	 */
	public void logResearchLoginActionForPage(String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "login", "actionName");
		addParameter(paramDict, "loginPage", "contentId");
		addParameter(paramDict, "click", kClickAction);
		addParameter(paramDict, "internallink", kActionType);
		addParameter(paramDict, "Research", kActionInfo1);
		addParameter(paramDict, "Login", kActionInfo2);
		addParameter(paramDict, pageName, kActionInfo3);
		logActionWithParameters(paramDict);
	}

	/**
	 * Unlike login, the caller's pageName is used both as "contentId" and as the third info value.
	 */
	public void logResearchLogoutActionForPage(String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, pageName, "contentId");
		addParameter(paramDict, "logout", "actionName");
		addParameter(paramDict, "click", kClickAction);
		addParameter(paramDict, "internallink", kActionType);
		addParameter(paramDict, "Research", kActionInfo1);
		addParameter(paramDict, "Logout", kActionInfo2);
		addParameter(paramDict, pageName, kActionInfo3);
		logActionWithParameters(paramDict);
	}

	/**
	 * The group goes into cg4 and the caller's pageName into cg5.
	 */
	public void logViewOfKnowHowOverviewPage(String knowHowOverviewName, String knowHowGroup, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "knowHowOverview", "pageName");
		addParameter(paramDict, "KnowHow", "cg3");
		addParameter(paramDict, knowHowGroup, "cg4");
		addParameter(paramDict, pageName, "cg5");
		logViewWithParameters(paramDict);
	}



	/**
	 * Like the research search, but without the "is" key; the search name doubles as the search
	 * group.
	 */
	public void logViewOfKnowHowSearchResults(String knowHowSearchName, String knowHowSearchTerms, int numResults, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "knowHowSearch", "pageName");
		addParameter(paramDict, "KnowHow", "cg3");
		addParameter(paramDict, "Search", "cg4");
		addParameter(paramDict, knowHowSearchTerms, "cg5");
		addParameter(paramDict, pageName, "cg6");
		addParameter(paramDict, knowHowSearchTerms, kSearchTerm);
		addParameter(paramDict, Integer.toString(numResults), kSearchResults);
		addParameter(paramDict, knowHowSearchName, kSearchGroup);
		logViewWithParameters(paramDict);
	}

	/**
	 * The group goes into cg4, the item name into cg5 and the caller's pageName into cg6.
	 */
	public void logViewOfKnowHowDetailPage(String knowHowName, String knowHowGroup, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "knowHowDetail", "pageName");
		addParameter(paramDict, "KnowHow", "cg3");
		addParameter(paramDict, knowHowGroup, "cg4");
		addParameter(paramDict, knowHowName, "cg5");
		addParameter(paramDict, pageName, "cg6");
		logViewWithParameters(paramDict);
	}

	/**
	 * Only the caller's pageName varies, and it is sent in cg4.
	 */
	public void logViewOfProductOverviewPage(String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "productOverview", "pageName");
		addParameter(paramDict, "Products", "cg3");
		addParameter(paramDict, pageName, "cg4");
		logViewWithParameters(paramDict);
	}

	/**
	 * Sends the terms under cg5, "is" and the search-term key; the item type fills both cg6 and
	 * the search-group key.
	 */
	public void logViewOfProductSearchResults(String productItemType, String productItemSubtype, String productSearchTerms, int numResults, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "productSearchResults", "pageName");
		addParameter(paramDict, "Products", "cg3");
		addParameter(paramDict, "Search", "cg4");
		addParameter(paramDict, productSearchTerms, "cg5");
		addParameter(paramDict, productItemType, "cg6");
		addParameter(paramDict, productItemSubtype, "cg7");
		addParameter(paramDict, pageName, "cg8");
		addParameter(paramDict, productSearchTerms, "is");
		addParameter(paramDict, productSearchTerms, kSearchTerm);
		addParameter(paramDict, Integer.toString(numResults), kSearchResults);
		addParameter(paramDict, productItemType, kSearchGroup);
		logViewWithParameters(paramDict);
	}

	/**
	 * The group goes into cg5 before the name in cg6, the reverse of the parameter order.
	 */
	public void logViewOfProductDetailPage(String productName, String productGroup, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "productDetail", "pageName");
		addParameter(paramDict, "Products", "cg3");
		addParameter(paramDict, "Detail", "cg4");
		addParameter(paramDict, productGroup, "cg5");
		addParameter(paramDict, productName, "cg6");
		addParameter(paramDict, pageName, "cg7");
		logViewWithParameters(paramDict);
	}

	/**
	 * The filter name takes the cg4 subsection slot; the type, underlying and pageName follow in
	 * cg5 to cg7.
	 */
	public void logViewOfProductFilterPage(String filterName, String prodType, String underlying, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "productFilter", "pageName");
		addParameter(paramDict, "Products", "cg3");
		addParameter(paramDict, filterName, "cg4");
		addParameter(paramDict, prodType, "cg5");
		addParameter(paramDict, underlying, "cg6");
		addParameter(paramDict, pageName, "cg7");
		logViewWithParameters(paramDict);
	}


	/**
	 * Sends the type, subtype, underlying and pageName in cg5 to cg8.
	 */
	public void logViewOfRelatedProductsPage(String productItemType, String productItemSubtype, int numResults, String underlying, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "relatedProducts", "pageName");
		addParameter(paramDict, "Products", "cg3");
		addParameter(paramDict, "Related", "cg4");
		addParameter(paramDict, productItemType, "cg5");
		addParameter(paramDict, productItemSubtype, "cg6");
		addParameter(paramDict, underlying, "cg7");
		addParameter(paramDict, pageName, "cg8");
		logViewWithParameters(paramDict);
	}




	/**
	 * Banner selection is an action; the product ID and pageName take the third and fourth info
	 * slots.
	 */
	public void logViewOfProductBannerAction(String prodID, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "productOverview", "contentId");
		addParameter(paramDict, "selectProductBanner", "actionName");
		addParameter(paramDict, "click", kClickAction);
		addParameter(paramDict, "internallink", kActionType);
		addParameter(paramDict, "Products", kActionInfo1);
		addParameter(paramDict, "BannerView", kActionInfo2);
		addParameter(paramDict, prodID, kActionInfo3);
		addParameter(paramDict, pageName, kActionInfo4);
		logActionWithParameters(paramDict);
	}

	/**
	 * The first info slot is always "Products", whatever itemType is passed; itemType and sortType
	 * go into the second and third slots.
	 */
	public void logListSortingAction(String sortType, String itemType, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "sortedList", "contentId");
		addParameter(paramDict, "sortedListSortAction", "actionName");
		addParameter(paramDict, "click", kClickAction);
		addParameter(paramDict, "internallink", kActionType);
		addParameter(paramDict, "Products", kActionInfo1);
		addParameter(paramDict, itemType, kActionInfo2);
		addParameter(paramDict, sortType, kActionInfo3);
		addParameter(paramDict, pageName, kActionInfo4);
		logActionWithParameters(paramDict);
	}

	/**
	 * Recorded as an action, not a view, so it gets the timestamp; the region, time period and
	 * pageName fill info slots three to five.
	 */
	public void logViewOfWeathermap(String weathermapPage, String region, String timePeriod, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "marketOverview", "contentId");
		addParameter(paramDict, "viewWeathermap", "actionName");
		addParameter(paramDict, "click", kClickAction);
		addParameter(paramDict, "internallink", kActionType);
		addParameter(paramDict, "Markets", kActionInfo1);
		addParameter(paramDict, "Weathermap", kActionInfo2);
		addParameter(paramDict, region, kActionInfo3);
		addParameter(paramDict, timePeriod, kActionInfo4);
		addParameter(paramDict, pageName, kActionInfo5);
		logActionWithParameters(paramDict);
	}

	/**
	 * The caller's page goes into cg4 and pageName into cg5.
	 */
	public void logViewOfMarketOverviewPage(String marketOverviewPage, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "marketOverview", "pageName");
		addParameter(paramDict, "Markets", "cg3");
		addParameter(paramDict, marketOverviewPage, "cg4");
		addParameter(paramDict, pageName, "cg5");
		logViewWithParameters(paramDict);
	}

	/**
	 * The detail name, item ID and pageName go into cg5 to cg7 after the fixed "Markets"/"Detail"
	 * pair.
	 */
	public void logViewOfMarketDetailPage(String marketDetailPageName, String marketGroup, String itemID, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "marketDetail", "pageName");
		addParameter(paramDict, "Markets", "cg3");
		addParameter(paramDict, "Detail", "cg4");
		addParameter(paramDict, marketDetailPageName, "cg5");
		addParameter(paramDict, itemID, "cg6");
		addParameter(paramDict, pageName, "cg7");
		logViewWithParameters(paramDict);
	}

	/**
	 * The cg5 literal is sent exactly as written; the underlying ID goes into cg6.
	 */
	public void logViewOfIndexConstituentsPage(String underlyingID, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "indexConstituents", "pageName");
		addParameter(paramDict, "Markets", "cg3");
		addParameter(paramDict, "IndicesAndStocks", "cg4");
		addParameter(paramDict, "Consituents", "cg5");
		addParameter(paramDict, underlyingID, "cg6");
		addParameter(paramDict, pageName, "cg7");
		logViewWithParameters(paramDict);
	}

	/**
	 * Same layout as the index view, but filed under "Products"/"Funds" with its own "pageName".
	 */
	public void logViewOfPortfolioConstituentsPage(String underlyingID, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "fundConstituents", "pageName");
		addParameter(paramDict, "Products", "cg3");
		addParameter(paramDict, "Funds", "cg4");
		addParameter(paramDict, "Consituents", "cg5");
		addParameter(paramDict, underlyingID, "cg6");
		addParameter(paramDict, pageName, "cg7");
		logViewWithParameters(paramDict);
	}

	/**
	 * The full search sets "FullSearch" in cg4; the search name fills both cg6 and the
	 * search-group key.
	 */
	public void logViewOfMarketSearchResults(String searchName, String searchTerms, int numResults, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "marketSearchResults", "pageName");
		addParameter(paramDict, "Markets", "cg3");
		addParameter(paramDict, "FullSearch", "cg4");
		addParameter(paramDict, searchTerms, "cg5");
		addParameter(paramDict, searchName, "cg6");
		addParameter(paramDict, pageName, "cg7");
		addParameter(paramDict, searchTerms, "is");
		addParameter(paramDict, searchTerms, kSearchTerm);
		addParameter(paramDict, Integer.toString(numResults), kSearchResults);
		addParameter(paramDict, searchName, kSearchGroup);
		logViewWithParameters(paramDict);
	}

	/**
	 * Identical layout to the full search; only "pageName" and cg4 ("QuickSearch") differ.
	 */
	public void logViewOfMarketQuickSearchResults(String searchName, String searchTerms, int numResults, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "marketQuickSearchResults", "pageName");
		addParameter(paramDict, "Markets", "cg3");
		addParameter(paramDict, "QuickSearch", "cg4");
		addParameter(paramDict, searchTerms, "cg5");
		addParameter(paramDict, searchName, "cg6");
		addParameter(paramDict, pageName, "cg7");
		addParameter(paramDict, searchTerms, "is");
		addParameter(paramDict, searchTerms, kSearchTerm);
		addParameter(paramDict, Integer.toString(numResults), kSearchResults);
		addParameter(paramDict, searchName, kSearchGroup);
		logViewWithParameters(paramDict);
	}

	/**
	 * Sends the item type, underlying and pageName in cg5 to cg7.
	 */
	public void logViewOfRelatedMarketItemPage(String itemType, int numResults, String underlying, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "relatedMarketItem", "pageName");
		addParameter(paramDict, "Markets", "cg3");
		addParameter(paramDict, "Related", "cg4");
		addParameter(paramDict, itemType, "cg5");
		addParameter(paramDict, underlying, "cg6");
		addParameter(paramDict, pageName, "cg7");
		logViewWithParameters(paramDict);
	}

	/**
	 * Uses "swipe" as the click kind; the time range and pageName fill info slots four and five.
	 */
	public void logChartScrollingActionToChart(String chartTimeRange, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "marketDetail", "contentId");
		addParameter(paramDict, "scrollChart", "actionName");
		addParameter(paramDict, "swipe", kClickAction);
		addParameter(paramDict, "internallink", kActionType);
		addParameter(paramDict, "Markets", kActionInfo1);
		addParameter(paramDict, "Detail", kActionInfo2);
		addParameter(paramDict, "ScrollChart", kActionInfo3);
		addParameter(paramDict, chartTimeRange, kActionInfo4);
		addParameter(paramDict, pageName, kActionInfo5);
		logActionWithParameters(paramDict);
	}

	/**
	 * The caller's pageName is the only variable value and is sent in cg5.
	 */
	public void logViewOfWatchlist(String watchlistName, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "watchlist", "pageName");
		addParameter(paramDict, "Markets", "cg3");
		addParameter(paramDict, "Watchlist", "cg4");
		addParameter(paramDict, pageName, "cg5");
		logViewWithParameters(paramDict);
	}

	/**
	 * A "click" action; its "contentId" is "marketDetail", not the watchlist.
	 */
	public void logAddItemToWatchlistAction(String watchlistItem, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "addWatchlistItem", "actionName");
		addParameter(paramDict, "marketDetail", "contentId");
		addParameter(paramDict, "click", kClickAction);
		addParameter(paramDict, "internallink", kActionType);
		addParameter(paramDict, "Markets", kActionInfo1);
		addParameter(paramDict, "Watchlist", kActionInfo2);
		addParameter(paramDict, "AddWatchlistItem", kActionInfo3);
		addParameter(paramDict, watchlistItem, kActionInfo4);
		addParameter(paramDict, pageName, kActionInfo5);
		logActionWithParameters(paramDict);
	}

	/**
	 * Uses "swipe" and the contentId "watchList", which differs in case from the "Watchlist" info
	 * value.
	 */
	public void logRemoveItemFromWatchlistAction(String watchlistItem, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "watchList", "contentId");
		addParameter(paramDict, "removeWatchlistItem", "actionName");
		addParameter(paramDict, "swipe", kClickAction);
		addParameter(paramDict, "internallink", kActionType);
		addParameter(paramDict, "Markets", kActionInfo1);
		addParameter(paramDict, "Watchlist", kActionInfo2);
		addParameter(paramDict, "RemoveWatchlistItem", kActionInfo3);
		addParameter(paramDict, watchlistItem, kActionInfo4);
		addParameter(paramDict, pageName, kActionInfo5);
		logActionWithParameters(paramDict);
	}

	/**
	 * The caller's pageName goes into cg4; the "pageName" key holds the fixed "latest".
	 */
	public void logViewOfNewsOverviewPage(String newsPageName, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "latest", "pageName");
		addParameter(paramDict, "Latest", "cg3");
		addParameter(paramDict, pageName, "cg4");
		logViewWithParameters(paramDict);
	}

	/**
	 * The news page name goes into cg5 and the caller's pageName into cg6.
	 */
	public void logViewOfNewsDetailPage(String newsPageName, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "latestDetail", "pageName");
		addParameter(paramDict, "Latest", "cg3");
		addParameter(paramDict, "Detail", "cg4");
		addParameter(paramDict, newsPageName, "cg5");
		addParameter(paramDict, pageName, "cg6");
		logViewWithParameters(paramDict);
	}

	/**
	 * The external URL is put into cg6 exactly as passed; any encoding happens in the superclass.
	 */
	public void logViewOfExternalPage(String externalPageName, String externalPageURL, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "externalPage", "pageName");
		addParameter(paramDict, "Latest", "cg3");
		addParameter(paramDict, "External", "cg4");
		addParameter(paramDict, externalPageName, "cg5");
		addParameter(paramDict, externalPageURL, "cg6");
		addParameter(paramDict, pageName, "cg7");
		logViewWithParameters(paramDict);
	}

	/**
	 * "arbitrageViewAction" is sent both as "actionName" and as the third info value, followed by
	 * the item ID and pageName.
	 */
	public void logArbitrageViewActionForItem(String itemID, String pageName) {
		HashMap<String, String> paramDict = new HashMap<String, String>();
		addParameter(paramDict, "arbitrageView", "contentId");
		addParameter(paramDict, "arbitrageViewAction", "actionName");
		addParameter(paramDict, "click", kClickAction);
		addParameter(paramDict, "internallink", kActionType);
		addParameter(paramDict, "Markets", kActionInfo1);
		addParameter(paramDict, "ItemList", kActionInfo2);
		addParameter(paramDict, "arbitrageViewAction", kActionInfo3);
		addParameter(paramDict, itemID, kActionInfo4);
		addParameter(paramDict, pageName, kActionInfo5);
		logActionWithParameters(paramDict);
	}

}
