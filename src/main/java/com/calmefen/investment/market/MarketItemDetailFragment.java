package com.calmefen.investment.market;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.calmefen.investment.Investment;
import com.calmefen.investment.InvestmentActivity;
import com.calmefen.investment.R;
import com.calmefen.investment.WebViewFragmentKt;
import com.calmefen.investment.extensions.ContextEx;
import com.calmefen.investment.extensions.ViewEx;
import com.calmefen.investment.product.PortfolioContentsListFragment;
import com.calmefen.investment.research.ResearchItemDetailFragment;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.util.LazyImagePagerAdapter;
import com.calmefen.investment.util.UtilsKt;
import com.calmefen.investment.xml.MarketItemDetailLoader;
import com.calmefen.investment.xml.XMLDetailItem;
import com.calmefen.investment.xml.XMLItem;
import com.calmefen.investment.xml.XmlParsing;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

import org.apache.http.util.EncodingUtils;

/**
 * Inherits the adapter field, urls, itemTypes, itemSubtypes, headerTitles and maxPrecision used
 * below from DataItemsListFragment. The flags set through the setters should be in place before
 * the row is bound, because getView reads them again on every bind rather than caching them.
 */
public class MarketItemDetailFragment extends DataItemsListFragment {

    /**
     * ViewHolder of the detail row. DetailItemsListAdapter.getView sets it when it inflates the
     * row, so it stays null until the first bind; onListItemClick and arbitrageLoadFinished test
     * it before use.
     */
    private ViewHolder currentViews = null;
    /**
     * Arbitrage child fragment most recently created in getView for a stock detail;
     * arbitrageLoadFinished casts it to ArbitrageItemsListFragment to read its row count when
     * sizing the frame.
     */
    private Fragment arbitrageFragment = null;
    /**
     * Detail row most recently bound by getView; it is asked to lay out again after the arbitrage
     * frame changes height.
     */
    private View currentRow = null;
    /**
     * Values for setPriceTypeOverride; TYPE_OVERRIDE_NOT_SET (-1) is the starting value of
     * priceTypeOverride.
     */
    public static final int TYPE_OVERRIDE_NOT_SET = -1;
    public static final int TYPE_OVERRIDE_PRICE = 1;
    public static final int TYPE_OVERRIDE_BID_ASK = 2;
    public static final int TYPE_OVERRIDE_ASK = 3;
    /**
     * Holds one of the TYPE_OVERRIDE_* values, starting at TYPE_OVERRIDE_NOT_SET, and is exposed
     * through the setter and getter pair below.
     */
    protected int priceTypeOverride = TYPE_OVERRIDE_NOT_SET;
    /**
     * When this is not OVERRIDE_PRECISION_NONE, getView formats price, bid and ask through
     * getPrice/getBid/getAsk(overridePrecision, maxPrecision) instead of the item's own
     * formatting. Detail screens opened from tops, flops and constituents set it to 2, with a
     * maximum of 4.
     */
    protected int overridePrecision = XMLItem.OVERRIDE_PRECISION_NONE;
    private boolean shouldShowArbitrageSection = true;
    /**
     * When true, getView raises the item's fixing flag, swaps the bid and ask titles on the AT
     * build, picks the source text and copies the flag onto any item added to the watchlist.
     */
    private boolean isErsteFixing = false;
    /**
     * Takes effect only together with isErsteFixing: it decides which fixing title goes over bid
     * and which over ask, and it marks a watchlist item with setIsErsteMetal.
     */
    private boolean isErsteMetal = false;

    public void setPriceTypeOverride(int inPriceTypeOverride) {
        priceTypeOverride = inPriceTypeOverride;
    }

    public int getPriceTypeOverride() {
        return priceTypeOverride;
    }

    /**
     * Overrides the superclass setter so that the value lands in this class's overridePrecision
     * field, which is the one getView reads.
     */
    @Override
    public void setOverridePrecision(int inOverridePrecision) {
        overridePrecision = inOverridePrecision;
    }

    public void setIsErsteFixing(boolean b) {
        isErsteFixing = b;
    }

    public void setIsErsteMetal(boolean b) {
        isErsteMetal = b;
    }

    public void setShouldShowArbitrageView(boolean b) {
        shouldShowArbitrageSection = b;
    }

    /**
     * Receives one list of items per section. The adapter gets the data, the section titles and a
     * parallel array of detail types, one per section, before the list is made visible.
     */
    @Override
    public void onLoadFinished(Loader<List<List<XMLItem>>> loader, List<List<XMLItem>> data) {
        adapter.setData(data);
        adapter.setSectionTitles(headerTitles);
        // Example: with itemTypes {"2"} and itemSubtypes {"1"}, t gets one entry, the string form
        // of getDetailTypeForSearchType(2, 1). itemSubtypes must be at least as long as itemTypes,
        // and both must hold numeric strings.
        String[] t = new String[itemTypes.length];
        for (int i = 0; i < t.length; i++) {
            int itt = Integer.parseInt(itemTypes[i]);
            int ist = Integer.parseInt(itemSubtypes[i]);
            t[i] = Integer.toString(EBUtils.getDetailTypeForSearchType(itt, ist));
        }
        adapter.setItemTypes(t);
        // The list is animated in only while the fragment is resumed; otherwise it appears without
        // animation.
        if (isResumed())
            setListShown(true);
        else
            setListShownNoAnimation(true);

        // Logging needs a first item, so an empty result or an empty first section skips the
        // page-view log.
        if (data.size() > 0 && data.get(0).size() > 0) {
            // The first item of the first section is the one the detail row shows, and it is
            // expected to be an XMLDetailItem.
            XMLDetailItem d = (XMLDetailItem) data.get(0).get(0);
            // The logging key is the IDNotation, or the ISIN when the IDNotation is null or empty.
            String name = d.getIDNotation();
            if (name == null || name.length() == 0)
                name = d.getISIN();
            // Gives the item the detail type of section 0 so isProductType can choose between the
            // product log call and the market log call. The item's price is cleared on this object
            // before logging.
            int xmlItemType = Integer.parseInt(t[0]);
            d.setItemType(xmlItemType);
            d.setPrice(null);
            // Product pages and market pages go to different dispatcher calls; the market call
            // passes an empty string as its second argument.
            if (d.isProductType())
                Investment.getWADispatcher().logViewOfProductDetailPage(name, d.getName(), getLoggingURL());
            else
                Investment.getWADispatcher().logViewOfMarketDetailPage(d.getName(), "", name, getLoggingURL());
        }
    }

    /**
     * Builds the adapter with a reference to this fragment so it can hand back currentViews and
     * currentRow, hides the list, and starts loader 0. That call leads to onCreateLoader and later
     * to onLoadFinished.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast relies on the empty view being a TextView, as the standard empty view of the
        // support ListFragment is; it is recoloured to egMidBlue.
        setEmptyText(EBUtils.getTitle(R.string.nodata));
        ((TextView) getListView().getEmptyView()).setTextColor(getActivity().getResources().getColor(
                R.color.egMidBlue));
        adapter = new DetailItemsListAdapter(getActivity(), this);
        setListAdapter(adapter);
        // The list stays hidden behind the progress indicator until onLoadFinished shows it.
        setListShown(false);
        // Loader id 0 with no arguments. initLoader reuses an existing loader with id 0, for
        // example after a configuration change, instead of starting a new fetch.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Pairs each URL with the integer form of the itemTypes entry at the same index, so itemTypes
     * must hold a numeric string for every URL index.
     */
    @Override
    public Loader<List<List<XMLItem>>> onCreateLoader(int id, Bundle args) {
        int[] t = new int[urls.length];
        for (int i = 0; i < urls.length; i++)
            t[i] = Integer.parseInt(itemTypes[i]);
        return new MarketItemDetailLoader(getActivity(), urls, t);
    }

    /**
     * Handles clicks whose list is the tops or flops ListView of the bound detail row by opening
     * that constituent's detail. Any other list, or a click before the first bind, reaches only
     * the superclass handler.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (currentViews != null) {
            if (l.equals(currentViews.topList)) {
                // The constituent is read from the first item of section 0, and position indexes
                // getIndexTops, so it must lie inside that list.
                XMLDetailItem d = (XMLDetailItem) adapter.getItem(0, 0);
                List<XMLDetailItem.ListItem> tl = d.getIndexTops();
                String name = tl.get(position).field1;
                String idNotation = tl.get(position).link;

                // The new detail screen has one URL built from the constituent's IDNotation, type
                // 2 and subtype 1, no section title, and the constituent name as its screen title.
                String itemTypes[] = { Integer.toString(2) };
                String itemSubTypes[] = { "1" };
                Bundle args = new Bundle();
                String detailURL = EBUtils.getDetailURL(null, idNotation);
                String urls[] = { detailURL };
                String titles[] = { null };
                args.putStringArray("urls", urls);
                args.putStringArray("titles", titles);
                args.putStringArray("types", itemTypes);
                args.putStringArray("subtypes", itemSubTypes);
                args.putString("screenTitle", name);

                // The hosting activity must be an InvestmentActivity; setDetailContent places the
                // new fragment in fragment_main_content.
                InvestmentActivity activity = (InvestmentActivity) getActivity();
                MarketItemDetailFragment df = new MarketItemDetailFragment();
                df.setArguments(args);
                df.setActionBarTitle(name);
                // The new fragment formats prices with 2 digits and at most 4, through the
                // overridePrecision path in getView.
                df.setOverridePrecision(2);
                df.setMaxPrecision(4);
                activity.setDetailContent(R.id.fragment_main_content, df, true);
            } else if (l.equals(currentViews.flopList)) {
                XMLDetailItem d = (XMLDetailItem) adapter.getItem(0, 0);
                List<XMLDetailItem.ListItem> tl = d.getIndexFlops();
                String name = tl.get(position).field1;
                String idNotation = tl.get(position).link;

                // Same construction as the tops branch above, but the entry comes from
                // getIndexFlops.
                String itemTypes[] = { Integer.toString(2) };
                String itemSubTypes[] = { "1" };
                Bundle args = new Bundle();
                String detailURL = EBUtils.getDetailURL(null, idNotation);
                String urls[] = { detailURL };
                String titles[] = { null };
                args.putStringArray("urls", urls);
                args.putStringArray("titles", titles);
                args.putStringArray("types", itemTypes);
                args.putStringArray("subtypes", itemSubTypes);
                args.putString("screenTitle", name);

                InvestmentActivity activity = (InvestmentActivity) getActivity();
                MarketItemDetailFragment df = new MarketItemDetailFragment();
                df.setArguments(args);
                df.setActionBarTitle(name);
                df.setOverridePrecision(2);
                df.setMaxPrecision(4);
                activity.setDetailContent(R.id.fragment_main_content, df, true);
            }
        }
    }

    /**
     * Binds the single detail row. It keeps a reference to the owning fragment to hand over the
     * ViewHolder and the row, and it reads outer fields such as isErsteFixing, isErsteMetal and
     * overridePrecision directly from the enclosing instance.
     */
    public class DetailItemsListAdapter extends DataItemsListFragment.DataItemsListAdapter {
        /**
         * Owning fragment, passed in by the two-argument constructor; getView writes currentViews
         * and currentRow into it.
         */
        private MarketItemDetailFragment currentFragment = null;

        /**
         * Leaves currentFragment null, so the ViewHolder is not handed to any fragment;
         * onActivityCreated uses the two-argument constructor instead.
         */
        public DetailItemsListAdapter(Context context) {
            super(context);
        }

        public DetailItemsListAdapter(Context context, MarketItemDetailFragment frag) {
            this(context);
            currentFragment = frag;
        }

        /**
         * Used below API 11, which has no View.setAlpha. A Button gets the enabled background when
         * alpha is above 0.75 and the disabled one otherwise, so 1.0 enables it and 0.5 disables
         * it; views that are not Buttons stay unchanged.
         */
        private void setAlphaLevel10(View v, float alpha) {
            if (v instanceof Button) {
                if (alpha > 0.75)
                    ((Button) v).setBackgroundResource(R.drawable.blue_button);
                else
                    ((Button) v).setBackgroundResource(R.drawable.disabled_blue_button);
            }
        }

        /**
         * View.setAlpha exists from API 11. TargetApi keeps lint from flagging the call, and
         * setAlphaLevel only calls this method on API 11 and above.
         */
        @TargetApi(11)
        private void setAlphaLevel11(View v, float alpha) {
            v.setAlpha(alpha);
        }

        /**
         * Dims or restores a view with one call on every API level. The watchlist button passes
         * 0.5 when adding is not possible and 1.0 when it is.
         */
        private void setAlphaLevel(View v, float alpha) {
            if (Build.VERSION.SDK_INT < 11)
                setAlphaLevel10(v, alpha);
            else
                setAlphaLevel11(v, alpha);
        }

        /**
         * Builds the whole detail screen as one row. A type-specific layout is inflated only when
         * no recycled row is passed in. Each call then refreshes the header, prices, chart pager,
         * buttons, info tables, text sections, embedded lists and arbitrage section from the item,
         * and hides the parts that have no data. The order of a few sections matters, as noted
         * below.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // only the first position shows the detail row
            if (position > 0)
                return null;
            View row = convertView;
            // getRow and getSection split the flat list position into the row inside a section and
            // the section index; getItem takes the row first and then the section.
            final int sRow = getRow(position);
            final int section = getSection(position);
            final XMLDetailItem d = (XMLDetailItem) getItem(sRow, section);
            if (d == null) {
                return null;
            }
            // The section's numeric type string decides the layout, the diff format and which
            // optional sections appear.
            int xmlItemType = Integer.parseInt(itemTypes[section]);
            d.setItemType(xmlItemType);
            if (d.isProductType()) {
                // re-derive the item type for products
                d.setItemType(XMLDetailItem.GCM_UNPARSED_DETAIL_TYPE);
                xmlItemType = d.itemType();
                d.setItemType(xmlItemType);
            }
            // The item's fixing flag is only raised here, never cleared, so a false isErsteFixing
            // leaves whatever flag the item was loaded with.
            if (isErsteFixing)
                d.setIsErsteFixing(true);
            if (row == null) {
                // EBUtils.getDetailLayout picks the layout from the item and its type. Several
                // views looked up below are null-checked later because a given layout may not
                // contain them.
                row = EBUtils.getDetailLayout(getActivity(), parent, d, xmlItemType);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.headerView = (RelativeLayout) row.findViewById(R.id.headerview);
                viewHolder.name = (TextView) row.findViewById(R.id.namelabel);
                viewHolder.price = (TextView) row.findViewById(R.id.pricelabel);
                viewHolder.bid = (TextView) row.findViewById(R.id.bidlabel);
                viewHolder.bidTitle = (TextView) row.findViewById(R.id.bidtitlelabel);
                viewHolder.ask = (TextView) row.findViewById(R.id.asklabel);
                viewHolder.askTitle = (TextView) row.findViewById(R.id.asktitlelabel);
                viewHolder.diff = (TextView) row.findViewById(R.id.difflabel);
                viewHolder.units = (TextView) row.findViewById(R.id.unitslabel);
                viewHolder.currency = (TextView) row.findViewById(R.id.currencylabel);
                viewHolder.trendimage = (ImageView) row.findViewById(R.id.trendimage);
                viewHolder.isin = (TextView) row.findViewById(R.id.isinlabel);
                viewHolder.timestamp = (TextView) row.findViewById(R.id.timestamplabel);
                viewHolder.chartPager = (ViewPager) row.findViewById(R.id.chartPager);
                viewHolder.chartPagerIndicator = (CirclePageIndicator) row.findViewById(R.id.chartPagerIndicator);
                viewHolder.infoTable = (TableLayout) row.findViewById(R.id.infotable);
                viewHolder.underlyingLayout = (ViewGroup) row.findViewById(R.id.underlying_layout);
                viewHolder.source = (TextView) row.findViewById(R.id.sourcelabel);
                viewHolder.chartdisclaimer = (TextView) row.findViewById(R.id.chartdisclaimerlabel);
                viewHolder.watchlistAddButton = (Button) row.findViewById(R.id.watchlistAddButton);
                viewHolder.componentsButton = (Button) row.findViewById(R.id.componentsButton);
                viewHolder.tradeNowButton = (LinearLayout) row.findViewById(R.id.tradeNowButton);

                viewHolder.topLabel = (TextView) row.findViewById(R.id.toplabel);
                viewHolder.flopLabel = (TextView) row.findViewById(R.id.floplabel);
                viewHolder.topList = (ListView) row.findViewById(R.id.toplist);
                viewHolder.flopList = (ListView) row.findViewById(R.id.floplist);

                viewHolder.fundPerf1Label = (TextView) row.findViewById(R.id.fundperf1bar);
                viewHolder.fundPerf1List = (ListView) row.findViewById(R.id.fundperf1list);
                viewHolder.fundPerf2Label = (TextView) row.findViewById(R.id.fundperf2bar);
                viewHolder.fundPerf2List = (ListView) row.findViewById(R.id.fundperf2list);
                viewHolder.fundPerf3Label = (TextView) row.findViewById(R.id.fundperf3bar);
                viewHolder.fundPerf3List = (ListView) row.findViewById(R.id.fundperf3list);
                viewHolder.fundTopItemsLabel = (TextView) row.findViewById(R.id.fundtopitemsbar);
                viewHolder.fundTopItemsList = (ListView) row.findViewById(R.id.fundtopitemslist);
                viewHolder.descriptionLabel = (TextView) row.findViewById(R.id.descriptionbar);
                viewHolder.descriptionText = (TextView) row.findViewById(R.id.descriptiontext);
                viewHolder.yieldCalculationLabel = (TextView) row.findViewById(R.id.yieldcalculationbar);
                viewHolder.yieldCalculationText = (TextView) row.findViewById(R.id.yieldcalculationtext);
                viewHolder.advantagesLabel = (TextView) row.findViewById(R.id.advantagesbar);
                viewHolder.advantagesText = (TextView) row.findViewById(R.id.advantagestext);
                viewHolder.disadvantagesLabel = (TextView) row.findViewById(R.id.disadvantagesbar);
                viewHolder.disadvantagesText = (TextView) row.findViewById(R.id.disadvantagestext);
                viewHolder.paymentnotesLabel = (TextView) row.findViewById(R.id.paymentnotesbar);
                viewHolder.paymentnotesText = (TextView) row.findViewById(R.id.paymentnotestext);
                viewHolder.settlementLabel = (TextView) row.findViewById(R.id.settlementbar);
                viewHolder.settlementText = (TextView) row.findViewById(R.id.settlementtext);
                viewHolder.secondarymarketLabel = (TextView) row.findViewById(R.id.secondarymarketbar);
                viewHolder.secondarymarketText = (TextView) row.findViewById(R.id.secondarymarkettext);
                viewHolder.legalnoteLabel = (TextView) row.findViewById(R.id.legalnotebar);
                viewHolder.legalnoteText = (TextView) row.findViewById(R.id.legalnotetext);
                viewHolder.relatedProductsLabel = (TextView) row.findViewById(R.id.relatedproductsbar);
                viewHolder.relatedProductsList = (ListView) row.findViewById(R.id.relatedproductslist);
                viewHolder.relatedFuturesLabel = (TextView) row.findViewById(R.id.relatedfuturesbar);
                viewHolder.relatedFuturesList = (ListView) row.findViewById(R.id.relatedfutureslist);
                viewHolder.relatedDocumentsLabel = (TextView) row.findViewById(R.id.relateddocsbar);
                viewHolder.relatedDocumentsList = (ListView) row.findViewById(R.id.relateddocslist);
                viewHolder.relatedResearchLabel = (TextView) row.findViewById(R.id.relatedresearchbar);
                viewHolder.relatedResearchList = (ListView) row.findViewById(R.id.relatedresearchlist);
                viewHolder.fundDisclaimerTitle = (TextView) row.findViewById(R.id.funddisclaimerbar);
                viewHolder.fundDisclaimerText = (TextView) row.findViewById(R.id.funddisclaimertext);
                viewHolder.fundInvestmentPolicyLabel = (TextView) row.findViewById(R.id.investmentpolicybar);
                viewHolder.fundInvestmentPolicyText = (TextView) row.findViewById(R.id.investmentpolicytext);

                viewHolder.disclaimer = (TextView) row.findViewById(R.id.disclaimer);

                viewHolder.arbitrageBar = (TextView) row.findViewById(R.id.arbitragebar);
                viewHolder.arbitrageFrame = (FrameLayout) row.findViewById(R.id.arbitrageframe);

                // Hands the holder to the fragment so its click and arbitrage callbacks reach the
                // same views. This happens only when a new row is inflated, not when one is
                // recycled.
                if (currentFragment != null)
                    currentFragment.currentViews = viewHolder;
                row.setTag(viewHolder);
            }

            // A recycled row must have been created by this method, since its tag is cast to
            // ViewHolder.
            final ViewHolder holder = (ViewHolder) row.getTag();

            final String isin = d.getISIN();
            holder.isin.setText(isin);
            holder.isin.setTypeface(EBUtils.getTypeface(2, getContext()));
            // Tap-to-copy on the ISIN is wired only below API 11, using the text ClipboardManager,
            // and shows a short toast; on newer API levels no listener is set here.
            if (Build.VERSION.SDK_INT < 11) {
                holder.isin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setText(((TextView) v).getText());
                        Toast.makeText(context, EBUtils.getStringFromResource(R.string.copiedmessage),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            final String ts = d.getTimestamp();
            // The label is cleared for an empty timestamp, a "-" placeholder, or a value starting
            // with "000"; any other value is shown as it arrives.
            if (ts.length() <= 0 || ts.equals("-") || ts.substring(0, 3).equals("000"))
                holder.timestamp.setText("");
            else
                holder.timestamp.setText(ts);
            holder.timestamp.setTypeface(EBUtils.getTypeface(2, getContext()));

            // Html.fromHtml turns a tagged or entity-escaped name into plain text, so "A &amp; B"
            // shows as "A & B".
            String name = Html.fromHtml(d.getName()).toString();
            holder.name.setText(name);
            holder.name.setTypeface(EBUtils.getTypeface(4, getContext()));
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    EBUtils.getTextSize(R.dimen.detail_name_text_size, getContext()));

            // Price, bid and ask views exist only in some layouts. With an override set, the item
            // formats its number with overridePrecision digits and up to maxPrecision; otherwise
            // it uses its own default formatting.
            if (holder.price != null) {
                String priceString = null;
                if (overridePrecision != XMLItem.OVERRIDE_PRECISION_NONE)
                    priceString = d.getPrice(overridePrecision, maxPrecision);
                else
                    priceString = d.getPrice();

                holder.price.setText(priceString);
                holder.price.setTypeface(EBUtils.getTypeface(4, getContext()));
            }
            if (holder.bid != null) {
                String bidString = null;
                if (overridePrecision != XMLItem.OVERRIDE_PRECISION_NONE)
                    bidString = d.getBid(overridePrecision, maxPrecision);
                else
                    bidString = d.getBid();
                holder.bid.setText(bidString);
                holder.bid.setTypeface(EBUtils.getTypeface(4, getContext()));
                holder.bid.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        EBUtils.getTextSize(R.dimen.detail_bidask_text_size, getContext()));
                String bidTitleString = EBUtils.getStringFromResource(R.string.str_bid);
                // On the AT build with isErsteFixing the titles become fixing labels. For a metal
                // they trade places, so bid shows str_ask_fixing; without isErsteMetal, bid shows
                // str_bid_fixing. In every other case bid keeps str_bid.
                if (EBUtils.isBuildVersionAT() && isErsteFixing) {
                    if (isErsteMetal)
                        bidTitleString = EBUtils.getStringFromResource(R.string.str_ask_fixing);
                    else
                        bidTitleString = EBUtils.getStringFromResource(R.string.str_bid_fixing);
                }
                holder.bidTitle.setText(bidTitleString);
                holder.bidTitle.setTypeface(EBUtils.getTypeface(1, getContext()));
                holder.bidTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        EBUtils.getTextSize(R.dimen.detail_bidask_label_text_size, getContext()));
            }
            if (holder.ask != null) {
                String askString = null;
                if (overridePrecision != XMLItem.OVERRIDE_PRECISION_NONE)
                    askString = d.getAsk(overridePrecision, maxPrecision);
                else
                    askString = d.getAsk();
                holder.ask.setText(askString);
                holder.ask.setTypeface(EBUtils.getTypeface(4, getContext()));
                holder.ask.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        EBUtils.getTextSize(R.dimen.detail_bidask_text_size, getContext()));
                String askTitleString = EBUtils.getStringFromResource(R.string.str_ask);
                // Mirror of the bid title choice above, so the two titles always form the opposite
                // pair: a metal shows str_bid_fixing over ask, and other fixing items show
                // str_ask_fixing.
                if (EBUtils.isBuildVersionAT() && isErsteFixing) {
                    if (isErsteMetal)
                        askTitleString = EBUtils.getStringFromResource(R.string.str_bid_fixing);
                    else
                        askTitleString = EBUtils.getStringFromResource(R.string.str_ask_fixing);
                }
                holder.askTitle.setText(askTitleString);
                holder.askTitle.setTypeface(EBUtils.getTypeface(1, getContext()));
                holder.askTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        EBUtils.getTextSize(R.dimen.detail_bidask_label_text_size, getContext()));
            }

            // Interest-rate details show "%" in place of the item's currency.
            if (xmlItemType == XMLItem.GCM_INTEREST_RATE_DETAIL_TYPE)
                holder.currency.setText("%");
            else {
                String currencyString = d.getCurrency();
                holder.currency.setText(currencyString);
            }
            holder.currency.setTypeface(EBUtils.getTypeface(3, getContext()));
            holder.currency.setTextSize(TypedValue.COMPLEX_UNIT_PX, EBUtils.getTextSize(
                    R.dimen.detail_currency_text_size, getContext()));

            String percentDiffString = d.getPercentDiff();
            Number n = d.getPercentDiffVal();
            // Interest rates show the change in basis points: the absolute difference times 100
            // with exactly one decimal in the default locale. For example, 0.125 becomes "12.5 Bp"
            // after the percent string. A missing or "-" absolute difference shows "(-)".
            if (xmlItemType == XMLItem.GCM_INTEREST_RATE_DETAIL_TYPE) {
                if (d.getAbsDiff() != null && !d.getAbsDiff().equals("-")) {
                    double ad = d.getAbsDiffValue();
                    final NumberFormat nf = NumberFormat.getInstance();
                    nf.setMinimumFractionDigits(1);
                    nf.setMaximumFractionDigits(1);
                    String bpDiff = percentDiffString + "  (" + nf.format(100.0 * ad) + " Bp)";
                    holder.diff.setText(bpDiff);
                } else
                    holder.diff.setText(percentDiffString + "  (-)");
            } else {
                // Other types show the percent change followed by the absolute change in brackets.
                // Funds reformat the absolute value to exactly four decimals, so 0.5 becomes
                // "0.5000", with the default locale's decimal separator.
                double ad = d.getAbsDiffValue();
                String absDiffString = d.getAbsDiff();
                if (xmlItemType == XMLItem.GCM_FUND_DETAIL_TYPE) {
                    final NumberFormat nf = NumberFormat.getInstance();
                    nf.setMinimumFractionDigits(4);
                    nf.setMaximumFractionDigits(4);
                    absDiffString = nf.format(ad);
                }
                holder.diff.setText(percentDiffString + "  (" + absDiffString + ")");
            }
            holder.diff.setTypeface(EBUtils.getTypeface(2, getContext()));

            // The conversion line "<units> <from> = <price_to> <to>", for example "1 EUR = 1.0850
            // USD", appears only when the unit and all three values are present and not "-".
            // Otherwise the label is emptied so no line from an earlier bind remains.
            String unitsString = d.getCurrencyUnit();
            if (unitsString != null && !unitsString.equals("-") && holder.units != null) {
                String cFrom = d.getValue("currency_from");
                String priceTo = d.getFormattedValue("price_to");
                String cTo = d.getValue("currency_to");

                if (!cFrom.equals("-") && cFrom.length() != 0 && !priceTo.equals("-") && priceTo.length() != 0
                        && !cTo.equals("-") && cTo.length() != 0) {
                    String outString = unitsString + " " + cFrom + " = " + priceTo + " " + cTo;
                    holder.units.setText(outString);
                    holder.units.setTypeface(EBUtils.getTypeface(2, getContext()));
                    holder.units.setTextColor(getResources().getColor(R.color.egDarkBlue));
                    holder.units.setBackgroundColor(getResources().getColor(R.color.egTransparent));
                } else {
                    holder.units.setText("");
                }
            } else {
                if (holder.units != null)
                    holder.units.setText("");
            }

            // Colour follows the percent change against a per-item threshold from
            // EBUtils.getDetailThreshold. Above +threshold is green with the positive image, below
            // -threshold is red with the negative image, and anything in between, including
            // exactly plus or minus the threshold, is dark blue with the neutral image.
            if (n.floatValue() > EBUtils.getDetailThreshold(d)) {
                holder.diff.setTextColor(getResources().getColor(R.color.egMidGreen));
                if (holder.price != null)
                    holder.price.setTextColor(getResources().getColor(R.color.egMidGreen));
                if (holder.bid != null)
                    holder.bid.setTextColor(getResources().getColor(R.color.egMidGreen));
                if (holder.ask != null)
                    holder.ask.setTextColor(getResources().getColor(R.color.egMidGreen));
                holder.trendimage.setImageResource(R.drawable.positive_image);
            } else if (n.floatValue() < -EBUtils.getDetailThreshold(d)) {
                holder.diff.setTextColor(getResources().getColor(R.color.egMidRed));
                if (holder.price != null)
                    holder.price.setTextColor(getResources().getColor(R.color.egMidRed));
                if (holder.bid != null)
                    holder.bid.setTextColor(getResources().getColor(R.color.egMidRed));
                if (holder.ask != null)
                    holder.ask.setTextColor(getResources().getColor(R.color.egMidRed));
                holder.trendimage.setImageResource(R.drawable.negative_image);
            } else {
                holder.diff.setTextColor(getResources().getColor(R.color.egDarkBlue));
                if (holder.price != null)
                    holder.price.setTextColor(getResources().getColor(R.color.egDarkBlue));
                if (holder.bid != null)
                    holder.bid.setTextColor(getResources().getColor(R.color.egDarkBlue));
                if (holder.ask != null)
                    holder.ask.setTextColor(getResources().getColor(R.color.egDarkBlue));
                holder.trendimage.setImageResource(R.drawable.neutral_image);
            }

            // Chart size comes from the screen size. width and height size the pager. dwidth and
            // dheight are the same box capped at 1200 px on its long side with the ratio kept, and
            // they only feed the image request.
            int width = EBUtils.getWidth(context);
            int height = EBUtils.getHeight(context);
            int dheight = 0;
            int dwidth = 0;

            // Portrait takes 90% of the width and a height of 60% of that. Example 1080 x 1920:
            // width 972, height round(0.6 * 972) = 583, under the cap. A 1600 x 2560 screen gives
            // 1440 x 864, capped to 1200 x floor(1200 * 864 / 1440) = 720.
            if (height > width) {
                width = (int) Math.round(0.9 * width);
                height = (int) Math.round(0.6 * width);
                if (width > 1200) {
                    // preserve ratio
                    dheight = (int) Math.floor(1200.0 * ((double) height / width));
                    dwidth = 1200;
                } else {
                    dwidth = width;
                    dheight = height;
                }
            } else {
                // Landscape and square screens take 81% and 54% of the height. Example 2560 x
                // 1440: 1166 x 778, under the cap. With a height of 2400: 1944 x 1296, capped to
                // floor(1200 * 1944 / 1296) = 1800 x 1200.
                width = (int) Math.round(0.81 * height);
                height = (int) Math.round(0.54 * height);
                if (height > 1200) {
                    // preserve ratio
                    dwidth = (int) Math.floor(1200.0 * ((double) width / height));
                    dheight = 1200;
                } else {
                    dwidth = width;
                    dheight = height;
                }
            }

            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            // The requested image size is divided by a density factor: 2 from 200 dpi up, 4/3 from
            // 140 to 199 dpi, and 1 below 140 dpi or when the pager width is under 300 px. The
            // second test runs last, so a narrow pager on a dense screen still uses 1.
            int densityDpi = dm.densityDpi;
            double divFactor = 2;
            if (densityDpi < 200)
                divFactor = 4.0 / 3.0;
            if (densityDpi < 140 || width < 300)
                divFactor = 1.0;

            // The arrays are two entries longer than the chart list. Index 0 and the last index
            // stay blank, and chart i sits at index i + 1 with its name at the same index, so
            // three charts give five entries.
            ArrayList<XMLDetailItem.DisplayItem> chartURLs = d.getChartURLs();
            String[] chartURLsArray = new String[chartURLs.size() + 2];
            String[] chartNamesArray = new String[chartURLs.size() + 2];
            // empty first and last pages let the pager wrap around
            chartURLsArray[0] = "";
            chartNamesArray[0] = "";
            for (int i = 1; i <= chartURLs.size(); i++) {
                String cu = chartURLs.get(i - 1).value;
                // Appends WIDTH and HEIGHT query values. Math.floor gives a whole number, its
                // Float text ends in ".0", and the regex strips that. So dwidth 972 and dheight
                // 583 with divFactor 2 give WIDTH=486 and HEIGHT=291.
                cu += "&WIDTH="
                        + new Float(Math.floor(dwidth / divFactor)).toString().replaceAll("\\.0*$", "")
                        + "&HEIGHT="
                        + new Float(Math.floor(dheight / divFactor)).toString().replaceAll("\\.0*$", "");
                // Logs the same computed resolution under the CHART tag once per chart.
                Log.d("CHART",
                        "Resolution: "
                                + new Float(Math.floor(dwidth / divFactor)).toString()
                                        .replaceAll("\\.0*$", "")
                                + " x "
                                + new Float(Math.floor(dheight / divFactor)).toString().replaceAll("\\.0*$",
                                        ""));
                chartURLsArray[i] = cu;
                chartNamesArray[i] = chartURLs.get(i - 1).name;
            }
            chartURLsArray[chartURLs.size() + 1] = "";
            chartNamesArray[chartURLs.size() + 1] = "";

            // The wrap handler below treats the adapter's first and last pages as these blank
            // entries.
            LazyImagePagerAdapter pagerAdapter = new LazyImagePagerAdapter(getActivity(), chartURLsArray,
                    chartNamesArray);
            holder.chartPager.setAdapter(pagerAdapter);

            // The pager itself takes the uncapped width and height, so on large screens the
            // requested image can be smaller than the area it fills.
            ViewGroup.LayoutParams cp = holder.chartPager.getLayoutParams();
            cp.height = height;
            cp.width = width;
            holder.chartPager.setLayoutParams(cp);
            // setViewPager must come before setOnPageChangeListener: the indicator takes over the
            // pager's page-change listener and forwards the events to the listener given here, so
            // the wrap handler still runs. If the layout has no indicator, no wrap handler is
            // attached.
            if (holder.chartPagerIndicator != null) {
                holder.chartPagerIndicator.setViewPager(holder.chartPager);
                holder.chartPagerIndicator.setFillColor(getResources().getColor(R.color.egDarkBlue));
                holder.chartPagerIndicator.setPageColor(getResources().getColor(R.color.egMidBlue));
                holder.chartPagerIndicator.setOnPageChangeListener(new CircularViewPagerHandler(
                        holder.chartPager));
            }

            // display the default chart
            if (d.isProductType()) {
                // For products, index length - 2 is the last real chart; with no charts at all it
                // is index 0, the blank page.
                holder.chartPager.setCurrentItem(chartURLsArray.length - 2, false);
            } else {
                // display the 5 year chart if there is one
                int foundInd = -1;
                // The scan stops before the trailing blank entry and compares names with the
                // localised 5-year label, ignoring case. For example, names {"", "1Y", "5Y", ""}
                // select index 2 when that label reads "5Y".
                for (int i = 0; i < chartNamesArray.length - 1; i++) {
                    String y5String = EBUtils.getStringFromResource(R.string.GCM_Chart_5Y);
                    if (chartNamesArray[i].equalsIgnoreCase(y5String)) {
                        foundInd = i;
                        break;
                    }
                }
                if (foundInd >= 0) {
                    holder.chartPager.setCurrentItem(foundInd, false);
                } else
                    holder.chartPager.setCurrentItem(chartURLsArray.length - 2, false);
            }

            // Products, and items flagged as fixing either on the item or on this fragment, use
            // source_eg_data; every other item uses source_interactive_data.
            if (d.isProductType())
                holder.source.setText(EBUtils.getStringFromResource(R.string.source_eg_data));
            else if (!d.isErsteFixing() && !isErsteFixing)
                holder.source.setText(EBUtils.getStringFromResource(R.string.source_interactive_data));
            else
                holder.source.setText(EBUtils.getStringFromResource(R.string.source_eg_data));
            holder.source.setTypeface(EBUtils.getTypeface(2, getContext()));

            // Products get the longer product disclaimer on five lines, with a separate string
            // when the build is not AT; everything else gets the stock disclaimer on three lines.
            if (d.isProductType()) {
                if (EBUtils.isBuildVersionAT())
                    holder.chartdisclaimer
                            .setText(EBUtils.getStringFromResource(R.string.product_disclaimer_short));
                else
                    holder.chartdisclaimer.setText(EBUtils
                            .getStringFromResource(R.string.product_disclaimer_short_cz));
                holder.chartdisclaimer.setLines(5);
            } else {
                holder.chartdisclaimer.setText(EBUtils.getStringFromResource(R.string.stock_disclaimer_short));
                holder.chartdisclaimer.setLines(3);
            }
            holder.chartdisclaimer.setTypeface(EBUtils.getTypeface(2, getContext()));

            holder.watchlistAddButton.setTypeface(EBUtils.getTypeface(2, getContext()));
            final XMLItem item = d;
            // Three states. An item already in the watchlist is dimmed and not clickable. An item
            // with a usable IDNotation (not null and not "-") gets an add listener and full
            // opacity. Any other item is dimmed.
            if (WatchlistController.containsItemWithID(d.getIDNotation())) {
                setAlphaLevel(holder.watchlistAddButton, 0.5f);
                holder.watchlistAddButton.setClickable(false);
            } else {
                if (d.getIDNotation() != null && !d.getIDNotation().equals("-")) {
                    holder.watchlistAddButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Fixing flags are copied onto the item just before it goes to the
                            // watchlist, so the stored entry carries them; the button then dims
                            // itself and stops being clickable.
                            if (isErsteFixing) {
                                item.setIsErsteFixing(true);
                                if (isErsteMetal)
                                    item.setIsErsteMetal(true);
                            }
                            WatchlistController.addItem(item);
                            setAlphaLevel(v, 0.5f);
                            v.setClickable(false);
                        }
                    });
                    // Full opacity and clickability are set explicitly, since the same button may
                    // have been dimmed on an earlier bind.
                    setAlphaLevel(holder.watchlistAddButton, 1.0f);
                    holder.watchlistAddButton.setClickable(true);
                } else {
                    setAlphaLevel(holder.watchlistAddButton, 0.5f);
                    holder.watchlistAddButton.setClickable(false);
                }
            }

            holder.componentsButton.setTypeface(EBUtils.getTypeface(2, getContext()));
            // An index detail with any tops or flops opens the full constituent list, and a fund
            // with portfolio contents opens that list under the portfolio title. Every other type,
            // and an index or fund without such data, hides the button.
            if (xmlItemType == XMLItem.GCM_INDEX_DETAIL_TYPE) {
                final int topsCount = d.getIndexTops().size();
                final int flopsCount = d.getIndexFlops().size();
                if (topsCount > 0 || flopsCount > 0) {
                    holder.componentsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle args = new Bundle();
                            // First page of constituents: default block size, starting at offset
                            // 0, in one section of type 1 and subtype -1 titled with the item's
                            // name.
                            String urls[] = { EBUtils.getComponentsURL(item.getIDNotation(),
                                    EBUtils.getDefaultBlocksize(), 0) };
                            String titles[] = { item.getName() };
                            String itemTypes[] = { Integer.toString(1) };
                            String itemSubTypes[] = { Integer.toString(-1) };
                            args.putStringArray("urls", urls);
                            args.putStringArray("titles", titles);
                            args.putStringArray("types", itemTypes);
                            args.putStringArray("subtypes", itemSubTypes);

                            PriceItemsListFragment priceFragment = new PriceItemsListFragment();
                            priceFragment.setArguments(args);
                            priceFragment.setActionBarTitle(item.getName());
                            priceFragment.setIsPagedView(true);
                            // The constituent list opens as a paged view with no arbitrage button.
                            priceFragment.setShouldShowArbitrageButton(false);
                            ((InvestmentActivity) getActivity()).setDetailContent(R.id.fragment_main_content,
                                    priceFragment, true);
                            // The action bar title is set here as well as on the fragment, and the
                            // view is logged with the constituent list URL.
                            ActionBar ab = getSherlockActivity().getSupportActionBar();
                            ab.setTitle(item.getName());
                            Investment.getWADispatcher().logViewOfIndexConstituentsPage(item.getIDNotation(),
                                    EBUtils.buildLoggingURL(urls[0]));
                        }
                    });
                } else {
                    holder.componentsButton.setVisibility(View.GONE);
                }
            } else if (xmlItemType == XMLItem.GCM_FUND_DETAIL_TYPE) {
                // The portfolio contents are captured in the final pfList and handed to the new
                // fragment when the button is tapped.
                final ArrayList<XMLDetailItem.PortfolioListItem> pfList = d.getPortfolioContents();
                if (pfList.size() == 0) {
                    holder.componentsButton.setVisibility(View.GONE);
                } else {
                    holder.componentsButton.setText(EBUtils.getStringFromResource(R.string.GCM_portfolio_contents));
                    holder.componentsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PortfolioContentsListFragment pfFragment = new PortfolioContentsListFragment();
                            pfFragment.setActionBarTitle(EBUtils
                                    .getStringFromResource(R.string.GCM_portfolio_contents));
                            pfFragment.setPFData(pfList);
                            ((InvestmentActivity) getActivity()).setDetailContent(R.id.fragment_main_content,
                                    pfFragment, true);
                            ActionBar ab = getSherlockActivity().getSupportActionBar();
                            ab.setTitle(EBUtils.getStringFromResource(R.string.GCM_portfolio_contents));

                            // Logged with the item's IDNotation and the fixed label "portfolio".
                            Investment.getWADispatcher().logViewOfPortfolioConstituentsPage(item.getIDNotation(),
                                    "portfolio");
                        }
                    });
                }
            } else {
                holder.componentsButton.setVisibility(View.GONE);
            }

            // Trade-now appears only on the AT build and only for items XmlParsing.isTradeNow
            // accepts. beVisibleIf also hides the button on a later bind when the test fails.
            boolean tradeNow = EBUtils.isBuildVersionAT() && XmlParsing.isTradeNow(d);
            ViewEx.beVisibleIf(holder.tradeNowButton, tradeNow);
            if (tradeNow) {
                holder.tradeNowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tap opens a browser at the URL built from the ISIN of the bound
                        // item.
                        ContextEx.openBrowser(context, UtilsKt.tradeNowUrl(d.getISIN()));
                    }
                });
            }

            // Each display field of this type becomes a two-column row in the info table through
            // showDisplayItem; a field with an empty name or value adds nothing.
            for (XMLDetailItem.DisplayItem di : d.getDisplayFields(xmlItemType)) {
                showDisplayItem(holder.infoTable, di);
            }

            // Reverse convertibles get a separate underlying table when
            // XmlParsing.hasMultipleUnderlyings is true. The rows come from the matching
            // XmlParsing helper, headed by the GCM_Sort_underlying string.
            if (xmlItemType == XMLItem.GCM_REVERSE_CONVERT_DETAIL_TYPE && XmlParsing.hasMultipleUnderlyings(d)) {
                ViewEx.beVisible(holder.underlyingLayout);
                List<XMLDetailItem.DisplayItem> underlyings = XmlParsing.getUnderlyingsRevConvertible(d,
                        ContextEx.string(context, R.string.GCM_Sort_underlying));
                // The table is looked up inside underlyingLayout, which has just been made
                // visible, and the rows are appended to it.
                TableLayout underlyingTable = (TableLayout) holder.underlyingLayout
                        .findViewById(R.id.underlyings_table);
                for (XMLDetailItem.DisplayItem displayItem : underlyings) {
                    showDisplayItem(underlyingTable, displayItem);
                }
            }

            // Same as the reverse-convertible block above, for express bonds, with rows from
            // getUnderlyingsExpressBonds.
            if (xmlItemType == XMLItem.GCM_EXPRESS_BOND_DETAIL_TYPE && XmlParsing.hasMultipleUnderlyings(d)) {
                ViewEx.beVisible(holder.underlyingLayout);
                List<XMLDetailItem.DisplayItem> underlyings = XmlParsing.getUnderlyingsExpressBonds(d,
                        ContextEx.string(context, R.string.GCM_Sort_underlying));
                TableLayout underlyingTable = (TableLayout) holder.underlyingLayout
                        .findViewById(R.id.underlyings_table);
                for (XMLDetailItem.DisplayItem displayItem : underlyings) {
                    showDisplayItem(underlyingTable, displayItem);
                }
            }

            // Product descriptions are shown as HTML, and for other types both views are hidden
            // here. The company profile step further down may show these views again, so that step
            // must stay after this one.
            if (d.isProductType()) {
                setHTMLDisplayItem(d.getProductDescription(), holder.descriptionLabel, holder.descriptionText);
            } else {
                holder.descriptionLabel.setVisibility(View.GONE);
                holder.descriptionText.setVisibility(View.GONE);
            }

            // Only the three premium deposit types and the golden deposit show a yield
            // calculation; in the other branch the views are null-checked because other layouts
            // may lack them.
            if (xmlItemType == XMLItem.GCM_PREMIUM_DEPOSIT_FX_DETAIL_TYPE
                    || xmlItemType == XMLItem.GCM_PREMIUM_DEPOSIT_EQUITY_DETAIL_TYPE
                    || xmlItemType == XMLItem.GCM_PREMIUM_DEPOSIT_OTHER_DETAIL_TYPE
                    || xmlItemType == XMLItem.GCM_GOLDEN_DEPOSIT_DETAIL_TYPE) {
                setHTMLDisplayItem(d.getYieldCalculation(), holder.yieldCalculationLabel,
                        holder.yieldCalculationText);
            } else {
                if (holder.yieldCalculationLabel != null)
                    holder.yieldCalculationLabel.setVisibility(View.GONE);
                if (holder.yieldCalculationText != null)
                    holder.yieldCalculationText.setVisibility(View.GONE);
            }

            // Each setHTMLDisplayItem call hides both of its views when the item has no name or no
            // value, so sections without data disappear.
            setHTMLDisplayItem(d.getAdvantages(), holder.advantagesLabel, holder.advantagesText);
            setHTMLDisplayItem(d.getDisadvantages(), holder.disadvantagesLabel, holder.disadvantagesText);
            setHTMLDisplayItem(d.getPaymentNotes(), holder.paymentnotesLabel, holder.paymentnotesText);
            setHTMLDisplayItem(d.getSettlement(), holder.settlementLabel, holder.settlementText);
            setHTMLDisplayItem(d.getSecondaryMarket(), holder.secondarymarketLabel, holder.secondarymarketText);
            setHTMLDisplayItem(d.getLegalNote(), holder.legalnoteLabel, holder.legalnoteText);

            // a legal note replaces advantages and disadvantages
            if (!holder.legalnoteText.getText().equals("")) {
                holder.advantagesLabel.setVisibility(View.GONE);
                holder.advantagesText.setVisibility(View.GONE);
                holder.disadvantagesLabel.setVisibility(View.GONE);
                holder.disadvantagesText.setVisibility(View.GONE);
            }

            // The investment policy follows the same rule, while the fund disclaimer views are
            // hidden on every bind.
            setHTMLDisplayItem(d.getInvestmentPolicy(), holder.fundInvestmentPolicyLabel,
                    holder.fundInvestmentPolicyText);
            if (holder.fundDisclaimerTitle != null)
                holder.fundDisclaimerTitle.setVisibility(View.GONE);
            if (holder.fundDisclaimerText != null)
                holder.fundDisclaimerText.setVisibility(View.GONE);

            // Tops and flops get the fixed labels "Tops" and "Flops", a divider colour and a click
            // listener that opens the constituent's detail. A null or empty list hides both label
            // and list when the layout has them.
            ArrayList<XMLDetailItem.ListItem> tops = d.getIndexTops();
            if (tops != null && tops.size() > 0) {
                holder.topLabel.setText("Tops");
                holder.topLabel.setTextColor(getResources().getColor(R.color.white));
                TopFlopListAdapter ad = new TopFlopListAdapter(getContext(), R.layout.topflop_listitem, tops);
                holder.topList.setAdapter(ad);
                holder.topList.setCacheColorHint(Color.TRANSPARENT);
                holder.topList.setDivider(new ColorDrawable(getActivity().getResources().getColor(
                        R.color.egMidBlue)));
                holder.topList.setDividerHeight(1);
                // The listener keeps its own reference to the same list, so a clicked position
                // maps to the entry the adapter shows there.
                holder.topList.setOnItemClickListener(new TopFlopClickListener(tops));
            } else {
                if (holder.topLabel != null) {
                    holder.topLabel.setVisibility(View.GONE);
                    holder.topList.setVisibility(View.GONE);
                }
            }
            ArrayList<XMLDetailItem.ListItem> flops = d.getIndexFlops();
            if (flops != null && flops.size() > 0) {
                holder.flopLabel.setText("Flops");
                holder.flopLabel.setTextColor(getResources().getColor(R.color.white));
                TopFlopListAdapter ad = new TopFlopListAdapter(getContext(), R.layout.topflop_listitem, flops);
                holder.flopList.setAdapter(ad);
                holder.flopList.setCacheColorHint(Color.TRANSPARENT);
                holder.flopList.setDivider(new ColorDrawable(getActivity().getResources().getColor(
                        R.color.egMidBlue)));
                holder.flopList.setDividerHeight(1);
                holder.flopList.setOnItemClickListener(new TopFlopClickListener(flops));
            } else {
                if (holder.flopLabel != null) {
                    holder.flopLabel.setVisibility(View.GONE);
                    holder.flopList.setVisibility(View.GONE);
                }
            }

            // The performance list title is the resource text plus the item's formatted
            // date_reporting. The list gets a fixed height of one price_height per entry plus 30
            // px, for example 4 entries at 48 px give 4 * 48 + 30 = 222 px, and both the list and
            // the row are asked to lay out again.
            ArrayList<XMLDetailItem.ListItem> fundPerf1 = d.getFundPerformance1();
            if (fundPerf1 != null && fundPerf1.size() > 0) {
                String perf1Name = EBUtils.getStringFromResource(R.string.GCM_Fund_Performance) + " - "
                        + d.getFormattedValue("date_reporting");
                holder.fundPerf1Label.setText(perf1Name);
                holder.fundPerf1Label.setTextColor(getResources().getColor(R.color.white));
                FundPerf1ListAdapter fp1d = new FundPerf1ListAdapter(getContext(), R.layout.fundperf1_listitem,
                        fundPerf1);
                holder.fundPerf1List.setAdapter(fp1d);
                holder.fundPerf1List.setCacheColorHint(Color.TRANSPARENT);
                holder.fundPerf1List.setDivider(new ColorDrawable(getActivity().getResources().getColor(
                        R.color.egMidBlue)));
                holder.fundPerf1List.setDividerHeight(1);

                ViewGroup.LayoutParams p = holder.fundPerf1List.getLayoutParams();
                float listHeight = getResources().getDimension(R.dimen.price_height);
                int h = fundPerf1.size() * Math.round(listHeight) + 30;
                p.height = h;
                holder.fundPerf1List.setLayoutParams(p);

                holder.fundPerf1List.requestLayout();
                row.requestLayout();
            } else {
                if (holder.fundPerf1Label != null) {
                    holder.fundPerf1Label.setVisibility(View.GONE);
                    holder.fundPerf1List.setVisibility(View.GONE);
                }
            }

            // Same handling as the first performance list, with the annual-performance title and
            // FundPerf2ListAdapter.
            ArrayList<XMLDetailItem.ListItem> fundPerf2 = d.getFundPerformance2();
            if (fundPerf2 != null && fundPerf2.size() > 0) {
                String perf2Name = EBUtils.getStringFromResource(R.string.GCM_Fund_Annual_Performance) + " - "
                        + d.getFormattedValue("date_reporting");
                holder.fundPerf2Label.setText(perf2Name);
                holder.fundPerf2Label.setTextColor(getResources().getColor(R.color.white));
                FundPerf2ListAdapter fp2d = new FundPerf2ListAdapter(getContext(), R.layout.fundperf1_listitem,
                        fundPerf2);
                holder.fundPerf2List.setAdapter(fp2d);
                holder.fundPerf2List.setCacheColorHint(Color.TRANSPARENT);
                holder.fundPerf2List.setDivider(new ColorDrawable(getActivity().getResources().getColor(
                        R.color.egMidBlue)));
                holder.fundPerf2List.setDividerHeight(1);

                ViewGroup.LayoutParams p = holder.fundPerf2List.getLayoutParams();
                float listHeight = getResources().getDimension(R.dimen.price_height);
                int h = fundPerf2.size() * Math.round(listHeight) + 30;
                p.height = h;
                holder.fundPerf2List.setLayoutParams(p);

                holder.fundPerf2List.requestLayout();
                row.requestLayout();
            } else {
                if (holder.fundPerf2Label != null) {
                    holder.fundPerf2Label.setVisibility(View.GONE);
                    holder.fundPerf2List.setVisibility(View.GONE);
                }
            }

            // The third fund performance list is hidden on every bind whenever the layout contains
            // it.
            if (holder.fundPerf3Label != null) {
                holder.fundPerf3Label.setVisibility(View.GONE);
                holder.fundPerf3List.setVisibility(View.GONE);
            }

            // Top holdings need at least two entries. The label's suffix is the link value of the
            // second entry, and the height counts every entry, including the first.
            ArrayList<XMLDetailItem.ListItem> fundTopItems = d.getFundTopItems();
            if (fundTopItems != null && fundTopItems.size() > 1) {
                String fd = fundTopItems.get(1).link;
                String topItemsName = EBUtils.getStringFromResource(R.string.GCM_FUND_Top_Holdings) + " - " + fd;
                holder.fundTopItemsLabel.setText(topItemsName);
                holder.fundTopItemsLabel.setTextColor(getResources().getColor(R.color.white));
                FundTopItemsListAdapter fp3d = new FundTopItemsListAdapter(getContext(),
                        R.layout.fundtopitems_listitem, fundTopItems);
                holder.fundTopItemsList.setAdapter(fp3d);
                holder.fundTopItemsList.setCacheColorHint(Color.TRANSPARENT);
                holder.fundTopItemsList.setDivider(new ColorDrawable(getActivity().getResources().getColor(
                        R.color.egMidBlue)));
                holder.fundTopItemsList.setDividerHeight(1);

                ViewGroup.LayoutParams p = holder.fundTopItemsList.getLayoutParams();
                float listHeight = getResources().getDimension(R.dimen.price_height);
                int h = fundTopItems.size() * Math.round(listHeight) + 30;
                p.height = h;
                holder.fundTopItemsList.setLayoutParams(p);

                holder.fundTopItemsList.requestLayout();
                row.requestLayout();
            } else {
                if (holder.fundTopItemsLabel != null) {
                    holder.fundTopItemsLabel.setVisibility(View.GONE);
                    holder.fundTopItemsList.setVisibility(View.GONE);
                }
            }

            // Related research rows are sized with researchoverview_list_item_height instead of
            // price_height, and a tap opens the research detail.
            ArrayList<XMLDetailItem.ListItem> relatedResearch = d.getRelatedResearch();
            if (relatedResearch != null && relatedResearch.size() > 0) {
                holder.relatedResearchLabel.setText(EBUtils.getStringFromResource(R.string.GCM_Related_Research));
                holder.relatedResearchLabel.setTextColor(getResources().getColor(R.color.white));
                RelatedResearchListAdapter ad = new RelatedResearchListAdapter(getContext(),
                        R.layout.research_overviewlistitem, relatedResearch);
                holder.relatedResearchList.setAdapter(ad);
                holder.relatedResearchList.setCacheColorHint(Color.TRANSPARENT);
                holder.relatedResearchList.setDivider(new ColorDrawable(getActivity().getResources().getColor(
                        R.color.egMidBlue)));
                holder.relatedResearchList.setDividerHeight(1);
                holder.relatedResearchList.setOnItemClickListener(new RelatedResearchClickListener(relatedResearch));

                ViewGroup.LayoutParams p = holder.relatedResearchList.getLayoutParams();
                float listHeight = getResources().getDimension(R.dimen.researchoverview_list_item_height);
                int h = relatedResearch.size() * Math.round(listHeight) + 30;
                p.height = h;
                holder.relatedResearchList.setLayoutParams(p);

                holder.relatedResearchList.requestLayout();
                row.requestLayout();
            } else {
                if (holder.relatedResearchLabel != null) {
                    holder.relatedResearchLabel.setVisibility(View.GONE);
                    holder.relatedResearchList.setVisibility(View.GONE);
                }
            }

            // On builds other than CZ, a company profile reuses the description views with its own
            // title. Otherwise the description views are hidden only if they hold no text, which
            // keeps a product description set above.
            ArrayList<XMLDetailItem.ListItem> companyProfile = d.getCompanyProfile();
            if (companyProfile != null && companyProfile.size() > 0 && !EBUtils.isBuildVersionCZ()) {
                holder.descriptionLabel.setVisibility(View.VISIBLE);
                holder.descriptionText.setVisibility(View.VISIBLE);
                holder.descriptionLabel.setText(EBUtils.getStringFromResource(R.string.GCM_Company_Profile));
                holder.descriptionLabel.setTextColor(getResources().getColor(R.color.white));
                // Only the first profile entry is used; its field1 is rendered from HTML in black.
                holder.descriptionText.setText(Html.fromHtml(companyProfile.get(0).field1));
                holder.descriptionText.setTextColor(Color.BLACK);

                row.requestLayout();
            } else {
                if (holder.descriptionLabel != null && holder.descriptionText.getText().length() < 1) {
                    holder.descriptionLabel.setVisibility(View.GONE);
                    holder.descriptionText.setVisibility(View.GONE);
                }
            }

            // Related products and related futures/options share RelatedProductListAdapter and
            // RelatedProductsClickListener, and their heights use price_list_item_height per entry
            // plus 30 px.
            ArrayList<XMLDetailItem.ListItem> relatedProd = d.getRelatedProducts();
            if (relatedProd != null && relatedProd.size() > 0) {
                holder.relatedProductsLabel.setText(EBUtils.getStringFromResource(R.string.GCM_Related_Products));
                holder.relatedProductsLabel.setTextColor(getResources().getColor(R.color.white));
                RelatedProductListAdapter ad = new RelatedProductListAdapter(getContext(),
                        R.layout.plain_listitem, relatedProd);
                holder.relatedProductsList.setAdapter(ad);
                holder.relatedProductsList.setCacheColorHint(Color.TRANSPARENT);
                holder.relatedProductsList.setDivider(new ColorDrawable(getActivity().getResources().getColor(
                        R.color.egMidBlue)));
                holder.relatedProductsList.setDividerHeight(1);
                holder.relatedProductsList.setOnItemClickListener(new RelatedProductsClickListener(relatedProd));

                ViewGroup.LayoutParams p = holder.relatedProductsList.getLayoutParams();
                float listHeight = getResources().getDimension(R.dimen.price_list_item_height);
                int h = relatedProd.size() * Math.round(listHeight) + 30;
                p.height = h;
                holder.relatedProductsList.setLayoutParams(p);

                holder.relatedProductsList.requestLayout();
                row.requestLayout();
            } else {
                if (holder.relatedProductsLabel != null) {
                    holder.relatedProductsLabel.setVisibility(View.GONE);
                    holder.relatedProductsList.setVisibility(View.GONE);
                }
            }

            ArrayList<XMLDetailItem.ListItem> relatedFutures = d.getRelatedFuturesOptions();
            if (relatedFutures != null && relatedFutures.size() > 0) {
                holder.relatedFuturesLabel.setText(EBUtils
                        .getStringFromResource(R.string.GCM_Related_Futures_Options));
                holder.relatedFuturesLabel.setTextColor(getResources().getColor(R.color.white));
                RelatedProductListAdapter ad = new RelatedProductListAdapter(getContext(),
                        R.layout.plain_listitem, relatedFutures);
                holder.relatedFuturesList.setAdapter(ad);
                holder.relatedFuturesList.setCacheColorHint(Color.TRANSPARENT);
                holder.relatedFuturesList.setDivider(new ColorDrawable(getActivity().getResources().getColor(
                        R.color.egMidBlue)));
                holder.relatedFuturesList.setDividerHeight(1);
                holder.relatedFuturesList.setOnItemClickListener(new RelatedProductsClickListener(relatedFutures));

                ViewGroup.LayoutParams p = holder.relatedFuturesList.getLayoutParams();
                float listHeight = getResources().getDimension(R.dimen.price_list_item_height);
                int h = relatedFutures.size() * Math.round(listHeight) + 30;
                p.height = h;
                holder.relatedFuturesList.setLayoutParams(p);

                holder.relatedFuturesList.requestLayout();
                row.requestLayout();
            } else {
                if (holder.relatedFuturesLabel != null) {
                    holder.relatedFuturesLabel.setVisibility(View.GONE);
                    holder.relatedFuturesList.setVisibility(View.GONE);
                }
            }

            // Related documents are never shown for stock details on the CZ or AT builds; for
            // other types they appear when the list is not empty.
            ArrayList<XMLDetailItem.ListItem> relatedDocs = d.getRelatedDocuments();
            if (EBUtils.isBuildVersionCZ() && xmlItemType == XMLItem.GCM_STOCK_DETAIL_TYPE) {
                if (holder.relatedDocumentsLabel != null)
                    holder.relatedDocumentsLabel.setVisibility(View.GONE);
                if (holder.relatedDocumentsList != null)
                    holder.relatedDocumentsList.setVisibility(View.GONE);
            } else if (EBUtils.isBuildVersionAT() && xmlItemType == XMLItem.GCM_STOCK_DETAIL_TYPE) {
                holder.relatedDocumentsLabel.setVisibility(View.GONE);
                holder.relatedDocumentsList.setVisibility(View.GONE);
            } else if (relatedDocs != null && relatedDocs.size() > 0) {
                holder.relatedDocumentsLabel.setText(EBUtils.getStringFromResource(R.string.GCM_Related_Documents));
                holder.relatedDocumentsLabel.setTextColor(getResources().getColor(R.color.white));
                RelatedDocumentsListAdapter ad = new RelatedDocumentsListAdapter(getContext(),
                        R.layout.plain_listitem, relatedDocs);
                holder.relatedDocumentsList.setAdapter(ad);
                holder.relatedDocumentsList.setCacheColorHint(Color.TRANSPARENT);
                holder.relatedDocumentsList.setDivider(new ColorDrawable(getActivity().getResources().getColor(
                        R.color.egMidBlue)));
                holder.relatedDocumentsList.setDividerHeight(1);
                holder.relatedDocumentsList.setOnItemClickListener(new RelatedDocumentsClickListener(relatedDocs));

                ViewGroup.LayoutParams p = holder.relatedDocumentsList.getLayoutParams();
                float listHeight = getResources().getDimension(R.dimen.price_list_item_height);
                int h = relatedDocs.size() * Math.round(listHeight) + 30;
                p.height = h;
                holder.relatedDocumentsList.setLayoutParams(p);

                holder.relatedDocumentsList.requestLayout();
                row.requestLayout();
            } else {
                if (holder.relatedDocumentsLabel != null)
                    holder.relatedDocumentsLabel.setVisibility(View.GONE);
                if (holder.relatedDocumentsList != null)
                    holder.relatedDocumentsList.setVisibility(View.GONE);
            }

            // Stored for arbitrageLoadFinished, which lays this row out again after it resizes the
            // arbitrage frame.
            currentFragment.currentRow = row;

            // Below API 14 the arbitrage section is hidden completely.
            if (Build.VERSION.SDK_INT < 14) {
                if (holder.arbitrageBar != null)
                    holder.arbitrageBar.setVisibility(View.GONE);
                if (holder.arbitrageFrame != null)
                    holder.arbitrageFrame.setVisibility(View.GONE);
            } else {
                // The arbitrage section is built only for type 2. enclosingFragment is set before
                // the commit so the child fragment can call arbitrageLoadFinished on this
                // fragment. The arbitrageFragment field lets that callback read the child's row
                // count. The frame's tag holds the item its child was made for, so binding the same
                // item again adds no second child, and replace drops a child an earlier bind left.
                if (xmlItemType == XMLItem.GCM_STOCK_DETAIL_TYPE) {
                    if (holder.arbitrageBar != null && holder.arbitrageFrame != null
                            && holder.arbitrageFrame.getTag() != d) {
                        String itemTypes[] = { Integer.toString(2) };
                        Bundle args = new Bundle();
                        // The arbitrage list is fetched from a URL built from the item's
                        // IDNotation.
                        String detailURL = EBUtils.getArbitrageURL(item.getIDNotation());
                        String urls[] = { detailURL };
                        String titles[] = { null };
                        args.putStringArray("urls", urls);
                        args.putStringArray("titles", titles);
                        args.putStringArray("types", itemTypes);
                        // The subtypes come from this fragment's own arguments.
                        args.putStringArray("subtypes", MarketItemDetailFragment.this.itemSubtypes);
                        args.putString("screenTitle", item.getName());
                        args.putString("itemID", "");

                        // Child list of arbitrage prices, shown in single-value mode.
                        ArbitrageItemsListFragment df = new ArbitrageItemsListFragment();
                        df.setArguments(args);
                        df.setActionBarTitle(item.getName());
                        df.setShowSingleValue(true);
                        df.enclosingFragment = currentFragment;

                        arbitrageFragment = df;

                        holder.arbitrageBar.setText(EBUtils.getStringFromResource(R.string.GCM_Arbitrage_items));
                        holder.arbitrageBar.setTextColor(getResources().getColor(R.color.white));

                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.arbitrageframe, df);
                        // commit only schedules the transaction, so the child's list loads later
                        // and reports back through arbitrageLoadFinished, which then sets the
                        // frame height.
                        ft.commit();
                        holder.arbitrageFrame.setTag(d);

                        row.requestLayout();
                    }
                } else {
                    if (holder.arbitrageBar != null)
                        holder.arbitrageBar.setVisibility(View.GONE);
                    if (holder.arbitrageFrame != null)
                        holder.arbitrageFrame.setVisibility(View.GONE);
                }
            }

            // The disclaimer shows only the value text, and the view is hidden when the value is
            // empty.
            setBareDisplayItem(d.getDisclaimer(), null, holder.disclaimer);
            row.requestLayout();
            return row;
        }

        /**
         * Adds one row to the table for a display item whose name and value are both non-empty.
         * Each of the two cells has width 0 and weight 1, so they share the row equally; column 1
         * may stretch and column 0 may shrink.
         */
        private void showDisplayItem(final TableLayout infoTable, XMLDetailItem.DisplayItem di) {
            if (di.name.length() > 0 && di.value.length() > 0) {
                infoTable.setColumnStretchable(1 /* rightCol */, true);
                infoTable.setColumnShrinkable(1 /* rightCol */, false);
                infoTable.setColumnShrinkable(0 /* leftCol */, true);
                infoTable.setColumnStretchable(0 /* leftCol */, false);

                TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                // Leaves a 10 px gap below each row; the label cell gets 20 px margins on both
                // sides and the value cell 20 px on its right.
                tableRowParams.setMargins(0, 0, 0, 10);

                TableRow.LayoutParams tv1 = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                TableRow.LayoutParams tv2 = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

                tv1.setMargins(20, 0, 20, 0);
                tv2.setMargins(0, 0, 20, 0);

                // Rows and cells are built in code with the adapter's context instead of being
                // inflated from a layout.
                TableRow r = new TableRow(context);

                TextView tvn = new TextView(context);
                tvn.setTypeface(EBUtils.getTypeface(2, getContext()));
                tvn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        EBUtils.getTextSize(R.dimen.detail_value_table_label_text_size, getContext()));
                tvn.setSingleLine(false);
                tvn.setMinWidth(100);
                tvn.setTextColor(getResources().getColor(R.color.egDarkBlue));
                // A name of "__SPACER__" gives a blank row with a single space in each cell; any
                // other name gets a trailing colon, so "Currency" shows as "Currency:".
                if (di.name.equals("__SPACER__"))
                    tvn.setText(" ");
                else
                    tvn.setText(di.name + ":");
                r.addView(tvn, tv1);

                TextView tvv = new TextView(context);
                if (di.name.equals("__SPACER__"))
                    tvv.setText(" ");
                else
                    tvv.setText(di.value);
                tvv.setTypeface(EBUtils.getTypeface(3, getContext()));
                tvv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        EBUtils.getTextSize(R.dimen.detail_value_table_info_text_size, getContext()));
                tvv.setSingleLine(false);
                tvv.setMinWidth(100);
                tvv.setTextColor(getResources().getColor(R.color.egDarkBlue));
                r.addView(tvv, tv2);

                infoTable.addView(r, tableRowParams);
            }
        }

        /**
         * Hides both views when the name or value is missing; otherwise it styles the name as a
         * white bar title and turns the value into plain text with blank lines between parts.
         */
        private void setDisplayItem(XMLDetailItem.DisplayItem di, TextView nameTextView, TextView valTextView) {
            // A null or empty name or value hides both views; in either branch a null view is
            // simply skipped.
            if (di.name == null || di.name.length() == 0 || di.value == null || di.value.length() == 0) {
                if (nameTextView != null)
                    nameTextView.setVisibility(View.GONE);
                if (valTextView != null)
                    valTextView.setVisibility(View.GONE);
            } else {
                if (nameTextView != null) {
                    nameTextView.setText(di.name);
                    nameTextView.setTypeface(EBUtils.getTypeface(2, getContext()));
                    nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            EBUtils.getTextSize(R.dimen.detail_bar_text_size, getContext()));
                    nameTextView.setTextColor(getResources().getColor(R.color.white));
                }
                if (valTextView != null) {
                    String val = di.value;

                    // fromHtml strips real tags first, so the "</li>" replacement only finds text
                    // that was entity-escaped in the source, such as "&lt;/li&gt;". Each "#"
                    // becomes a blank line, so "a#b" shows "a", an empty line, then "b".
                    val = Html.fromHtml(val).toString().replace("</li>", "\n\n").replace("#", "\n\n");

                    String lineSeparator = System.getProperty("line.separator");
                    // A literal backslash followed by a newline becomes the system line separator.
                    val = val.replace("\\\n", lineSeparator);

                    valTextView.setText(val);
                    valTextView.setTypeface(EBUtils.getTypeface(2, getContext()));
                    valTextView.setTextColor(getResources().getColor(R.color.egDarkBlue));
                    valTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            EBUtils.getTextSize(R.dimen.detail_item_text_size, getContext()));
                }
            }
        }

        /**
         * Like setDisplayItem, but the value stays HTML: list markup and bullet markers are
         * rewritten first, and the result is rendered as a Spanned.
         */
        private void setHTMLDisplayItem(XMLDetailItem.DisplayItem di, TextView nameTextView, TextView valTextView) {
            if (di.name == null || di.name.length() == 0 || di.value == null || di.value.length() == 0) {
                if (nameTextView != null)
                    nameTextView.setVisibility(View.GONE);
                if (valTextView != null)
                    valTextView.setVisibility(View.GONE);
            } else {
                if (nameTextView != null) {
                    nameTextView.setText(di.name);
                    nameTextView.setTypeface(EBUtils.getTypeface(2, getContext()));
                    nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            EBUtils.getTextSize(R.dimen.detail_bar_text_size, getContext()));
                    nameTextView.setTextColor(getResources().getColor(R.color.white));
                }
                if (valTextView != null) {
                    String val = di.value;
                    // turn list markup and bullets into line breaks with "* " markers
                    val = val.replace("<ul>", "");
                    val = val.replace("<li>", "* ");
                    val = val.replace("</ul>", "");
                    val = val.replace("</li>", "<br><br>");
                    val = val.replace("\u2022", "<br><br>* ");
                    val = val.replace("#*", "<br><br>* ");

                    // The rewritten markup is rendered once, so bold text, links and other spans
                    // that fromHtml supports are kept.
                    Spanned sp = Html.fromHtml(val);
                    valTextView.setText(sp);
                    valTextView.setTypeface(EBUtils.getTypeface(2, getContext()));
                    valTextView.setTextColor(getResources().getColor(R.color.egDarkBlue));
                    valTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            EBUtils.getTextSize(R.dimen.detail_item_text_size, getContext()));
                }
            }
        }

        /**
         * Plain-text variant for longer values. Neither view is null-checked here, so callers must
         * pass both.
         */
        private void setMultiLineDisplayItem(XMLDetailItem.DisplayItem di, TextView nameTextView,
                TextView valTextView) {
            if (di.name == null || di.name.length() == 0 || di.value == null || di.value.length() == 0) {
                nameTextView.setVisibility(View.GONE);
                valTextView.setVisibility(View.GONE);
            } else {
                nameTextView.setText(di.name);
                nameTextView.setTypeface(EBUtils.getTypeface(2, getContext()));
                nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        EBUtils.getTextSize(R.dimen.detail_bar_text_size, getContext()));
                String val = di.value;
                // Same conversions as setDisplayItem, plus ". * " becomes a full stop, a blank
                // line and "* ", so "Low fees. * High yield" shows as two paragraphs.
                val = Html.fromHtml(val).toString().replace("</li>", "\n\n").replace("#", "\n\n")
                        .replace(". * ", ".\n\n* ");

                String lineSeparator = System.getProperty("line.separator");
                val = val.replace("\\\n", lineSeparator);

                // Allows up to 50 lines for the value.
                valTextView.setMaxLines(50);
                valTextView.setText(val);
                valTextView.setTypeface(EBUtils.getTypeface(2, getContext()));
                valTextView.setTextColor(getResources().getColor(R.color.egDarkBlue));
                valTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        EBUtils.getTextSize(R.dimen.detail_item_text_size, getContext()));
            }
        }

        /**
         * Checks only the value and never touches nameTextView, which callers may pass as null.
         * valTextView must not be null, because both branches use it.
         */
        private void setBareDisplayItem(XMLDetailItem.DisplayItem di, TextView nameTextView, TextView valTextView) {
            if (di.value == null || di.value.length() == 0) {
                valTextView.setVisibility(View.GONE);
            } else {
                String val = di.value;
                val = Html.fromHtml(val).toString().replace("</li>", "\n\n").replace("#", "\n\n");

                String lineSeparator = System.getProperty("line.separator");
                val = val.replace("\\\n", lineSeparator);

                valTextView.setText(val);
                valTextView.setTypeface(EBUtils.getTypeface(2, getContext()));
                valTextView.setTextColor(getResources().getColor(R.color.egDarkBlue));
                valTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        EBUtils.getTextSize(R.dimen.detail_item_text_size, getContext()));
            }
        }
    }

    /**
     * Views found once when the detail row is inflated, kept as the row's tag and in the
     * fragment's currentViews. A field is null when the chosen layout lacks that view, and some
     * fields are never looked up in getView.
     */
    static class ViewHolder {
        public RelativeLayout headerView;
        public TextView name, price, bid, bidTitle, ask, askTitle, diff, units, currency, isin, timestamp, topLabel,
                flopLabel, source, chartdisclaimer;
        public TextView descriptionLabel, descriptionText, yieldCalculationLabel, yieldCalculationText,
                advantagesLabel, advantagesText, disadvantagesLabel, disadvantagesText, paymentnotesLabel,
                paymentnotesText, settlementLabel, settlementText, secondarymarketLabel, secondarymarketText,
                legalnoteLabel, legalnoteText;
        public TextView relatedDocumentsLabel, relatedProductsLabel, relatedFuturesLabel, relatedResearchLabel;
        public TextView fundInvestmentPolicyLabel, fundInvestmentPolicyText, fundDisclaimerTitle, fundDisclaimerText;
        public TextView fundPerf1Label, fundPerf2Label, fundPerf3Label, fundTopItemsLabel;
        public ImageView trendimage;
        public TableLayout itemTable, productTable, researchTable;
        public TableLayout infoTable;
        public ViewGroup underlyingLayout;
        public TableLayout docTable;
        public ListView topList, flopList, relatedDocumentsList, relatedProductsList, relatedFuturesList,
                relatedResearchList;
        public ListView fundPerf1List, fundPerf2List, fundPerf3List, fundTopItemsList;
        public Button watchlistAddButton, componentsButton;
        public LinearLayout tradeNowButton;
        public ViewPager chartPager;
        public CirclePageIndicator chartPagerIndicator;
        public TextView disclaimer, arbitrageBar;
        public FrameLayout arbitrageFrame;
    }

    /**
     * Called back by the arbitrage child when its list has loaded. It requires the fragment to be
     * attached, a bound row and a child fragment. It then sets the frame height to the child's
     * item count times price_list_item_height plus 30 px, for example 3 items at 56 px give 198
     * px, and lays out the frame and the row again.
     */
    @Override
    public void arbitrageLoadFinished() {
        if (isAdded() && currentViews != null && arbitrageFragment != null) {
            ViewGroup.LayoutParams p = currentViews.arbitrageFrame.getLayoutParams();
            float listHeight = getResources().getDimension(R.dimen.price_list_item_height);
            int h = ((ArbitrageItemsListFragment) arbitrageFragment).getListAdapter().getCount()
                    * Math.round(listHeight) + 30;
            p.height = h;
            currentViews.arbitrageFrame.setLayoutParams(p);
            currentViews.arbitrageFrame.requestLayout();
            currentRow.requestLayout();
        }
    }

    /**
     * Rows for the index tops and flops lists: name, price, and the change in brackets, coloured
     * by its size.
     */
    public class TopFlopListAdapter extends MiniListAdapter {
        public TopFlopListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public TopFlopListAdapter(Context context, int textViewResourceId, List<XMLDetailItem.ListItem> inList) {
            super(context, textViewResourceId, inList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View row;
            // A position past the end of the list yields no row.
            if (position >= list.size())
                row = null;
            else {
                // topflop_listitem is inflated only when there is no view to reuse. No holder is
                // kept, so the three fields are looked up on every bind.
                if (convertView == null) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    row = inflater.inflate(R.layout.topflop_listitem, parent, false);
                } else
                    row = convertView;

                final XMLDetailItem.ListItem d = list.get(position);

                TextView nameField = (TextView) row.findViewById(R.id.name);
                TextView priceField = (TextView) row.findViewById(R.id.price);
                TextView diffField = (TextView) row.findViewById(R.id.pricediff);

                nameField.setText(d.field1);
                nameField.setTypeface(EBUtils.getTypeface(2, getContext()));
                priceField.setText(d.field2);
                priceField.setTypeface(EBUtils.getTypeface(2, getContext()));
                diffField.setText("(" + d.field3 + ")");
                diffField.setTypeface(EBUtils.getTypeface(2, getContext()));

                // The change text is read as a number by dropping "%" and turning a decimal comma
                // into a point. "+1,23%" gives 1.23 (green), "-0,80%" gives -0.8 (red) and
                // "-0,40%" gives -0.4 (dark blue); text that does not parse stays at 0.0 and shows
                // dark blue.
                float diffFloat = 0.0f;
                try {
                    diffFloat = Float.parseFloat(d.field3.replace("%", "").replace(",", "."));
                } catch (Exception e) {

                }

                if (diffFloat > 0.5)
                    diffField.setTextColor(getResources().getColor(R.color.egMidGreen));
                else {
                    if (diffFloat < -0.5)
                        diffField.setTextColor(getResources().getColor(R.color.egMidRed));
                    else
                        diffField.setTextColor(getResources().getColor(R.color.egDarkBlue));
                }
            }
            return row;
        }
    }

    /**
     * Two-column rows for the first fund performance list: the name with HTML removed, and the
     * value as given.
     */
    public class FundPerf1ListAdapter extends MiniListAdapter {
        public FundPerf1ListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public FundPerf1ListAdapter(Context context, int textViewResourceId, List<XMLDetailItem.ListItem> inList) {
            super(context, textViewResourceId, inList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View row;
            if (position >= list.size())
                row = null;
            else {
                XMLDetailItem.ListItem d = list.get(position);

                // A null entry yields no row.
                if (d == null)
                    row = null;
                else {
                    // The holder lookup happens once per inflated row; a recycled row reuses the
                    // holder from its tag.
                    if (convertView == null) {
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        row = inflater.inflate(R.layout.fundperf1_listitem, parent, false);
                        final FundPerf1ItemViewHolder viewHolder = new FundPerf1ItemViewHolder();
                        viewHolder.name = (TextView) row.findViewById(R.id.col1);
                        viewHolder.perf = (TextView) row.findViewById(R.id.col2);
                        row.setTag(viewHolder);
                    } else
                        row = convertView;

                    FundPerf1ItemViewHolder holder = (FundPerf1ItemViewHolder) row.getTag();

                    String name = d.field1;
                    name = Html.fromHtml(name).toString();
                    holder.name.setTypeface(EBUtils.getTypeface(2, getContext()));
                    holder.name.setText(name);

                    String value = d.field2;
                    holder.perf.setTypeface(EBUtils.getTypeface(2, getContext()));
                    holder.perf.setText(value);
                }
            }
            return row;
        }

        public class FundPerf1ItemViewHolder {
            public TextView name;
            public TextView perf;
        }
    }

    /**
     * Same row binding as FundPerf1ListAdapter on the same fundperf1_listitem layout, with its own
     * holder type.
     */
    public class FundPerf2ListAdapter extends MiniListAdapter {
        public FundPerf2ListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public FundPerf2ListAdapter(Context context, int textViewResourceId, List<XMLDetailItem.ListItem> inList) {
            super(context, textViewResourceId, inList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View row;
            if (position >= list.size())
                row = null;
            else {
                XMLDetailItem.ListItem d = list.get(position);

                if (d == null)
                    row = null;
                else {
                    if (convertView == null) {
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        row = inflater.inflate(R.layout.fundperf1_listitem, parent, false);
                        final FundPerf2ItemViewHolder viewHolder = new FundPerf2ItemViewHolder();
                        viewHolder.name = (TextView) row.findViewById(R.id.col1);
                        viewHolder.perf = (TextView) row.findViewById(R.id.col2);
                        row.setTag(viewHolder);
                    } else
                        row = convertView;

                    FundPerf2ItemViewHolder holder = (FundPerf2ItemViewHolder) row.getTag();

                    String name = d.field1;
                    name = Html.fromHtml(name).toString();
                    holder.name.setTypeface(EBUtils.getTypeface(2, getContext()));
                    holder.name.setText(name);

                    String value = d.field2;
                    holder.perf.setTypeface(EBUtils.getTypeface(2, getContext()));
                    holder.perf.setText(value);
                }
            }
            return row;
        }

        public class FundPerf2ItemViewHolder {
            public TextView name;
            public TextView perf;
        }
    }

    /**
     * Three-column rows filled from field1, field2 and field3 on the fundperf3_listitem layout,
     * with no HTML conversion.
     */
    public class FundPerf3ListAdapter extends MiniListAdapter {
        public FundPerf3ListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public FundPerf3ListAdapter(Context context, int textViewResourceId, List<XMLDetailItem.ListItem> inList) {
            super(context, textViewResourceId, inList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View row;
            if (position >= list.size())
                row = null;
            else {
                XMLDetailItem.ListItem d = list.get(position);

                if (d == null)
                    row = null;
                else {
                    if (convertView == null) {
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        row = inflater.inflate(R.layout.fundperf3_listitem, parent, false);
                        final FundPerf3ItemViewHolder viewHolder = new FundPerf3ItemViewHolder();
                        viewHolder.year = (TextView) row.findViewById(R.id.col1);
                        viewHolder.val1 = (TextView) row.findViewById(R.id.col2);
                        viewHolder.val2 = (TextView) row.findViewById(R.id.col3);
                        row.setTag(viewHolder);
                    } else
                        row = convertView;

                    FundPerf3ItemViewHolder holder = (FundPerf3ItemViewHolder) row.getTag();

                    String year = d.field1;
                    holder.year.setTypeface(EBUtils.getTypeface(2, getContext()));
                    holder.year.setText(year);

                    String value1 = d.field2;
                    holder.val1.setTypeface(EBUtils.getTypeface(2, getContext()));
                    holder.val1.setText(value1);

                    String value2 = d.field3;
                    holder.val2.setTypeface(EBUtils.getTypeface(2, getContext()));
                    holder.val2.setText(value2);
                }
            }
            return row;
        }

        public class FundPerf3ItemViewHolder {
            public TextView year;
            public TextView val1;
            public TextView val2;
        }
    }

    /**
     * Three-column rows for top holdings: the name, then field2 and field3 as given.
     */
    public class FundTopItemsListAdapter extends MiniListAdapter {
        public FundTopItemsListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public FundTopItemsListAdapter(Context context, int textViewResourceId, List<XMLDetailItem.ListItem> inList) {
            super(context, textViewResourceId, inList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View row;
            if (position >= list.size())
                row = null;
            else {
                XMLDetailItem.ListItem d = list.get(position);

                if (d == null)
                    row = null;
                else {
                    if (convertView == null) {
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        row = inflater.inflate(R.layout.fundtopitems_listitem, parent, false);
                        final FundTopItemsItemViewHolder viewHolder = new FundTopItemsItemViewHolder();
                        viewHolder.name = (TextView) row.findViewById(R.id.col1);
                        viewHolder.val1 = (TextView) row.findViewById(R.id.col2);
                        viewHolder.val2 = (TextView) row.findViewById(R.id.col3);
                        row.setTag(viewHolder);
                    } else
                        row = convertView;

                    FundTopItemsItemViewHolder holder = (FundTopItemsItemViewHolder) row.getTag();

                    String name = d.field1;
                    holder.name.setTypeface(EBUtils.getTypeface(2, getContext()));
                    holder.name.setText(name);

                    String value1 = d.field2;
                    holder.val1.setTypeface(EBUtils.getTypeface(2, getContext()));
                    holder.val1.setText(value1);

                    String value2 = d.field3;
                    holder.val2.setTypeface(EBUtils.getTypeface(2, getContext()));
                    holder.val2.setText(value2);
                }
            }
            return row;
        }

        public class FundTopItemsItemViewHolder {
            public TextView name;
            public TextView val1;
            public TextView val2;
        }
    }

    /**
     * One-line rows for related products and futures/options: the name with HTML removed and
     * field3 in brackets, for example "Warrants (12)".
     */
    public class RelatedProductListAdapter extends MiniListAdapter {
        public RelatedProductListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public RelatedProductListAdapter(Context context, int textViewResourceId, List<XMLDetailItem.ListItem> inList) {
            super(context, textViewResourceId, inList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View row;
            if (position >= list.size())
                row = null;
            else {
                final XMLDetailItem.ListItem d = list.get(position);

                if (d == null)
                    row = null;
                else {
                    if (convertView == null) {
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        row = inflater.inflate(R.layout.plain_listitem, parent, false);
                    } else
                        row = convertView;

                    String name = d.field1;
                    String count = d.field3;
                    name = Html.fromHtml(name).toString();
                    name += " (" + count + ")";
                    // this is how the item is displayed
                    TextView nameField = (TextView) row.findViewById(R.id.name);
                    nameField.setTypeface(EBUtils.getTypeface(2, getContext()));
                    nameField.setText(name);
                }
            }
            return row;
        }
    }

    /**
     * One-line rows showing the document title with HTML removed.
     */
    public class RelatedDocumentsListAdapter extends MiniListAdapter {
        public RelatedDocumentsListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public RelatedDocumentsListAdapter(Context context, int textViewResourceId,
                List<XMLDetailItem.ListItem> inList) {
            super(context, textViewResourceId, inList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View row;
            if (position >= list.size())
                row = null;
            else {
                final XMLDetailItem.ListItem d = list.get(position);

                if (d == null)
                    row = null;
                else {
                    if (convertView == null) {
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        row = inflater.inflate(R.layout.plain_listitem, parent, false);
                    } else
                        row = convertView;

                    String name = d.field1;
                    name = Html.fromHtml(name).toString();
                    // this is how the item is displayed
                    TextView nameField = (TextView) row.findViewById(R.id.name);
                    nameField.setTypeface(EBUtils.getTypeface(2, getContext()));
                    nameField.setText(name);
                }
            }
            return row;
        }
    }

    /**
     * Research rows with the title, the date text from field3 and a language flag chosen from
     * field2.
     */
    public class RelatedResearchListAdapter extends MiniListAdapter {
        public RelatedResearchListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public RelatedResearchListAdapter(Context context, int textViewResourceId,
                List<XMLDetailItem.ListItem> inList) {
            super(context, textViewResourceId, inList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View row;
            if (position >= list.size())
                row = null;
            else {
                final XMLDetailItem.ListItem d = list.get(position);

                if (d == null)
                    row = null;
                else {
                    if (convertView == null) {
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        row = inflater.inflate(R.layout.research_overviewlistitem, parent, false);
                        final ResearchItemViewHolder viewHolder = new ResearchItemViewHolder();
                        viewHolder.name = (TextView) row.findViewById(R.id.name);
                        viewHolder.author_dateStamp = (TextView) row.findViewById(R.id.author_datestamp);
                        viewHolder.langFlag = (ImageView) row.findViewById(R.id.langimage);
                        row.setTag(viewHolder);
                    } else
                        row = convertView;

                    ResearchItemViewHolder holder = (ResearchItemViewHolder) row.getTag();

                    // The research row layout has a header view that this embedded list hides.
                    row.findViewById(R.id.header).setVisibility(View.GONE);

                    String name = d.field1;
                    name = Html.fromHtml(name).toString();
                    holder.name.setTypeface(EBUtils.getTypeface(2, getContext()));
                    holder.name.setText(name);

                    String dateStamp = d.field3;
                    holder.author_dateStamp.setTypeface(EBUtils.getTypeface(1, getContext()));
                    holder.author_dateStamp.setText(dateStamp);

                    // "de" and "en" map to fixed drawables. Any other code is looked up as a
                    // drawable of the same name; when none exists, getIdentifier returns 0,
                    // getDrawable throws, and the catch clears the image.
                    String lang = d.field2;
                    if (lang.equals("de"))
                        holder.langFlag.setImageDrawable(EBUtils.getDrawableForResource(R.drawable.at));
                    else if (lang.equals("en"))
                        holder.langFlag.setImageDrawable(EBUtils.getDrawableForResource(R.drawable.uk));
                    else {
                        String uri = "@drawable/" + lang;
                        try {
                            int imageResource = getResources().getIdentifier(uri, null, getActivity().getPackageName());
                            Drawable dr = getResources().getDrawable(imageResource);
                            if (dr != null)
                                holder.langFlag.setImageDrawable(dr);
                            else
                                holder.langFlag.setImageDrawable(null);
                        } catch (Exception e) {
                            holder.langFlag.setImageDrawable(null);
                        }
                    }
                }
            }
            return row;
        }

        public class ResearchItemViewHolder {
            public TextView name;
            public TextView author_dateStamp;
            public ImageView langFlag;
        }
    }

    /**
     * Base class for the embedded lists. The items live in its own list field, not in
     * ArrayAdapter's storage, which the two-argument super constructor leaves empty. getCount
     * reads list, so it must be set, through the three-argument constructor, before the adapter is
     * attached; subclasses read list directly in getView.
     */
    public class MiniListAdapter extends ArrayAdapter<XMLDetailItem.ListItem> {
        List<XMLDetailItem.ListItem> list;

        public MiniListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public MiniListAdapter(Context context, int textViewResourceId, List<XMLDetailItem.ListItem> inList) {
            this(context, textViewResourceId);
            list = inList;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }
    }

    /**
     * Opens the detail screen for a top or flop entry: field1 is the name, and link is the
     * IDNotation used for the detail URL.
     */
    public class TopFlopClickListener implements AdapterView.OnItemClickListener {
        private List<XMLDetailItem.ListItem> list;

        public TopFlopClickListener(List<XMLDetailItem.ListItem> l) {
            list = l;
        }

        @Override
        public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
            String name = list.get(position).field1;
            String idNotation = list.get(position).link;

            // One section of type 1 and subtype 1; the new fragment formats prices with precision
            // 2 and at most 4.
            String itemTypes[] = { Integer.toString(1) };
            String itemSubTypes[] = { "1" };
            Bundle args = new Bundle();
            String detailURL = EBUtils.getDetailURL(null, idNotation);
            String urls[] = { detailURL };
            String titles[] = { null };
            args.putStringArray("urls", urls);
            args.putStringArray("titles", titles);
            args.putStringArray("types", itemTypes);
            args.putStringArray("subtypes", itemSubTypes);
            args.putString("screenTitle", name);

            InvestmentActivity activity = (InvestmentActivity) getActivity();
            MarketItemDetailFragment df = new MarketItemDetailFragment();
            df.setArguments(args);
            df.setActionBarTitle(name);
            df.setOverridePrecision(2);
            df.setMaxPrecision(4);
            activity.setDetailContent(R.id.fragment_main_content, df, true);
        }
    }

    /**
     * Opens a related document: field1 is the title, link the address, and field2 the file type
     * code.
     */
    public class RelatedDocumentsClickListener implements AdapterView.OnItemClickListener {
        private List<XMLDetailItem.ListItem> list;

        public RelatedDocumentsClickListener(List<XMLDetailItem.ListItem> l) {
            list = l;
        }

        @Override
        public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
            final XMLDetailItem.ListItem item = list.get(position);
            final String title = item.field1;
            final String pdfURL = item.link;
            // toIntOrNull gives null for a type that is not numeric. Type 14 opens a video web
            // view; 3, any other number and null all open the address as a PDF.
            final Integer fileType = StringsKt.toIntOrNull(item.field2);
            // The IDNotation of the item on screen, the first item of section 0, becomes the
            // prefix of the file name.
            XMLDetailItem d = (XMLDetailItem) adapter.getItem(0, 0);
            String idNumber = d.getIDNotation();

            // Builds a title safe for a file name: NFC normalisation, removal of non-ASCII
            // characters, then of "*", "\", "%", "&", "/" and ",", then spaces to underscores. For
            // example, "Fact sheet, März" becomes "Fact_sheet_Mrz", saved as
            // "<IDNotation>_Fact_sheet_Mrz.pdf".
            String asciiTitle = EncodingUtils.getAsciiString(Normalizer.normalize(title, Normalizer.Form.NFC)
                    .replaceAll("[^\\p{ASCII}]", "").replaceAll("[\\*\\\\%&/,]*", "").replace(" ", "_").getBytes());

            if (fileType == null) {
                String filename = idNumber + "_" + asciiTitle + ".pdf";
                EBUtils.showPDF(getActivity(), pdfURL, filename);
            } else
                switch (fileType) {
                    case 3:
                        String filename = idNumber + "_" + asciiTitle + ".pdf";
                        EBUtils.showPDF(getActivity(), pdfURL, filename);
                        break;
                    case 14:
                        WebViewFragmentKt.openVideoWebViewFragment(pdfURL);
                        break;
                    default:
                        filename = idNumber + "_" + asciiTitle + ".pdf";
                        EBUtils.showPDF(getActivity(), pdfURL, filename);
                }
        }
    }

    /**
     * Opens a price list of products related to the shown item: field1 is the title, field2 the
     * product type code, and link the IDNotation to relate to.
     */
    public class RelatedProductsClickListener implements AdapterView.OnItemClickListener {
        private List<XMLDetailItem.ListItem> list;

        public RelatedProductsClickListener(List<XMLDetailItem.ListItem> l) {
            list = l;
        }

        @Override
        public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
            String title = list.get(position).field1;
            String pType = list.get(position).field2;
            String idString = list.get(position).link;

            String itemTypes[] = null;
            String itemSubTypes[] = null;
            int itemType = -1;
            int itemSubtype = -1;
            boolean isPaging = false;
            // An empty, null or "-" link falls back to the IDNotation of the detail item on
            // screen.
            if (idString == null || idString.equals("-") || idString.length() == 0) {
                XMLDetailItem d = (XMLDetailItem) adapter.getItem(0, 0);
                idString = d.getIDNotation();

            }
            // Maps the type code to a search type and subtype. The checks run in order, so "3" and
            // "9" map to certificate subtypes on every build, while on the AT build every
            // remaining code becomes a structured product with the code itself as subtype; only
            // other builds reach the "4", "7" and bond cases. A code that reaches a parseInt
            // branch must be numeric.
            if (pType.equals("12")) {
                itemType = XMLItem.GCM_WARRANT_SEARCH_ITEM_TYPE;
                itemSubtype = -1;
                isPaging = true;
            } else if (pType.equals("13")) {
                itemType = XMLItem.GCM_INT_CAP_WARRANT_SEARCH_ITEM_TYPE;
                itemSubtype = -1;
                isPaging = true;
            } else if (pType.equals("relatedfutures")) {
                itemType = XMLItem.GCM_FUTURE_SEARCH_ITEM_TYPE;
                itemSubtype = -1;
            } else if (pType.equals("relatedoptions")) {
                itemType = XMLItem.GCM_OPTION_SEARCH_ITEM_TYPE;
                itemSubtype = -1;
            } else if (pType.equals("3")) {
                itemType = XMLItem.GCM_CERTIFICATE_SEARCH_ITEM_TYPE;
                itemSubtype = XMLItem.GCM_BONUS_CERT_SEARCH_SUBTYPE;
            } else if (pType.equals("9")) {
                itemType = XMLItem.GCM_CERTIFICATE_SEARCH_ITEM_TYPE;
                itemSubtype = XMLItem.GCM_TURBO_CERT_SEARCH_SUBTYPE;
            } else if (EBUtils.isBuildVersionAT()) {
                itemType = XMLItem.GCM_STRUCT_PROD_SEARCH_ITEM_TYPE;
                itemSubtype = Integer.parseInt(pType);
                isPaging = true;
            } else if (pType.equals("4")) {
                itemType = XMLItem.GCM_BOND_SEARCH_ITEM_TYPE;
                itemSubtype = XMLItem.GCM_REVERSE_CONVERT_BOND_SEARCH_SUBTYPE;
                isPaging = true;
            } else if (pType.equals("7")) {
                itemType = XMLItem.GCM_CERTIFICATE_SEARCH_ITEM_TYPE;
                itemSubtype = Integer.parseInt(pType);
                isPaging = true;
            } else {
                itemType = XMLItem.GCM_BOND_SEARCH_ITEM_TYPE;
                itemSubtype = Integer.parseInt(pType);
                isPaging = true;
            }

            itemTypes = new String[] { Integer.toString(itemType) };
            if (itemSubtype == -1)
                itemSubTypes = new String[] { Integer.toString(-1) };
            else
                itemSubTypes = new String[] { Integer.toString(itemSubtype) };

            Bundle args = new Bundle();
            // Requests the first page of the list: default block size, offset 0, and the default
            // sort field and direction.
            String itemListURL = EBUtils.getProductSubtypeItemsURL(itemType, itemSubtype, null, idString,
                    EBUtils.getDefaultBlocksize(), 0, EBUtils.getDefaultSortFilter(),
                    EBUtils.getDefaultSortDirection());
            // Readable name of the search type, used only in the log calls.
            String prodTypeName = EBUtils.getSearchTypeTextNameForSearchType(itemType);

            // Subtypes 3 and 7 are logged as related market items; every other subtype is logged
            // as related products, with the subtype passed as text.
            if (itemSubtype == 3)
                Investment.getWADispatcher().logViewOfRelatedMarketItemPage(prodTypeName, 0, idString,
                        EBUtils.buildLoggingURL(itemListURL));
            else if (itemSubtype == 7)
                Investment.getWADispatcher().logViewOfRelatedMarketItemPage(prodTypeName, 0, idString,
                        EBUtils.buildLoggingURL(itemListURL));
            else
                Investment.getWADispatcher().logViewOfRelatedProductsPage(prodTypeName, Integer.toString(itemSubtype),
                        0, idString, EBUtils.buildLoggingURL(itemListURL));
            // One section with an empty title; the screen title is the entry's field1.
            String urls[] = { itemListURL };
            String titles[] = { "" };

            args.putStringArray("urls", urls);
            args.putStringArray("titles", titles);
            args.putStringArray("types", itemTypes);
            args.putStringArray("subtypes", itemSubTypes);
            args.putString("screenTitle", title);

            InvestmentActivity activity = (InvestmentActivity) getActivity();
            PriceItemsListFragment df = new PriceItemsListFragment();
            // The sort options come from the same type and subtype as the list itself.
            df.setSortFilter(EBUtils.getSortItemsForItemType(itemType, itemSubtype));
            df.setArguments(args);
            df.setActionBarTitle(title);
            // Paging is on for warrants, structured products, bonds and the certificate subtype
            // from code "7", and off for futures, options and the "3" and "9" certificates.
            df.setIsPagedView(isPaging);
            activity.setDetailContent(R.id.fragment_main_content, df, true);
        }
    }

    /**
     * Opens the research detail for an entry: field1 is the title, and link is the id used to
     * build the research URL.
     */
    public class RelatedResearchClickListener implements AdapterView.OnItemClickListener {
        private List<XMLDetailItem.ListItem> list;

        public RelatedResearchClickListener(List<XMLDetailItem.ListItem> l) {
            list = l;
        }

        @Override
        public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
            Bundle args = new Bundle();
            String titles[] = { "" };
            String itemTypes[] = { Integer.toString(-1) };

            InvestmentActivity activity = (InvestmentActivity) getActivity();
            String title = list.get(position).field1;
            String idString = list.get(position).link;

            String urlString = EBUtils.getResearchDetailURL(idString);

            String urls[] = { urlString };
            args.putStringArray("urls", urls);
            args.putStringArray("titles", titles);
            args.putStringArray("types", itemTypes);

            ResearchItemDetailFragment researchFragment = new ResearchItemDetailFragment();
            researchFragment.setArguments(args);
            researchFragment.setActionBarTitle(title);
            activity.setDetailContent(R.id.fragment_main_content, researchFragment, true);
            // The action bar title is set directly as well as on the fragment.
            ActionBar ab = activity.getSupportActionBar();
            ab.setTitle(title);
        }
    }

    /**
     * Makes the chart pager wrap around, using the blank first and last pages that getView adds.
     */
    public class CircularViewPagerHandler implements ViewPager.OnPageChangeListener {
        private ViewPager mViewPager;
        private boolean mIsWrapping;
        private int mScrollState;
        private int mCurrentPosition;

        public CircularViewPagerHandler(final ViewPager viewPager) {
            mViewPager = viewPager;
        }

        /**
         * Example with 3 charts and a count of 5: landing on 4, the trailing blank, jumps to 1,
         * the first chart; landing on 0 jumps to 3, the last chart. Neither jump is animated, and
         * any other page is stored in mCurrentPosition.
         */
        @Override
        public void onPageSelected(final int position) {
            Log.d("PAGER", String.format("Check position %d", position));
            if (position == mViewPager.getAdapter().getCount() - 1)
                // Last page
                // Go to first page, without animating scroll
                mViewPager.setCurrentItem(1, false);
            else if (position == 0)
                // First page
                // Go to last page, without animating scroll
                mViewPager.setCurrentItem(mViewPager.getAdapter().getCount() - 2, false);
            else
                mCurrentPosition = position;
            mIsWrapping = false;
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            // Only records the latest scroll state reported by the pager.
            mScrollState = state;
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        }
    }

}
