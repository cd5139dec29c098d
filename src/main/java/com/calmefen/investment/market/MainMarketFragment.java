/*
 * Builds the market overview: category buttons that each open a configured list fragment, and a
 * weather map for a chosen region and time period. On API 11 and later the map URL loads into a
 * WebView whose client scrolls the page and turns link taps into detail screens. Older devices
 * instead run TickerDownloadTask, which fills static per-URL caches; showTicker then shows the map
 * image and starts a single-thread executor that cycles parsed ticker items through a pool of
 * fading views. The spinner, the region toggles and the first layout pass each reload the map
 * through reloadWeathermapView.
 */
package com.calmefen.investment.market;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.calmefen.investment.Investment;
import com.calmefen.investment.InvestmentActivity;
import com.calmefen.investment.InvestmentFragment;
import com.calmefen.investment.R;
import com.calmefen.investment.extensions.PicassoEx;
import com.calmefen.investment.extensions.ViewGroupEx;
import com.calmefen.investment.io.PreferencesIO;
import com.calmefen.investment.research.ResearchTopicsListFragment;
import com.calmefen.investment.util.AutoResizeTextView;
import com.calmefen.investment.util.BaseAnimationListener;
import com.calmefen.investment.util.ButtonHighlighterOnTouchListener;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.util.FixedComparator;
import com.calmefen.investment.xml.ItemXMLParser;
import com.calmefen.investment.xml.OverviewItemXMLParser;
import com.calmefen.investment.xml.XMLItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringBufferInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Class showing the weathermap ticker and the main overview button. 
 *
 */
public class MainMarketFragment extends InvestmentFragment implements AdapterView.OnItemSelectedListener {

	/**
	 * Ticker item views that are currently animating in the ticker frame. A view moves here from
	 * freeTicks, or is newly inflated, when a tick starts. It goes back to freeTicks when its
	 * fade-in ends, and reloadWeathermapView and onDestroyView empty this list.
	 */
	private ArrayList<RelativeLayout> usedTicks = new ArrayList<RelativeLayout>();
	/**
	 * Pool of inflated ticker views not in use, so each tick can reuse a view instead of adding
	 * another child to the ticker frame.
	 */
	private ArrayList<RelativeLayout> freeTicks = new ArrayList<RelativeLayout>();
	
	/**
	 * Single-thread scheduler that runs the chain of TickerItemTask ticks. showTicker replaces it
	 * and schedules the first tick, and each TickerAnimationListener schedules the next one on it.
	 * Once it is shut down, further schedule calls throw RejectedExecutionException, which ends
	 * the chain.
	 */
	private ScheduledThreadPoolExecutor bannerExecutor = null;
	/**
	 * Set by onDestroyView and reset by onCreateView. The UI-thread part of a tick checks it, so a
	 * tick posted before the view was destroyed does not touch the old layout.
	 */
	private boolean stopThreads = false;
	/**
	 * Static, so it is shared by every instance of this fragment. It is set at the start of a tick
	 * and normally cleared when that tick's fade-in ends; showTicker starts a new chain only while
	 * it is false.
	 */
	private static boolean taskIsRunning = false;
	/**
	 * Index of the next ticker item to show. It is incremented after each tick is posted and
	 * wrapped to 0 on the UI thread once it reaches the item count.
	 */
	protected int currentTickerItem = 0;
	/**
	 * Items parsed from the last map response by parseItems. A null or empty list stops the ticker
	 * at its next tick.
	 */
	protected List<XMLItem> tickerItems = null;
	
	/**
	 * Raw text of the map response that TickerDownloadTask last read or took from cache. It is
	 * written on the background thread and parsed by parseItems on the UI thread.
	 */
	protected String svgString = null;
	protected Drawable svgDrawable = null;
	/**
	 * Region, time period and wvSize together select the map URL built by
	 * EBUtils.getWeathermapURL. region holds "Europe", "America" or "Asia", and "America" also
	 * shrinks the scroll offset in onPageFinished.
	 */
	protected String region = "Europe";
	protected String timeperiod = "1D";
	
	protected ProgressBar webProgress;
	protected String webViewContent = null;
	
	/**
	 * Non-null exactly while a listener is registered on the layout's view tree.
	 * setupLayoutListener adds one only when this is null, and the removal methods set it back to
	 * null.
	 */
	protected ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = null;
	
	private TickerDownloadTask webTask;
	
	/**
	 * Map size in pixels, passed as a string into the map URL. onCreateView derives it from the
	 * screen, and resizeElements overwrites it with the web view's measured width before the first
	 * load.
	 */
	protected int wvSize;
	
	/**
	 * Static cache shared across fragment instances and keyed by the full map URL. lastSVGDownload
	 * stays null until the first download task runs, which also creates the three maps. Until then
	 * the maps are null, so getMapDrawable and showTicker depend on a task having run first.
	 */
	public static Date lastSVGDownload = null;
	public static Map<String, String> svgStringMap = null;
	public static Map<String, Drawable> svgDrawableMap = null;
	/**
	 * Time of the last successful download for each URL. TickerDownloadTask reuses svgStringMap
	 * entries younger than five minutes.
	 */
	public static Map<String, Date> svgCacheTimeMap = null;
	/**
	 * Per-URL flag that is set while TickerDownloadTask is fetching that URL, so
	 * reloadWeathermapView does not start a second download for it.
	 */
	public static Map<String, Boolean> isSVGDownloading = new HashMap<String, Boolean>();
	
	/**
	 * Counts resizeElements runs since onCreateView reset it to 0. The method returns once the
	 * count exceeds 1, so it does its work at most twice per created view, even though the layout
	 * listener fires on every layout pass.
	 */
	protected int alreadyResized = 0;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {	
		super.onActivityCreated(savedInstanceState);	
	}
	
	/**
	 * Extracts the image address from the cached map text for urlString and downloads it as a
	 * Drawable. Returns null when the text is missing, has no <URL> element, or the download
	 * fails. It reads svgStringMap without a null check, so it is only called from
	 * TickerDownloadTask after the maps exist.
	 */
	private Drawable getMapDrawable(String urlString) {
		Drawable drawable = null;
		if(!svgStringMap.containsKey(urlString)) return drawable;
		String domString = svgStringMap.get(urlString);
		if(domString == null) return drawable;
		
		// The text was joined without line breaks, so the greedy group runs from the first <URL>
		// to the last </URL>; with a single element that is just its content. For example
		// "<URL>a?b=1&amp;c=2</URL>" yields "a?b=1&amp;c=2", which becomes "a?b=1&c=2" below.
		Pattern p = Pattern.compile("<URL>(.*)</URL>");
		Matcher m = p.matcher(domString);
		String mapURL = null;
		while (m.find()) {
			mapURL = m.group(1);
		}
		
		if(mapURL != null) {
			try {
				// The address is raw XML text, so "&amp;" has to become "&" before it can be used
				// as a URL.
				mapURL = mapURL.replace("&amp;", "&");
				URL url = new URL(mapURL);
				// Any failure while reading, OutOfMemoryError included, leaves the result null. The
				// caller then does not put an entry into svgDrawableMap.
				InputStream in = EBUtils.getNewStreamForURL(url);
				try {
					drawable = Drawable.createFromStream(in, "src");
				} finally {
					// Closing in finally releases the stream even when decoding throws; the
					// exception then reaches the outer catches.
					in.close();
				}
			} catch (OutOfMemoryError e) {
				
			} catch (Exception e) {
				
			}
		}
		
		return drawable;
	}
	
	/**
	 * Runs on the UI thread after TickerDownloadTask has set svgString. It switches from the web
	 * view to the image view, reparses the ticker items, and shows the cached map image. It then
	 * starts the ticker chain unless a tick is in progress.
	 */
	private void showTicker(String urlString) {
		WebView weathermapWebView = (WebView) layout.findViewById(R.id.weathermap_view);
		weathermapWebView.setVisibility(View.GONE);
		
		ImageView weathermapImage = (ImageView) layout.findViewById(R.id.weathermap_image);
		weathermapImage.setVisibility(View.VISIBLE);
		
		tickerItems = parseItems();
		ProgressBar wp = (ProgressBar) layout.findViewById(R.id.market_weathermap_progress);
		wp.setVisibility(View.GONE);

		// Built with the same false flag as in reloadWeathermapView, so it equals urlString only
		// while region, period and size are unchanged. A late result for an earlier selection
		// therefore does not replace the image.
		String currentUrlString = EBUtils.getWeathermapURL(region, timeperiod, Integer.toString(wvSize), false);
		
		if(currentUrlString.equals(urlString)) {
			if(svgDrawableMap.containsKey(urlString)) {
				// show image
				Drawable d = svgDrawableMap.get(urlString);
				weathermapImage.setImageDrawable(d);
			}
		}
		// Between ticks taskIsRunning is false, so a new map result stops the old chain and
		// restarts it, with the first tick of the new chain 5 seconds later. During a tick's
		// fade-in the existing chain simply continues, reading the new tickerItems.
		if(!taskIsRunning) {
			try {
				TickerItemTask t = new TickerItemTask();
				
				// A chain started for an earlier region or period is stopped, so its thread ends.
				if(bannerExecutor != null)
					bannerExecutor.shutdownNow();
				bannerExecutor = new ScheduledThreadPoolExecutor(1);
				bannerExecutor.schedule(t, 5, TimeUnit.SECONDS);
			} catch (RejectedExecutionException e) {
			}

		}

	}
	
	/**
	 * Turns svgString into ticker items by removing the wrapper tags and the <URL> element, so
	 * only item elements reach OverviewItemXMLParser. Returns null when there is no text and an
	 * empty list when reading or parsing fails; TickerItemTask treats both as nothing to show.
	 */
	private List<XMLItem> parseItems() {
		List<XMLItem> list;
		if(svgString == null) {
			list = null;
		} else {
			String domString = svgString.replace("<Weathermap>", "").replaceAll("<URL>.*</URL>","").replace("</Weathermap>","");
			// Whitespace between tags is dropped, so "<A/>   <B/>" becomes "<A/><B/>" and the
			// parser sees no text between items.
			domString = domString.replaceAll(">\\s*<", "><");
			
			try{
				ItemXMLParser parser = new OverviewItemXMLParser();
				list = parser.parse(new StringBufferInputStream(domString));
			} catch (IOException e) {
				// cannot handle. 
				list = new ArrayList<XMLItem>();
			} catch (XmlPullParserException e) {
				// cannot handle.
				list = new ArrayList<XMLItem>();
			}
		}
		
		return list;
	}
	
	/**
	 * Called from the global layout listener, once buttons and the web view have measured sizes.
	 * It scales the button icons, configures the web view and its client, sets wvSize from the web
	 * view width, and loads the map. The alreadyResized guard allows this at most twice per
	 * created view, and each run reloads the map.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(11) private void resizeElements(ViewGroup layout) {
		if(alreadyResized > 1) return;
		
		// set button background images.
		setButtonAttributes(layout,R.id.market_button_commodities,R.drawable.rohstoffe);

		// In the CZ build the fixed-income and watchlist buttons are relabelled as watchlist and
		// research, and onClick dispatches them to match.
		if(EBUtils.isBuildVersionCZ()) {
			setButtonAttributes(layout,R.id.market_button_fi,R.drawable.laender);
			((Button)layout.findViewById(R.id.market_button_fi)).setText(EBUtils.getStringFromResource(R.string.watchlist));

			setButtonAttributes(layout,R.id.market_button_watchlist,R.drawable.lupe);
			((Button)layout.findViewById(R.id.market_button_watchlist)).setText(EBUtils.getStringFromResource(R.string.research));

			setButtonAttributes(layout,R.id.market_button_indices,R.drawable.graph);
		} else {
			setButtonAttributes(layout,R.id.market_button_fi,R.drawable.makro);
			setButtonAttributes(layout,R.id.market_button_watchlist,R.drawable.laender);
			setButtonAttributes(layout,R.id.market_button_indices,R.drawable.aktien);
		}
		
		setButtonAttributes(layout,R.id.market_button_currencies,R.drawable.waehrung);
		setButtonAttributes(layout,R.id.market_button_moneymarket,R.drawable.anleihen);

		// set the webview to show the weather map 
		WebView wv = (WebView) layout.findViewById(R.id.weathermap_view);
		// JavaScript is required because onPageFinished scrolls the page by loading a javascript:
		// URL.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.setBackgroundColor(Color.TRANSPARENT);
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setLoadWithOverviewMode(true);
	
		// setLayerType is called by reflection
		try {
			// setLayerType exists only from API 11, so it is looked up by reflection and the
			// resulting NoSuchMethodException is ignored on older devices. On newer devices the
			// web view is switched to a software layer.
			Method setLayerTypeMethod = wv.getClass().getMethod("setLayerType", new Class[] { int.class, Paint.class });
			setLayerTypeMethod.invoke(wv, new Object[] { View.LAYER_TYPE_SOFTWARE, null });
		} catch (NoSuchMethodException e) {
			//ignore
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
	    int width = metrics.widthPixels;
	    int height = metrics.heightPixels;
	    
	    // This measured width is valid because the method runs after layout. In either orientation
	    // wvSize becomes this width, replacing the screen-based value from onCreateView, and
	    // reloadWeathermapView below puts it into the URL.
	    int wvWidth = wv.getWidth();
	    
	    if(width < height) {
	    	wvSize = wvWidth;
	    } else {
	    	wvSize = wvWidth;
	    }
		
		wv.setInitialScale(100);
		
		wv.setHorizontalScrollBarEnabled(false);
		wv.setVerticalScrollBarEnabled(false);
			
		// Drag moves are consumed so the map cannot be panned by hand. Taps still reach the page,
		// so its links arrive at shouldOverrideUrlLoading.
		wv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				} else {
					return false;
				}
			}
		});
		
		wv.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Scrolls the loaded map down by an offset derived from the view's shape, then
				// reveals the view that reloadWeathermapView hid. Example: a 600x300 view gives
				// (600-300)/3 = 100 by integer division, times 2 = 200, or 160 for America. When
				// height is at least width the offset stays 40 (32 for America).
				int wvWidth = view.getWidth();
				int wvHeight = view.getHeight();
				
				int shift = 40;
				
				if(wvHeight < wvWidth) {
					shift = Math.round((wvWidth - wvHeight) / 3) * 2;
				}
				
				if(region.equals("America")) {
					shift = (int) Math.round(shift * 0.8);
				}
				
			    // The offset is divided by window.devicePixelRatio inside the page, so it is given
			    // in device pixels and scrolled in the page's CSS pixels.
			    view.loadUrl("javascript:window.scrollTo(0, " + Integer.toString(shift) + "/ window.devicePixelRatio);");
				
				webProgress.setVisibility(View.INVISIBLE);
				view.setVisibility(View.VISIBLE);

				super.onPageFinished(view, url);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Shows a bundled error page chosen by the first two letters of the language:
				// "de_AT" gives "de" and the German page, and any other language gets the default
				// page. substring(0, 2) requires a language string of at least two characters.
				if(EBUtils.getLanguage().substring(0, 2).toLowerCase(Locale.GERMANY).equals("de")) {
					view.loadUrl("file:///android_asset/weathermaperror_de.html");
				} else {
					view.loadUrl("file:///android_asset/weathermaperror.html");
				}
			}
			
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
            	// Every navigation inside the map is intercepted and true is returned, so the web
            	// view never leaves the map. The digits after ID_NOTATION= become the detail id,
            	// e.g. "...ID_NOTATION=123&x=1" gives "123". Without that parameter idu stays null
            	// and loadDetailView does nothing.
            	String regex = "ID_NOTATION=([0-9]*)";
            	Pattern p = Pattern.compile(regex);
            	Matcher m = p.matcher(url);
            	String idu = null;
            	if (m.find()) {
            		idu = m.group(1);
            	}

            	loadDetailView(idu);
                return true;
            }
            
		});
		
		// The map loads only after wvSize has been set from the measured width above, so the URL
		// carries that size.
		reloadWeathermapView();
		
		alreadyResized++;
	}
	
	/**
	 * Opens the detail screen for one instrument id taken from a map link or a ticker item. The
	 * four argument arrays are parallel and each holds one entry here. The URL comes from
	 * EBUtils.getDetailURL with no ISIN, and a null id is ignored.
	 */
	private void loadDetailView(String idu) {
		if(idu == null) return;
		
		Bundle args = new Bundle();
		String ISIN = null;
		String detailURL = EBUtils.getDetailURL(ISIN, idu);
		String[] urls = { detailURL };
		String[] titles = { null };
		String[] itemTypes = { Integer.toString(2) };
		String[] itemSubTypes = { Integer.toString(2) };
		args.putStringArray("urls", urls);
		args.putStringArray("titles", titles);
		args.putStringArray("types", itemTypes);
		args.putStringArray("subtypes", itemSubTypes);
		args.putString("screenTitle", "");
		
		InvestmentActivity activity = (InvestmentActivity) getActivity();
		MarketItemDetailFragment df =  new MarketItemDetailFragment();
		df.setArguments(args);
		df.setOverridePrecision(2);
		df.setMaxPrecision(4);
		
		activity.setDetailContent(R.id.fragment_main_content, df, true);
	}
	
	/**
	 * Reapplies the icons and labels of the three build-dependent buttons at their current sizes,
	 * then opens the list for the tapped button. The CZ build routes the fi button to the
	 * watchlist and the watchlist button to research, matching the labels set in resizeElements.
	 * Ids not listed do nothing.
	 */
	@Override
	public void onClick(View v) {
		// set button background images.

		if(EBUtils.isBuildVersionCZ()) {
			setButtonAttributes(layout,R.id.market_button_fi,R.drawable.laender);
			((Button)layout.findViewById(R.id.market_button_fi)).setText(EBUtils.getStringFromResource(R.string.watchlist));

			setButtonAttributes(layout,R.id.market_button_watchlist,R.drawable.lupe);
			((Button)layout.findViewById(R.id.market_button_watchlist)).setText(EBUtils.getStringFromResource(R.string.research));

			setButtonAttributes(layout,R.id.market_button_indices,R.drawable.graph);
		} else {
			setButtonAttributes(layout,R.id.market_button_fi,R.drawable.makro);
			setButtonAttributes(layout,R.id.market_button_watchlist,R.drawable.laender);
			setButtonAttributes(layout,R.id.market_button_indices,R.drawable.aktien);
		}

		if(EBUtils.isBuildVersionCZ()) {
			switch (v.getId()) {
				case R.id.market_button_indices:
					this.startIndicesListActivity();
					break;
				case R.id.market_button_commodities:
					this.startCommoditiesListActivity();
					break;
				case R.id.market_button_fi:
					this.startWatchlistActivity(); // this is not a copy/past error.
					break;
				case R.id.market_button_currencies:
					this.startCurrenciesListActivity();
					break;
				case R.id.market_button_moneymarket:
					this.startMoneyMarketListActivity();
					break;
				case R.id.market_button_watchlist:
					this.startResearchActivity(); // this is not a copy/past error.
					break;
			}
		} else {
			switch (v.getId()) {
				case R.id.market_button_indices:
					this.startIndicesListActivity();
					break;
				case R.id.market_button_commodities:
					this.startCommoditiesListActivity();
					break;
				case R.id.market_button_fi:
					this.startFixedIncomeListActivity();
					break;
				case R.id.market_button_currencies:
					this.startCurrenciesListActivity();
					break;
				case R.id.market_button_moneymarket:
					this.startMoneyMarketListActivity();
					break;
				case R.id.market_button_watchlist:
					this.startWatchlistActivity();
					break;
			}
		}
	}
	
	/**
	 * Clears the stop flags and inflates the layout into the inherited layout field, which every
	 * other method uses. It restores the spinner and region from the activity's stored state and
	 * computes a first wvSize. The map is not loaded here: the layout listener registered below
	 * calls resizeElements after the first layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		stopThreads = false;
		taskIsRunning = false;
		
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.market_main,
				container, false);
		
		this.layout = layout;
		
		// Fonts, the toggle listener and the spinner adapter are set only on a fresh start; when
		// saved state is present they are not set here.
		if (savedInstanceState == null) {
			Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/MuseoSans 500.otf");
			Button eb = (Button) layout.findViewById(R.id.region_europe);
			eb.setTypeface(typeface);
			Button ab = (Button) layout.findViewById(R.id.region_northamerica);
			ab.setTypeface(typeface);
			Button ob = (Button)  layout.findViewById(R.id.region_asia);
			ob.setTypeface(typeface);
			RadioGroup countries = (RadioGroup) layout.findViewById(R.id.region_toggle_group);
			countries.setOnCheckedChangeListener(ViewGroupEx.getRadioGroupToggleListener());

			Spinner spinner = (Spinner) layout.findViewById(R.id.market_weathermap_timespinner);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.weathermap_times_array, R.layout.weathermap_spinner_item);
			adapter.setDropDownViewResource(R.layout.weathermap_spinner_item);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(this);
		}

		int timeRange = InvestmentActivity.getCurrentMarketTimeRange();
		int country = InvestmentActivity.getCurrentMarketCountry();
		
		Spinner spinner = (Spinner) layout.findViewById(R.id.market_weathermap_timespinner);
		// The stored index is the spinner position written by onItemSelected, so the period order
		// there must match the spinner's list.
		spinner.setSelection(timeRange);

		RadioGroup countries = (RadioGroup) layout.findViewById(R.id.region_toggle_group);
		// Country index 0, 1 and 2 selects Europe, America and Asia, the same order onToggle uses
		// when it stores radioId. Any other value falls back to Europe.
		if(country == 0) {
			countries.check(R.id.region_europe);
			region = "Europe";
		} else if(country == 1) {
			countries.check(R.id.region_northamerica);
			region = "America";
		} else if(country == 2) {
			countries.check(R.id.region_asia);
			region = "Asia";
		} else {
			countries.check(R.id.region_europe);
			region = "Europe";
		}
		
		alreadyResized = 0;
		
		webProgress = (ProgressBar) layout.findViewById(R.id.market_weathermap_progress);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
	    int width = metrics.widthPixels;
	    int height = metrics.heightPixels;
	    
	    // use the smaller side, limited by 17/27 of the height
	    this.wvSize = Math.min(width, height);
	    // Example: a 720x1280 portrait screen gives min 720 and 17*1280/27 ≈ 805.9, so 720. A
	    // 1280x720 landscape screen gives 720 and 17*720/27 ≈ 453.3, so 453.
	    this.wvSize = (int) Math.round(Math.min((17*height)/27.0, this.wvSize));
	    
	    // set main title
    	ActionBar ab = getSherlockActivity().getSupportActionBar();
		ab.setTitle(R.string.markets);
		
		setupLayoutListener(layout);
		
		// Opens the start screen chosen in preferences once, then clears the flag so returning to
		// this fragment shows the overview. An unrecognised name leaves the overview in place.
		if(Investment.showHomeScreen()) {
			String startScreen = PreferencesIO.getStartScreenName(Investment.getActivity());
			if(startScreen.equals("indices_and_stocks")) {
				startIndicesListActivity();
			} else if (startScreen.equals("currencies")) {
				startCurrenciesListActivity();
			} else if (startScreen.equals("commodities")) {
				startCommoditiesListActivity();
			} else if (startScreen.equals("money_market")) {
				startMoneyMarketListActivity();
			} else if (startScreen.equals("fixed_income")) {
				startFixedIncomeListActivity();
			} else if (startScreen.equals("watchlist")) {
				startWatchlistActivity();
			}
			
			Investment.setShowHomeScreen(false);
		}
		
		PicassoEx.loadInvestmentsLogo((ImageView) layout.findViewById(R.id.main_investingbutton));

		return layout;
	}
	
	/**
	 * Registers at most one listener. The global layout callback fires on every layout pass, and
	 * resizeElements limits its own work. onDestroyView removes the listener and sets the field to
	 * null, so the next view registers again.
	 */
	private void setupLayoutListener(ViewGroup layout) {
		if(globalLayoutListener == null) {
			final ViewTreeObserver vto = layout.getViewTreeObserver();
			
			final ViewGroup viewGroup = layout;
			final MainMarketFragment fragment = this;
			
			globalLayoutListener =  new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					fragment.resizeElements(viewGroup); 
				}
			};
			vto.addOnGlobalLayoutListener(globalLayoutListener);
		} 
	}
	
	/**
	 * Scales the drawable to fit within 90% of the button width and 70% of its height without
	 * enlarging it, sets it as the top compound drawable, and pads the top by 30% of the remaining
	 * height. Example: a 100x80 button with a 200x200 image gives factors 0.45 and 0.28, so a
	 * 56x56 icon and top padding round(0.3*24) = 7. The button must be laid out; with zero width
	 * or height the factor is 0.
	 */
	private void setButtonAttributes(ViewGroup layout, int buttonId, int drawableId) {
		Button button = (Button)layout.findViewById(buttonId);
		
		int width = button.getWidth();
		int height = button.getHeight();
		
		// adjust image size - first get the real size
		Bitmap original = BitmapFactory.decodeResource(getResources(), drawableId);
		int origWidth = original.getWidth();
		int origHeight = original.getHeight();
		// adjust factors
		// the 0.9 is a scaling factor for the width
		double factorWidth = 0.9 * ((double)width/(double)origWidth);
		// the 0.7 is a scaling factor for the height
		double factorHeight = 0.7 * ((double)height/(double)origHeight);
	
		double factor = Math.min(factorWidth, factorHeight);
		
		int newWidth = (int) Math.round(origWidth * factor);
		int newHeight = (int) Math.round(origHeight * factor);
		
		// A factor above 1 would enlarge the image, so the original size is kept. For example, a
		// 200x150 button with a 100x100 image gives min(1.8, 1.05) = 1.05, so the icon stays
		// 100x100 and the padding is 15.
		if(factor > 1) {
			newHeight = origHeight;
			newWidth = origWidth;
		}

		Bitmap scaledBitmap = Bitmap.createScaledBitmap(original, newWidth, newHeight, false);
		
		Drawable drawable = new BitmapDrawable(getResources(), scaledBitmap);
		button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
		
		if(height > newHeight) {
			int padding = (int) Math.round(0.3*(height - newHeight));
			button.setPadding(0, padding, 0, 0);
		} else {
			button.setPadding(0, 4, 0, 0);
		}

		button.setOnTouchListener(new ButtonHighlighterOnTouchListener(button));
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/MuseoSans 500.otf");
		button.setTypeface(typeface);
	}
	
	/**
	 * Starts the subactivity showing the indices and stocks available
	 */
	public void startIndicesListActivity() {
		// The four arrays are parallel, one entry per list source. The AT build shows EU, CEE and
		// world indices, while other builds put the CZ CEE list first. Every entry uses the index
		// search type as both type and subtype.
		Bundle args = new Bundle();
		String[] urls = null;
		String[] titles = null;
		String[] itemTypes = null;
		String[] itemSubTypes = null;
		
		if(EBUtils.isBuildVersionAT()) {
			urls = new String[] { EBUtils.getIndexEUURL(), EBUtils.getIndexCEEURL(), EBUtils.getIndexWorldURL() };
			titles = new String[] { EBUtils.getIndexEUTitle(), EBUtils.getIndexCEETitle(), EBUtils.getIndexWorldTitle() };
			String itemType = Integer.toString(XMLItem.GCM_INDEX_SEARCH_ITEM_TYPE);
			itemTypes = new String[] { itemType, itemType, itemType };
			itemSubTypes = new String[] { itemType, itemType, itemType };
		} else {
			urls = new String[] { EBUtils.getIndexCEECZURL(), EBUtils.getIndexEUURL(), EBUtils.getIndexWorldURL() };
			titles = new String[] { EBUtils.getIndexCEETitle(), EBUtils.getIndexEUTitle(), EBUtils.getIndexWorldTitle() };
			String itemType = Integer.toString(XMLItem.GCM_INDEX_SEARCH_ITEM_TYPE);
			itemTypes = new String[] { itemType, itemType, itemType };
			itemSubTypes = new String[] { itemType, itemType, itemType };
		}
		
		args.putStringArray("urls", urls);
		args.putStringArray("titles", titles);
		args.putStringArray("types", itemTypes);
		args.putStringArray("subtypes", itemSubTypes);
		
		PriceItemsListFragment priceFragment = new PriceItemsListFragment();
		priceFragment.setArguments(args);
		priceFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.indices));
		priceFragment.setOverridePrecision(2);
		priceFragment.setMaxPrecision(4);
		
		((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, priceFragment, true);
		
    	ActionBar ab = getSherlockActivity().getSupportActionBar();
		ab.setTitle(R.string.indices);
		
		Investment.getWADispatcher().logViewOfMarketOverviewPage("IndicesAndStocks", "Indices");
	}
	
	/**
	 * Builds the AT currency list: 23 parallel entries in groups of 6 (Europe), 6 (CEE), 6 (world)
	 * and 5. A heading is set only at each group's first index (0, 6, 12, 18) and is null
	 * elsewhere. Per-index precisions reach the fragment through setters rather than the bundle.
	 */
	private SubListFragment getFragmentForCurrenciesListActivityAT() {
		Bundle args = new Bundle();
		String[] titles = {
				EBUtils.getCurrenciesEuropeEURTitle(),
				EBUtils.getCurrenciesEuropeCHFTitle(),
				EBUtils.getCurrenciesEuropeGBPTitle(),
				EBUtils.getCurrenciesEuropeSEKTitle(),
				EBUtils.getCurrenciesEuropeNOKTitle(),
				EBUtils.getCurrenciesEuropeDKKTitle(),
				EBUtils.getCurrenciesCEECZKTitle(),
				EBUtils.getCurrenciesCEEPLNTitle(),
				EBUtils.getCurrenciesCEEHUFTitle(),
				EBUtils.getCurrenciesCEEHRKTitle(),
				EBUtils.getCurrenciesCEERONTitle(),
				EBUtils.getCurrenciesCEERSDTitle(),
				EBUtils.getCurrenciesWorldUSDTitle(),
				EBUtils.getCurrenciesWorldJPYTitle(),
				EBUtils.getCurrenciesWorldCADTitle(),
				EBUtils.getCurrenciesWorldAUDTitle(),
				EBUtils.getCurrenciesWorldZARTitle(),
				EBUtils.getCurrenciesWorldHKDTitle(),
				EBUtils.getCurrenciesEBGERTitle(),
				EBUtils.getCurrenciesEBGXRTitle(),
				EBUtils.getCurrenciesEBGBNTitle(),
				EBUtils.getCurrenciesEBGCPTitle(),
				EBUtils.getCurrenciesEBGPFTitle()
		};
		String[] subActivities = {
				EBUtils.getCurrenciesEuropeEURURL(), 
				EBUtils.getCurrenciesEuropeCHFURL(), 
				EBUtils.getCurrenciesEuropeGBPURL(), 
				EBUtils.getCurrenciesEuropeSEKURL(), 
				EBUtils.getCurrenciesEuropeNOKURL(), 
				EBUtils.getCurrenciesEuropeDKKURL(),
				EBUtils.getCurrenciesCEECZKURL(), 
				EBUtils.getCurrenciesCEEPLNURL(), 
				EBUtils.getCurrenciesCEEHUFURL(), 
				EBUtils.getCurrenciesCEEHRKURL(), 
				EBUtils.getCurrenciesCEERONURL(),
				EBUtils.getCurrenciesCEERSDURL(),
				EBUtils.getCurrenciesWorldUSDURL(), 
				EBUtils.getCurrenciesWorldJPYURL(), 
				EBUtils.getCurrenciesWorldCADURL(), 
				EBUtils.getCurrenciesWorldAUDURL(), 
				EBUtils.getCurrenciesWorldZARURL(),
				EBUtils.getCurrenciesWorldHKDURL(),
				EBUtils.getCurrenciesEBGERURL(), 
				EBUtils.getCurrenciesEBGXRURL(), 
				EBUtils.getCurrenciesEBGBNURL(), 
				EBUtils.getCurrenciesEBGCPURL(), 
				EBUtils.getCurrenciesEBGPFURL()
		};
		String[] headings = {
				EBUtils.getCurrenciesEuropeTitle(),
				null,
				null,
				null,
				null,
				null,
				EBUtils.getCurrenciesCEETitle(),
				null,
				null,
				null,
				null,
				null,
				EBUtils.getCurrenciesWorldTitle(),
				null,
				null,
				null,
				null,
				null,
				EBUtils.getCurrenciesEBGTitle(),
				null,
				null,
				null,
				null
		};
		args.putStringArray("titles", titles);
		args.putStringArray("subActivities", subActivities);
		args.putStringArray("headings", headings);
		String itemType = Integer.toString(XMLItem.GCM_CURRENCY_SEARCH_ITEM_TYPE);
		// Only the last entry (index 22) is read with the commodities type; all others use the
		// currency type.
		String commodityType = Integer.toString(XMLItem.GCM_COMMODITIES_SEARCH_ITEM_TYPE);
		String[] itemTypes = { 
				itemType, itemType, itemType, itemType, itemType, itemType, // Europe
				itemType, itemType, itemType, itemType, itemType, itemType, // CEE
				itemType, itemType, itemType, itemType, itemType, itemType, // World
				itemType, itemType, itemType, itemType, commodityType  // EBG
		};
		String[] itemSubtypes = 
				{ "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1" };
		args.putStringArray("types", itemTypes);
		args.putStringArray("subtypes", itemSubtypes);
		
		int precision = 4;
		int maxPrecision = 5;
		// Index 21 uses 2 and at most 2 digits, and index 22 uses 4 and at most 4. Every other
		// entry uses 4 and at most 5.
		int[] precisions = {
				precision, precision, precision, precision, precision, precision, // Europe
				precision, precision, precision, precision, precision, precision, // CEE
				precision, precision, precision, precision, precision, precision, // World
				precision, precision, precision, 2, 4  // EBG
		};
		int[] maxPrecisions = {
				maxPrecision, maxPrecision, maxPrecision, maxPrecision, maxPrecision, maxPrecision, // Europe
				maxPrecision, maxPrecision, maxPrecision, maxPrecision, maxPrecision, maxPrecision, // CEE
				maxPrecision, maxPrecision, maxPrecision, maxPrecision, maxPrecision, maxPrecision, // World
				maxPrecision, maxPrecision, maxPrecision, 2, 4  // EBG
		};
		
		SubListFragment priceFragment = new SubListFragment();
		priceFragment.setArguments(args);
		priceFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.currencies));
		priceFragment.setPrecisions(precisions);
		priceFragment.setMaxPrecisions(maxPrecisions);
		
		int[] useUnits = { 
				0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0,
				0, 0, 0, 0
		};
		priceFragment.setUseUnits(useUnits);
		
		return priceFragment;
	}
	
	/**
	 * Builds the CZ currency list, which puts the CZ group first: entries in groups of 4, 6 (CEE),
	 * 6 (Europe) and 6 (world), with a heading only at each group's first index.
	 */
	private SubListFragment getFragmentForCurrenciesListActivityCZ() {
		Bundle args = new Bundle();

		String[] titles = {
				EBUtils.getCurrenciesEBGCZERTitle(),
				EBUtils.getCurrenciesEBGCZBNTitle(), 
				EBUtils.getCurrenciesEBGCZCNBTitle(),
				EBUtils.getCurrenciesEBGCZCPTitle(),
				EBUtils.getCurrenciesCEECZKTitle(),
				EBUtils.getCurrenciesCEEPLNTitle(),
				EBUtils.getCurrenciesCEEHUFTitle(),
				EBUtils.getCurrenciesCEEHRKTitle(),
				EBUtils.getCurrenciesCEERONTitle(),
				EBUtils.getCurrenciesCEERSDTitle(),
				EBUtils.getCurrenciesEuropeEURTitle(),
				EBUtils.getCurrenciesEuropeCHFTitle(),
				EBUtils.getCurrenciesEuropeGBPTitle(),
				EBUtils.getCurrenciesEuropeSEKTitle(),
				EBUtils.getCurrenciesEuropeNOKTitle(),
				EBUtils.getCurrenciesEuropeDKKTitle(),
				EBUtils.getCurrenciesWorldUSDTitle(),
				EBUtils.getCurrenciesWorldJPYTitle(),
				EBUtils.getCurrenciesWorldCADTitle(),
				EBUtils.getCurrenciesWorldAUDTitle(),
				EBUtils.getCurrenciesWorldZARTitle(),
				EBUtils.getCurrenciesWorldHKDTitle()
		};
		String[] subActivities = {
				EBUtils.getCurrenciesEBGCZERURL(),
				EBUtils.getCurrenciesEBGCZBNURL(), 
				EBUtils.getCurrenciesEBGCZCNBURL(),
				EBUtils.getCurrenciesEBGCZCPURL(),
				EBUtils.getCurrenciesCEECZKURL(),
				EBUtils.getCurrenciesCEEPLNURL(),
				EBUtils.getCurrenciesCEEHUFURL(),
				EBUtils.getCurrenciesCEEHRKURL(),
				EBUtils.getCurrenciesCEERONURL(),
				EBUtils.getCurrenciesCEERSDURL(),
				EBUtils.getCurrenciesEuropeEURURL(),
				EBUtils.getCurrenciesEuropeCHFURL(),
				EBUtils.getCurrenciesEuropeGBPURL(),
				EBUtils.getCurrenciesEuropeSEKURL(),
				EBUtils.getCurrenciesEuropeNOKURL(),
				EBUtils.getCurrenciesEuropeDKKURL(),
				EBUtils.getCurrenciesWorldUSDURL(),
				EBUtils.getCurrenciesWorldJPYURL(),
				EBUtils.getCurrenciesWorldCADURL(),
				EBUtils.getCurrenciesWorldAUDURL(),
				EBUtils.getCurrenciesWorldZARURL(),
				EBUtils.getCurrenciesWorldHKDURL()
		};
		String[] headings = {
				EBUtils.getCurrenciesEBGCZTitle(),
				null,
				null,
				null,
				EBUtils.getCurrenciesCEETitle(),
				null,
				null,
				null,
				null,
				null,
				EBUtils.getCurrenciesEuropeTitle(),
				null,
				null,
				null,
				null,
				null,
				EBUtils.getCurrenciesWorldTitle(),
				null,
				null,
				null,
				null
		};
		args.putStringArray("titles", titles);
		args.putStringArray("subActivities", subActivities);
		args.putStringArray("headings", headings);
		String itemType = Integer.toString(XMLItem.GCM_CURRENCY_SEARCH_ITEM_TYPE);
		String[] itemTypes = {
				itemType,itemType,itemType,itemType, // EBG
				itemType, itemType, itemType, itemType, itemType, itemType, // CEE
				itemType, itemType, itemType, itemType, itemType, itemType, // Europe
				itemType, itemType, itemType, itemType, itemType, itemType // World
		};
		String[] itemSubtypes = 
				{ "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1" };
		args.putStringArray("types", itemTypes);
		args.putStringArray("subtypes", itemSubtypes);
		
		SubListFragment priceFragment = new SubListFragment();
		priceFragment.setArguments(args);
		priceFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.currencies));
		// By index: the first three entries use 4 and at most 4 digits, the fourth uses 2 and 2,
		// and the rest use 4 and at most 5. useUnits is 1 for the first three only.
		priceFragment.setPrecisions(new int[] { 4,4,4,2,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4 });
		priceFragment.setMaxPrecisions(new int[] { 4,4,4,2,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5 });
		
		int[] useUnits = { 
				1,1,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0
		};
		priceFragment.setUseUnits(useUnits);

		return priceFragment;
	}
	
	/**
	 * Starts the subactivity showing the currency list
	 */	
	public void startCurrenciesListActivity() {
		// The currency configuration is chosen by build. CZ is checked second, so it takes
		// precedence if both checks return true.
		SubListFragment priceFragment = null;
		
		if(EBUtils.isBuildVersionAT()) priceFragment = getFragmentForCurrenciesListActivityAT();
		if(EBUtils.isBuildVersionCZ()) priceFragment = getFragmentForCurrenciesListActivityCZ();
		
		((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, priceFragment, true);
		
    	ActionBar ab = getSherlockActivity().getSupportActionBar();
		ab.setTitle(R.string.currencies);
		
		Investment.getWADispatcher().logViewOfMarketOverviewPage("Currencies", "Currencies");

	}
	
	/**
	 * Starts the subactivity showing the commodities list
	 */
	public void startCommoditiesListActivity() {
		// There are two sources, spot and futures. The types array is read by index, so the spot
		// list uses the commodities type and the futures list uses the future type.
		Bundle args = new Bundle();
		String[] urls = { EBUtils.getCommoditySpotURL(), EBUtils.getCommodityFutureURL() };
		String[] titles = { EBUtils.getCommoditySpotTitle(), EBUtils.getCommodityFutureTitle() };
		String itemTypeSpot = Integer.toString(XMLItem.GCM_COMMODITIES_SEARCH_ITEM_TYPE);
		String itemTypeFuture = Integer.toString(XMLItem.GCM_FUTURE_SEARCH_ITEM_TYPE);
		String[] itemTypes = { itemTypeSpot, itemTypeFuture, itemTypeFuture, itemTypeFuture };
		String[] itemSubtypes = { "1", "1", "1", "1" };
		args.putStringArray("urls", urls);
		args.putStringArray("titles", titles);
		args.putStringArray("types", itemTypes);
		args.putStringArray("subtypes", itemSubtypes);
		
		PriceItemsListFragment priceFragment = new PriceItemsListFragment();
		priceFragment.setArguments(args);
		priceFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.commodities));
		priceFragment.setOverridePrecision(2);
		priceFragment.setMaxPrecision(4);
		
		((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, priceFragment, true);
		
    	ActionBar ab = getSherlockActivity().getSupportActionBar();
		ab.setTitle(R.string.commodities);
		
		Investment.getWADispatcher().logViewOfMarketOverviewPage("Commodities", "Commodities");
		
	}
	
	/**
	 * Builds the fixed-income list: nine swap sources in groups of 3 (Europe), 4 (CEE) and 2
	 * (world), with headings at indices 0, 3 and 7. Every source is sorted by the same
	 * FixedComparator instance.
	 */
	public void startFixedIncomeListActivity() {
		Bundle args = new Bundle();
		String[] titles = { 
				EBUtils.getFixedIncomeEuropeEURSwapTitle(),
				EBUtils.getFixedIncomeEuropeCHFSwapTitle(),
				EBUtils.getFixedIncomeEuropeGBPSwapTitle(),
				EBUtils.getFixedIncomeCEECZKSwapTitle(),
				EBUtils.getFixedIncomeCEEPLNSwapTitle(),
				EBUtils.getFixedIncomeCEEHUFSwapTitle(),
				EBUtils.getFixedIncomeCEERONSwapTitle(),
				EBUtils.getFixedIncomeWorldUSDSwapTitle(),
				EBUtils.getFixedIncomeWorldJPYSwapTitle()
		};
		String[] subActivities = {
				EBUtils.getFixedIncomeEuropeEURSwapURL(),
				EBUtils.getFixedIncomeEuropeCHFSwapURL(),
				EBUtils.getFixedIncomeEuropeGBPSwapURL(),
				EBUtils.getFixedIncomeCEECZKSwapURL(),
				EBUtils.getFixedIncomeCEEPLNSwapURL(),
				EBUtils.getFixedIncomeCEEHUFSwapURL(),
				EBUtils.getFixedIncomeCEERONSwapURL(),
				EBUtils.getFixedIncomeWorldUSDSwapURL(),
				EBUtils.getFixedIncomeWorldJPYSwapURL()
		};
		String[] headings = {
				EBUtils.getFixedIncomeEuropeSwapTitle(),
				null,
				null,
				EBUtils.getFixedIncomeCEESwapTitle(),
				null,
				null,
				null,
				EBUtils.getFixedIncomeWorldSwapTitle(),
				null
		};
		args.putStringArray("titles", titles);
		args.putStringArray("subActivities", subActivities);
		args.putStringArray("headings", headings);
		String itemType = Integer.toString(XMLItem.GCM_INTEREST_RATE_SEARCH_ITEM_TYPE);
		String[] itemTypes = {
				itemType, itemType, itemType, itemType, itemType, itemType, itemType, itemType, itemType
		};
		String[] itemSubtypes = { "1", "1", "1", "1", "1", "1","1", "1", "1" };
		
		FixedComparator comparator = new FixedComparator();
		// Java does not allow new Comparator<XMLItem>[...], so a FixedComparator array is created
		// and assigned to the generic array type.
		Comparator<XMLItem>[] comparators = new FixedComparator[]{
				comparator, 
				comparator,
				comparator,
				comparator,
				comparator,
				comparator,
				comparator,
				comparator,
				comparator};
		
		args.putStringArray("types", itemTypes);
		args.putStringArray("subtypes", itemSubtypes);
		
		SubListFragment priceFragment = new SubListFragment();
		priceFragment.setArguments(args);
		priceFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.fixed_income));
		priceFragment.setComparators(comparators);
		priceFragment.setPrecisions(new int[] { 4,4,4,4,4,4,4,4,4 });
		priceFragment.setMaxPrecisions(new int[] { 5,5,5,5,5,5,5,5,5 });
		((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, priceFragment, true);
		
    	ActionBar ab = getSherlockActivity().getSupportActionBar();
		ab.setTitle(R.string.fixed_income);
		
		Investment.getWADispatcher().logViewOfMarketOverviewPage("FixedIncome", "FixedIncome");
		
	}
	
	/**
	 * Starts the subactivity showing the money market list
	 */
	public void startMoneyMarketListActivity() {
		// The AT build orders the groups EU, CEE, world, and the CZ build orders them CEE, EU,
		// world. Each build has eight sources in groups of 3, 3 and 2, with headings at indices 0,
		// 3 and 6.
		Bundle args = new Bundle();
        
		String[] titles = null;
		String[] subActivities = null;
		String[] headings = null;
		
		if(EBUtils.isBuildVersionAT()) { 
			titles = new String[]{ 
					EBUtils.getMoneyMarketEUEuriborTitle(),
					EBUtils.getMoneyMarketEULiborCHFTitle(),
					EBUtils.getMoneyMarketEULiborGBPTitle(),
					EBUtils.getMoneyMarketCEEPriborCZKTitle(),
					EBUtils.getMoneyMarketCEEBuborHUFTitle(),
					EBUtils.getMoneyMarketCEERoborRONTitle(),
					EBUtils.getMoneyMarketWorldLiborUSDTitle(),
					EBUtils.getMoneyMarketWorldLiborJPYTitle()
			};
			
			subActivities = new String[]{
					EBUtils.getMoneyMarketEUEuriborURL(),
					EBUtils.getMoneyMarketEULiborCHFURL(), 
					EBUtils.getMoneyMarketEULiborGBPURL(),
					EBUtils.getMoneyMarketCEEPriborCZKURL(),
					EBUtils.getMoneyMarketCEEBuborHUFURL(),
					EBUtils.getMoneyMarketCEERoborRONURL(),
					EBUtils.getMoneyMarketWorldLiborUSDURL(),
					EBUtils.getMoneyMarketWorldLiborJPYURL()
			};
			
			headings = new String[]{
					EBUtils.getTitle(R.string.moneymarket_eu_title),
					null,
					null,
					EBUtils.getTitle(R.string.moneymarket_cee_title),
					null,
					null,
					EBUtils.getTitle(R.string.moneymarket_world_title),
					null
			};
		}
		
		if(EBUtils.isBuildVersionCZ()) { 
			titles = new String[]{ 
					EBUtils.getMoneyMarketCEEPriborCZKTitle(),
					EBUtils.getMoneyMarketCEEBuborHUFTitle(),
					EBUtils.getMoneyMarketCEERoborRONTitle(),
					EBUtils.getMoneyMarketEUEuriborTitle(),
					EBUtils.getMoneyMarketEULiborCHFTitle(),
					EBUtils.getMoneyMarketEULiborGBPTitle(),
					EBUtils.getMoneyMarketWorldLiborUSDTitle(),
					EBUtils.getMoneyMarketWorldLiborJPYTitle()
			};
			
			subActivities = new String[]{
					EBUtils.getMoneyMarketCEEPriborCZKURL(),
					EBUtils.getMoneyMarketCEEBuborHUFURL(),
					EBUtils.getMoneyMarketCEERoborRONURL(),
					EBUtils.getMoneyMarketEUEuriborURL(), 
					EBUtils.getMoneyMarketEULiborCHFURL(), 
					EBUtils.getMoneyMarketEULiborGBPURL(),
					EBUtils.getMoneyMarketWorldLiborUSDURL(),
					EBUtils.getMoneyMarketWorldLiborJPYURL()
			};
			
			headings = new String[]{
					EBUtils.getTitle(R.string.moneymarket_cee_title),
					null,
					null,
					EBUtils.getTitle(R.string.moneymarket_eu_title),
					null,
					null,
					EBUtils.getTitle(R.string.moneymarket_world_title),
					null
			};
		}

		
		args.putStringArray("titles", titles);
		args.putStringArray("subActivities", subActivities);
		args.putStringArray("headings", headings);
		String itemType = Integer.toString(XMLItem.GCM_INTEREST_RATE_SEARCH_ITEM_TYPE);
		String[] itemTypes = {
				itemType, itemType, itemType, itemType, itemType, itemType, itemType, itemType, itemType, itemType
		};
		String[] itemSubtypes = { "1", "1", "1", "1", "1", "1","1", "1", "1" };
		
		FixedComparator comparator = new FixedComparator();
		Comparator<XMLItem>[] comparators = new FixedComparator[]{
				comparator, 
				comparator,
				comparator,
				comparator,
				comparator,
				comparator,
				comparator,
				comparator,
				comparator};
		
		args.putStringArray("types", itemTypes);
		args.putStringArray("subtypes", itemSubtypes);
		
		SubListFragment priceFragment = new SubListFragment();
		priceFragment.setArguments(args);
		priceFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.money_market));
		priceFragment.setComparators(comparators);
		priceFragment.setPrecisions(new int[] { 4,4,4,4,4,4,4,4,4,4, });
		priceFragment.setMaxPrecisions(new int[] { 5,5,5,5,5,5,5,5,5,5 });
		((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, priceFragment, true);
		
    	ActionBar ab = getSherlockActivity().getSupportActionBar();
		ab.setTitle(R.string.money_market);
		
		Investment.getWADispatcher().logViewOfMarketOverviewPage("MoneyMarkets", "MoneyMarkets");

	}
	
	/**
	 * Opens the watchlist as a single-source list whose URL comes from WatchlistController. Unlike
	 * the other screens, it logs no analytics view.
	 */
	public void startWatchlistActivity() {
		Bundle args = new Bundle();
		String[] urls = { WatchlistController.getItemsURL() };
		String[] titles = { "" };
		String[] itemTypes = { "1" }; 
		String[] itemSubTypes = { "1" };
		args.putStringArray("urls", urls);
		args.putStringArray("titles", titles);
		args.putStringArray("types", itemTypes);
		args.putStringArray("subtypes", itemSubTypes);
		
		WatchListFragment priceFragment = new WatchListFragment();
		priceFragment.setArguments(args);
		priceFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.watchlist));
		((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, priceFragment, true);
    	ActionBar ab = getSherlockActivity().getSupportActionBar();
		ab.setTitle(R.string.watchlist);
		
	}
	
	/**
	 * Reached only through the CZ build's watchlist button. It passes false to setDetailContent
	 * where the other screens pass true, and it leaves the action bar title unchanged.
	 */
	private void startResearchActivity() {
		ResearchTopicsListFragment researchMain = new ResearchTopicsListFragment();

		Bundle args = new Bundle();
		String researchTopicsURL = EBUtils.getResearchTopicsURL();
		String[] urls = { researchTopicsURL };
		String[] titles = { null };
		String[] itemTypes = { null };
		String[] itemSubTypes = { null };
		args.putStringArray("urls", urls);
		args.putStringArray("titles", titles);
		args.putStringArray("types", itemTypes);
		args.putStringArray("subtypes", itemSubTypes);
		args.putString("screenTitle", null);
		
		researchMain.setArguments(args);
		((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, researchMain, false); 

	}
	
	/**
	 * Maps the spinner position to the period code used in the map URL: positions 0 to 7 give 1D,
	 * 1W, 1M, 3M, 6M, 1Y, 3Y and YTD, and any other position keeps the previous period. The
	 * position is stored in the activity so onCreateView can restore it, and the map is then
	 * reloaded.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		if(pos==0) {
			timeperiod = "1D";
		} else {
			if(pos==1) {
				timeperiod = "1W";
			} else {
				if(pos==2) {
					timeperiod = "1M";
				} else {
					if(pos==3) {
						timeperiod = "3M";
					} else {
						if(pos==4) {
							timeperiod = "6M";
						} else {
							if(pos==5) {
								timeperiod = "1Y";
							} else {
								if(pos==6) {
									timeperiod = "3Y";
								} else {
									if(pos==7) {
										timeperiod = "YTD";
									} 
								}
							}
						}
					}
				}
			}
		}
		
		InvestmentActivity.setCurrentMarketTimeRange(pos);
		reloadWeathermapView();
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Falls back to one day, but unlike onItemSelected it does not store a position.
		timeperiod = "1D";
		reloadWeathermapView();
	}
	
	/**
	 * Handles a tap on a region toggle. The tapped button is first checked in its group; its index
	 * among the group's children then gives the region (0 Europe, 1 America, 2 Asia). That index
	 * is stored for onCreateView and the map is reloaded.
	 */
	@Override
	public void onToggle(View view) {
		((RadioGroup)view.getParent()).check(view.getId());
		int id;
		RadioGroup rg1 = (RadioGroup) layout.findViewById(R.id.region_toggle_group);
		if (rg1.getCheckedRadioButtonId() == -1) { 
			// no region selected - ignore
			return;
		}
		
		id = rg1.getCheckedRadioButtonId();

		View radioButton = rg1.findViewById(id);
		// The index among the group's children selects the region. Afterwards the button is forced
		// checked: a ToggleButton flips its own state on a click, so tapping the selected region
		// would otherwise switch it off.
		int radioId = rg1.indexOfChild(radioButton);
		((ToggleButton) radioButton).setChecked(true);
		
		if(radioId==0) {
			region = "Europe";
		} else if(radioId==1) {
			region = "America";
		} else if(radioId==2) {
			region = "Asia";
		} else {
			region = "Europe";
		}
		
		InvestmentActivity.setCurrentMarketCountry(radioId);
		
		reloadWeathermapView();
	}
	
	/**
	 * Starts loading the map for the current region, period and wvSize, then logs the view. Before
	 * API 11 it returns the tick views to the pool, hides both map views behind the progress bar,
	 * and starts TickerDownloadTask unless one is already fetching this URL. From API 11 it loads
	 * the URL, built with the true flag, into the web view, and onPageFinished reveals it.
	 */
	private void reloadWeathermapView() {
		WebView wv = (WebView) layout.findViewById(R.id.weathermap_view);
		String urlString;
		
		if(Build.VERSION.SDK_INT < 11) {
			
			urlString = EBUtils.getWeathermapURL(region, timeperiod, Integer.toString(wvSize), false);
			
			// All visible ticks are hidden and moved to the pool, so the ticker restarts empty for
			// the new map.
			for(RelativeLayout r : usedTicks) {
				r.setVisibility(View.GONE);
				freeTicks.add(r);
			}
			usedTicks = new ArrayList<RelativeLayout>();

			// only start a download if none is running for this URL
			if(!isSVGDownloading.containsKey(urlString) || isSVGDownloading.get(urlString) == Boolean.FALSE) {
			
				// The flags are stored through autoboxing, which uses Boolean.valueOf and
				// therefore the Boolean.FALSE constant. That is why the identity test above
				// matches a cleared flag.
				wv.setVisibility(View.INVISIBLE);
				webProgress.setVisibility(View.VISIBLE);
				
				ImageView weathermapImage = (ImageView) layout.findViewById(R.id.weathermap_image);
				weathermapImage.setVisibility(View.GONE);
					
				webTask = new TickerDownloadTask();
				startMapTask(webTask, urlString);
				
				wv.setVisibility(View.INVISIBLE);
			}
		
		} else {
			urlString = EBUtils.getWeathermapURL(region, timeperiod, Integer.toString(wvSize), true);
			wv.setVisibility(View.INVISIBLE);
			webProgress.setVisibility(View.VISIBLE);

			wv.loadUrl(urlString);
		}
		Investment.getWADispatcher().logViewOfWeathermap("Weathermap", region, timeperiod, EBUtils.buildLoggingURL(urlString));
	}
	
	/**
	 * Runs the download with the URL as its only parameter.
	 */
	@TargetApi(11) private void startMapTask(TickerDownloadTask asyncTask, String urlString) {
		if(Build.VERSION.SDK_INT >= 11) {
			asyncTask.execute(new String[]{urlString});
		} else {
			asyncTask.execute(new String[]{urlString});
		}
	}

	// The read data task from the given URL string
	private class TickerDownloadTask extends AsyncTask<String, Integer, String> {

		/**
		 * Runs off the UI thread and returns the map text, or null when cancelled. A URL whose
		 * text was cached less than five minutes ago is served from svgStringMap; otherwise the
		 * text and map image are downloaded and cached. A successful result is shown by posting
		 * showTicker to the UI thread, and the URL's downloading flag is cleared on every return
		 * path.
		 */
		@Override
		protected String doInBackground(String... sUrl) {
			Date now = new Date();
			// The first run in the process creates the shared caches.
			if(lastSVGDownload == null) {
				lastSVGDownload = now;
				svgStringMap = new HashMap<String,String>();
				svgDrawableMap = new HashMap<String,Drawable>();
				svgCacheTimeMap = new HashMap<String,Date>();
			}
			
			if(svgCacheTimeMap.containsKey(sUrl[0])) {
				lastSVGDownload = svgCacheTimeMap.get(sUrl[0]);
			} else {
				lastSVGDownload = now;
			}
			
			// 5*60*1000 is 300000 ms. Text cached 3 minutes ago is 180000 ms old and is reused; at
			// 6 minutes it is downloaded again. A URL without a cache time is stamped with the
			// current time, so its text is reused only if svgStringMap already holds it.
			if((now.getTime() - lastSVGDownload.getTime() < 5*60*1000) && svgStringMap.containsKey(sUrl[0])) {
				svgString = svgStringMap.get(sUrl[0]);
				final String urlString = sUrl[0];
				Investment.getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showTicker(urlString);
					}
				});
				isSVGDownloading.put(urlString, false);
				return svgString;
			} else {
				isSVGDownloading.put(sUrl[0], true);
				boolean renderSVG = true;
				
				try {
					URL url = new URL(sUrl[0]);
					
					if (isCancelled()) {
						isSVGDownloading.put(sUrl[0], false);
						return null;
					}
					
					InputStream inputStream = EBUtils.getNewStreamForURL(url);
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
					StringBuilder total = new StringBuilder();
					
					String line;
					try {
						// readLine drops line breaks, so the stored text is a single line. This
						// lets getMapDrawable's <URL> pattern, whose dot does not match line
						// breaks, span the whole text.
						while ((line = reader.readLine()) != null) {
							total.append(line);
						}
						svgString = total.toString();
					} finally {
						reader.close();
					}
					// The text is cached before the image download because getMapDrawable reads it
					// from svgStringMap.
					svgStringMap.put(sUrl[0], svgString);
					Drawable d = getMapDrawable(sUrl[0]);
					
					if (isCancelled()) {
						isSVGDownloading.put(sUrl[0], false);
						return null;
					}
					
					if(d != null)
						svgDrawableMap.put(sUrl[0], d);
				} catch (Exception e) {
					// On failure only the progress bar is hidden. No cache time is written, so the
					// next request for this URL downloads again.
					renderSVG = false;
					Investment.getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							((ProgressBar) layout.findViewById(R.id.market_weathermap_progress)).setVisibility(View.GONE);
						}
					});
				}
				
				if(renderSVG) {
					final String urlString = sUrl[0];
					Investment.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showTicker(urlString);
						}
					});
					
					// The cache time is recorded only after a successful read, which starts this
					// URL's five-minute reuse window.
					svgCacheTimeMap.put(sUrl[0], now);
				}
				
				isSVGDownloading.put(sUrl[0], false);
				return svgString;
			}
		}
	}


	/**
	 * Restores the markets title each time the fragment resumes, because the list screens opened
	 * from here set their own title, and logs an overview view.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
    	ActionBar ab = getSherlockActivity().getSupportActionBar();
		ab.setTitle(R.string.markets);
		
		Investment.getWADispatcher().logViewOfMarketOverviewPage("overview", "marketOverview");
	}
	
	/**
	 * Removes what the view created: the layout listener, the ticker chain and the tick views.
	 * Shutting the executor down interrupts a running tick and makes later schedule calls fail,
	 * which ends the chain; stopThreads stops any tick already posted to the UI thread. Both pools
	 * are emptied because their views belong to the destroyed layout.
	 */
	@Override	
	public void onDestroyView() {
		super.onDestroyView();
		removeLayoutListener();
		stopThreads = true;
		if(bannerExecutor != null) {
			bannerExecutor.shutdownNow();
			taskIsRunning = false;
		}
		for(RelativeLayout r : usedTicks) {
			r.setVisibility(View.GONE);
		}
		usedTicks.clear();
		for(RelativeLayout r : freeTicks) {
			r.setVisibility(View.GONE);
		}
		freeTicks.clear();
	}
	
	/**
	 * removeOnGlobalLayoutListener exists from API 16 (JELLY_BEAN), and older versions only have
	 * removeGlobalOnLayoutListener, so the call is split by version.
	 */
	private void removeLayoutListener() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			removeLayoutListenerPre16();
		} else {
			removeLayoutListenerPost16();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void removeLayoutListenerPost16() {
		if(layout != null && globalLayoutListener != null) {
			layout.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
			globalLayoutListener = null;
		}
	}
	
	private void removeLayoutListenerPre16() {
		if(layout != null && globalLayoutListener != null) {
			layout.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
			globalLayoutListener = null;
		}
	}
	
	/**
	 * One ticker step, run on bannerExecutor. It returns early when a tick is already running, the
	 * thread was interrupted, or there are no items. Otherwise it posts UI work that fills a
	 * pooled or newly inflated view with the current item and starts its fade-in, whose listener
	 * schedules the next step; taskIsRunning stays true until that fade-in ends.
	 */
	private class TickerItemTask implements Runnable {

		@Override
		public void run() {
			if(taskIsRunning) {
				return;
			}
			taskIsRunning = true;
			
			if(Thread.interrupted()) {
				taskIsRunning = false;
				return;
			}
			
			if(tickerItems == null || tickerItems.size() == 0) {
				taskIsRunning = false;
				return;
			}
			
			Investment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if(Thread.interrupted() || stopThreads) {
						return;
					}

					LayoutInflater inflater = (LayoutInflater) Investment.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					final FrameLayout tickerFrame = (FrameLayout) layout.findViewById(R.id.tickerframe);		

					RelativeLayout tickerItemView;
					// A pooled view is already a child of the ticker frame, so only a newly
					// inflated view is added to it.
					if(freeTicks.size() > 0) {
						tickerItemView = freeTicks.get(0);
						freeTicks.remove(tickerItemView);
						usedTicks.add(tickerItemView);
						tickerItemView.setVisibility(View.VISIBLE);
					} else {
						tickerItemView = (RelativeLayout) inflater.inflate(R.layout.ticker_item, null);
						usedTicks.add(tickerItemView);

						tickerItemView.setVisibility(View.VISIBLE);

						tickerFrame.addView(tickerItemView);
					}

					// The list may have shrunk after a new map was parsed, so the index wraps
					// here; for example, index 5 with 5 items restarts at 0.
					if(currentTickerItem >= tickerItems.size()) currentTickerItem = 0;

					if(Thread.interrupted() || stopThreads) {
						taskIsRunning = false;
						return;
					}

					final XMLItem item = tickerItems.get(currentTickerItem);

					TextView name = (TextView) tickerItemView.findViewById(R.id.name);
					String country = item.getDisplayCountry();
					String symbol = item.getSymbol();
					name.setText(country + " " + symbol);

					if(name instanceof AutoResizeTextView) {
						((AutoResizeTextView)name).resizeText();
					}

					TextView price = (TextView) tickerItemView.findViewById(R.id.price);
					price.setText(item.getPrice(2));

					if(price instanceof AutoResizeTextView) {
						((AutoResizeTextView)price).resizeText();
					}

					final TextView diff = (TextView) tickerItemView.findViewById(R.id.percentdiff);
					diff.setText("("+ item.getPercentDiff() + " )");

					ImageView trendImage = (ImageView) tickerItemView.findViewById(R.id.trendimage);
					trendImage.setImageResource(R.drawable.neutral_image);

					final Number value = item.getPercentDiffVal();

					if(Thread.interrupted() || stopThreads) {
						taskIsRunning = false;
						return;
					}

					// The colour and trend image follow the change compared with
					// EBUtils.getThreshold(item). With a threshold of 0.5, +0.8 is green and
					// positive, -0.8 is red and negative, and +0.3 is dark blue and neutral.
					if(value.floatValue() > EBUtils.getThreshold(item)) {
						if(Thread.interrupted() || stopThreads) {
							taskIsRunning = false;
							return;
						}

						diff.setTextColor(getResources().getColor(R.color.egMidGreen));
						trendImage.setImageResource(R.drawable.positive_image);

					} else if (value.floatValue() < -EBUtils.getThreshold(item)) {
						if(Thread.interrupted() || stopThreads) {
							taskIsRunning = false;
							return;
						}

						diff.setTextColor(getResources().getColor(R.color.egMidRed));
						trendImage.setImageResource(R.drawable.negative_image);

					} else {
						if(Thread.interrupted() || stopThreads) {
							taskIsRunning = false;
							return;
						}

						diff.setTextColor(getResources().getColor(R.color.egDarkBlue));
						trendImage.setImageResource(R.drawable.neutral_image);

					}

					diff.setTypeface(EBUtils.getTypeface(2, Investment.getAppContext()));

					if(Thread.interrupted() || stopThreads) {
						taskIsRunning = false;
						return;
					}

					final Animation animation = AnimationUtils.loadAnimation(Investment.getAppContext(), R.anim.ticker_fade_in);
					animation.setAnimationListener(new TickerAnimationListener(tickerFrame, tickerItemView));

					// Pressing the item opens its detail screen using the item's id notation.
					tickerItemView.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								loadDetailView(item.getIDNotation());
								return true;
							}
							return false;
						}
					});

					if(Thread.interrupted() || stopThreads) {
						taskIsRunning = false;
						return;
					}

					tickerItemView.startAnimation(animation);
				}
			});
			
			// Advanced on the executor thread after the UI work is posted; the wrap check on the
			// UI thread keeps the index within the list.
			currentTickerItem++;
		}
	}	
	
	/**
	 * Ends one tick. When the fade-in finishes, the same view fades out and returns to the pool,
	 * and the next TickerItemTask is scheduled one second later. If the executor has been shut
	 * down, schedule throws RejectedExecutionException, which is caught, and the chain stops.
	 */
	private class TickerAnimationListener extends BaseAnimationListener {
		FrameLayout parent;
		RelativeLayout item;
		
		public TickerAnimationListener(FrameLayout p, RelativeLayout i) {
			parent = p;
			item = i;
		}

		
		@Override
		public void onAnimationEnd(Animation animation) {
			Animation fadeOut = AnimationUtils.loadAnimation(Investment.getAppContext(), R.anim.ticker_fade_out);
			item.startAnimation(fadeOut);
			if(usedTicks.contains(item)) {
				usedTicks.remove(item);
				freeTicks.add(item);
			}
			
			// schedule a new ticker
			try {
				TickerItemTask task = new TickerItemTask();
				bannerExecutor.schedule(task, 1, TimeUnit.SECONDS);
				// Cleared after scheduling so that the next step passes the taskIsRunning guard.
				taskIsRunning = false;
			} catch (RejectedExecutionException e) {
			}
		}
	}
	
}
