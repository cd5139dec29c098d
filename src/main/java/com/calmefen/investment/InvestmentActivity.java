/*
 * Hosts the app's single main screen: a sidebar menu plus one content area, whose fragment is
 * swapped according to the chosen menu item, the saved start screen, search queries and login
 * state. onCreate sets up crash forwarding, orientation handling, the sidebar views, back-stack
 * listeners, HTTPS defaults and cookie refusal, then shows the first screen. Every content
 * fragment is shown under SIDEBAR_MENU_FRAGMENT_TAG through the three-argument setDetailContent,
 * so lookups by that tag return the fragment on top. The static currentMenuItem is shared by
 * sidebar highlighting, fragment creation and search routing. Login changes reach the sidebar, the
 * action bar icon and other receivers through a LOGIN_INTENT broadcast.
 */
package com.calmefen.investment;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.solrazo.sidebar.SidebarMenu;
import at.solrazo.sidebar.SidebarMenuBaseActivity;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.calmefen.investment.extensions.ActivityEx;
import com.calmefen.investment.info.InfoFragment;
import com.calmefen.investment.info.SettingsFragment;
import com.calmefen.investment.io.PreferencesIO;
import com.calmefen.investment.knowhow.MainKnowHowFragment;
import com.calmefen.investment.latest.LatestListFragment;
import com.calmefen.investment.market.MainMarketFragment;
import com.calmefen.investment.market.MarketItemDetailFragment;
import com.calmefen.investment.market.WatchListFragment;
import com.calmefen.investment.market.WatchlistController;
import com.calmefen.investment.product.MainProductFragment;
import com.calmefen.investment.research.ResearchItemsListFragment;
import com.calmefen.investment.research.ResearchLoginController;
import com.calmefen.investment.research.ResearchLoginFragment;
import com.calmefen.investment.research.ResearchLoginResultListener;
import com.calmefen.investment.research.ResearchTopicsListFragment;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.util.InvestmentX509TrustManager;
import com.calmefen.investment.util.SidebarOpenListener;

import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

@SuppressWarnings("deprecation")
public class InvestmentActivity extends SidebarMenuBaseActivity implements InvestmentFragmentListener, ResearchLoginResultListener, SearchView.OnQueryTextListener {

    /**
     * Static, so the chosen item survives a recreated activity within the same process. It decides
     * which fragment the two-argument setDetailContent builds in onCreate, which sidebar item is
     * highlighted, and whether a search goes to research or to the item search.
     */
    private static int currentMenuItem = R.id.markets;
	
	/**
	 * Held statically and reached only through the static accessors below, so market fragments can
	 * share one choice across instances; both start at 0 and are not interpreted here.
	 */
	private static int currentMarketTimeRange = 0;
	private static int currentMarketCountry = 0;
	
	/**
	 * Set at the end of onCreateOptionsMenu and used afterwards by search handling, key handling
	 * and the login icon updates.
	 */
	private Menu inflatedMenu;
	/**
	 * Cached copy of ResearchLoginController.isLoggedIn(). It is refreshed in onCreate,
	 * updateLoginStatus and updateCurrentLoginIcons, and flipped without the controller in
	 * onSwitchSideBarClicked.
	 */
	private boolean loggedIn;
	
	/**
	 * Inflated once in createViewsForSidebar and handed to the sidebar in onPostCreate. The
	 * logged-in and logged-out views are then swapped as the sidebar's app-specific content.
	 */
	private View loggedInView, loggedOutView, headerView, servicesView;

	/**
	 * Installed as the process-wide default CookieHandler with ACCEPT_NONE, so java.net
	 * connections store no cookies.
	 */
	private static CookieManager mCookieManager;

    protected String loadURL;

	/**
	 * The login state last announced by the back-stack listener. A mismatch with loggedIn there
	 * triggers one LOGIN_INTENT broadcast, after which the value is updated.
	 */
	private boolean loggedInAtLastBackstackChange = false;

	/**
	 * Becomes true only when initializeHTTPS reaches its end without an exception.
	 */
	private boolean initializedSSL = false;

	/**
	 * Registered only on a fresh start (no saved state) and unregistered in onDestroy; it stays
	 * null otherwise.
	 */
	private ContentObserver rotationObserver;
	
	public static void setCurrentMarketTimeRange(int timeRange) {
		currentMarketTimeRange = timeRange;
	}

	public static void setCurrentMarketCountry(int country) {
		currentMarketCountry = country;
	}

	public static int getCurrentMarketTimeRange() {
		return currentMarketTimeRange;
	}

	public static int getCurrentMarketCountry() {
		return currentMarketCountry;
	}
	
	/**
	 * Clears the markets highlight, which is the default item, and then highlights
	 * currentMenuItem. Markets therefore ends selected only when it is the current item.
	 */
	@Override
	public void onResume() {
		super.onResume();
		View menuItemView = findViewById(R.id.markets);
		if (menuItemView != null) {
			menuItemView.setSelected(false);
		}
		menuItemView = findViewById(currentMenuItem);
		if (menuItemView != null) {
			menuItemView.setSelected(true);
		}
	}
	
	@Override
	@TargetApi(11)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The instanceof check keeps a recreated activity from wrapping the handler again, which
		// would log each crash several times before it reaches the original handler.
		Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (!(previousHandler instanceof InvestmentDefaultExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new InvestmentDefaultExceptionHandler(previousHandler));
		}
		EBUtils.setLanguage(this);
		// Runs only on the first creation, not after a configuration change or a restore, so the
		// observer below is registered at most once per instance.
		if (savedInstanceState == null) {
			 // lock orientation
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
	        // after a short delay, use the sensor again if auto-rotation is enabled
	        final Handler backToSensorHandler = new Handler();
	        Runnable backToSensorRunnable = new Runnable() {
	        	@Override
	        	public void run() {
	        		// A setting value of 1 means the user has auto-rotation on; the default 0
	        		// treats a missing setting as off.
	        		if (android.provider.Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
	        			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	        		}
	        	}
	        };
	        // Portrait is locked at startup and released to the sensor one second (1000 ms) later,
	        // provided auto-rotation is enabled.
	        backToSensorHandler.postDelayed(backToSensorRunnable, 1000);
	        
	        // create observer listening to system settings changes
	        ContentResolver cres = getContentResolver();
			// Called when the auto-rotation setting changes; the second argument also reports
			// changes to descendant URIs.
			cres.registerContentObserver(android.provider.Settings.System.getUriFor(android.provider.Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver = new ContentObserver(null) {
			    @Override
			    public void onChange(boolean selfChange) {
	        		// Cancels any pending runnable, including the startup one, so only the last
	        		// change within one second is applied.
	        		backToSensorHandler.removeCallbacksAndMessages(null);
	        		backToSensorHandler.postDelayed(new Runnable() {
	        			@Override
	        			public void run() {
    	        			if (android.provider.Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
    	        				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	        			} else {
    	        				// With auto-rotation off, the orientation is locked to the one
    	        				// currently shown. An undefined orientation leaves the request
    	        				// unchanged.
    	        				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
    	        					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	        				} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    	        					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	        				}
    	        			}
	        			}
	        		}, 1000);
			    }
			});
		}
	

		setContentView (R.layout.splash_screen);
 
		loggedIn = ResearchLoginController.isLoggedIn();

		// set activity member in static globals
		Investment.setActivity(this);
		Investment.getWADispatcher().setActivity(this);

		// init login controller
		ResearchLoginController.initResearchLoginController (this);

		// Must precede the sidebar lookup and every setDetailContent call, because these need
		// R.id.sidebarMenu, R.id.fragment_main_content and R.id.activity_main_layout from this
		// layout.
		setContentView(R.layout.activity_main);

		// create views for separate login and logout state
		createViewsForSidebar();

		// configure action bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		
		// sidebarMenu is a field of the base activity; the listeners and onPostCreate below rely
		// on it being set here.
		sidebarMenu = (SidebarMenu) getSupportFragmentManager().findFragmentById(R.id.sidebarMenu);
		// On opening, the highlighted sidebar item is re-synchronised with the fragment on top.
		// Fragments not listed, such as search results, leave the selection as it was.
		sidebarMenu.addSidebarMenuListener(new SidebarOpenListener() {

			@Override
			public void onOpen() {
				Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(SIDEBAR_MENU_FRAGMENT_TAG);
				if(currentFragment instanceof MainMarketFragment)
					setMenuItemSelection(R.id.markets  );
				else if(currentFragment instanceof MainProductFragment)
					setMenuItemSelection(R.id.products  );
				else if(currentFragment instanceof ResearchTopicsListFragment)
					setMenuItemSelection(R.id.research );
				else if(currentFragment instanceof MainKnowHowFragment)
					setMenuItemSelection(R.id.knowhow );
				else if(currentFragment instanceof WatchListFragment)
					setMenuItemSelection(R.id.watchlist );
				
			}
			
		});
		
		final InvestmentActivity activity = this;

		// Runs after every push or pop. It keeps the highlight in step with the top fragment, the
		// same way the sidebar-open listener does, and announces a login change that happened
		// since the last change to the back stack.
		getSupportFragmentManager().addOnBackStackChangedListener(
				new FragmentManager.OnBackStackChangedListener() {
					public void onBackStackChanged() {
						
						Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(SIDEBAR_MENU_FRAGMENT_TAG);
						
						if(currentFragment instanceof MainMarketFragment)
							setMenuItemSelection(R.id.markets  );
						else if(currentFragment instanceof MainProductFragment)
							setMenuItemSelection(R.id.products  );
						else if(currentFragment instanceof ResearchTopicsListFragment)
							setMenuItemSelection(R.id.research );
						else if(currentFragment instanceof MainKnowHowFragment)
							setMenuItemSelection(R.id.knowhow );
						else if(currentFragment instanceof WatchListFragment)
							setMenuItemSelection(R.id.watchlist );
						
						// Compares the two states and broadcasts only when they differ; for
						// example, a login during a pushed screen gets announced once the user
						// navigates back.
						if(!(activity.isLoggedInAtLastBackstackChange() == activity.isLoggedIn())) {
	                        Intent i = new Intent();
	                        i.setAction(EBUtils.LOGIN_INTENT);
	                        activity.sendBroadcast(i);
	                        activity.setIsLoggedInAtLastBackstackChange(activity.isLoggedIn());
	                    }
					}
				});

		// Builds the fragment for currentMenuItem as the new root. On the first start in a process
		// this is the market screen, because currentMenuItem starts at R.id.markets.
		setDetailContent(currentMenuItem, false); // initialization

		// Maps the saved start screen name to a sidebar item. The products, research, know_how and
		// some watchlist branches also rebuild the content. Markets-type names only change the
		// highlight and keep the fragment built above. An unrecognised non-empty name changes
		// nothing.
		String startScreen = PreferencesIO.getStartScreenName(this);
		if (startScreen.equals("")) {
			// initialize with market overview screen
			setMenuItemSelection(R.id.markets);
		} else if (startScreen.equals ("markets")) {
			setMenuItemSelection(R.id.markets);
		} else if (startScreen.equals ("products")) {
			// For example, "products" first sets currentMenuItem to R.id.products and then
			// replaces the root with a MainProductFragment.
			setMenuItemSelection(R.id.products);	
			setDetailContent(currentMenuItem, false);
		} else if (startScreen.equals ("research")) {
			setMenuItemSelection(R.id.research);
			setDetailContent(currentMenuItem, false);
		} else if (startScreen.equals ("know_how")) {
			setMenuItemSelection(R.id.knowhow);
			setDetailContent(currentMenuItem, false);	
		} else if (startScreen.equals ("indices_and_stocks")) {
			setMenuItemSelection(R.id.markets);
		} else if (startScreen.equals ("currencies")) {
			setMenuItemSelection(R.id.markets);
		} else if (startScreen.equals ("commodities")) {
			setMenuItemSelection(R.id.markets);
		} else if (startScreen.equals ("money_market")) {
			setMenuItemSelection(R.id.markets);
		} else if (startScreen.equals ("fixed_income")) {
			setMenuItemSelection(R.id.markets);
		} else if (startScreen.equals ("watchlist")) {
			setMenuItemSelection(R.id.watchlist);
			// On the first start MainMarketFragment opens the watchlist; on a later one it is opened here.
			if (!Investment.showHomeScreen()) {
				setDetailContent(currentMenuItem, false);
			}
		} 

		// Runs before any network fragment loads data through HttpsURLConnection.
		initializeHTTPS();
		
		// clear and disable cookies for the web views and the default cookie handler
		CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getApplicationContext());
		cookieSyncMngr.startSync();
		android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
		cookieManager.removeAllCookie();
		cookieManager.removeSessionCookie();
		cookieSyncMngr.stopSync();
		cookieSyncMngr.sync();
		
		// Stops web views from accepting new cookies and gives java.net connections a
		// CookieManager that rejects all cookies. Its store is emptied as well.
		cookieManager.setAcceptCookie(false);	
		mCookieManager = new CookieManager(null, CookiePolicy.ACCEPT_NONE);
		CookieHandler.setDefault(mCookieManager);
		mCookieManager.getCookieStore().removeAll();
		
		EBUtils.initKnowHowDB();

		// bypass FileUriExposedExceptions
		if (Build.VERSION.SDK_INT >= 24) {
			try {
				Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				m.invoke(null);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Handles a search intent that started the activity; later ones arrive through
		// onNewIntent.
		handleIntent(getIntent());
	}
	
	@Override
	protected void onDestroy() {
		if (rotationObserver != null) {
			getContentResolver().unregisterContentObserver(rotationObserver);
		}
		super.onDestroy();
	}

    /**
     * Builds a TLS SSLContext around InvestmentX509TrustManager and makes its socket factory the
     * default for every HttpsURLConnection. Any failure returns early, which leaves the previous
     * default factory in place and initializedSSL false.
     */
    private void initializeHTTPS() {
    	try {
			//TLS
			SSLContext ctx = SSLContext.getInstance("TLS");
			try {
				ctx.init(null, new TrustManager[] { new InvestmentX509TrustManager() }, null);
			} catch (KeyManagementException e) {
				e.printStackTrace();
				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return;
		}
    	
		initializedSSL = true;
	}

	/**
	 * Maps a sidebar item id to a new fragment and shows it; shouldAddToBackStack chooses between
	 * push and new root. The login item decides from the login state: log out, log in with PIN
	 * using saved data, or push ResearchLoginFragment unless that fragment is already on top.
	 * Unknown ids show nothing new.
	 */
	private void setDetailContent(int menuItemId, boolean shouldAddToBackStack) {
		if (menuItemId == R.id.login) {
			if (loggedIn) {
				ResearchLoginController.logout();
			}
			else if (ResearchLoginController.hasLoginInfo()) {
				// reuse the saved login data
				ResearchLoginController.loginWithPinInput();
			}
			else if (!getSupportFragmentManager().findFragmentByTag(SIDEBAR_MENU_FRAGMENT_TAG).getClass().getName().equals(ResearchLoginFragment.class.getName())) {
				ResearchLoginFragment researchLogin = new ResearchLoginFragment ();
				setDetailContent(R.id.fragment_main_content, researchLogin, true);
			}
		}
		else if (menuItemId == R.id.markets) {
			MainMarketFragment marketWeathermap = new MainMarketFragment();
			marketWeathermap.setListener(this);
			setDetailContent(R.id.fragment_main_content, marketWeathermap, shouldAddToBackStack);
		}
		else if (menuItemId == R.id.products) {
			MainProductFragment productMain = new MainProductFragment();
			productMain.setListener(this);
			setDetailContent(R.id.fragment_main_content, productMain, shouldAddToBackStack);
		}
		else if (menuItemId == R.id.research) {
			ResearchTopicsListFragment researchMain = new ResearchTopicsListFragment();
			// The research list takes parallel arrays of length one; null title, type and subtype
			// leave them unset for that single URL.
			Bundle args = new Bundle();
			String researchTopicsURL = EBUtils.getResearchTopicsURL();
			String[] urls = new String[1];
			urls[0] = researchTopicsURL;
			String[] titles = new String[1];
			titles[0] = null;
			String[] itemTypes = new String[1];
			itemTypes[0] = null;
			String[] itemSubTypes = new String[1];
			itemSubTypes[0] = null;
			args.putStringArray("urls", urls);
			args.putStringArray("titles", titles);
			args.putStringArray("types", itemTypes);
			args.putStringArray("subtypes", itemSubTypes);
			args.putString("screenTitle", null);
			researchMain.setArguments(args);
			setDetailContent(R.id.fragment_main_content, researchMain, shouldAddToBackStack);
		}
		else if (menuItemId == R.id.watchlist) {
			// Type and subtype are both "1" and the title is empty, with the watchlist items URL
			// as the single entry.
			Bundle args = new Bundle();
			String[] urls = new String[1];
			urls[0] = WatchlistController.getItemsURL();
			String[] titles = new String[1];
			titles[0] = "";
			String[] itemTypes = new String[1];
			itemTypes[0] = "1";
			String[] itemSubTypes = new String[1];
			itemSubTypes[0] = "1";
			args.putStringArray("urls", urls);
			args.putStringArray("titles", titles);
			args.putStringArray("types", itemTypes);
			args.putStringArray("subtypes", itemSubTypes);
			WatchListFragment watchlistMain = new WatchListFragment();
			watchlistMain.setArguments(args);
			watchlistMain.setActionBarTitle(EBUtils.getStringFromResource(R.string.watchlist));
			setDetailContent(R.id.fragment_main_content, watchlistMain, shouldAddToBackStack);
		}
		else if (menuItemId == R.id.knowhow) {
			MainKnowHowFragment knowHowMain = new MainKnowHowFragment();
			knowHowMain.setListener(this);
			setDetailContent(R.id.fragment_main_content, knowHowMain, shouldAddToBackStack);
		}
		else if (menuItemId == R.id.info) {
			InfoFragment infoMain = new InfoFragment();
			infoMain.setListener(this);
			setDetailContent(R.id.fragment_main_content, infoMain, shouldAddToBackStack);
		}
		else if (menuItemId == R.id.app_settings) {
			SettingsFragment settingsMain = new SettingsFragment();
			settingsMain.setListener(this);
			// The settings screen is always pushed onto the back stack, whatever the caller asked
			// for.
			setDetailContent(R.id.fragment_main_content, settingsMain, true);
		}

		// Gives every direct child of the main layout a drawing-cache background colour of 0
		// (fully transparent) after each content change.
		RelativeLayout l = (RelativeLayout) findViewById(R.id.activity_main_layout);
		for (int i = 0; i < l.getChildCount(); i++) {
			View v = l.getChildAt(i);
			v.setDrawingCacheBackgroundColor(0);
		}
	}

	/**
	 * Has two modes. Without the back stack, all entries are popped at once and the fragment
	 * becomes the only root, replacing or adding under the shared tag. With the back stack, it
	 * slides in over the current one and Back reverses the animation.
	 */
	@Override
	public void setDetailContent(int containerViewId, Fragment fragment, boolean shouldAddToBackStack) {
		try {
			FragmentManager fragmentManager = getSupportFragmentManager();
			if (!shouldAddToBackStack) {
				// clear the back stack and show the fragment as new root
				fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				Fragment f = fragmentManager.findFragmentByTag(SIDEBAR_MENU_FRAGMENT_TAG);
				if (f != null) {
					ft.replace(containerViewId, fragment, SIDEBAR_MENU_FRAGMENT_TAG);
				}
				else {
					// Used only when nothing carries the tag yet, which is the first call from
					// onCreate.
					ft.add(containerViewId, fragment, SIDEBAR_MENU_FRAGMENT_TAG);
				}
				ft.commit();
			}
			else {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
				ft.addToBackStack(null);
				ft.replace(containerViewId, fragment, SIDEBAR_MENU_FRAGMENT_TAG);
				ft.commit();
			}
		}
		catch (IllegalStateException e) {
		}
	}

	/**
	 * Forwards a click to the fragment on top; a top fragment that is not an InvestmentFragment is
	 * ignored through the ClassCastException.
	 */
	public void onClick(View v) {
		try {
			InvestmentFragment currentFragment = (InvestmentFragment) getSupportFragmentManager().findFragmentByTag(SIDEBAR_MENU_FRAGMENT_TAG);
			currentFragment.onClick(v);
		}
		catch (ClassCastException e) {
		}
	}

	/**
	 * Forwards a toggle to the fragment on top, which must be an InvestmentFragment.
	 */
	public void onToggle(View v) {
		InvestmentFragment currentFragment = (InvestmentFragment) getSupportFragmentManager().findFragmentByTag(SIDEBAR_MENU_FRAGMENT_TAG);
		currentFragment.onToggle(v);
	}
	
	/**
	 * Hands the sidebar views over after onCreate has built them; the logged-out content is shown
	 * first, whatever loggedIn holds.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		sidebarMenu.attachToActivity();
		sidebarMenu.setHeader(headerView);
		sidebarMenu.setAppSpecificContent(loggedOutView);
		sidebarMenu.setServiceContent(servicesView);
	}
	
	/**
	 * Inflates the logged-out, logged-in, header and service views of the sidebar and wires their
	 * items to one shared click handler. The layout variants depend on EBUtils.isBuildVersionCZ().
	 */
	private void createViewsForSidebar() {
		
		// A click rebuilds the content as a new root for the clicked id, highlights it unless it
		// is the login entry, and closes the sidebar.
		final class SidebarOnClickListener implements View.OnClickListener {

			@Override
			public void onClick(View view) {
				setDetailContent(view.getId(), false);
				if(view.getId()!= R.id.login)
					setMenuItemSelection(view.getId());
				sidebarMenu.closeMenu();
			}
		}				
		
		// logged out content
		if(EBUtils.isBuildVersionCZ()) {		
			loggedOutView = LayoutInflater.from(this).inflate(R.layout.sidebar_logged_out_cz, null);
		} else {
			loggedOutView = LayoutInflater.from(this).inflate(R.layout.sidebar_logged_out, null);
		}

		SidebarOnClickListener sidebarOnClickListener = new SidebarOnClickListener();
		
		setSidebarItemsListener((ViewGroup) loggedOutView.findViewById(R.id.loggedOut), sidebarOnClickListener);
		
		// logged in content
		if(EBUtils.isBuildVersionCZ()) {
			loggedInView = LayoutInflater.from(this).inflate(R.layout.sidebar_logged_in_cz, null);
		} else {
			loggedInView = LayoutInflater.from(this).inflate(R.layout.sidebar_logged_in, null);
		}
		
		setSidebarItemsListener((ViewGroup) loggedInView.findViewById(R.id.loggedIn), sidebarOnClickListener);
		
		
		// header content
		headerView = LayoutInflater.from(this).inflate(R.layout.sidebar_header, null);
		
		TextView textView = ((TextView)headerView.findViewById(R.id.sidebar_header_text));
		// The header text and icon depend on EBUtils.isBuildVersionAT() and isTestEnvironment();
		// outside the first build type, both environment branches set the same text and icon.
		if(EBUtils.isBuildVersionAT()) {
			if(EBUtils.isTestEnvironment()) {
				textView.setText("Erste " + EBUtils.getStringFromResource(R.string.app_name_long));
				textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.erste_appicon_investment_show, 0, 0, 0);
			} else {
				textView.setText("Erste " + EBUtils.getStringFromResource(R.string.app_name_long));
				textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.erste_appicon_investment, 0, 0, 0);
			}
		} else {
			if(EBUtils.isTestEnvironment()) {
				textView.setText(EBUtils.getStringFromResource(R.string.app_name_long));
				textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.erste_appicon_investment_cz, 0, 0, 0);
			} else {
				textView.setText(EBUtils.getStringFromResource(R.string.app_name_long));
				textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.erste_appicon_investment_cz, 0, 0, 0);
			}
		}
		
		
		// service content
		servicesView = LayoutInflater.from(this).inflate(R.layout.sidebar_service, null);
		
		setSidebarItemsListener((ViewGroup) servicesView.findViewById(R.id.service), sidebarOnClickListener);
	}
	
	/**
	 * Only direct TextView children get the listener and the current-item highlight; views nested
	 * deeper are not wired.
	 */
	private void setSidebarItemsListener(ViewGroup viewGroup,  View.OnClickListener sidebarOnClickListener) {
		for(int i = 0; i < viewGroup.getChildCount(); i++) {
			View v = viewGroup.getChildAt(i);
			if(v instanceof TextView) {
				v.setOnClickListener(sidebarOnClickListener);
				if(currentMenuItem == v.getId()) {					
					v.setSelected(true);
				}
			}
		}
	}

	/**
	 * Sets up the collapsible search field, hides the login item, and stores the menu for later
	 * use.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.main_activity_menu, menu);		

        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setIconifiedByDefault(true);
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(EBUtils.getStringFromResource(R.string.product_search_hint));

        final MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        // Losing focus collapses the search field, so it does not stay open over the action bar.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean queryTextFocused) {
                if (!queryTextFocused) {
                	searchMenuItem.collapseActionView();
                }
            }
        });

		AutoCompleteTextView searchText = (AutoCompleteTextView)searchView.findViewById(R.id.abs__search_src_text);
		searchText.setHintTextColor(getResources().getColor(R.color.egLightBlue));
		searchText.setTextColor(getResources().getColor(R.color.white));
		
		// On API 11+ the searchable info makes a submitted query arrive as an ACTION_SEARCH
		// intent, handled by onNewIntent and handleIntent. Older versions open the results in
		// onQueryTextSubmit instead.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			setupSearchOption (menu);
		}

		menu.findItem(R.id.menu_login).setVisible(false);

		this.inflatedMenu = menu;

		return true;
	}

	@TargetApi(11)
	private void setupSearchOption (Menu menu) {
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	}

	/**
	 * Pushes a new login fragment unless the fragment on top is already one, so repeated requests
	 * don't stack several login screens.
	 */
	public void startLoginFragment () {
		if (!getSupportFragmentManager().findFragmentByTag(SIDEBAR_MENU_FRAGMENT_TAG).getClass().getName().equals(ResearchLoginFragment.class.getName())) {
			ResearchLoginFragment researchLogin = new ResearchLoginFragment ();
			setDetailContent(R.id.fragment_main_content, researchLogin, true);
		}
	}
	
	/**
	 * Reload asks the fragment in the content container to reload, so that fragment must implement
	 * ReloadableFragment. Login, settings and notices are handled as in the sidebar. Any other id,
	 * such as home, pops one back-stack entry, or toggles the sidebar when the stack is empty.
	 */
	public boolean onOptionsItemSelected(MenuItem item )
	{
		boolean result = false;

		if (item.getItemId() == R.id.menu_reload) {
			ReloadableFragment r = (ReloadableFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_main_content);
			r.reloadFragment();			
		}
		else if (item.getItemId() == R.id.menu_search) {
		}
		else if (item.getItemId() == R.id.menu_login) {
			result = true;
			if (loggedIn == true) {
				ResearchLoginController.logout();
			}
			else {
				if (ResearchLoginController.hasLoginInfo()) {
					// reuse the saved login data
					ResearchLoginController.loginWithPinInput();
				}
				else {
					startLoginFragment ();
				}
			}
		}

		else if (item.getItemId() == R.id.menu_settings) {
			result = true;
			SettingsFragment settingsMain = new SettingsFragment();
			settingsMain.setListener(this);
			setDetailContent(R.id.fragment_main_content, settingsMain, true);
		}
		else if (item.getItemId() == R.id.menu_notices)  {
			result = true;
			InfoFragment infoMain = new InfoFragment();
			infoMain.setListener(this);
			setDetailContent(R.id.fragment_main_content, infoMain, true);
		}
		else {
			FragmentManager fm = getSupportFragmentManager();
			if (fm.getBackStackEntryCount() > 0) {
				fm.popBackStack();
				result = true;
			}
			else {
				sidebarMenu.toggle();
				result = true;
			}
		}
		return result;
	}

	/**
	 * setIntent makes getIntent() return this newest intent instead of the one that first started
	 * the activity.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	    setIntent(intent);
	    handleIntent(intent);
	}
	
	/**
	 * Only search intents are handled. The query must keep more than two characters once all
	 * whitespace is removed: "a b" becomes "ab" (2) and only shows a toast, while "a b c" becomes
	 * "abc" (3) and opens results. The search field is collapsed in both cases.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
		    String query = intent.getStringExtra(SearchManager.QUERY);
		    if(query.replaceAll("\\s+", "").length() > 2) {
		    	if(currentMenuItem == R.id.research)
		    		openResearchSearchResults(query);
		    	else
		    		openItemSearchResults(query);
		    } else {
		    	Toast.makeText(this, R.string.tooLessSearchCharsText, Toast.LENGTH_SHORT).show();
		    }
		    inflatedMenu.findItem(R.id.menu_search).collapseActionView();
		}
	}

	/**
	 * Pushes the general search results, built from EBUtils.getSearchCountURL with the query, two
	 * -1 values, the default block size and 0. It has one URL but two section titles (products,
	 * markets).
	 */
	private void openItemSearchResults(String query) {		
		 SearchResultsFragment searchResult = new SearchResultsFragment();
	     String searchURL = EBUtils.getSearchCountURL (query, -1, -1, EBUtils.getDefaultBlocksize(), 0);
	     Bundle args = new Bundle();
			String[] urls = new String[1];
			urls[0] = searchURL;
			String[] titles = new String[2];
			titles[0] = EBUtils.getStringFromResource(R.string.products);
			titles[1] = EBUtils.getStringFromResource(R.string.markets);
			
			String[] itemTypes = new String[1];
			itemTypes[0] = Integer.toString(-1);
			
			String[] itemSubTypes = new String[1];
			itemSubTypes[0] = "1";
			
			args.putStringArray("urls", urls);
			args.putStringArray("titles", titles);
			args.putStringArray("types", itemTypes);
			args.putStringArray("subtypes", itemSubTypes);
			
			args.putString("screenTitle", null);
		     
		     searchResult.setArguments(args);
		     searchResult.setSearchQuery(query);
		     searchResult.setActionBarTitle(EBUtils.getStringFromResource(R.string.searchtitle) + ": " + query);
		     setDetailContent(R.id.fragment_main_content, searchResult, true);
	}

	/**
	 * Collapses the field, and on pre-Honeycomb versions opens the results directly. Returning
	 * false lets SearchView carry out its default action, which on newer versions sends the search
	 * intent.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		MenuItem menuItem = inflatedMenu.findItem(R.id.menu_search);
		menuItem.collapseActionView();

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
	    	if(currentMenuItem == R.id.research)
	    		openResearchSearchResults(query);
	    	else
	    		openItemSearchResults(query);
		}
        return false;
	}

	/**
	 * Returning false leaves typing to SearchView's default behaviour; no live suggestions are
	 * produced here.
	 */
	@Override
	public boolean onQueryTextChange(String query) {
        return false;
	}
	
	/**
	 * Pushes research results for the query, searching across topics: empty strings are passed
	 * where a topic or type could narrow the search.
	 */
	private void openResearchSearchResults(String query) {
		String[] titles = new String[1];
		titles[0] = "";
		
		String[] itemTypes = new String[1];
		itemTypes[0] = "";
	    
		
	    String researchURL = EBUtils.getResearchItemsURL ("", "", query, EBUtils.getDefaultResearchBlocksize(), 0);
	    
	    String[] urls = new String[1];
		urls[0] = researchURL;
		
		 Bundle args = new Bundle();
		 args.putStringArray("urls", urls);
		 args.putStringArray("titles", titles);
		 args.putStringArray("types", itemTypes);
		 ResearchItemsListFragment researchFragment = new ResearchItemsListFragment();
		 researchFragment.setArguments(args);
		
		 researchFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.research) + ": " + query);
		 researchFragment.setTopicCode("");
		 researchFragment.setQueryString(query);
		 setDetailContent(R.id.fragment_main_content, researchFragment, true);
	}

	/**
	 * The hardware search key expands the search field and is consumed. Other keys go to the
	 * superclass, and false is returned for them.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
			inflatedMenu.findItem(R.id.menu_search).expandActionView();
			result = true;
		}
		else {
			super.onKeyUp(keyCode, event);
		}
		return result;
	}

	/**
	 * Moves the highlight to the given item and records it in currentMenuItem. The id is stored
	 * even when no view with that id is currently found.
	 */
	private void setMenuItemSelection(int menuItemId) {
		deselectAllMenuItems ();
		View newMenuItemView = findViewById(menuItemId);
		if (newMenuItemView != null) {
			newMenuItemView.setSelected(true);
		}
		currentMenuItem = menuItemId;
	}

	/**
	 * Clears the eight sidebar item ids that setDetailContent knows; ids missing from the view
	 * hierarchy are skipped by deselectMenuItem.
	 */
	private void deselectAllMenuItems () {
		deselectMenuItem(R.id.login);
		deselectMenuItem(R.id.markets);
		deselectMenuItem(R.id.products);
		deselectMenuItem(R.id.research);
		deselectMenuItem(R.id.knowhow);
		deselectMenuItem(R.id.app_settings);
		deselectMenuItem(R.id.info);
		deselectMenuItem(R.id.watchlist);
	}

	private void deselectMenuItem (int menuItemId) {
		View newMenuItemView = findViewById(menuItemId);
		if (newMenuItemView != null) {
			newMenuItemView.setSelected(false);
		}
	}

	@Override
	public void onToggleSideBarClicked() {
		if (sidebarMenu.isOpen()) {
			sidebarMenu.closeMenu();
		} else {
			sidebarMenu.openMenu();
		}
	}

	/**
	 * Only flips the local flag and swaps the sidebar views; ResearchLoginController is not asked
	 * or changed.
	 */
	@Override
	public void onSwitchSideBarClicked() {
		// switch between the logged-in and logged-out sidebar views
		loggedIn = !loggedIn;
		if (loggedIn) {
			sidebarMenu.setAppSpecificContent(loggedInView);
		}
		else {
			sidebarMenu.setAppSpecificContent(loggedOutView);
		}
	}
	
	public LoaderManager getActivityLoaderManager()
	{
		return getSupportLoaderManager();
	}

	/**
	 * Syncs loggedIn with the controller. Only a real change swaps the sidebar content and the
	 * action-bar icon and shows a toast. LOGIN_INTENT is broadcast on every call, changed or not.
	 */
	@Override
	public void updateLoginStatus() {
		boolean changedLoginStatus = false;

		if (loggedIn != ResearchLoginController.isLoggedIn()){
			changedLoginStatus = true;
		}else{
			changedLoginStatus = false;
		}

		loggedIn = ResearchLoginController.isLoggedIn();

		if (changedLoginStatus)
		{
			if (loggedIn)
			{
				sidebarMenu.setAppSpecificContent(loggedInView);
				inflatedMenu.findItem(R.id.menu_login).setIcon(R.drawable.logged_in_bw_s);
				Toast.makeText(InvestmentActivity.this, R.string.loggedin, Toast.LENGTH_SHORT).show();
			}
			else
			{
				sidebarMenu.setAppSpecificContent(loggedOutView);
				inflatedMenu.findItem(R.id.menu_login).setIcon(R.drawable.logged_out_bwb_s);
				Toast.makeText(InvestmentActivity.this, R.string.loggedout, Toast.LENGTH_SHORT).show();
			}
		}

		Intent i = new Intent();
		i.setAction(EBUtils.LOGIN_INTENT);
		sendBroadcast(i);
	}

	/**
	 * Refreshes loggedIn and the login icon from the controller without toasts or broadcasts;
	 * inflatedMenu must already exist.
	 */
	public void updateCurrentLoginIcons() {
		loggedIn = ResearchLoginController.isLoggedIn();

		if (loggedIn)
		{
			inflatedMenu.findItem(R.id.menu_login).setIcon(R.drawable.logged_in_bw_s);
		}
		else
		{
			inflatedMenu.findItem(R.id.menu_login).setIcon(R.drawable.logged_out_bwb_s);
		}
	}

	public boolean isLoggedIn () {
		return loggedIn;
	}

	public boolean isLoggedInAtLastBackstackChange() {
		return loggedInAtLastBackstackChange;
	}
	
	public void setIsLoggedInAtLastBackstackChange(boolean b) {
		this.loggedInAtLastBackstackChange = b;
	}
	
	/**
	 * Market and product screens are rebuilt as a new root, so their layouts match the new
	 * configuration and their back stacks are cleared. A market item detail is detached and
	 * re-attached to recreate its views in place. Other fragments are left as they are.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_main_content);
			if (f instanceof MainMarketFragment) {
				
				MainMarketFragment marketWeathermap = new MainMarketFragment();
				marketWeathermap.setListener(this);
				setDetailContent(R.id.fragment_main_content, marketWeathermap, false);
	
			} else if (f instanceof MainProductFragment) {
	
				MainProductFragment productMain = new MainProductFragment();
				productMain.setListener(this);
				setDetailContent(R.id.fragment_main_content, productMain, false);
				
			} else if (f instanceof MarketItemDetailFragment) {
				
			    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			    ft.detach(f);
			    ft.attach(f);
			    ft.commit();
			}
		}
		catch (IllegalStateException e) {
			
		}
	}
	
	/**
	 * Clicking the view starts the given intent and finishes this activity, replacing it instead
	 * of stacking on top.
	 */
	protected void registerOnClickReplaceIntent(View view, final Intent intent)	{
		view.setOnClickListener(new View.OnClickListener()	{
			public void onClick(View v)		{
				startActivity(intent);
				finish();
			}
		});
	}


	/**
	 * indicates, wether the top fragment has no more fragments underneath
	 */
	private boolean isRootFragment() {
		// Looks up the content container by id rather than by tag. Login, search results and
		// detail fragments are not root screens, so Back on them uses the default handling.
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_main_content);
		return f instanceof MainMarketFragment || f instanceof MainProductFragment
				|| f instanceof ResearchTopicsListFragment || f instanceof LatestListFragment
				|| f instanceof MainKnowHowFragment || f instanceof InfoFragment || f instanceof WatchListFragment;
	}
	
	/**
	 * Back on a root screen of the task's root activity opens the sidebar first. Pressed again
	 * while the sidebar is open, it asks through a quit dialog. Any other case gets the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK) && isTaskRoot ()  && isRootFragment()) {

			if (!sidebarMenu.isOpen()) {
				sidebarMenu.openMenu();
			}
			else {
				// first time the back button is pressed when the menu is not open, open the menu instead.
				// only quit on the second press

				ActivityEx.showQuitAppDialog(this);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Prints each uncaught exception and forwards it to the handler that was installed before.
	 * With no previous handler, the exception is only printed.
	 */
	private static final class InvestmentDefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

		private final Thread.UncaughtExceptionHandler previousHandler;

		InvestmentDefaultExceptionHandler(Thread.UncaughtExceptionHandler previousHandler) {
			this.previousHandler = previousHandler;
		}

		@Override
		public void uncaughtException(Thread t, Throwable e) {
			System.out.print("exception caught:" + e);
			if (previousHandler != null) {
				previousHandler.uncaughtException(t, e);
			}
		}
	}

}
