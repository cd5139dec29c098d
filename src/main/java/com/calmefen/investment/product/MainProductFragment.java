/*
 * Builds the product home screen: a four-row list of product categories, six image buttons and a
 * rotating banner of featured products. The constructor fills the parallel titles and itemTypes
 * arrays according to the build (AT or not), and onCreateView hands the titles to the list
 * adapter. onItemClick and onClick turn a row or button into a Bundle of index-aligned urls,
 * titles, types and subtypes arrays, which goes to a new fragment shown through
 * InvestmentActivity.setDetailContent. Button images are scaled from a global layout listener that
 * is added in onCreateView and removed in onDestroyView. Banner teasers are parsed from downloaded
 * HTML into parallel lists by BannerDownloadTask, and ChangeBannerTask shows them one at a time,
 * sliding each banner over the list for 15 seconds.
 */
package com.calmefen.investment.product;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.calmefen.investment.BuildConfig;
import com.calmefen.investment.Investment;
import com.calmefen.investment.InvestmentActivity;
import com.calmefen.investment.InvestmentFragment;
import com.calmefen.investment.R;
import com.calmefen.investment.extensions.PicassoEx;
import com.calmefen.investment.market.MarketItemDetailFragment;
import com.calmefen.investment.market.PriceItemsListFragment;
import com.calmefen.investment.market.WatchListFragment;
import com.calmefen.investment.market.WatchlistController;
import com.calmefen.investment.util.AutoResizeTextView;
import com.calmefen.investment.util.BaseAnimationListener;
import com.calmefen.investment.util.ButtonHighlighterOnTouchListener;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.xml.XMLItem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements OnItemClickListener for the category rows; button taps arrive through the overridden
 * onClick of the base fragment.
 */
public class MainProductFragment extends InvestmentFragment implements OnItemClickListener {
	//static so the banner images are only downloaded once
	protected static ArrayList<Drawable> banners=new ArrayList<Drawable>();
	protected MainProductListAdapter adapter=null;
	/**
	 * bannerURLs, bannerTitles, bannerDescriptions and bannerISINs are parallel lists.
	 * parseBannerHTML appends to all four together, plus a slot in the static banners list, so one
	 * index selects one teaser.
	 */
	protected ArrayList<String> bannerURLs=new ArrayList<String>();
	protected ArrayList<String> bannerTitles=new ArrayList<String>();
	protected ArrayList<String> bannerDescriptions=new ArrayList<String>();
	protected ArrayList<String> bannerISINs=new ArrayList<String>();
	/**
	 * Index of the banner to show next. It stays -1 until parseBannerHTML accepts a teaser, and
	 * ChangeBannerTask shows nothing while it is -1. It wraps back to 0 after the last entry.
	 */
	protected int currentBanner=-1;
	/**
	 * Time of the last banner fetch. Null means no fetch has happened, which forces a download on
	 * the next BannerDownloadTask run.
	 */
	private Date lastBannerDownload=null;
	protected OnGlobalLayoutListener globalLayoutListener=null;
	/**
	 * Counts the resizeElements passes since the view was created; resizing stops after two.
	 */
	protected int alreadyResized=0;
	protected ChangeBannerTask changeBannerTask=null;
	protected ScheduledThreadPoolExecutor changeBannerExecutor=null; 
	protected ListView productListView=null;
	protected FrameLayout bannerFrame=null;
	protected LinearLayout bannerView=null;
	/**
	 * titles and itemTypes are index-aligned with the list rows, so row i shows titles[i] and
	 * opens itemTypes[i]. Both always hold four entries.
	 */
	protected String[] titles=new String[4];
	protected int[] itemTypes=new int[4];
	
	public MainProductFragment()
	{
		// Titles are read from resources once, here, so they stay fixed for the life of this
		// instance.
		super();
		
		// AT builds list bonds, structured products, warrants and interest rate cap warrants; other
		// builds list funds, bonds, premium deposits and certificates. Interest rate cap warrants
		// occur only in the AT set.
		if(EBUtils.isBuildVersionAT())
		{
			titles[0]=EBUtils.getStringFromResource(R.string.search_bonds);
			titles[1]=EBUtils.getStringFromResource(R.string.search_struct_prod);
			titles[2]=EBUtils.getStringFromResource(R.string.search_leverage);
			titles[3]=EBUtils.getStringFromResource(R.string.search_interest_caps);
			itemTypes[0]=XMLItem.GCM_BOND_SEARCH_ITEM_TYPE;
			itemTypes[1]=XMLItem.GCM_STRUCT_PROD_SEARCH_ITEM_TYPE;
			itemTypes[2]=XMLItem.GCM_WARRANT_SEARCH_ITEM_TYPE;
			itemTypes[3]=XMLItem.GCM_INT_CAP_WARRANT_SEARCH_ITEM_TYPE;
		}
		else
		{
			titles[0]=EBUtils.getStringFromResource(R.string.search_funds);
			titles[1]=EBUtils.getStringFromResource(R.string.search_bonds);
			titles[2]=EBUtils.getStringFromResource(R.string.search_premium_deposits);
			titles[3]=EBUtils.getStringFromResource(R.string.search_certificates);
			itemTypes[0]=XMLItem.GCM_FUND_SEARCH_ITEM_TYPE;
			itemTypes[1]=XMLItem.GCM_BOND_SEARCH_ITEM_TYPE;
			itemTypes[2]=XMLItem.GCM_PREMIUM_DEPOSIT_SEARCH_ITEM_TYPE;
			itemTypes[3]=XMLItem.GCM_CERTIFICATE_SEARCH_ITEM_TYPE;
		}
	}


/**
 * Extracts featured-product teasers from the banner page HTML in two passes, first the large
 * teasers and then the teaser bodies, and appends each accepted one to the parallel banner lists.
 * EBUtils.getLanguage() is spliced into both patterns, so only factsheet links for the current
 * language match. The capture groups are ISIN, image URL and title, plus the description in the
 * first pattern only. Within each pass, entries keep their page order, and all first-pattern
 * teasers come ahead of second-pattern ones.
 */
public void parseBannerHTML(String htmlString)
{
	//teasers with image, <h3> headline and intro description
	String regexS="<div class=\"Teaser PLayoutContainerElementFirst PLayoutContainerElementLast mittel\" id=\"elem[0-9].*?\">\\t<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\\t\\t<tr>\\t\\t\\t<td rowspan=\"2\" valign=\"top\"><div class=\"bildHuelle\"><a href=\"/Retail/"+EBUtils.getLanguage()+"/Dispatcher/FactsheetDispatcher/index.phtml\\?ISIN=(.*?)\"><img border=\"0\" width=\"[0-9]*?\" height=\"[0-9]*?\" alt=\".*?\" id=\"elem[0-9].*?Image\" src=\"(.*?)\" /></a> </div>\\n</td>\\t\\t\\t<td valign=\"top\">\\t\\t\\t\\t<h3 id=\"elem[0-9].*?_headline\"><a href=\"/Retail/"+ EBUtils.getLanguage() +"/Dispatcher/FactsheetDispatcher/index.phtml\\?ISIN=.*?\">(.*?)</a></h3>\\t\\t\\t\\t\\t\\t\\t\\t<div id=\"elem[0-9].*?_intro\">(.*?)</div>";
	Pattern p=Pattern.compile(regexS);
	
	Matcher m=p.matcher(htmlString);
	
	while(m.find())
	{
			// Every check must pass. An ISIN already collected is rejected, so a product that
			// appears in both teaser kinds is kept once, from the first pass.
			if(checkBannerISIN(m.group(1)) && checkBannerURL(m.group(2)) && checkBannerTitle(m.group(3)) && checkBannerDescription(m.group(4)))
			{
				bannerISINs.add(m.group(1));
				bannerURLs.add(m.group(2));
				bannerTitles.add(m.group(3));
				bannerDescriptions.add(m.group(4));
				// Adds a null placeholder that ChangeBannerTask replaces with the downloaded image
				// for this index.
				banners.add(null);
			}
	}
	
	//now the teaser bodies with image and <h4> sub headline, without description
	String regexS2="<div class=\"HTeaserBody\"><div class=\"bildHuelle\"><a href=\"/Retail/"+EBUtils.getLanguage()+"/Dispatcher/FactsheetDispatcher/index.phtml\\?ISIN=(.*?)\"><img border=\"0\" width=\"[0-9]*?\" height=\"[0-9]*?\" alt=\".*?\" id=\"elem[0-9]*?Image\" src=\"(.*?)\" /></a> </div><h4 id=\"elem[0-9]*?_subHeadline\">(.*?)</h4>";
	Pattern p2=Pattern.compile(regexS2);
	Matcher m2=p2.matcher(htmlString);
	
	while(m2.find())
	{
			if(checkBannerISIN(m2.group(1)) && checkBannerURL(m2.group(2)) && checkBannerTitle(m2.group(3)))
			{
				bannerISINs.add(m2.group(1));
				bannerURLs.add(m2.group(2));
				bannerTitles.add(m2.group(3));
				// Teaser bodies carry no description, so an empty string keeps the four lists the
				// same length.
				bannerDescriptions.add("");
				banners.add(null);
			}
	}
	
	// Rotation starts at the first teaser once any exists; with none, currentBanner keeps its
	// previous value.
	if(bannerISINs.size()>0)
	{
		currentBanner=0;
	}
}

/**
 * Accepts only a 12-character ISIN made of digits and upper-case letters that is not already
 * collected. For example, AB1234567890 passes, while a lower-case value or an 11-character value
 * fails.
 */
protected boolean checkBannerISIN(String isin)
{
	boolean exists,length,valid;
	valid=isin.matches("^[0-9A-Z]*$");
	length=(isin.length()==12);
	exists=!bannerISINs.contains(isin);
	return(valid && length && exists);
}
/**
 * Accepts a URL whose last three characters are JPG in any case, such as banner.jpg or BANNER.JPG.
 * The URL needs at least three characters, since substring throws otherwise.
 */
protected boolean checkBannerURL(String url)
{
	return (url.substring(url.length()-3, url.length()).equalsIgnoreCase("JPG"));
}
/**
 * The title and description checks only reject empty captures.
 */
protected boolean checkBannerTitle(String title)
{
	return (title.length()>0);
}
protected boolean checkBannerDescription(String desc)
{
	return (desc.length()>0);
}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	
	/**
	 * The same six button IDs lead to different screens in each build. In non-AT builds,
	 * resizeElements relabels the last four buttons to match: in_subscription shows Watchlist,
	 * expired shows Structured Bonds, knocked_out shows Balanced Funds and watchlist shows Equity
	 * Funds. An unknown ID does nothing.
	 */
	@Override
	public void onClick(View v) {
		if(EBUtils.isBuildVersionAT())
		{
			switch (v.getId()) {
				case R.id.product_button_finder:
					startProductFinderActivity(v);
					break;
				case R.id.product_button_new_issues:
					startProductNewIssuesActivity(v);
					break;
				case R.id.product_button_in_subscription:
					startProductInSubscriptionActivity(v);
					break;
				case R.id.product_button_expired:
					startProductExpiredActivity(v);
					break;
				case R.id.product_button_knocked_out:
					startProductKnockedOutActivity(v);
					break;
				case R.id.product_button_watchlist:
					startWatchlistActivity();
					break;
			}
		}
		else
		{
			switch(v.getId())
			{
				case (R.id.product_button_finder):
					startProductFinderActivity(v);
					break;
				case (R.id.product_button_new_issues):
					startProductNewIssuesActivity(v);
					break;
				case (R.id.product_button_in_subscription):
					startWatchlistActivity();
					break;
				case (R.id.product_button_expired):
					startStructuredBondsActivity(v);
					break;
				case (R.id.product_button_knocked_out):
					startBalancedFundsActivity(v);
					break;
				case (R.id.product_button_watchlist):
					startEquityFundsActivity(v);
					break;
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates the screen, wires the category list to titles, and registers the layout
		// listener that sizes the buttons once their dimensions exist.
		ViewGroup layout=(ViewGroup)inflater.inflate(R.layout.product_main, container, false);
		//keep a reference to the layout in the fragment
		this.layout=layout;
		// Reset so that a recreated view gets its own two resize passes.
		this.alreadyResized=0;
		ListView lv=(ListView)layout.findViewById(R.id.productsearch_listview);
		this.productListView=lv;
		adapter=new MainProductListAdapter(this.getActivity(),titles);
		lv.setAdapter(adapter);
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.egMidBlue)));
		lv.setDividerHeight(1);
		
		lv.setOnItemClickListener(this);
		
		getSherlockActivity().getSupportActionBar().setTitle(R.string.products);
		// The listener is kept in globalLayoutListener so that onDestroyView can remove it.
		setupLayoutListener(layout);
		
		Investment.getWADispatcher().logViewOfProductOverviewPage("Overview");
		
		//load the investments logo
		PicassoEx.loadInvestmentsLogo((ImageView) layout.findViewById(R.id.logo));
	    
		return layout;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		

		// pos indexes itemTypes and titles directly, because the adapter was built from titles in
		// the same order.
		int itemType=itemTypes[pos];
		// Interest rate cap warrants open a paged item list directly, with interest-rate-warrant
		// sort items and precision 2 to 4. Every other type opens its subtype list.
		if(itemType==XMLItem.GCM_INT_CAP_WARRANT_SEARCH_ITEM_TYPE && "AT".equals(BuildConfig.APP_MARKET))
		{
			Bundle args=new Bundle();
			// Lists the first block (offset 0), sorted by name ascending. The same type and
			// subtype 13 also go into the log call and the Bundle.
			String itemListURL=EBUtils.getProductSubtypeItemsURL(XMLItem.GCM_INT_CAP_WARRANT_SEARCH_ITEM_TYPE, 13, null, null, EBUtils.getDefaultBlocksize(), 0, "name", "ASC");
			Investment.getWADispatcher().logViewOfProductSearchResults(EBUtils.getSearchTypeTextNameForSearchType(XMLItem.GCM_INT_CAP_WARRANT_SEARCH_ITEM_TYPE) , "13", "", 0, EBUtils.buildLoggingURL(itemListURL));
			String[] urls={itemListURL};
			String[] titles={null};
			args.putStringArray("urls", urls);
			args.putStringArray("titles", titles);
			String[] types={"13"};
			String[] subtypes={"13"};
			args.putStringArray("types", types);
			args.putStringArray("subtypes",subtypes);
			args.putString("screenTitle", EBUtils.getTitle(R.string.search_interest_caps));
			InvestmentActivity activity=(InvestmentActivity) getActivity();
			//switch to detail container
			PriceItemsListFragment df=new PriceItemsListFragment();
			df.setSortFilter(EBUtils.getSortItemsForSortTypeForInterestRateWarrants());
			df.setArguments(args);
			//set the title in the detail actionbar to be *specific* search title
			df.setActionBarTitle(EBUtils.getTitle(R.string.search_interest_caps));
			df.setIsPagedView(true);
			df.setOverridePrecision(2);
			df.setMaxPrecision(4);
			activity.setDetailContent(R.id.fragment_main_content, df, true);
		}
		else
		{
			// Every other type opens a ProductTypeFragment on that type's subtype list, with the
			// row's title and subtype 1.
			String typeURL=EBUtils.getProductSubtypeListURL(itemType);
			Bundle args=new Bundle();
			String[] urls={typeURL};
			String[] titles={this.titles[pos]};
			String itemTypeString=Integer.toString(itemType);
			String[] itemTypes={itemTypeString};
			String[] itemSubTypes={"1"};
			args.putStringArray("urls", urls);
			args.putStringArray("titles", titles);
			args.putStringArray("types", itemTypes);
			args.putStringArray("subtypes", itemSubTypes);
			ProductTypeFragment pFragment=new ProductTypeFragment();
			pFragment.setArguments(args);
			pFragment.setActionBarTitle(this.titles[pos]);
			InvestmentActivity activity=(InvestmentActivity) this.getActivity();
			//switch to detail container
			activity.setDetailContent(R.id.fragment_main_content, pFragment, true);
		}
		// Both branches end by setting the main action bar title to the tapped row's title.
		ActionBar ab=this.getSherlockActivity().getSupportActionBar();
		ab.setTitle(this.titles[pos]);
		
	}

	private void resizeElements(ViewGroup layout)
	{
		//the button dimensions are only known once the global layout callback is made, which happens repeatedly
		//so only resize at most twice
		if(alreadyResized<=1)
		{
			//resize all buttons in this layout so that the images fit
			if(EBUtils.isBuildVersionAT())
			{
				setButtonAttributes(layout, R.id.product_button_finder,R.drawable.product_finder);
				setButtonAttributes(layout, R.id.product_button_new_issues,R.drawable.new_issues);
				setButtonAttributes(layout, R.id.product_button_in_subscription,R.drawable.in_subscription);
				setButtonAttributes(layout, R.id.product_button_expired,R.drawable.expired);
				setButtonAttributes(layout, R.id.product_button_knocked_out,R.drawable.knocked_out);
				setButtonAttributes(layout, R.id.product_button_watchlist,R.drawable.laender);
			}
			else
			{
				setButtonAttributes(layout, R.id.product_button_finder,R.drawable.product_finder);
				setButtonAttributes(layout, R.id.product_button_new_issues,R.drawable.target);
				setButtonAttributes(layout, R.id.product_button_in_subscription,R.drawable.laender);
				((Button)layout.findViewById(R.id.product_button_in_subscription)).setText(EBUtils.getStringFromResource(R.string.watchlist));
				setButtonAttributes(layout, R.id.product_button_expired,R.drawable.puzzle_wheel);
				((Button)layout.findViewById(R.id.product_button_expired)).setText(EBUtils.getStringFromResource(R.string.EB_Structured_Bonds));
				//shrink the text slightly
				float textSize=((Button)layout.findViewById(R.id.product_button_expired)).getTextSize();
				((Button)layout.findViewById(R.id.product_button_expired)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize-1);
				setButtonAttributes(layout, R.id.product_button_knocked_out,R.drawable.graph3);
				((Button)layout.findViewById(R.id.product_button_knocked_out)).setText(EBUtils.getStringFromResource(R.string.EB_Balanced_Funds));
				setButtonAttributes(layout, R.id.product_button_watchlist,R.drawable.graph2);
				((Button)layout.findViewById(R.id.product_button_watchlist)).setText(EBUtils.getStringFromResource(R.string.EB_Equity_Funds));
			}
			// Incremented once per pass, so the block runs only while the count is 0 or 1, and
			// later layouts skip it. The Structured Bonds label is shrunk by 1 px in each of the
			// two passes, so it ends 2 px below its starting size.
			alreadyResized++;
		}
	}

	/**
	 * Global layout callbacks arrive after measurement, so the button sizes read in
	 * setButtonAttributes are real there; during onCreateView they are still 0.
	 */
	private void setupLayoutListener(final ViewGroup layout) {
		ViewTreeObserver observer=layout.getViewTreeObserver();
		final MainProductFragment fragment=this;
		globalLayoutListener=new OnGlobalLayoutListener(){
			public void onGlobalLayout() {
				fragment.resizeElements(layout);
			}
		};
		observer.addOnGlobalLayoutListener(globalLayoutListener);
	}

	/**
	 * Scales the drawable to fit above the button text: at most 90% of the button width and 70% of
	 * its height, keeping the aspect ratio and never enlarging. For example, a 90x80 button with a
	 * 100x100 image gives factors 0.81 and 0.56, so the image becomes 56x56 and the top padding is
	 * round(24*0.3)=7. With a 200x150 button the factor is 1.05, so the image stays 100x100 and
	 * the padding is 15. The button must already be laid out.
	 */
	private void setButtonAttributes(ViewGroup layout,int buttonID, int resourceID) {
		Button button=((Button)layout.findViewById(buttonID));
		//we need the width and the height of the button
		int height=button.getHeight();
		int width=button.getWidth();
		//we need the width and height of the image
		Bitmap original=BitmapFactory.decodeResource(getResources(),resourceID);
		int origWidth=original.getWidth();
		int origHeight=original.getHeight();
		//work out the scale factors, leaving room for the button text
		double factorWidth=0.9*(((double)width)/((double)origWidth));
		double factorHeight=0.7*(((double)height)/((double)origHeight));
		double factor=Math.min(factorWidth, factorHeight);
		int newWidth=(int)Math.round((double)origWidth*factor);
		int newHeight=(int)Math.round((double)origHeight*factor);
		//don't enlarge the image
		if(factor>1)
		{
			newWidth=origWidth;
			newHeight=origHeight;
		}
		Bitmap scaledBitmap=Bitmap.createScaledBitmap(original, newWidth, newHeight,false);
		Drawable drawable=new BitmapDrawable(getResources(),scaledBitmap);
		button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
		// Padding pushes the image down by about 30% of the spare height. With no spare height, a
		// fixed 4 px is used.
		if(height>newHeight)
		{
			int padding=(int)Math.round((double)(height-newHeight)*0.3);
			button.setPadding(0, padding, 0, 0);
		}
		else
		{
			button.setPadding(0, 4, 0, 0);
		}
		//highlight the button while it is touched
		button.setOnTouchListener(new ButtonHighlighterOnTouchListener(button));
		//we also want to use the correct font
		Typeface typeface=Typeface.createFromAsset(getActivity().getAssets(),"fonts/MuseoSans 500.otf");
		button.setTypeface(typeface);
	}
	
	
	/**
	 * urls, titles and types are index-aligned with the constructor's AT order, so each tab's title
	 * matches its type.
	 */
	protected void startProductFinderActivityAT(View v) {
		// Builds the four subtype-list URLs in the AT title order: bonds, structured products,
		// warrants and interest rate cap warrants.
		String bondURL = EBUtils.getProductSubtypeListURL(XMLItem.GCM_BOND_SEARCH_ITEM_TYPE);
		String stpURL = EBUtils.getProductSubtypeListURL(XMLItem.GCM_STRUCT_PROD_SEARCH_ITEM_TYPE);
		String warrantURL = EBUtils.getProductSubtypeListURL(XMLItem.GCM_WARRANT_SEARCH_ITEM_TYPE);
		String capURL = EBUtils.getProductSubtypeListURL(XMLItem.GCM_INT_CAP_WARRANT_SEARCH_ITEM_TYPE);
		Bundle args = new Bundle();
		String[] urls = {bondURL,stpURL,warrantURL,capURL};
		// Copies titles so the Bundle holds its own array rather than the fragment's field.
		String[] titles=new String[this.titles.length];
		for(int i=0;i<this.titles.length;i++) {
			titles[i]=this.titles[i];
		}
		String[] itemTypes={Integer.toString(XMLItem.GCM_BOND_SEARCH_ITEM_TYPE),Integer.toString(XMLItem.GCM_STRUCT_PROD_SEARCH_ITEM_TYPE),Integer.toString(XMLItem.GCM_WARRANT_SEARCH_ITEM_TYPE),Integer.toString(XMLItem.GCM_INT_CAP_WARRANT_SEARCH_ITEM_TYPE)};
		// Every tab starts at subtype 1.
		String[] itemSubTypes={"1","1","1","1"};
		args.putStringArray("urls", urls);
		args.putStringArray("titles", titles);
		args.putStringArray("types", itemTypes);
		args.putStringArray("subtypes", itemSubTypes);
		ProductTypeFragment pFragment = new ProductTypeFragment();
		pFragment.setArguments(args);
		pFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.product_finder));
		InvestmentActivity activity = (InvestmentActivity)this.getActivity();
		//switch to detail container
		activity.setDetailContent(R.id.fragment_main_content, pFragment, true);
		
		// Sets the main action bar to the product finder title, in addition to the new fragment's
		// own title.
		ActionBar ab=this.getSherlockActivity().getSupportActionBar();
		ab.setTitle(EBUtils.getStringFromResource(R.string.product_finder));
	}
	
	/**
	 * Same as the AT version, with the constructor's non-AT order.
	 */
	public void startProductFinderActivityCZ(View v) {
		// Builds the four subtype-list URLs in the non-AT title order: funds, bonds, premium
		// deposits and certificates.
		String fundURL = EBUtils.getProductSubtypeListURL(XMLItem.GCM_FUND_SEARCH_ITEM_TYPE);
		String bondURL = EBUtils.getProductSubtypeListURL(XMLItem.GCM_BOND_SEARCH_ITEM_TYPE);
		String premiumDepositURL = EBUtils.getProductSubtypeListURL(XMLItem.GCM_PREMIUM_DEPOSIT_SEARCH_ITEM_TYPE);
		String certificateURL = EBUtils.getProductSubtypeListURL(XMLItem.GCM_CERTIFICATE_SEARCH_ITEM_TYPE);
		Bundle args = new Bundle();
		String[] urls = {fundURL,bondURL,premiumDepositURL,certificateURL};
		String[] titles=new String[this.titles.length];
		for(int i=0;i<this.titles.length;i++) {
			titles[i]=this.titles[i];
		}
		String[] itemTypes={Integer.toString(XMLItem.GCM_FUND_SEARCH_ITEM_TYPE),Integer.toString(XMLItem.GCM_BOND_SEARCH_ITEM_TYPE),Integer.toString(XMLItem.GCM_PREMIUM_DEPOSIT_SEARCH_ITEM_TYPE),Integer.toString(XMLItem.GCM_CERTIFICATE_SEARCH_ITEM_TYPE)};
		String[] itemSubTypes={"1","1","1","1"};
		args.putStringArray("urls", urls);
		args.putStringArray("titles", titles);
		args.putStringArray("types", itemTypes);
		args.putStringArray("subtypes", itemSubTypes);
		ProductTypeFragment pFragment = new ProductTypeFragment();
		pFragment.setArguments(args);
		pFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.product_finder));
		InvestmentActivity activity = (InvestmentActivity)this.getActivity();
		//switch to detail container
		activity.setDetailContent(R.id.fragment_main_content, pFragment, true);
		
		ActionBar ab=this.getSherlockActivity().getSupportActionBar();
		ab.setTitle(EBUtils.getStringFromResource(R.string.product_finder));
	}
	
	/**
	 * Picks the finder that matches the category set the constructor chose, so tab titles and
	 * types line up.
	 */
	public void startProductFinderActivity(View v) {
		if (EBUtils.isBuildVersionAT()){
			startProductFinderActivityAT(v);
		}
		else {startProductFinderActivityCZ(v);}
	}
	
	
	protected void startFilterActivity(View v, String filter, String title)
	{
		// Shared by the new issues, expired and in-subscription screens. It opens a
		// ProductFilterSubfragment with the given EBUtils filter and uses title for both that
		// fragment's action bar and the main one.
		ProductFilterSubfragment pFragment = new ProductFilterSubfragment();
		pFragment.setActionBarTitle(title);
		pFragment.setFilter(filter);
		((InvestmentActivity) this.getActivity()).setDetailContent(R.id.fragment_main_content, pFragment, true);
		
		ActionBar ab=this.getSherlockActivity().getSupportActionBar();
		ab.setTitle(title);
	}

	public void startProductNewIssuesActivity(View v) {
		startFilterActivity(v,EBUtils.getProductNewIssuesFilter(),EBUtils.getStringFromResource(R.string.new_issues));
	}
	
	public void startProductExpiredActivity(View v) {
		startFilterActivity(v,EBUtils.getProductExpiredFilter(),EBUtils.getStringFromResource(R.string.expired));
	}

	
	public void startProductInSubscriptionActivity(View v) {
		startFilterActivity(v,EBUtils.getProductInSubscriptionFilter(),EBUtils.getStringFromResource(R.string.in_subscription));
	}
	
	
	
	/**
	 * Opens a paged price list for type 10, subtype 9, restricted by the knocked-out filter,
	 * starting at offset 0 with the default block size and sort. The main action bar gets the long
	 * knocked-out title, while the list's screenTitle uses the short one.
	 */
	public void startProductKnockedOutActivity(View v) {
		String[] itemTypes={Integer.toString(10)};
		String[] itemSubTypes={Integer.toString(9)};
		Bundle args=new Bundle();
		String itemListURL=EBUtils.getProductSubtypeItemsURL(10, 9, EBUtils.getProductKnockedOutFilter(), null, EBUtils.getDefaultBlocksize(), 0, EBUtils.getDefaultSortFilter(), EBUtils.getDefaultSortDirection());
		String[] urls={itemListURL};
		String[] titles={EBUtils.getStringFromResource(R.string.knocked_out)};
		args.putStringArray("urls", urls);
		args.putStringArray("titles", titles);
		args.putStringArray("types",itemTypes);
		args.putStringArray("subtypes",itemSubTypes);
		args.putString("screenTitle", EBUtils.getStringFromResource(R.string.knocked_out));
		PriceItemsListFragment df=new PriceItemsListFragment();
		df.setSortFilter(EBUtils.getSortItemsForItemType(10, 9));
		df.setArguments(args);
		df.setIsPagedView(true);
		
		((InvestmentActivity) this.getActivity()).setDetailContent(R.id.fragment_main_content, df, true);
		
		ActionBar ab=this.getSherlockActivity().getSupportActionBar();
		ab.setTitle(EBUtils.getStringFromResource(R.string.knocked_out_long));
	}

	public void startEquityFundsActivity(View v) {

		// Opens a paged price list with price precision override 4. The URL is built for type 8,
		// subtype 1, while the Bundle and sort items carry type 8, subtype 11.
		String[] itemTypes={Integer.toString(8)};
		String[] itemSubTypes={Integer.toString(11)};
		Bundle args=new Bundle();
		String itemListURL=EBUtils.getProductSubtypeItemsURL(8, 1, null, null, EBUtils.getDefaultBlocksize(), 0, EBUtils.getDefaultSortFilter(), EBUtils.getDefaultSortDirection());
		String[] urls={itemListURL};
		String[] titles={EBUtils.getStringFromResource(R.string.EB_Equity_Funds)};
		args.putStringArray("urls", urls);
		args.putStringArray("titles", titles);
		args.putStringArray("types",itemTypes);
		args.putStringArray("subtypes",itemSubTypes);
		args.putString("screenTitle", EBUtils.getStringFromResource(R.string.EB_Equity_Funds));
		PriceItemsListFragment df=new PriceItemsListFragment();
		df.setSortFilter(EBUtils.getSortItemsForItemType(8, 11));
		df.setOverridePrecision(4);
		df.setArguments(args);
		df.setIsPagedView(true);
		
		((InvestmentActivity) this.getActivity()).setDetailContent(R.id.fragment_main_content, df, true);
		
		ActionBar ab=this.getSherlockActivity().getSupportActionBar();
		ab.setTitle(EBUtils.getStringFromResource(R.string.EB_Equity_Funds));

	}
	
	public void startBalancedFundsActivity(View v) {
		// Same as startEquityFundsActivity, except that the URL uses subtype 6 and the titles name
		// balanced funds.
		String[] itemTypes={Integer.toString(8)};
		String[] itemSubTypes={Integer.toString(11)};
		Bundle args=new Bundle();
		String itemListURL=EBUtils.getProductSubtypeItemsURL(8, 6, null, null, EBUtils.getDefaultBlocksize(), 0, EBUtils.getDefaultSortFilter(), EBUtils.getDefaultSortDirection());
		String[] urls={itemListURL};
		String[] titles={EBUtils.getStringFromResource(R.string.EB_Balanced_Funds)};
		args.putStringArray("urls", urls);
		args.putStringArray("titles", titles);
		args.putStringArray("types",itemTypes);
		args.putStringArray("subtypes",itemSubTypes);
		args.putString("screenTitle", EBUtils.getStringFromResource(R.string.EB_Balanced_Funds));
		PriceItemsListFragment df=new PriceItemsListFragment();
		df.setSortFilter(EBUtils.getSortItemsForItemType(8, 11));
		df.setOverridePrecision(4);
		df.setArguments(args);
		df.setIsPagedView(true);
		
		((InvestmentActivity) this.getActivity()).setDetailContent(R.id.fragment_main_content, df, true);
		
		ActionBar ab=this.getSherlockActivity().getSupportActionBar();
		ab.setTitle(EBUtils.getStringFromResource(R.string.EB_Balanced_Funds));
	}
	
	public void startStructuredBondsActivity(View v) {
		
		// Opens a paged list whose URL uses type 9, subtype 4, while the Bundle and sort items
		// carry subtype -1. No precision override is set.
		String[] itemTypes={Integer.toString(9)};
		String[] itemSubTypes={Integer.toString(-1)};
		Bundle args=new Bundle();
		String itemListURL=EBUtils.getProductSubtypeItemsURL(9, 4, null, null, EBUtils.getDefaultBlocksize(), 0, EBUtils.getDefaultSortFilter(), EBUtils.getDefaultSortDirection());
		String[] urls={itemListURL};
		String[] titles={EBUtils.getStringFromResource(R.string.EB_Structured_Bonds)};
		args.putStringArray("urls", urls);
		args.putStringArray("titles", titles);
		args.putStringArray("types",itemTypes);
		args.putStringArray("subtypes",itemSubTypes);
		args.putString("screenTitle", EBUtils.getStringFromResource(R.string.EB_Structured_Bonds));
		PriceItemsListFragment df=new PriceItemsListFragment();
		df.setSortFilter(EBUtils.getSortItemsForItemType(9, -1));
		df.setArguments(args);
		df.setIsPagedView(true);
		
		((InvestmentActivity) this.getActivity()).setDetailContent(R.id.fragment_main_content, df, true);
		
		ActionBar ab=this.getSherlockActivity().getSupportActionBar();
		ab.setTitle(EBUtils.getStringFromResource(R.string.EB_Structured_Bonds));
	}
	
	public void startWatchlistActivity()
	{
		// Opens WatchListFragment on the URL from WatchlistController, with type and subtype 1 and
		// an empty tab title.
		Bundle args=new Bundle();
		String url=WatchlistController.getItemsURL();
		String[] urls={url};
		String[] titles={""};
		String types[]={"1"};
		String subtypes[]={"1"};
		args.putStringArray("urls", urls);
		args.putStringArray("titles", titles);
		args.putStringArray("types", types);
		args.putStringArray("subtypes", subtypes);
		WatchListFragment priceFragment=new WatchListFragment();
		priceFragment.setArguments(args);
		//set the title in the detail actionbar to the watchlist title
		priceFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.watchlist));
		InvestmentActivity act=(InvestmentActivity)getActivity();
		act.setDetailContent(R.id.fragment_main_content, priceFragment, true);
		ActionBar ab=this.getSherlockActivity().getSupportActionBar();
		ab.setTitle(R.string.watchlist);
	}
	
	@Override
	public void onDestroyView() {
		// Removes the global layout listener so it stops resizing a view that is being torn down.
		super.onDestroyView();
		removeLayoutListener();
	}
	
	private void removeLayoutListener() {
		// Chooses the removal call by API level: below 16, only removeGlobalOnLayoutListener
		// exists. On 16 and above, or when the listener is null, the post-16 method runs, and its
		// own null checks make it do nothing without a listener or layout.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && globalLayoutListener!=null) {
			removeLayoutListenerPre16();
		} else
			removeLayoutListenerPost16();
	}
	
	@TargetApi(16)	
	private void removeLayoutListenerPost16() {
		if(layout!=null && globalLayoutListener!=null)
		{	
			layout.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
		}
	}

	private void removeLayoutListenerPre16() {
		if(layout!=null && globalLayoutListener!=null)
		{
			layout.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
		}
	}
	
	/**
	 * Fetches the banner page at params[0] in the background and feeds it to parseBannerHTML, at
	 * most once per 24 hours (86,400,000 ms) per fragment instance. It returns NOK only when the
	 * fetch throws.
	 */
	private class BannerDownloadTask extends AsyncTask<String,Integer,String>
	{		
		@Override
		protected String doInBackground(String... params) {
			String result="NOK";
			Date now=new Date();
			// Long.MAX_VALUE makes the first run always exceed the one-day limit, so it downloads.
			long msSinceLastUpdate=Long.MAX_VALUE;
			if(lastBannerDownload==null)
			{
				//we haven't downloaded banners yet so should;
				lastBannerDownload=now;
			}
			else
			{
				//how long has it been?
				msSinceLastUpdate=now.getTime()-lastBannerDownload.getTime();
			}
			//if it has been more than a day since we last updated, pull down a new list of banners, otherwise just use the ones we already have
			if(msSinceLastUpdate<(1000*60*60*24))
			{
				result="OK";
			}
			else
			{
				String bannerHTMLString=null;
				try {
					//try and get some HTML and regex out the details
					URL url=new URL(params[0]);
					InputStream inContent=EBUtils.getNewStreamForURL(url);
					// readLine drops the line breaks, so the HTML is parsed as one joined string.
					BufferedReader r=new BufferedReader(new InputStreamReader(inContent));
					StringBuilder total=new StringBuilder();
					String line;
					while ((line = r.readLine()) != null) {
					    total.append(line);
					}
					bannerHTMLString=total.toString();
					r.close();
				} catch (Exception e) {
					//we couldn't get the data so just continue as we were
					return(result);
				}
				if(bannerHTMLString!=null)
				{
					// After a successful read, the timestamp moves to the start of this run.
					lastBannerDownload=now;
					// parseBannerHTML runs on this background thread and appends to the banner
					// lists without clearing them; its ISIN check drops teasers that are already
					// collected.
					parseBannerHTML(bannerHTMLString);
				}
				
				result="OK";
			}
			return(result);
		}

	}

	/**
	 * Shows one banner per run: it loads and caches the image if needed, then on the UI thread
	 * slides the banner in and the product list out, and 15 seconds later slides them back. As the
	 * animation listener, it hides each view when its slide-out ends. It advances currentBanner
	 * only after the banner has left, so the next run shows the next teaser.
	 */
	private class ChangeBannerTask extends BaseAnimationListener implements Runnable
	{
		/**
		 * Kept so that onAnimationEnd can tell the two slide-out animations apart; each is nulled
		 * once handled.
		 */
		private Animation listOutAnimation;
		private Animation bannerOutAnimation;

		@Override
		public void run() {
			// With no accepted teasers, nothing is shown.
			if(currentBanner!=-1)
			{
				//try to work out image
				String url=EBUtils.getBannerURL(bannerURLs.get(currentBanner));
				// Each image is fetched once and stored in the static banners list, so later runs
				// reuse it.
				if(banners.get(currentBanner)==null)
				{
					InputStream is=null;
					//get image from web
					try {
						URL imageURL=new URL(url);
						is=EBUtils.getNewStreamForURL(imageURL);

						Drawable banner=Drawable.createFromStream(is, url);
						// An undecodable stream, or any exception during the fetch, skips this
						// teaser. The index advances with wrap-around and nothing is shown until
						// the next run.
						if(banner==null)
						{
							//just try the next one
							currentBanner++;
							// For example, with 3 teasers, index 2 advances to 3 and wraps to 0.
							if(currentBanner>=bannerISINs.size())
							{
								currentBanner=0;
							}
							return;
						}
						banners.set(currentBanner,banner);
					} catch (Exception e1) {
						//there has been some kind of exception, progress to next image
						currentBanner++;
						if(currentBanner>=bannerISINs.size())
						{
							currentBanner=0;
						}
						return;
					}
				}
				// The image is fetched in run() itself, while the view changes below must happen
				// on the UI thread.
				Investment.getActivity().runOnUiThread(new Runnable() {
					public void run() {
				
						//inflate a banner view
						if(bannerView==null)
						{
							LayoutInflater layoutInflater=(LayoutInflater) Investment.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							// The banner view is inflated only once and inserted at index 0 of
							// bannerFrame, which draws it behind later children; later runs reuse
							// it.
							bannerView=(LinearLayout) layoutInflater.inflate(R.layout.banner_view, null, false);
							FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
							bannerFrame.addView(bannerView, 0,params);
							bannerView.setOnTouchListener(new OnTouchListener(){
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								String[] itemTypes={Integer.toString(9)};
								String[] itemSubTypes={"1"};
								Bundle args=new Bundle();
								// currentBanner is read at touch time, so the detail opened is for
								// the teaser on screen then. Returning false leaves the touch
								// event unconsumed.
								String detailURL=EBUtils.getDetailURL(bannerISINs.get(currentBanner), null);
								String[] urls={detailURL};
								String[] titles={null};
								args.putStringArray("urls", urls);
								args.putStringArray("titles", titles);
								args.putStringArray("types", itemTypes);
								args.putStringArray("subtypes", itemSubTypes);
								args.putString("screenTitle", bannerTitles.get(currentBanner));
								InvestmentActivity activity=(InvestmentActivity)getActivity();
								//switch to detail container
								MarketItemDetailFragment df=new MarketItemDetailFragment();
								df.setArguments(args);
								//set the title in the detail actionbar to be *specific* search title
								df.setActionBarTitle(bannerTitles.get(currentBanner));
								activity.setDetailContent(R.id.fragment_main_content, df, true);
								return false;
							}});
						}
						//set title and image
						ImageView image=(ImageView)bannerView.findViewById(R.id.bannerimage);
						AutoResizeTextView title=(AutoResizeTextView)bannerView.findViewById(R.id.bannertitle);
						
						image.setBackgroundColor(getActivity().getResources().getColor(R.color.egDarkBlue));
						// Shows the image that run() cached for the current index before posting
						// this block.
						image.setImageDrawable(banners.get(currentBanner));
						title.setSingleLine(false);
						title.setMaxLines(3);
						title.setText(bannerTitles.get(currentBanner));
						title.setTextColor(getActivity().getResources().getColor(R.color.white));
						title.setBackgroundColor(getActivity().getResources().getColor(R.color.egDarkBlue));
						//we want to use a special font for these
						Typeface typeface=Typeface.createFromAsset(getActivity().getAssets(),"fonts/MuseoSans 500.otf");
						title.setTypeface(typeface);
						title.resizeText();
						
						bannerView.setVisibility(View.VISIBLE);
						
						//slide the banner in and the product list out
						Animation inAnimation=AnimationUtils.loadAnimation(Investment.getAppContext(), R.anim.slide_in_left);
						bannerView.startAnimation(inAnimation);
						
				        listOutAnimation=AnimationUtils.loadAnimation(Investment.getAppContext(), R.anim.slide_out_right);
				        // Using ChangeBannerTask.this as the listener lets onAnimationEnd hide the
				        // list when this slide-out ends.
				        listOutAnimation.setAnimationListener(ChangeBannerTask.this);
				        productListView.startAnimation(listOutAnimation);
					}
				});
				// The handler posts to the main looper, so the return slide runs on the UI thread
				// 15000 ms later.
				Handler handler=new Handler(Investment.getAppContext().getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						//switch back to the product list
						if(Thread.interrupted())
						{
							return;
						}
						// If the banner view was never created, nothing is slid back.
						if(bannerView!=null)
						{
							productListView.setVisibility(View.VISIBLE);
							bannerFrame.setBackgroundColor(Color.TRANSPARENT);
							Animation inAnimation=AnimationUtils.loadAnimation(Investment.getAppContext(), R.anim.slide_in_left);
							productListView.startAnimation(inAnimation);
				            
							bannerOutAnimation=AnimationUtils.loadAnimation(Investment.getAppContext(), R.anim.slide_out_right);
							bannerOutAnimation.setAnimationListener(ChangeBannerTask.this);
					        bannerView.startAnimation(bannerOutAnimation);
						}
					}
				}, 15000);
			}
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			// Each end event is compared with the stored animations. After it is handled, the
			// field is cleared so that a later callback cannot match it again.
			if(animation.equals(listOutAnimation))
			{
				productListView.setVisibility(View.GONE);
				listOutAnimation.setAnimationListener(null);
				listOutAnimation=null;
			}
			else if(animation.equals(bannerOutAnimation))
			{
				if(bannerView!=null)
				{
					bannerView.setVisibility(View.GONE);
				}
				bannerOutAnimation.setAnimationListener(null);
				bannerOutAnimation=null;
				//move to the next banner
				currentBanner++;
				if(currentBanner>=bannerISINs.size())
				{
					currentBanner=0;
				}
			}
		}
		
	}
	
}
