package com.calmefen.investment.market;

import static com.calmefen.investment.StandIn.column;
import static com.calmefen.investment.StandIn.content;
import static com.calmefen.investment.StandIn.idle;
import static com.calmefen.investment.StandIn.position;
import static com.calmefen.investment.StandIn.row;
import static com.calmefen.investment.StandIn.tap;
import static com.calmefen.investment.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.calmefen.investment.R;
import com.calmefen.investment.SearchResultsFragment;
import com.calmefen.investment.StandIn;
import com.calmefen.investment.VideoWebViewFragment;
import com.calmefen.investment.io.FileIO;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.util.UtilsKt;
import com.calmefen.investment.xml.XMLItem;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The markets and watchlist jobs, from the markets screen after the start gate, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MarketJobsTest extends MarketScreens {

    @Test
    public void theOverviewLoadsTheChosenWeatherMapOpensItsLinksAndTheSixLists() throws Exception {
        // The weather map is a web view, checked through the URLs the app loads into it.
        WebView map = (WebView) activity.findViewById(R.id.weathermap_view);
        // the app asks for the map at the WebView's width, which is 0 under Robolectric (no web engine)
        String size = String.valueOf(map.getWidth());
        // With no choice made yet, the map is requested for Europe over one day, at the width read
        // above.
        assertEquals(EBUtils.getWeathermapURL("Europe", "1D", size, true), shadowOf(map).getLastLoadedUrl());
        // Choosing North America appears in the map URL as the region America.
        click(R.id.region_northamerica);
        Spinner periods = (Spinner) activity.findViewById(R.id.market_weathermap_timespinner);
        // Eight periods are offered; the last, index 7, is requested as YTD.
        assertEquals(8, periods.getCount());
        periods.setSelection(7);
        idle();
        String page = shadowOf(map).getLastLoadedUrl();
        assertEquals(EBUtils.getWeathermapURL("America", "YTD", size, true), page);

        // Fetches the served map page itself and finds its first link that carries an ID_NOTATION,
        // capturing the URL and the bold name after it; the source escapes ampersands as &amp;, so
        // both are unescaped before use.
        Matcher link = Pattern.compile("href=\"([^\"]*ID_NOTATION=[0-9]+)\"[^>]*><b>([^<]*)")
                .matcher(new String(new URL(page).openStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(link.find());
        WebViewClient client = shadowOf(map).getWebViewClient();
        // True means the app takes the link instead of the web view, opening the instrument's
        // detail, whose name must match the link's bold text.
        assertTrue(client.shouldOverrideUrlLoading(map, link.group(1).replace("&amp;", "&")));
        assertEquals(link.group(2).replace("&amp;", "&"), text(detail(), R.id.namelabel));
        back();

        // A failed load, here a host lookup error, makes the client load the bundled error page
        // from the assets.
        client.onReceivedError(map, WebViewClient.ERROR_HOST_LOOKUP, "no connection", page);
        assertEquals("file:///android_asset/weathermaperror.html", shadowOf(map).getLastLoadedUrl());

        // Each market button with the screen it must open: indices and commodities go straight to
        // a price list, fixed income, currencies and money market to a menu of sub-lists, and the
        // watchlist to its own list.
        Object[][] buttons = { { R.id.market_button_indices, PriceItemsListFragment.class },
                { R.id.market_button_commodities, PriceItemsListFragment.class },
                { R.id.market_button_fi, SubListFragment.class }, { R.id.market_button_currencies, SubListFragment.class },
                { R.id.market_button_moneymarket, SubListFragment.class },
                { R.id.market_button_watchlist, WatchListFragment.class } };
        for (Object[] button : buttons) {
            String label = ((Button) activity.findViewById((Integer) button[0])).getText().toString();
            click((Integer) button[0]);
            assertEquals(button[1], content(activity).getClass());
            // The button's own label becomes the title of the screen it opens.
            assertEquals(label, title());
            back();
        }
    }

    @Test
    public void indicesAndStocksShowTheEuropeanCeeAndWorldIndices() throws Exception {
        click(R.id.market_button_indices);
        ListView list = loaded(PriceItemsListFragment.class).getListView();
        // Each heading comes with the position of the first row under it: three European indices
        // fill rows 0 to 2, so the next heading starts at 3.
        assertEquals(Arrays.asList("0 EUROPE", "3 CENTRAL AND EASTERN EUROPE", "6 WORLD"), headings(list));
        assertEquals(Arrays.asList("ATX", "DAX", "EURO STOXX 50", "BUX", "PX", "WIG20", "Dow Jones Industrial",
                "Hang Seng", "Nikkei 225", "S&P 500"), column(list, R.id.name));
        View atx = row(list, 0);
        assertEquals("3,571.42", text(atx, R.id.price));
        assertEquals("+0.85 %", text(atx, R.id.percentdiff));
        // A rise is coloured mid green, while the fall on the second row is mid red.
        assertEquals(colour(R.color.egMidGreen), textColour(atx, R.id.percentdiff));
        assertTrue(text(atx, R.id.timestamp).matches("2024-05-0[23] \\d\\d:\\d5"));
        assertEquals(colour(R.color.egMidRed), textColour(row(list, 1), R.id.percentdiff));
    }

    @Test
    public void commoditiesShowSpotPricesAndFutures() throws Exception {
        click(R.id.market_button_commodities);
        ListView list = loaded(PriceItemsListFragment.class).getListView();
        assertEquals(Arrays.asList("0 SPOT PRICES", "3 FUTURES"), headings(list));
        assertEquals(Arrays.asList("Brent Crude Oil", "Gold", "Silver", "Brent Crude Future Jul 2024",
                "Gold Future Aug 2024"), column(list, R.id.name));
        assertEquals(Arrays.asList("83.67", "2,302.10", "26.62", "83.44", "2,311.90"), column(list, R.id.price));
        assertEquals("-0.66 %", text(row(list, 4), R.id.percentdiff));
    }

    @Test
    public void currenciesOpenFromTheirMenuAsRatesAndFixings() throws Exception {
        click(R.id.market_button_currencies);
        // The currencies menu has 23 rows, with the fixings section starting at row 18, which is
        // tapped below.
        assertEquals(Arrays.asList("0 EUROPE", "6 CEE", "12 WORLD", "18 FIXINGS"), headings(menu()));
        assertEquals(23, menu().getAdapter().getCount());

        // Row 0 opens the euro's rates, 17 pairs quoted against it.
        tap(menu(), 0);
        assertEquals("Euro (EUR)", title());
        ListView rates = loaded(PriceItemsListFragment.class).getListView();
        assertEquals(17, rates.getAdapter().getCount());
        assertEquals("EUR/AUD", text(row(rates, 0), R.id.name));
        assertEquals("1.6388", text(row(rates, 0), R.id.price));
        back();

        tap(menu(), 18);
        assertEquals("Foreign exchange fixing", title());
        ListView fixings = loaded(PriceItemsListFragment.class).getListView();
        View pound = row(fixings, 0);
        assertEquals("British pound (GBP)", text(pound, R.id.name));
        // A fixing row shows a bid and an ask, each with its own label.
        assertEquals("Bid Fixing", text(pound, R.id.bidtitle));
        assertEquals("0.85182", text(pound, R.id.bid));
        assertEquals("Ask Fixing", text(pound, R.id.asktitle));
        assertEquals("0.86038", text(pound, R.id.ask));
    }

    @Test
    public void fixedIncomeListsTheSwapRatesOfACurrencyByTenor() throws Exception {
        click(R.id.market_button_fi);
        assertEquals(Arrays.asList("0 EUROPE", "3 CEE", "7 WORLD"), headings(menu()));
        // Row 0 opens the swap rates of the first European currency, ordered by tenor from one
        // year to ten.
        tap(menu(), 0);
        assertEquals("EUR swap rates", title());
        ListView swaps = loaded(PriceItemsListFragment.class).getListView();
        assertEquals(Arrays.asList("EUR Swap 1Y", "EUR Swap 2Y", "EUR Swap 5Y", "EUR Swap 10Y"), column(swaps, R.id.name));
        assertEquals(Arrays.asList("3.4120", "3.1050", "2.8420", "2.8010"), column(swaps, R.id.price));
    }

    @Test
    public void moneyMarketListsTheRatesOfAReference() throws Exception {
        click(R.id.market_button_moneymarket);
        assertEquals(Arrays.asList("0 EUROPE", "3 CENTRAL AND EASTERN EUROPE", "6 WORLD"), headings(menu()));
        // Row 3 starts the central and eastern European section; its first reference opens as a
        // list of rates under the reference's title.
        tap(menu(), 3);
        assertEquals("Pribor CZK", title());
        ListView rates = loaded(PriceItemsListFragment.class).getListView();
        assertEquals(Arrays.asList("Pribor ON", "Pribor 3M", "Pribor 6M"), column(rates, R.id.name));
        assertEquals(Arrays.asList("5.7000", "5.4100", "5.2500"), column(rates, R.id.price));
        assertEquals("-0.18 %", text(row(rates, 1), R.id.percentdiff));
    }

    @Test
    public void anInstrumentDetailShowsPricesChartsTablesSectionsDocumentsAndTradeNow() throws Exception {
        click(R.id.market_button_indices);
        tap(loaded(PriceItemsListFragment.class).getListView(), 0);
        View atx = detail();
        assertEquals("ATX", text(atx, R.id.namelabel));
        assertEquals("AT0000999982", text(atx, R.id.isinlabel));
        assertEquals("3,571.42", text(atx, R.id.pricelabel));
        assertEquals("EUR", text(atx, R.id.currencylabel));
        assertTrue(text(atx, R.id.difflabel).startsWith("+0.85 %"));
        ViewPager charts = (ViewPager) atx.findViewById(R.id.chartPager);
        // Six chart periods are paged, with the five-year chart shown first.
        assertEquals(6, charts.getAdapter().getCount());
        assertEquals("5 Years", charts.getAdapter().getPageTitle(charts.getCurrentItem()));
        CirclePageIndicator dots = (CirclePageIndicator) atx.findViewById(R.id.chartPagerIndicator);
        // The dot indicator must be bound to this pager; the binding is read from its private
        // mViewPager field.
        assertEquals(charts, ReflectionHelpers.getField(dots, "mViewPager"));
        ListView tops = (ListView) atx.findViewById(R.id.toplist);
        // Besides prices, the index detail lists its top and flop members, related research, and
        // related products grouped by type with their counts.
        assertEquals(Arrays.asList("voestalpine AG", "Erste Group Bank AG", "Andritz AG"), column(tops, R.id.name));
        assertEquals(Arrays.asList("Verbund AG", "OMV AG"), column((ListView) atx.findViewById(R.id.floplist), R.id.name));
        assertEquals("Österreich: Konjunktur im Frühjahr",
                text(row((ListView) atx.findViewById(R.id.relatedresearchlist), 0), R.id.name));
        assertEquals(Arrays.asList("Options (1)", "Bonus certificates (1)", "Factor certificates (1)"),
                column((ListView) atx.findViewById(R.id.relatedproductslist), R.id.name));

        // Row 1 of the top list opens a stock detail with its description and a trade button.
        tap(tops, 1);
        View erste = detail();
        assertEquals("Erste Group is a leading retail bank in Central and Eastern Europe.",
                text(erste, R.id.descriptiontext));
        // Trade now leaves the app, starting a browser view of the URL that tradeNowUrl builds
        // from the stock's ISIN.
        erste.findViewById(R.id.tradeNowButton).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(UtilsKt.tradeNowUrl("AT0000652011"), browser.getDataString());
        // Two backs return from the stock detail and then the index detail to the index list.
        back();
        back();

        // Row 1, the second index, has related documents: a video first and a PDF second.
        tap(loaded(PriceItemsListFragment.class).getListView(), 1);
        ListView documents = (ListView) detail().findViewById(R.id.relateddocslist);
        assertEquals(Arrays.asList("Video: DAX outlook (2024-04-22)", "DAX factsheet (2024-04-30)"),
                column(documents, R.id.name));
        // The video opens in a web view fragment that loads the provider's embed page for the
        // video id.
        tap(documents, 0);
        WebView player = (WebView) ((VideoWebViewFragment) content(activity)).getView().findViewById(R.id.webview);
        assertTrue(shadowOf(player).getLastLoadedUrl().endsWith("Embed?VideoId=wstd0dax24"));
        back();

        // the document's download starts (showing it afterwards is the shell's part: no idling from here on)
        documents = (ListView) detail().findViewById(R.id.relateddocslist);
        // Calls performItemClick directly instead of tap, because tap idles the main looper and
        // would run the steps that follow the download.
        documents.performItemClick(row(documents, 1), 1, 1);
        // The download first shows a progress dialog titled for showing a local PDF.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(activity.getString(R.string.pdf_show_local_progress_title), shadowOf(progress).getTitle());
        // The saved file's name is built from the document's id and title, in FileIO's root
        // directory.
        File pdf = new File(FileIO.getRootFileDirectory(), "1002_DAX_factsheet_(2024-04-30).pdf");
        long end = System.currentTimeMillis() + 20000;
        // Polls with real sleeps until the file holds the PDF trailer %%EOF, so a half-written
        // file is not read too early. ISO-8859-1 maps each byte to one char, so binary content
        // cannot break the search. The poll fails after 20 seconds.
        while (!(pdf.exists() && new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).contains("%%EOF"))) {
            assertTrue("the document was not downloaded", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).contains("(DAX factsheet)"));
    }

    @Test
    public void aStockShowsItsListingsInItsDetailAndBehindItsPlusButton() throws Exception {
        click(R.id.market_button_indices);
        tap(loaded(PriceItemsListFragment.class).getListView(), 0);
        tap((ListView) detail().findViewById(R.id.toplist), 1);
        View erste = detail();
        // The stock detail has a trading venues bar, with a listings list in its frame that fills
        // from a separate load, hence the wait for all four rows.
        assertEquals("Trading Venues", text(erste, R.id.arbitragebar));
        final ListView venues = listIn(erste.findViewById(R.id.arbitrageframe));
        StandIn.waitFor("the listings", () -> venues.getAdapter().getCount() == 4);
        assertEquals(Arrays.asList("Vienna Stock Exchange", "Xetra", "Prague Stock Exchange", "Budapest Stock Exchange"),
                column(venues, R.id.name));
        // Each listing carries its own currency, here CZK on row 2.
        assertEquals("1,091.50", text(row(venues, 2), R.id.price));
        assertEquals("CZK", text(row(venues, 2), R.id.currency));

        // A search intent delivered to the running shell opens the results grouped by type; the
        // stocks row is found by its text, which has two spaces before the count.
        app.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Erste Group"));
        ListView types = loaded(SearchResultsFragment.class).getListView();
        tap(types, position(types, R.id.name, "Stocks  (1)"));
        ListView stocks = loaded(PriceItemsListFragment.class).getListView();
        idle();
        // getChildAt takes the row that is actually laid out, not a fresh view from the adapter,
        // because the plus button opens its panel inside the row on show.
        View stock = stocks.getChildAt(0);
        stock.findViewById(R.id.arbitragebutton).performClick();
        idle();
        final ListView panel = listIn(stock);
        // The panel fills from its own load, so its four listings are awaited; tapping the second
        // opens that listing's detail with its own price.
        StandIn.waitFor("the panel", () -> panel.getAdapter().getCount() == 4);
        assertEquals("Xetra", text(row(panel, 1), R.id.name));
        tap(panel, 1);
        View xetra = detail();
        assertEquals("Erste Group Bank AG", text(xetra, R.id.namelabel));
        assertEquals("43.50", text(xetra, R.id.pricelabel));
    }

    @Test
    public void aStockDetailKeepsOneListingsListThroughRebindsReloadsAndBack() throws Exception {
        click(R.id.market_button_indices);
        tap(loaded(PriceItemsListFragment.class).getListView(), 0);
        tap((ListView) detail().findViewById(R.id.toplist), 1);
        final MarketItemDetailFragment erste = (MarketItemDetailFragment) content(activity);
        StandIn.waitFor("the listings", () -> listIn(detail().findViewById(R.id.arbitrageframe)).getAdapter().getCount() == 4);
        // The one listings fragment held now, compared after each event below.
        Fragment listings = listingsLists().get(0);
        // the list binds its row again, as on a layout pass
        View row = detail();
        // Passing the existing row as convertView rebinds it in place; the listings must stay the
        // same fragment, and the frame must still hold one child, not a second list.
        erste.getListAdapter().getView(0, row, erste.getListView());
        idle();
        assertEquals(Arrays.asList(listings), listingsLists());
        assertEquals(1, ((ViewGroup) row.findViewById(R.id.arbitrageframe)).getChildCount());

        // Reload restarts the detail's loaders. The wait also needs no loader to be running,
        // because the count of 4 already holds before the reload.
        shadowOf(activity).clickMenuItem(R.id.menu_reload);
        StandIn.waitFor("the reloaded listings", () -> !erste.getLoaderManager().hasRunningLoaders()
                && listIn(detail().findViewById(R.id.arbitrageframe)).getAdapter().getCount() == 4);
        assertEquals(1, listingsLists().size());

        // Opening a listing and coming back must still leave exactly one listings list.
        tap(listIn(detail().findViewById(R.id.arbitrageframe)), 1);
        assertEquals("43.50", text(detail(), R.id.pricelabel));
        back();
        StandIn.waitFor("the listings again", () -> listIn(detail().findViewById(R.id.arbitrageframe)).getAdapter().getCount() == 4);
        assertEquals(1, listingsLists().size());
    }

    /** The listings lists the app holds now. */
    private List<Fragment> listingsLists() {
        List<Fragment> lists = new ArrayList<Fragment>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only fragments still added are counted, because the manager's list may also hold
            // fragments that are no longer added.
            if (fragment instanceof ArbitrageItemsListFragment && fragment.isAdded()) {
                lists.add(fragment);
            }
        }
        return lists;
    }

    @Test
    public void aListingsListOnItsOwnResumesAndShowsPricesAfterANoListingsRow() throws Exception {
        // Builds a listings fragment alone, from parallel one-element arrays that give one entry
        // per URL, for the item 2001.
        Bundle args = new Bundle();
        args.putStringArray("urls", new String[] { EBUtils.getArbitrageURL("2001") });
        args.putStringArray("titles", new String[] { null });
        args.putStringArray("types", new String[] { "2" });
        args.putStringArray("subtypes", new String[] { "1" });
        args.putString("itemID", "2001");
        ArbitrageItemsListFragment listings = new ArbitrageItemsListFragment();
        listings.setArguments(args);
        activity.setDetailContent(R.id.fragment_main_content, listings, true);
        final ListView list = loaded(ArbitrageItemsListFragment.class).getListView();
        // Waits on laid-out children rather than the adapter count, because the reuse of rows
        // below is checked on the views themselves.
        StandIn.waitFor("the listings", () -> list.getChildCount() == 4);
        assertEquals("Xetra", text(list.getChildAt(1), R.id.name));

        // a load that found nothing shows the no-listings row; the next load's listings reuse that row
        Loader<List<List<XMLItem>>> loader = listings.getLoaderManager().getLoader(0);
        List<List<XMLItem>> found = new ArrayList<List<XMLItem>>();
        // Copies the first group of listings out of the adapter, so it can be fed back after the
        // empty result, whatever that result does to the adapter's data.
        found.add(new ArrayList<XMLItem>(((ArbitrageItemsListFragment.ArbitrageItemsListAdapter) listings.getListAdapter()).getItem(0)));
        // Delivers an empty result straight to the fragment through its own loader, as a load that
        // found nothing would.
        listings.onLoadFinished(loader, new ArrayList<List<XMLItem>>());
        StandIn.waitFor("the no-listings row", () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals(activity.getString(R.string.GCM_Arbitrage_no_listings), text(row, R.id.name));
        listings.onLoadFinished(loader, found);
        StandIn.waitFor("the listings again", () -> list.getChildCount() == 4);
        // The same row view is reused for the first listing: it must show the venue's name again,
        // and its price and currency must be shown.
        assertEquals(row, list.getChildAt(0));
        assertEquals("Vienna Stock Exchange", text(row, R.id.name));
        assertTrue(row.findViewById(R.id.price).isShown());
        assertTrue(row.findViewById(R.id.currency).isShown());
    }

    @Test
    public void theComponentsOfAnIndexOpenAsAPagedList() throws Exception {
        click(R.id.market_button_indices);
        tap(loaded(PriceItemsListFragment.class).getListView(), 0);
        // The components button on the index detail opens the index's members as a price list
        // under the index's title.
        detail().findViewById(R.id.componentsButton).performClick();
        PriceItemsListFragment components = loaded(PriceItemsListFragment.class);
        assertEquals("ATX", title());
        ListView list = components.getListView();
        assertEquals(Arrays.asList("Andritz AG", "Erste Group Bank AG", "OMV AG", "Verbund AG", "voestalpine AG"),
                column(list, R.id.name));
        // Component rows hide the plus button for listings.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.arbitragebutton).getVisibility());
        // a first page shorter than a block (20) ends the paging
        assertEquals(null, ReflectionHelpers.getField(list, "mOnScrollListener"));
        tap(list, 1);
        assertEquals("43.56", text(detail(), R.id.pricelabel));
    }

    @Test
    public void relatedProductsSortByTheHeaderAndOpenTheirDetail() throws Exception {
        click(R.id.market_button_indices);
        tap(loaded(PriceItemsListFragment.class).getListView(), 0);
        // Row 1 of the related products is the bonus certificates, which open as a list with a
        // sort spinner in its header.
        tap((ListView) detail().findViewById(R.id.relatedproductslist), 1);
        PriceItemsListFragment bonus = loaded(PriceItemsListFragment.class);
        ListView list = bonus.getListView();
        // The spinner sits in the list's header, so it is found through the list.
        Spinner sort = (Spinner) list.findViewById(R.id.itemlist_sortspinner);
        assertEquals(Arrays.asList("Name", "Underlying", "Bonus level", "Barrier", "Maturity"),
                Arrays.asList(sort.getItemAtPosition(0), sort.getItemAtPosition(1), sort.getItemAtPosition(2),
                        sort.getItemAtPosition(3), sort.getItemAtPosition(4)));
        // Sorted by name, the extra info of each row is its ISIN; choosing Barrier, index 3,
        // reloads the list and shows each row's barrier instead.
        assertEquals("ISIN: AT0000A3C4D5", text(row(list, 1), R.id.extrainfo));

        sort.setSelection(3);
        list = loaded(PriceItemsListFragment.class).getListView();
        assertEquals("Barrier: 2,900.0000", text(row(list, 1), R.id.extrainfo));
        Button direction = (Button) list.findViewById(R.id.sortButton);
        // The direction button switches to descending, shown as a down triangle. The request then
        // ends in SortField=barrier&SortDirection=DESC and stays filtered to the index's
        // underlying.
        direction.performClick();
        list = loaded(PriceItemsListFragment.class).getListView();
        assertEquals("\u25BC", direction.getText().toString());
        // The loader's request URLs are read from its private urls field.
        String[] requested = ReflectionHelpers.getField(bonus.getLoaderManager().getLoader(0), "urls");
        assertTrue(requested[0].contains("Underlying=1001") && requested[0].endsWith("SortField=barrier&SortDirection=DESC"));
        assertEquals("Erste Bonus Certificate ATX 2026", text(row(list, 1), R.id.name));

        tap(list, 1);
        View certificate = detail();
        assertEquals("Pays the bonus level if the ATX never touches the barrier.", text(certificate, R.id.descriptiontext));
        assertEquals("Bonus yield in sideways markets.", text(certificate, R.id.advantagestext));
        assertEquals("This is no investment advice.", text(certificate, R.id.disclaimer));
    }

    @Test
    public void addingToTheWatchlistSavesOnceAndStopsAtFifty() throws Exception {
        // Row 1 of commodities is the second spot price, whose id, 3001, shows up in the watchlist
        // URL.
        click(R.id.market_button_commodities);
        tap(loaded(PriceItemsListFragment.class).getListView(), 1);
        Button add = (Button) detail().findViewById(R.id.watchlistAddButton);
        assertTrue(add.isClickable());
        // Adding shows the saved toast, disables the button and dims it to half alpha.
        add.performClick();
        assertEquals(activity.getString(R.string.watchlist_item_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isClickable());
        assertEquals(0.5f, add.getAlpha(), 0f);
        // The watchlist request lists its items as numbered ID_NOTATION parameters.
        assertTrue(WatchlistController.getItemsURL().endsWith("List=WATCHLIST&ID_NOTATION1=3001"));
        back();
        // Reopening the same item keeps the button disabled, since the item is already on the
        // list.
        tap(loaded(PriceItemsListFragment.class).getListView(), 1);
        assertFalse(detail().findViewById(R.id.watchlistAddButton).isClickable());
        back();

        // Adds 49 more ids, "991" up to "9949", so with 3001 the list holds 50.
        for (int i = 1; i < 50; i++) {
            WatchlistController.addItem(new XMLItem("99" + i, 2, false, false));
        }
        // Adding row 2, a third commodity, to the full list gives the full toast; the item is not
        // stored, and the 50th parameter is still the last one added, 9949.
        tap(loaded(PriceItemsListFragment.class).getListView(), 2);
        add = (Button) detail().findViewById(R.id.watchlistAddButton);
        add.performClick();
        assertEquals(activity.getString(R.string.watchlist_full), ShadowToast.getTextOfLatestToast());
        assertFalse(WatchlistController.containsItemWithID("3002"));
        assertTrue(WatchlistController.getItemsURL().endsWith("&ID_NOTATION50=9949"));
    }

    @Test
    public void theWatchlistGroupsItsItemsOpensThemAndDeletesOnLongPress() throws Exception {
        // Six items, each saved with a type, before the watchlist opens, so its first load
        // requests them all.
        String[][] saved = { { "1001", "1" }, { "2002", "2" }, { "3001", "4" }, { "1002", "1" }, { "2001", "2" },
                { "90013", "3" } };
        for (String[] item : saved) {
            WatchlistController.addItem(new XMLItem(item[0], Integer.parseInt(item[1]), false, false));
        }
        click(R.id.market_button_watchlist);
        ListView list = loaded(WatchListFragment.class).getListView();
        // The items come grouped: two stocks at rows 0 and 1, two indices from row 2, and two
        // others from row 4.
        assertEquals(Arrays.asList("0 Stocks", "2 Indices", "4 Other"), headings(list));
        assertEquals(Arrays.asList("Erste Group Bank AG", "OMV AG", "ATX", "DAX", "EUR/JPY", "Gold"),
                column(list, R.id.name));

        tap(list, 3);
        assertEquals("DAX", text(detail(), R.id.namelabel));
        back();

        list = loaded(WatchListFragment.class).getListView();
        // A long-press on the second row, the second stock, offers a menu whose first entry
        // deletes the item.
        list.getChildAt(1).performLongClick();
        idle();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.watchlist_delete_item), menu.getAdapter().getItem(0).toString());
        menu.clickOnItem(0);
        idle();
        assertEquals(activity.getString(R.string.watchlist_item_deleted), ShadowToast.getTextOfLatestToast());
        final ListView reloaded = list;
        // The list reloads after the delete; its adapter count settling at five shows the reload
        // is done.
        StandIn.waitFor("the reloaded watchlist", () -> reloaded.getAdapter().getCount() == 5);
        assertEquals(Arrays.asList("0 Indices", "2 Other"), headings(list));
        assertEquals(Arrays.asList("ATX", "DAX", "Erste Group Bank AG", "EUR/JPY", "Gold"), column(list, R.id.name));
        // The id of the deleted row, 2002, is gone from the controller as well.
        assertFalse(WatchlistController.containsItemWithID("2002"));
    }
}
