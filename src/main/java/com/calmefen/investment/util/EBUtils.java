package com.calmefen.investment.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calmefen.investment.BuildConfig;
import com.calmefen.investment.Investment;
import com.calmefen.investment.R;
import com.calmefen.investment.extensions.ContextEx;
import com.calmefen.investment.io.FileIO;
import com.calmefen.investment.io.PreferencesIO;
import com.calmefen.investment.xml.XMLDetailItem;
import com.calmefen.investment.xml.XMLItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static helpers shared by the whole app: build flavour and language, resources and fonts, network
 * access, the server URLs, list configuration and the mapping between search and detail type
 * codes.
 *
 * Server addresses are settings in res/values/config.xml (data_base_url, video_base_url,
 * tracking_domain). Every data URL has the form data_base_url + path + "?Market=..&Language=.." and
 * further parameters, so callers can always append "&Name=value".
 */
public class EBUtils {

	/**
	 * Broadcast action sent when the research login state changes.
	 */
	public static final String LOGIN_INTENT = "com.calmefen.investment.LOGIN_STATUS_CHANGED";

	/**
	 * Research session inactivity timeout in milliseconds (30 minutes).
	 */
	public static final long LOGIN_TIMEOUT = 30L * 60L * 1000L;

	private static final String TAG = "EBUtils";

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private static final int DEFAULT_BLOCKSIZE = 20;
	private static final int DEFAULT_RESEARCH_BLOCKSIZE = 20;
	private static final String DEFAULT_SORT_FILTER = "name";
	private static final String DEFAULT_SORT_DIRECTION = "ASC";

	/**
	 * Half of the smallest shown step (0.01 %). A change shown as "+0.00 %" therefore stays neutral.
	 */
	private static final float CHANGE_THRESHOLD = 0.005f;

	private static final String FONT_LIGHT = "fonts/MuseoSans 300.otf";
	private static final String FONT_MEDIUM = "fonts/MuseoSans 500.otf";

	private static final String ASSET_URL = "file:///android_asset/";
	private static final String KNOWHOW_DB_ASSET_DIR = "databases/";
	private static final String KNOWHOW_DB_AT = "knowhowdb.db";
	private static final String KNOWHOW_DB_CZ = "knowhowdb_cz.db";
	private static final String KNOWHOW_DB_VERSION_KEY = "knowhow_db_version";


	private static final String FILTER_NEW_ISSUES = "new_issues";
	private static final String FILTER_IN_SUBSCRIPTION = "in_subscription";
	private static final String FILTER_EXPIRED = "expired";
	private static final String FILTER_KNOCKED_OUT = "knocked_out";

	/**
	 * Parameters that must not reach the analytics server.
	 */
	private static final List<String> LOGGING_HIDDEN_PARAMETERS = Arrays.asList("SessionId", "User", "Password");

	private static String language = null;
	private static Typeface lightTypeface = null;
	private static Typeface mediumTypeface = null;
	private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);

	private EBUtils() {
	}

	// ===========================================================
	// Build flavour, environment and language
	// ===========================================================

	public static boolean isBuildVersionAT() {
		return "AT".equalsIgnoreCase(BuildConfig.APP_MARKET);
	}

	public static boolean isBuildVersionCZ() {
		return "CZ".equalsIgnoreCase(BuildConfig.APP_MARKET);
	}

	/**
	 * Every data environment other than "live" counts as a test environment.
	 */
	public static boolean isTestEnvironment() {
		return !"live".equalsIgnoreCase(BuildConfig.DATA_ENVIRONMENT);
	}

	/**
	 * The market code of the build, "AT" or "CZ".
	 */
	public static String getMarket() {
		return BuildConfig.APP_MARKET.toUpperCase(Locale.US);
	}

	/**
	 * Stores the language of the context's current locale. See getLanguage.
	 */
	public static void setLanguage(Context context) {
		language = languageForLocale(context.getResources().getConfiguration().locale);
	}

	/**
	 * "de" or "en" in AT builds, "cs" or "en" in CZ builds: the locale's language when the build
	 * supports it, English otherwise. Taken from the default locale until setLanguage is called.
	 */
	public static String getLanguage() {
		if (language == null)
			language = languageForLocale(Locale.getDefault());
		return language;
	}

	private static String languageForLocale(Locale locale) {
		String localeLanguage = (locale == null) ? "" : locale.getLanguage();
		if (isBuildVersionCZ())
			return "cs".equals(localeLanguage) ? "cs" : "en";
		return "de".equals(localeLanguage) ? "de" : "en";
	}

	// ===========================================================
	// Resources
	// ===========================================================

	private static Context getContext() {
		return Investment.getAppContext();
	}

	public static String getStringFromResource(int resId) {
		return getContext().getResources().getString(resId);
	}

	/**
	 * Text of a title or heading resource.
	 */
	public static String getTitle(int resId) {
		return getStringFromResource(resId);
	}

	public static Drawable getDrawableForResource(int resId) {
		return getContext().getResources().getDrawable(resId);
	}

	/**
	 * The app font, loaded once from the assets. Styles 1 and 2 (small and normal text) use the
	 * light weight 300, styles 3 and 4 (headings and values) the medium weight 500.
	 */
	public static Typeface getTypeface(int style, Context context) {
		if (style >= 3) {
			if (mediumTypeface == null)
				mediumTypeface = Typeface.createFromAsset(context.getAssets(), FONT_MEDIUM);
			return mediumTypeface;
		}
		if (lightTypeface == null)
			lightTypeface = Typeface.createFromAsset(context.getAssets(), FONT_LIGHT);
		return lightTypeface;
	}

	/**
	 * The dimension in pixels, for setTextSize(TypedValue.COMPLEX_UNIT_PX, ..).
	 */
	public static float getTextSize(int dimenRes, Context context) {
		return ContextEx.dimen(context, dimenRes);
	}

	/**
	 * Display width in pixels for the current orientation.
	 */
	public static int getWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	/**
	 * Display height in pixels for the current orientation.
	 */
	public static int getHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	/**
	 * A view id that no other generated id uses. Below API 17 it counts up like View.generateViewId,
	 * skipping the range aapt uses for resource ids.
	 */
	public static int generateViewId() {
		if (Build.VERSION.SDK_INT >= 17)
			return View.generateViewId();

		for (;;) {
			final int result = nextGeneratedId.get();
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF)
				newValue = 1;
			if (nextGeneratedId.compareAndSet(result, newValue))
				return result;
		}
	}

	public static SharedPreferences getSharedPrefs(Context context) {
		return PreferencesIO.getDefaultSharedPrefs(context);
	}

	// ===========================================================
	// Network
	// ===========================================================

	/**
	 * Opens the URL with connect and read timeouts and returns the body. An HTTP error status
	 * throws an IOException.
	 */
	public static InputStream getNewStreamForURL(URL url) throws IOException {
		URLConnection con = url.openConnection();
		con.setConnectTimeout(CONNECT_TIMEOUT);
		con.setReadTimeout(READ_TIMEOUT);
		con.setUseCaches(false);
		return con.getInputStream();
	}

	/**
	 * An unconnected HTTP(S) connection with timeouts. followRedirects off lets the caller handle
	 * 301/302 itself (FileDownloadTask does); useCaches allows the HTTP cache.
	 */
	public static HttpURLConnection getNewHttpsURLConnectionForURL(URL url, boolean followRedirects, boolean useCaches) throws IOException {
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setConnectTimeout(CONNECT_TIMEOUT);
		con.setReadTimeout(READ_TIMEOUT);
		con.setInstanceFollowRedirects(followRedirects);
		con.setUseCaches(useCaches);
		return con;
	}

	public static boolean isNetworkOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	// ===========================================================
	// URL building
	// ===========================================================

	private static String getDataBaseURL() {
		return getStringFromResource(R.string.data_base_url);
	}

	private static String getVideoBaseURL() {
		return getStringFromResource(R.string.video_base_url);
	}

	/**
	 * base + path + "?" + the name/value pairs. Pairs whose value is null or empty are left out,
	 * values are URL-encoded. The result always contains "?".
	 */
	private static String buildURL(String base, String path, String... parameters) {
		StringBuilder sb = new StringBuilder(base);
		sb.append(path);
		char separator = '?';
		for (int i = 0; i + 1 < parameters.length; i += 2) {
			String value = parameters[i + 1];
			if (value != null && value.length() > 0) {
				sb.append(separator).append(parameters[i]).append('=').append(encode(value));
				separator = '&';
			}
		}
		if (separator == '?')
			sb.append(separator);
		return sb.toString();
	}

	/**
	 * A URL of the data server. Market and Language come first on every one of them.
	 */
	private static String buildDataURL(String path, String... parameters) {
		String[] all = new String[parameters.length + 4];
		all[0] = "Market";
		all[1] = getMarket();
		all[2] = "Language";
		all[3] = getLanguage();
		System.arraycopy(parameters, 0, all, 4, parameters.length);
		return buildURL(getDataBaseURL(), path, all);
	}

	private static String buildMarketListURL(String list) {
		return buildDataURL("MarketItems", "List", list);
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * null for values the feeds use as "missing" (null, empty or "-").
	 */
	private static String knownValue(String value) {
		if (value == null || value.length() == 0 || value.equals("-"))
			return null;
		return value;
	}

	/**
	 * Splits the query of url into pairs and returns the part before "?".
	 */
	private static String splitQuery(String url, List<String> pairs) {
		int q = url.indexOf('?');
		if (q < 0)
			return url;
		for (String pair : url.substring(q + 1).split("&")) {
			if (pair.length() > 0)
				pairs.add(pair);
		}
		return url.substring(0, q);
	}

	private static String joinQuery(String base, List<String> pairs) {
		StringBuilder sb = new StringBuilder(base);
		for (int i = 0; i < pairs.size(); i++) {
			sb.append(i == 0 ? '?' : '&').append(pairs.get(i));
		}
		return sb.toString();
	}

	private static String parameterName(String pair) {
		int e = pair.indexOf('=');
		return (e < 0) ? pair : pair.substring(0, e);
	}

	private static boolean hasParameter(String url, String name) {
		List<String> pairs = new ArrayList<String>();
		splitQuery(url, pairs);
		for (String pair : pairs) {
			if (parameterName(pair).equals(name))
				return true;
		}
		return false;
	}

	/**
	 * Replaces the value of the parameter, or appends the parameter when the URL has none.
	 */
	private static String setParameter(String url, String name, String value) {
		List<String> pairs = new ArrayList<String>();
		String base = splitQuery(url, pairs);
		String newPair = name + "=" + encode(value);
		boolean replaced = false;
		for (int i = 0; i < pairs.size(); i++) {
			if (parameterName(pairs.get(i)).equals(name)) {
				pairs.set(i, newPair);
				replaced = true;
			}
		}
		if (!replaced)
			pairs.add(newPair);
		return joinQuery(base, pairs);
	}

	/**
	 * Sets the sort field and direction of a list URL. Paged lists (their URL carries Blocksize)
	 * also get the block size and the offset of the requested page, page * blockSize. Existing
	 * values are replaced, so the parameters never appear twice.
	 */
	public static String appendSortFilterOptions(String url, String sortFilter, String sortDirection, int blockSize, int page) {
		String result = setParameter(url, "SortField", sortFilter);
		result = setParameter(result, "SortDirection", sortDirection);
		if (hasParameter(result, "Blocksize")) {
			result = setParameter(result, "Blocksize", Integer.toString(blockSize));
			result = setParameter(result, "Offset", Integer.toString(page * blockSize));
		}
		return result;
	}

	/**
	 * The URL as it is sent to web analytics: session id and credentials are removed.
	 */
	public static String buildLoggingURL(String url) {
		if (url == null)
			return "";
		List<String> pairs = new ArrayList<String>();
		String base = splitQuery(url, pairs);
		List<String> kept = new ArrayList<String>();
		for (String pair : pairs) {
			if (!LOGGING_HIDDEN_PARAMETERS.contains(parameterName(pair)))
				kept.add(pair);
		}
		return joinQuery(base, kept);
	}

	// ===========================================================
	// Start gate: notice, disclaimer, contact
	// ===========================================================

	public static String getNoticeURL() {
		return buildDataURL("Notice");
	}

	public static String getDisclaimerURL() {
		return buildDataURL("Disclaimer");
	}

	public static String getEmailContact() {
		return getStringFromResource(R.string.contact_email);
	}

	public static String getEmailSubject() {
		return getStringFromResource(R.string.contact_email_subject) + " " + BuildConfig.VERSION_NAME;
	}

	// ===========================================================
	// Markets: indices, commodities
	// ===========================================================

	public static String getIndexEUURL() {
		return buildMarketListURL("INDEX_EU");
	}

	public static String getIndexCEEURL() {
		return buildMarketListURL("INDEX_CEE");
	}

	public static String getIndexCEECZURL() {
		return buildMarketListURL("INDEX_CEE_CZ");
	}

	public static String getIndexWorldURL() {
		return buildMarketListURL("INDEX_WORLD");
	}

	public static String getIndexEUTitle() {
		return getTitle(R.string.title_index_eu);
	}

	public static String getIndexCEETitle() {
		return getTitle(R.string.title_index_cee);
	}

	public static String getIndexWorldTitle() {
		return getTitle(R.string.title_index_world);
	}

	public static String getCommoditySpotURL() {
		return buildMarketListURL("COMMODITY_SPOT");
	}

	public static String getCommodityFutureURL() {
		return buildMarketListURL("COMMODITY_FUTURE");
	}

	public static String getCommoditySpotTitle() {
		return getTitle(R.string.title_commodity_spot);
	}

	public static String getCommodityFutureTitle() {
		return getTitle(R.string.title_commodity_future);
	}

	// ===========================================================
	// Markets: currencies
	// ===========================================================

	public static String getCurrenciesEuropeTitle() {
		return getTitle(R.string.title_region_europe);
	}

	public static String getCurrenciesCEETitle() {
		return getTitle(R.string.title_region_cee);
	}

	public static String getCurrenciesWorldTitle() {
		return getTitle(R.string.title_region_world);
	}

	public static String getCurrenciesEBGTitle() {
		return getTitle(R.string.title_currencies_fixings);
	}

	public static String getCurrenciesEBGCZTitle() {
		return getTitle(R.string.title_currencies_fixings);
	}

	public static String getCurrenciesEuropeEURURL() {
		return buildMarketListURL("CURRENCY_EUR");
	}

	public static String getCurrenciesEuropeCHFURL() {
		return buildMarketListURL("CURRENCY_CHF");
	}

	public static String getCurrenciesEuropeGBPURL() {
		return buildMarketListURL("CURRENCY_GBP");
	}

	public static String getCurrenciesEuropeSEKURL() {
		return buildMarketListURL("CURRENCY_SEK");
	}

	public static String getCurrenciesEuropeNOKURL() {
		return buildMarketListURL("CURRENCY_NOK");
	}

	public static String getCurrenciesEuropeDKKURL() {
		return buildMarketListURL("CURRENCY_DKK");
	}

	public static String getCurrenciesCEECZKURL() {
		return buildMarketListURL("CURRENCY_CZK");
	}

	public static String getCurrenciesCEEPLNURL() {
		return buildMarketListURL("CURRENCY_PLN");
	}

	public static String getCurrenciesCEEHUFURL() {
		return buildMarketListURL("CURRENCY_HUF");
	}

	public static String getCurrenciesCEEHRKURL() {
		return buildMarketListURL("CURRENCY_HRK");
	}

	public static String getCurrenciesCEERONURL() {
		return buildMarketListURL("CURRENCY_RON");
	}

	public static String getCurrenciesCEERSDURL() {
		return buildMarketListURL("CURRENCY_RSD");
	}

	public static String getCurrenciesWorldUSDURL() {
		return buildMarketListURL("CURRENCY_USD");
	}

	public static String getCurrenciesWorldJPYURL() {
		return buildMarketListURL("CURRENCY_JPY");
	}

	public static String getCurrenciesWorldCADURL() {
		return buildMarketListURL("CURRENCY_CAD");
	}

	public static String getCurrenciesWorldAUDURL() {
		return buildMarketListURL("CURRENCY_AUD");
	}

	public static String getCurrenciesWorldZARURL() {
		return buildMarketListURL("CURRENCY_ZAR");
	}

	public static String getCurrenciesWorldHKDURL() {
		return buildMarketListURL("CURRENCY_HKD");
	}

	public static String getCurrenciesEuropeEURTitle() {
		return getTitle(R.string.title_currency_eur);
	}

	public static String getCurrenciesEuropeCHFTitle() {
		return getTitle(R.string.title_currency_chf);
	}

	public static String getCurrenciesEuropeGBPTitle() {
		return getTitle(R.string.title_currency_gbp);
	}

	public static String getCurrenciesEuropeSEKTitle() {
		return getTitle(R.string.title_currency_sek);
	}

	public static String getCurrenciesEuropeNOKTitle() {
		return getTitle(R.string.title_currency_nok);
	}

	public static String getCurrenciesEuropeDKKTitle() {
		return getTitle(R.string.title_currency_dkk);
	}

	public static String getCurrenciesCEECZKTitle() {
		return getTitle(R.string.title_currency_czk);
	}

	public static String getCurrenciesCEEPLNTitle() {
		return getTitle(R.string.title_currency_pln);
	}

	public static String getCurrenciesCEEHUFTitle() {
		return getTitle(R.string.title_currency_huf);
	}

	public static String getCurrenciesCEEHRKTitle() {
		return getTitle(R.string.title_currency_hrk);
	}

	public static String getCurrenciesCEERONTitle() {
		return getTitle(R.string.title_currency_ron);
	}

	public static String getCurrenciesCEERSDTitle() {
		return getTitle(R.string.title_currency_rsd);
	}

	public static String getCurrenciesWorldUSDTitle() {
		return getTitle(R.string.title_currency_usd);
	}

	public static String getCurrenciesWorldJPYTitle() {
		return getTitle(R.string.title_currency_jpy);
	}

	public static String getCurrenciesWorldCADTitle() {
		return getTitle(R.string.title_currency_cad);
	}

	public static String getCurrenciesWorldAUDTitle() {
		return getTitle(R.string.title_currency_aud);
	}

	public static String getCurrenciesWorldZARTitle() {
		return getTitle(R.string.title_currency_zar);
	}

	public static String getCurrenciesWorldHKDTitle() {
		return getTitle(R.string.title_currency_hkd);
	}

	public static String getCurrenciesEBGERURL() {
		return buildMarketListURL("FIXING_ER");
	}

	public static String getCurrenciesEBGXRURL() {
		return buildMarketListURL("FIXING_XR");
	}

	public static String getCurrenciesEBGBNURL() {
		return buildMarketListURL("FIXING_BN");
	}

	public static String getCurrenciesEBGCPURL() {
		return buildMarketListURL("FIXING_CP");
	}

	public static String getCurrenciesEBGPFURL() {
		return buildMarketListURL("FIXING_PF");
	}

	public static String getCurrenciesEBGERTitle() {
		return getTitle(R.string.title_fixing_er);
	}

	public static String getCurrenciesEBGXRTitle() {
		return getTitle(R.string.title_fixing_xr);
	}

	public static String getCurrenciesEBGBNTitle() {
		return getTitle(R.string.title_fixing_bn);
	}

	public static String getCurrenciesEBGCPTitle() {
		return getTitle(R.string.title_fixing_cp);
	}

	public static String getCurrenciesEBGPFTitle() {
		return getTitle(R.string.title_fixing_pf);
	}

	public static String getCurrenciesEBGCZERURL() {
		return buildMarketListURL("FIXING_CZ_ER");
	}

	public static String getCurrenciesEBGCZBNURL() {
		return buildMarketListURL("FIXING_CZ_BN");
	}

	public static String getCurrenciesEBGCZCNBURL() {
		return buildMarketListURL("FIXING_CZ_CNB");
	}

	public static String getCurrenciesEBGCZCPURL() {
		return buildMarketListURL("FIXING_CZ_CP");
	}

	public static String getCurrenciesEBGCZERTitle() {
		return getTitle(R.string.title_fixing_cz_er);
	}

	public static String getCurrenciesEBGCZBNTitle() {
		return getTitle(R.string.title_fixing_bn);
	}

	public static String getCurrenciesEBGCZCNBTitle() {
		return getTitle(R.string.title_fixing_cz_cnb);
	}

	public static String getCurrenciesEBGCZCPTitle() {
		return getTitle(R.string.title_fixing_cp);
	}

	/**
	 * True for the titles of the fixing lists of this build and for the search code of the fixing
	 * currencies (16). Price lists pass their action bar title, the search list its type code.
	 */
	public static boolean isErsteFixing(String titleOrType) {
		if (titleOrType == null)
			return false;
		if (titleOrType.equals(Integer.toString(XMLItem.GCM_CS_CURRENCY_SEARCH_ITEM_TYPE)))
			return true;

		String[] fixingTitles;
		if (isBuildVersionCZ()) {
			fixingTitles = new String[] { getCurrenciesEBGCZERTitle(), getCurrenciesEBGCZBNTitle(),
					getCurrenciesEBGCZCNBTitle(), getCurrenciesEBGCZCPTitle() };
		} else {
			fixingTitles = new String[] { getCurrenciesEBGERTitle(), getCurrenciesEBGXRTitle(),
					getCurrenciesEBGBNTitle(), getCurrenciesEBGCPTitle(), getCurrenciesEBGPFTitle() };
		}
		for (String title : fixingTitles) {
			if (titleOrType.equalsIgnoreCase(title))
				return true;
		}
		return false;
	}

	/**
	 * True for the titles of the metal fixing lists (coins and precious metals, metal fixing),
	 * whose bid and ask labels are swapped.
	 */
	public static boolean isErsteMetal(String title) {
		if (title == null)
			return false;
		if (title.equalsIgnoreCase(getTitle(R.string.title_fixing_cp)))
			return true;
		return isBuildVersionAT() && title.equalsIgnoreCase(getTitle(R.string.title_fixing_pf));
	}

	// ===========================================================
	// Markets: fixed income (swap rates) and money market
	// ===========================================================

	public static String getFixedIncomeEuropeSwapTitle() {
		return getTitle(R.string.title_region_europe);
	}

	public static String getFixedIncomeCEESwapTitle() {
		return getTitle(R.string.title_region_cee);
	}

	public static String getFixedIncomeWorldSwapTitle() {
		return getTitle(R.string.title_region_world);
	}

	public static String getFixedIncomeEuropeEURSwapURL() {
		return buildMarketListURL("SWAP_EUR");
	}

	public static String getFixedIncomeEuropeCHFSwapURL() {
		return buildMarketListURL("SWAP_CHF");
	}

	public static String getFixedIncomeEuropeGBPSwapURL() {
		return buildMarketListURL("SWAP_GBP");
	}

	public static String getFixedIncomeCEECZKSwapURL() {
		return buildMarketListURL("SWAP_CZK");
	}

	public static String getFixedIncomeCEEPLNSwapURL() {
		return buildMarketListURL("SWAP_PLN");
	}

	public static String getFixedIncomeCEEHUFSwapURL() {
		return buildMarketListURL("SWAP_HUF");
	}

	public static String getFixedIncomeCEERONSwapURL() {
		return buildMarketListURL("SWAP_RON");
	}

	public static String getFixedIncomeWorldUSDSwapURL() {
		return buildMarketListURL("SWAP_USD");
	}

	public static String getFixedIncomeWorldJPYSwapURL() {
		return buildMarketListURL("SWAP_JPY");
	}

	public static String getFixedIncomeEuropeEURSwapTitle() {
		return getTitle(R.string.title_swap_eur);
	}

	public static String getFixedIncomeEuropeCHFSwapTitle() {
		return getTitle(R.string.title_swap_chf);
	}

	public static String getFixedIncomeEuropeGBPSwapTitle() {
		return getTitle(R.string.title_swap_gbp);
	}

	public static String getFixedIncomeCEECZKSwapTitle() {
		return getTitle(R.string.title_swap_czk);
	}

	public static String getFixedIncomeCEEPLNSwapTitle() {
		return getTitle(R.string.title_swap_pln);
	}

	public static String getFixedIncomeCEEHUFSwapTitle() {
		return getTitle(R.string.title_swap_huf);
	}

	public static String getFixedIncomeCEERONSwapTitle() {
		return getTitle(R.string.title_swap_ron);
	}

	public static String getFixedIncomeWorldUSDSwapTitle() {
		return getTitle(R.string.title_swap_usd);
	}

	public static String getFixedIncomeWorldJPYSwapTitle() {
		return getTitle(R.string.title_swap_jpy);
	}

	public static String getMoneyMarketEUEuriborURL() {
		return buildMarketListURL("MONEYMARKET_EURIBOR");
	}

	public static String getMoneyMarketEULiborCHFURL() {
		return buildMarketListURL("MONEYMARKET_LIBOR_CHF");
	}

	public static String getMoneyMarketEULiborGBPURL() {
		return buildMarketListURL("MONEYMARKET_LIBOR_GBP");
	}

	public static String getMoneyMarketCEEPriborCZKURL() {
		return buildMarketListURL("MONEYMARKET_PRIBOR_CZK");
	}

	public static String getMoneyMarketCEEBuborHUFURL() {
		return buildMarketListURL("MONEYMARKET_BUBOR_HUF");
	}

	public static String getMoneyMarketCEERoborRONURL() {
		return buildMarketListURL("MONEYMARKET_ROBOR_RON");
	}

	public static String getMoneyMarketWorldLiborUSDURL() {
		return buildMarketListURL("MONEYMARKET_LIBOR_USD");
	}

	public static String getMoneyMarketWorldLiborJPYURL() {
		return buildMarketListURL("MONEYMARKET_LIBOR_JPY");
	}

	public static String getMoneyMarketEUEuriborTitle() {
		return getTitle(R.string.title_moneymarket_euribor);
	}

	public static String getMoneyMarketEULiborCHFTitle() {
		return getTitle(R.string.title_moneymarket_libor_chf);
	}

	public static String getMoneyMarketEULiborGBPTitle() {
		return getTitle(R.string.title_moneymarket_libor_gbp);
	}

	public static String getMoneyMarketCEEPriborCZKTitle() {
		return getTitle(R.string.title_moneymarket_pribor_czk);
	}

	public static String getMoneyMarketCEEBuborHUFTitle() {
		return getTitle(R.string.title_moneymarket_bubor_huf);
	}

	public static String getMoneyMarketCEERoborRONTitle() {
		return getTitle(R.string.title_moneymarket_robor_ron);
	}

	public static String getMoneyMarketWorldLiborUSDTitle() {
		return getTitle(R.string.title_moneymarket_libor_usd);
	}

	public static String getMoneyMarketWorldLiborJPYTitle() {
		return getTitle(R.string.title_moneymarket_libor_jpy);
	}

	// ===========================================================
	// Markets: weather map, detail, arbitrage, constituents, watchlist, search
	// ===========================================================

	/**
	 * The weather map of a region ("Europe", "America", "Asia") and period ("1D" .. "YTD"), sized
	 * for size pixels. webView selects the HTML page shown in a WebView, otherwise the XML with the
	 * map image URL and the ticker items.
	 */
	public static String getWeathermapURL(String region, String period, String size, boolean webView) {
		return buildDataURL("Weathermap", "Region", region, "Period", period, "Size", size, "Format",
				webView ? "html" : "xml");
	}

	/**
	 * Detail document of one instrument, by id notation and/or ISIN (unknown values are left out).
	 */
	public static String getDetailURL(String isin, String idNotation) {
		return buildDataURL("Detail", "IdNotation", knownValue(idNotation), "Isin", knownValue(isin));
	}

	public static String getArbitrageURL(String idNotation) {
		return buildDataURL("Arbitrage", "IdNotation", idNotation);
	}

	/**
	 * Paged list of the constituents of an index.
	 */
	public static String getComponentsURL(String idNotation, int blockSize, int offset) {
		return buildDataURL("MarketItems", "List", "COMPONENTS", "IdNotation", idNotation, "Blocksize",
				Integer.toString(blockSize), "Offset", Integer.toString(offset));
	}

	/**
	 * Watchlist prices; the caller appends "&ID_NOTATION1=..&ID_NOTATION2=..".
	 */
	public static String getWatchlistURL() {
		return buildMarketListURL("WATCHLIST");
	}

	/**
	 * Number of matches per instrument type for a search text. Type and subtype -1 mean all; the
	 * counts are not paged.
	 */
	public static String getSearchCountURL(String query, int type, int subtype, int blockSize, int offset) {
		return buildDataURL("SearchCount", "Query", query, "Type", Integer.toString(type), "Subtype",
				Integer.toString(subtype));
	}

	/**
	 * Paged search results of one instrument type.
	 */
	public static String getExtendedSearchURL(String query, int type, int subtype, int blockSize, String offset) {
		return buildDataURL("Search", "Query", query, "Type", Integer.toString(type), "Subtype",
				Integer.toString(subtype), "Blocksize", Integer.toString(blockSize), "Offset", offset);
	}

	// ===========================================================
	// Products
	// ===========================================================

	public static String getProductNewIssuesFilter() {
		return FILTER_NEW_ISSUES;
	}

	public static String getProductInSubscriptionFilter() {
		return FILTER_IN_SUBSCRIPTION;
	}

	public static String getProductExpiredFilter() {
		return FILTER_EXPIRED;
	}

	public static String getProductKnockedOutFilter() {
		return FILTER_KNOCKED_OUT;
	}

	/**
	 * The subtypes (categories) of a product type.
	 */
	public static String getProductSubtypeListURL(int type) {
		return buildDataURL("ProductTypes", "Type", Integer.toString(type));
	}

	/**
	 * Paged, sorted product list of a type and subtype (-1: all subtypes), optionally limited to a
	 * status filter and an underlying.
	 */
	public static String getProductSubtypeItemsURL(int type, int subtype, String filter, String underlying,
			int blockSize, int offset, String sortFilter, String sortDirection) {
		return buildProductsURL(type, subtype, filter, "Underlying", underlying, blockSize, offset, sortFilter,
				sortDirection);
	}

	/**
	 * Like getProductSubtypeItemsURL, limited to funds in one currency.
	 */
	public static String getFundByCurrencyURL(int type, int subtype, String filter, String currency,
			int blockSize, int offset, String sortFilter, String sortDirection) {
		return buildProductsURL(type, subtype, filter, "Currency", currency, blockSize, offset, sortFilter,
				sortDirection);
	}

	/**
	 * Like getProductSubtypeItemsURL, limited to funds of one fund company.
	 */
	public static String getFundByCompanyURL(int type, int subtype, String filter, String company,
			int blockSize, int offset, String sortFilter, String sortDirection) {
		return buildProductsURL(type, subtype, filter, "Company", company, blockSize, offset, sortFilter,
				sortDirection);
	}

	private static String buildProductsURL(int type, int subtype, String filter, String limitName, String limit,
			int blockSize, int offset, String sortFilter, String sortDirection) {
		return buildDataURL("Products", "Type", Integer.toString(type), "Subtype", Integer.toString(subtype),
				"Filter", filter, limitName, limit, "Blocksize", Integer.toString(blockSize), "Offset",
				Integer.toString(offset), "SortField", sortFilter, "SortDirection", sortDirection);
	}

	public static String getProductUnderlyingNamesURL(int type) {
		return buildDataURL("ProductUnderlyings", "Type", Integer.toString(type));
	}

	public static String getProductCurrencyNamesURL(int type) {
		return buildDataURL("ProductCurrencies", "Type", Integer.toString(type));
	}

	public static String getProductCompanyNamesURL(int type) {
		return buildDataURL("ProductCompanies", "Type", Integer.toString(type));
	}

	/**
	 * A banner image path found in the teaser page, resolved against the data server. Absolute
	 * URLs are kept.
	 */
	public static String getBannerURL(String path) {
		if (path.startsWith("http://") || path.startsWith("https://"))
			return path;
		if (path.startsWith("/"))
			path = path.substring(1);
		return getDataBaseURL() + path;
	}

	public static String getRealEstateImageURL(String buildingId, String hashedId) {
		return buildURL(getDataBaseURL(), "Images/RealEstate", "BuildingId", buildingId, "HashedId", hashedId);
	}

	// ===========================================================
	// Research
	// ===========================================================

	public static String getResearchTopicsURL() {
		return buildDataURL("Research/Topics");
	}

	/**
	 * Research reports by topic, economy (country) or search text; empty arguments are left out.
	 */
	public static String getResearchItemsURL(String topicId, String economyId, String query, int blockSize, int offset) {
		return getResearchItemsWithLanguageURL(topicId, economyId, query, null, blockSize, offset);
	}

	/**
	 * As getResearchItemsURL, limited to the reports of one language id from the topics document.
	 */
	public static String getResearchItemsWithLanguageURL(String topicId, String economyId, String query,
			String languageId, int blockSize, int offset) {
		return buildDataURL("Research/Items", "Topic", topicId, "Economy", economyId, "Query", query,
				"LanguageId", languageId, "Blocksize", Integer.toString(blockSize), "Offset",
				Integer.toString(offset));
	}

	public static String getResearchDetailURL(String id) {
		return buildDataURL("Research/Detail", "Id", id);
	}

	public static String getResearchLoginURL(String username, String password) {
		return buildDataURL("Research/Login", "User", username, "Password", password);
	}

	public static String getResearchLogoutURL() {
		return buildDataURL("Research/Logout");
	}

	// ===========================================================
	// Videos
	// ===========================================================

	/**
	 * The video search of a language ("de", "en"), queried with a JSON POST. "" gives the
	 * language-neutral playlist, which the loaders replace by the "de" and "en" searches.
	 */
	public static String getWistiaPlaylistURL(String lang) {
		return buildURL(getVideoBaseURL(), "Search", "Lang", lang);
	}

	/**
	 * The player page of a video. It already has a query, so "&option=value" can be appended.
	 */
	public static String getWistiaVideo(String videoId) {
		return buildURL(getVideoBaseURL(), "Embed", "VideoId", videoId);
	}

	public static String getWistiaThumbnailURL(String videoId, boolean german) {
		return buildURL(getVideoBaseURL(), "Thumbnail", "VideoId", videoId, "Lang", german ? "de" : "en");
	}

	public static String getYoutubeThumbnailURL(String videoId) {
		return buildURL(getVideoBaseURL(), "YoutubeThumbnail", "VideoId", videoId);
	}

	public static String getYoutubeThumbnailBigURL(String videoId) {
		return buildURL(getVideoBaseURL(), "YoutubeThumbnail/hqdefault.jpg", "VideoId", videoId);
	}

	// ===========================================================
	// Know-how and info
	// ===========================================================

	public static String getPromotionURL() {
		return buildDataURL("Promotion");
	}

	/**
	 * The tutorial page of an id, from assets www/html/tutorials/<language>/<id>.html.
	 */
	public static String getTutorialFilePath(String id) {
		return ASSET_URL + "www/html/tutorials/" + getLanguage() + "/" + id + ".html";
	}

	/**
	 * The info page of a selection ("info", "impressum"), from assets
	 * www/html/info/<language>/<selection>.html; CZ builds use <selection>_cz.html.
	 */
	public static String getInfoFilePath(String selection) {
		String suffix = isBuildVersionCZ() ? "_cz" : "";
		return ASSET_URL + "www/html/info/" + getLanguage() + "/" + selection + suffix + ".html";
	}

	/**
	 * Copies the know-how database shipped in the assets (databases/knowhowdb.db, CZ
	 * databases/knowhowdb_cz.db) to the app's database directory, where KnowHowSqlRequest opens it.
	 * The copy is made when it is missing or was made by another app version.
	 */
	public static void initKnowHowDB() {
		Context context = getContext();
		String dbName = isBuildVersionAT() ? KNOWHOW_DB_AT : KNOWHOW_DB_CZ;
		File dbFile = context.getDatabasePath(dbName);
		SharedPreferences prefs = getSharedPrefs(context);

		if (dbFile.exists() && prefs.getInt(KNOWHOW_DB_VERSION_KEY, -1) == BuildConfig.VERSION_CODE)
			return;

		File dbDir = dbFile.getParentFile();
		if (dbDir != null)
			dbDir.mkdirs();

		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(KNOWHOW_DB_ASSET_DIR + dbName);
			out = new FileOutputStream(dbFile);
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			out.flush();
			prefs.edit().putInt(KNOWHOW_DB_VERSION_KEY, BuildConfig.VERSION_CODE).commit();
		} catch (IOException e) {
			Log.e(TAG, "Know-how database not copied: " + e);
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				/* ignore can happen */
			}
		}
	}

	// ===========================================================
	// PDF documents
	// ===========================================================

	/**
	 * Downloads the document into the download directory as fileName and opens it when done.
	 */
	public static void showPDF(Context context, String url, String fileName) {
		File directory = FileIO.getRootFileDirectory();
		if (directory != null)
			directory.mkdirs();
		File file = new File(directory, fileName);
		new FileDownloadTask().execute(file.getAbsolutePath(), url);
	}

	/**
	 * Shows a downloaded PDF, given as a FileProvider uri, in a viewer app.
	 */
	public static void openPDF(Context context, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (!(context instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, getStringFromResource(R.string.unknown_error), Toast.LENGTH_LONG).show();
		}
	}

	// ===========================================================
	// Web analytics
	// ===========================================================

	public static String getCaldalinDomain() {
		return getStringFromResource(R.string.tracking_domain);
	}

	public static String getCaldalinID() {
		return getStringFromResource(R.string.tracking_id);
	}

	public static String getCaldalinPortal() {
		return "investment_app_" + getCaldalinCountry();
	}

	public static String getCaldalinCountry() {
		return getMarket().toLowerCase(Locale.US);
	}

	public static String getCaldalinInstitute() {
		return isBuildVersionCZ() ? "CS" : "EB";
	}

	public static String getCaldalinPageNamePrefix() {
		return getCaldalinCountry() + ".investment_app.android.page.";
	}

	public static String getCaldalinActionNamePrefix() {
		return getCaldalinCountry() + ".investment_app.android.action.";
	}

	public static String getCaldalinContentIdPrefix() {
		return getCaldalinCountry() + ".investment_app.android.";
	}

	// ===========================================================
	// List configuration
	// ===========================================================

	public static int getDefaultBlocksize() {
		return DEFAULT_BLOCKSIZE;
	}

	public static int getDefaultResearchBlocksize() {
		return DEFAULT_RESEARCH_BLOCKSIZE;
	}

	public static String getDefaultSortFilter() {
		return DEFAULT_SORT_FILTER;
	}

	public static String getDefaultSortDirection() {
		return DEFAULT_SORT_DIRECTION;
	}

	/**
	 * AT sorts and shows the underlying by "underlying-isin-wkn", CZ by "underlying".
	 */
	private static String underlyingSortKey() {
		return isBuildVersionAT() ? "underlying-isin-wkn" : "underlying";
	}

	/**
	 * CZ sorts turbos by "Turbo_barrier", shown from the "barrier" element.
	 */
	private static String turboBarrierSortKey() {
		return isBuildVersionCZ() ? "Turbo_barrier" : "barrier";
	}

	private static String[] getFundSortItems() {
		return new String[] { "name", "currency", "perf_1y" };
	}

	private static String[] getPremiumDepositSortItems() {
		return new String[] { "name", "maturity", "minyield", "upperrate" };
	}

	/**
	 * Sort keys of a product list of one search type; the first is the default sort. Market types
	 * have none, so their lists show no sort header. CZ opens premium deposit lists on the third key
	 * and fund lists on the second, so those lists have at least three and two keys.
	 */
	public static String[] getSortItemsForSortType(int searchType) {
		switch (searchType) {
			case XMLItem.GCM_FUND_SEARCH_ITEM_TYPE:
				return getFundSortItems();
			case XMLItem.GCM_BOND_SEARCH_ITEM_TYPE:
				return new String[] { "name", "maturity", "coupon", "ytm" };
			case XMLItem.GCM_STRUCT_PROD_SEARCH_ITEM_TYPE:
				if (isBuildVersionCZ())
					return getPremiumDepositSortItems();
				return new String[] { "name", underlyingSortKey(), "maturity", "coupon" };
			case XMLItem.GCM_WARRANT_SEARCH_ITEM_TYPE:
				return new String[] { "name", underlyingSortKey(), "strike", "maturity", "leverage" };
			case XMLItem.GCM_ALT_INVESTMENT_SEARCH_ITEM_TYPE:
				return new String[] { "name", "maturity" };
			case XMLItem.GCM_INT_CAP_WARRANT_SEARCH_ITEM_TYPE:
				return getSortItemsForSortTypeForInterestRateWarrants();
			case XMLItem.GCM_CERTIFICATE_SEARCH_ITEM_TYPE:
				return new String[] { "name", underlyingSortKey(), "maturity", "barrier", "cap" };
			default:
				return new String[] {};
		}
	}

	public static String[] getSortItemsForSortTypeForInterestRateWarrants() {
		return new String[] { "name", "maturity", "strike", "baseinterestrate-current" };
	}

	/**
	 * Sort keys of a product list of one search type and subtype; subtypes without keys of their
	 * own use those of the type (getSortItemsForSortType).
	 */
	public static String[] getSortItemsForItemType(int searchType, int subtype) {
		switch (searchType) {
			case XMLItem.GCM_FUND_SEARCH_ITEM_TYPE:
				return getFundSortItems();
			case XMLItem.GCM_BOND_SEARCH_ITEM_TYPE:
				if (subtype == XMLItem.GCM_REVERSE_CONVERT_BOND_SEARCH_SUBTYPE || subtype == XMLItem.GCM_EXPRESS_BOND_SEARCH_SUBTYPE)
					return new String[] { "name", underlyingSortKey(), "maturity", "coupon" };
				return getSortItemsForSortType(searchType);
			case XMLItem.GCM_STRUCT_PROD_SEARCH_ITEM_TYPE:
			case XMLItem.GCM_CERTIFICATE_SEARCH_ITEM_TYPE:
				return getSortItemsForProductSubtype(searchType, subtype);
			default:
				return getSortItemsForSortType(searchType);
		}
	}

	private static String[] getSortItemsForProductSubtype(int searchType, int subtype) {
		String underlying = underlyingSortKey();
		switch (subtype) {
			case XMLItem.GCM_BONUS_CERT_SEARCH_SUBTYPE:
			case XMLItem.GCM_TWIN_WIN_CERT_SEARCH_SUBTYPE:
				return new String[] { "name", underlying, "bonus-level", "barrier", "maturity" };
			case XMLItem.GCM_REVERSE_CONVERT_SEARCH_SUBTYPE:
				return new String[] { "name", underlying, "coupon", "barrier", "maturity" };
			case XMLItem.GCM_DISCOUNT_CERT_SEARCH_SUBTYPE:
				return new String[] { "name", underlying, "cap", "discount-pct", "maturity" };
			case XMLItem.GCM_INDEX_CERT_SEARCH_SUBTYPE:
				return new String[] { "name", underlying, "maturity" };
			case XMLItem.GCM_TURBO_CERT_SEARCH_SUBTYPE:
				return new String[] { "name", underlying, turboBarrierSortKey(), "strike", "leverage" };
			case XMLItem.GCM_FACTOR_CERT_SEARCH_SUBTYPE:
				return new String[] { "name", underlying, "factor", "long-short" };
			case XMLItem.GCM_BEST_GARANT_SEARCH_SUBTYPE:
			case XMLItem.GCM_GUARANTEE_PROD_SEARCH_SUBTYPE:
				return new String[] { "name", underlying, "capitalguarantee", "maturity" };
			case XMLItem.GCM_EXPRESS_BOND_SEARCH_SUBTYPE:
				return new String[] { "name", underlying, "coupon", "maturity" };
			case XMLItem.GCM_PREMIUM_DEPOSIT_FX_SEARCH_SUBTYPE:
			case XMLItem.GCM_PREMIUM_DEPOSIT_EQUITY_SEARCH_SUBTYPE:
			case XMLItem.GCM_PREMIUM_DEPOSIT_OTHER_SEARCH_SUBTYPE:
			case XMLItem.GCM_GOLDEN_DEPOSIT_SEARCH_SUBTYPE:
				return getPremiumDepositSortItems();
			default:
				return getSortItemsForSortType(searchType);
		}
	}

	// ===========================================================
	// Type codes
	// ===========================================================

	/**
	 * The detail code for a search code and subtype. Products get a product detail code, which the
	 * detail page then refines from the document. getSearchTypeForItemType and
	 * getSearchSubtypeForItemType give a pair that maps back to the same detail code.
	 */
	public static int getDetailTypeForSearchType(int searchType, int subtype) {
		switch (searchType) {
			case XMLItem.GCM_STOCK_SEARCH_ITEM_TYPE:
				return XMLItem.GCM_STOCK_DETAIL_TYPE;
			case XMLItem.GCM_INDEX_SEARCH_ITEM_TYPE:
				return XMLItem.GCM_INDEX_DETAIL_TYPE;
			case XMLItem.GCM_FUTURE_SEARCH_ITEM_TYPE:
				return XMLItem.GCM_FUTURE_DETAIL_TYPE;
			case XMLItem.GCM_COMMODITIES_SEARCH_ITEM_TYPE:
				return XMLItem.GCM_COMMODITY_SPOT_DETAIL_TYPE;
			case XMLItem.GCM_CURRENCY_SEARCH_ITEM_TYPE:
			case XMLItem.GCM_CS_CURRENCY_SEARCH_ITEM_TYPE:
				return XMLItem.GCM_CURRENCY_DETAIL_TYPE;
			case XMLItem.GCM_INTEREST_RATE_SEARCH_ITEM_TYPE:
				return XMLItem.GCM_INTEREST_RATE_DETAIL_TYPE;
			case XMLItem.GCM_OPTION_SEARCH_ITEM_TYPE:
				return XMLItem.GCM_OPTION_DETAIL_TYPE;
			case XMLItem.GCM_FUND_SEARCH_ITEM_TYPE:
				return XMLItem.GCM_FUND_DETAIL_TYPE;
			case XMLItem.GCM_BOND_SEARCH_ITEM_TYPE:
				if (subtype == XMLItem.GCM_REVERSE_CONVERT_BOND_SEARCH_SUBTYPE)
					return XMLItem.GCM_REVERSE_CONVERT_DETAIL_TYPE;
				if (subtype == XMLItem.GCM_EXPRESS_BOND_SEARCH_SUBTYPE)
					return XMLItem.GCM_EXPRESS_BOND_DETAIL_TYPE;
				return XMLItem.GCM_BOND_DETAIL_TYPE;
			case XMLItem.GCM_STRUCT_PROD_SEARCH_ITEM_TYPE:
				if (subtype == XMLItem.GCM_STRUCT_BOND_SEARCH_SUBTYPE)
					return XMLItem.GCM_STRUCT_BOND_DETAIL_TYPE;
				return getDetailTypeForProductSubtype(subtype);
			case XMLItem.GCM_CERTIFICATE_SEARCH_ITEM_TYPE:
				return getDetailTypeForProductSubtype(subtype);
			case XMLItem.GCM_WARRANT_SEARCH_ITEM_TYPE:
				return XMLItem.GCM_WARRANT_DETAIL_TYPE;
			case XMLItem.GCM_ALT_INVESTMENT_SEARCH_ITEM_TYPE:
				return XMLItem.GCM_ALTERNATIVE_INVESTMENT_DETAIL_TYPE;
			case XMLItem.GCM_INT_CAP_WARRANT_SEARCH_ITEM_TYPE:
				return XMLItem.GCM_INTEREST_RATE_CAP_DETAIL_TYPE;
			default:
				return XMLItem.GCM_NO_DETAIL_TYPE;
		}
	}

	/**
	 * Detail code of a structured product or certificate subtype; unknown subtypes give "other".
	 */
	private static int getDetailTypeForProductSubtype(int subtype) {
		switch (subtype) {
			case XMLItem.GCM_BEST_GARANT_SEARCH_SUBTYPE:
				return XMLItem.GCM_BEST_GARANT_DETAIL_TYPE;
			case XMLItem.GCM_GUARANTEE_PROD_SEARCH_SUBTYPE:
				return XMLItem.GCM_GUARANTEE_PROD_DETAIL_TYPE;
			case XMLItem.GCM_BONUS_CERT_SEARCH_SUBTYPE:
				return XMLItem.GCM_BONUS_CERT_DETAIL_TYPE;
			case XMLItem.GCM_TWIN_WIN_CERT_SEARCH_SUBTYPE:
				return XMLItem.GCM_TWIN_WIN_CERT_DETAIL_TYPE;
			case XMLItem.GCM_REVERSE_CONVERT_SEARCH_SUBTYPE:
				return XMLItem.GCM_REVERSE_CONVERT_DETAIL_TYPE;
			case XMLItem.GCM_DISCOUNT_CERT_SEARCH_SUBTYPE:
				return XMLItem.GCM_DISCOUNT_CERT_DETAIL_TYPE;
			case XMLItem.GCM_INDEX_CERT_SEARCH_SUBTYPE:
				return XMLItem.GCM_INDEX_CERT_DETAIL_TYPE;
			case XMLItem.GCM_TURBO_CERT_SEARCH_SUBTYPE:
				return XMLItem.GCM_TURBO_CERT_DETAIL_TYPE;
			case XMLItem.GCM_FACTOR_CERT_SEARCH_SUBTYPE:
				return XMLItem.GCM_FACTOR_CERT_DETAIL_TYPE;
			case XMLItem.GCM_EXPRESS_BOND_SEARCH_SUBTYPE:
				return XMLItem.GCM_EXPRESS_BOND_DETAIL_TYPE;
			case XMLItem.GCM_PREMIUM_DEPOSIT_FX_SEARCH_SUBTYPE:
				return XMLItem.GCM_PREMIUM_DEPOSIT_FX_DETAIL_TYPE;
			case XMLItem.GCM_PREMIUM_DEPOSIT_EQUITY_SEARCH_SUBTYPE:
				return XMLItem.GCM_PREMIUM_DEPOSIT_EQUITY_DETAIL_TYPE;
			case XMLItem.GCM_PREMIUM_DEPOSIT_OTHER_SEARCH_SUBTYPE:
				return XMLItem.GCM_PREMIUM_DEPOSIT_OTHER_DETAIL_TYPE;
			case XMLItem.GCM_GOLDEN_DEPOSIT_SEARCH_SUBTYPE:
				return XMLItem.GCM_GOLDEN_DEPOSIT_DETAIL_TYPE;
			default:
				return XMLItem.GCM_OTHER_DETAIL_TYPE;
		}
	}

	/**
	 * The search code of a detail code (as stored in the watchlist). AT lists certificates,
	 * reverse convertibles and express bonds as structured products, CZ as certificates and bonds.
	 */
	public static int getSearchTypeForItemType(int detailType) {
		switch (detailType) {
			case XMLItem.GCM_INDEX_DETAIL_TYPE:
				return XMLItem.GCM_INDEX_SEARCH_ITEM_TYPE;
			case XMLItem.GCM_STOCK_DETAIL_TYPE:
				return XMLItem.GCM_STOCK_SEARCH_ITEM_TYPE;
			case XMLItem.GCM_CURRENCY_DETAIL_TYPE:
				return XMLItem.GCM_CURRENCY_SEARCH_ITEM_TYPE;
			case XMLItem.GCM_COMMODITY_SPOT_DETAIL_TYPE:
				return XMLItem.GCM_COMMODITIES_SEARCH_ITEM_TYPE;
			case XMLItem.GCM_FUTURE_DETAIL_TYPE:
				return XMLItem.GCM_FUTURE_SEARCH_ITEM_TYPE;
			case XMLItem.GCM_INTEREST_RATE_DETAIL_TYPE:
				return XMLItem.GCM_INTEREST_RATE_SEARCH_ITEM_TYPE;
			case XMLItem.GCM_OPTION_DETAIL_TYPE:
				return XMLItem.GCM_OPTION_SEARCH_ITEM_TYPE;
			case XMLItem.GCM_FUND_DETAIL_TYPE:
				return XMLItem.GCM_FUND_SEARCH_ITEM_TYPE;
			case XMLItem.GCM_BOND_DETAIL_TYPE:
				return XMLItem.GCM_BOND_SEARCH_ITEM_TYPE;
			case XMLItem.GCM_WARRANT_DETAIL_TYPE:
				return XMLItem.GCM_WARRANT_SEARCH_ITEM_TYPE;
			case XMLItem.GCM_INTEREST_RATE_CAP_DETAIL_TYPE:
				return XMLItem.GCM_INT_CAP_WARRANT_SEARCH_ITEM_TYPE;
			case XMLItem.GCM_ALTERNATIVE_INVESTMENT_DETAIL_TYPE:
				return XMLItem.GCM_ALT_INVESTMENT_SEARCH_ITEM_TYPE;
			case XMLItem.GCM_STRUCT_BOND_DETAIL_TYPE:
			case XMLItem.GCM_BEST_GARANT_DETAIL_TYPE:
			case XMLItem.GCM_GUARANTEE_PROD_DETAIL_TYPE:
			case XMLItem.GCM_PREMIUM_DEPOSIT_FX_DETAIL_TYPE:
			case XMLItem.GCM_PREMIUM_DEPOSIT_EQUITY_DETAIL_TYPE:
			case XMLItem.GCM_PREMIUM_DEPOSIT_OTHER_DETAIL_TYPE:
			case XMLItem.GCM_GOLDEN_DEPOSIT_DETAIL_TYPE:
				return XMLItem.GCM_STRUCT_PROD_SEARCH_ITEM_TYPE;
			case XMLItem.GCM_REVERSE_CONVERT_DETAIL_TYPE:
			case XMLItem.GCM_EXPRESS_BOND_DETAIL_TYPE:
				return isBuildVersionAT() ? XMLItem.GCM_STRUCT_PROD_SEARCH_ITEM_TYPE : XMLItem.GCM_BOND_SEARCH_ITEM_TYPE;
			case XMLItem.GCM_BONUS_CERT_DETAIL_TYPE:
			case XMLItem.GCM_DISCOUNT_CERT_DETAIL_TYPE:
			case XMLItem.GCM_INDEX_CERT_DETAIL_TYPE:
			case XMLItem.GCM_TWIN_WIN_CERT_DETAIL_TYPE:
			case XMLItem.GCM_OTHER_DETAIL_TYPE:
			case XMLItem.GCM_TURBO_CERT_DETAIL_TYPE:
			case XMLItem.GCM_FACTOR_CERT_DETAIL_TYPE:
				return isBuildVersionAT() ? XMLItem.GCM_STRUCT_PROD_SEARCH_ITEM_TYPE : XMLItem.GCM_CERTIFICATE_SEARCH_ITEM_TYPE;
			default:
				return XMLItem.GCM_NO_SEARCH_TYPE;
		}
	}

	/**
	 * The search subtype that goes with getSearchTypeForItemType; -1 where the type has no
	 * subtypes.
	 */
	public static int getSearchSubtypeForItemType(int detailType) {
		switch (detailType) {
			case XMLItem.GCM_STRUCT_BOND_DETAIL_TYPE:
				return XMLItem.GCM_STRUCT_BOND_SEARCH_SUBTYPE;
			case XMLItem.GCM_BONUS_CERT_DETAIL_TYPE:
				return XMLItem.GCM_BONUS_CERT_SEARCH_SUBTYPE;
			case XMLItem.GCM_REVERSE_CONVERT_DETAIL_TYPE:
				return isBuildVersionAT() ? XMLItem.GCM_REVERSE_CONVERT_SEARCH_SUBTYPE : XMLItem.GCM_REVERSE_CONVERT_BOND_SEARCH_SUBTYPE;
			case XMLItem.GCM_DISCOUNT_CERT_DETAIL_TYPE:
				return XMLItem.GCM_DISCOUNT_CERT_SEARCH_SUBTYPE;
			case XMLItem.GCM_INDEX_CERT_DETAIL_TYPE:
				return XMLItem.GCM_INDEX_CERT_SEARCH_SUBTYPE;
			case XMLItem.GCM_TWIN_WIN_CERT_DETAIL_TYPE:
				return XMLItem.GCM_TWIN_WIN_CERT_SEARCH_SUBTYPE;
			case XMLItem.GCM_OTHER_DETAIL_TYPE:
				return XMLItem.GCM_OTHER_SEARCH_SUBTYPE;
			case XMLItem.GCM_TURBO_CERT_DETAIL_TYPE:
				return XMLItem.GCM_TURBO_CERT_SEARCH_SUBTYPE;
			case XMLItem.GCM_BEST_GARANT_DETAIL_TYPE:
				return XMLItem.GCM_BEST_GARANT_SEARCH_SUBTYPE;
			case XMLItem.GCM_GUARANTEE_PROD_DETAIL_TYPE:
				return XMLItem.GCM_GUARANTEE_PROD_SEARCH_SUBTYPE;
			case XMLItem.GCM_PREMIUM_DEPOSIT_FX_DETAIL_TYPE:
				return XMLItem.GCM_PREMIUM_DEPOSIT_FX_SEARCH_SUBTYPE;
			case XMLItem.GCM_PREMIUM_DEPOSIT_EQUITY_DETAIL_TYPE:
				return XMLItem.GCM_PREMIUM_DEPOSIT_EQUITY_SEARCH_SUBTYPE;
			case XMLItem.GCM_PREMIUM_DEPOSIT_OTHER_DETAIL_TYPE:
				return XMLItem.GCM_PREMIUM_DEPOSIT_OTHER_SEARCH_SUBTYPE;
			case XMLItem.GCM_GOLDEN_DEPOSIT_DETAIL_TYPE:
				return XMLItem.GCM_GOLDEN_DEPOSIT_SEARCH_SUBTYPE;
			case XMLItem.GCM_FACTOR_CERT_DETAIL_TYPE:
				return XMLItem.GCM_FACTOR_CERT_SEARCH_SUBTYPE;
			case XMLItem.GCM_EXPRESS_BOND_DETAIL_TYPE:
				return XMLItem.GCM_EXPRESS_BOND_SEARCH_SUBTYPE;
			default:
				return -1;
		}
	}

	/**
	 * The name of a search code as reported to web analytics.
	 */
	public static String getSearchTypeTextNameForSearchType(int searchType) {
		switch (searchType) {
			case XMLItem.GCM_NO_SEARCH_TYPE:
				return "AllItemTypes";
			case XMLItem.GCM_STOCK_SEARCH_ITEM_TYPE:
				return "Stocks";
			case XMLItem.GCM_INDEX_SEARCH_ITEM_TYPE:
				return "Indices";
			case XMLItem.GCM_FUTURE_SEARCH_ITEM_TYPE:
				return "Futures";
			case XMLItem.GCM_COMMODITIES_SEARCH_ITEM_TYPE:
				return "Commodities";
			case XMLItem.GCM_CURRENCY_SEARCH_ITEM_TYPE:
				return "Currencies";
			case XMLItem.GCM_INTEREST_RATE_SEARCH_ITEM_TYPE:
				return "InterestRates";
			case XMLItem.GCM_OPTION_SEARCH_ITEM_TYPE:
				return "Options";
			case XMLItem.GCM_FUND_SEARCH_ITEM_TYPE:
				return "Funds";
			case XMLItem.GCM_BOND_SEARCH_ITEM_TYPE:
				return "Bonds";
			case XMLItem.GCM_STRUCT_PROD_SEARCH_ITEM_TYPE:
				return isBuildVersionCZ() ? "PremiumDeposits" : "StructuredProducts";
			case XMLItem.GCM_WARRANT_SEARCH_ITEM_TYPE:
				return "Warrants";
			case XMLItem.GCM_ALT_INVESTMENT_SEARCH_ITEM_TYPE:
				return "AlternativeInvestments";
			case XMLItem.GCM_INT_CAP_WARRANT_SEARCH_ITEM_TYPE:
				return "InterestCapWarrants";
			case XMLItem.GCM_CERTIFICATE_SEARCH_ITEM_TYPE:
				return "Certificates";
			case XMLItem.GCM_CS_CURRENCY_SEARCH_ITEM_TYPE:
				return "FixingCurrencies";
			default:
				return "Unknown";
		}
	}

	// ===========================================================
	// Detail page
	// ===========================================================

	/**
	 * Inflates the detail row for an item: currencies, fixings and products other than funds show
	 * bid and ask (detail_bidask), all others one price (detail_price).
	 */
	public static View getDetailLayout(Context context, ViewGroup parent, XMLDetailItem item, int itemType) {
		int layoutId;
		if (item.isErsteFixing() || itemType == XMLItem.GCM_CURRENCY_DETAIL_TYPE)
			layoutId = R.layout.detail_bidask;
		else if (item.isProductType() && itemType != XMLItem.GCM_FUND_DETAIL_TYPE)
			layoutId = R.layout.detail_bidask;
		else
			layoutId = R.layout.detail_price;
		return LayoutInflater.from(context).inflate(layoutId, parent, false);
	}

	/**
	 * Percent change below which a list row counts as unchanged.
	 */
	public static float getThreshold(XMLItem item) {
		return CHANGE_THRESHOLD;
	}

	/**
	 * Percent change below which the detail page counts as unchanged.
	 */
	public static float getDetailThreshold(XMLDetailItem item) {
		return CHANGE_THRESHOLD;
	}
}
