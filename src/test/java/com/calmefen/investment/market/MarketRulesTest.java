/*
 * Drives the market screens in Robolectric and checks the rules they show: change colours, bid and
 * ask labels, watchlist grouping and detail layouts by item type, section subtypes, sorting and
 * paging, German error pages and map links, and how fund and bond XML is read. Each test steers
 * the activity through helpers it inherits from MarketScreens (click, menu, loaded, detail, back,
 * colour, textColour, title) and through the StandIn static helpers, then asserts on the views or
 * fragments that appear. The steps within a test depend on order: each back() pops one screen so
 * the next click or tap starts from the screen the test expects.
 */
package com.calmefen.investment.market;

import static com.calmefen.investment.StandIn.column;
import static com.calmefen.investment.StandIn.content;
import static com.calmefen.investment.StandIn.idle;
import static com.calmefen.investment.StandIn.position;
import static com.calmefen.investment.StandIn.row;
import static com.calmefen.investment.StandIn.tap;
import static com.calmefen.investment.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calmefen.investment.R;
import com.calmefen.investment.SearchResultsFragment;
import com.calmefen.investment.StandIn;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.xml.XMLDetailItem;
import com.calmefen.investment.xml.XMLItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/** The rules the market jobs rest on: colours, fixing labels, type mappings, grouping, sorting, paging, errors. */
@RunWith(RobolectricTestRunner.class)
public class MarketRulesTest extends MarketScreens {

    @Test
    public void changesAreColouredAgainstTheThresholdAndTopsAndFlopsAgainstHalfAPercent() throws Exception {
        click(R.id.market_button_currencies);
        tap(menu(), 0);
        ListView rates = loaded(PriceItemsListFragment.class).getListView();
        // Each row holds a name, the change text it should show, the expected colour resource and
        // the expected trend drawable. A zero change keeps its plus sign ("+0.00 %") and gets dark
        // blue and the neutral image.
        Object[][] rows = { { "EUR/CHF", "+0.12 %", R.color.egMidGreen, R.drawable.positive_image },
                { "EUR/CZK", "-0.09 %", R.color.egMidRed, R.drawable.negative_image },
                { "EUR/HRK", "+0.00 %", R.color.egDarkBlue, R.drawable.neutral_image } };
        for (Object[] expected : rows) {
            // Rows are found by name, not by index, so the order of the list does not matter.
            View row = row(rates, position(rates, R.id.name, (String) expected[0]));
            assertEquals(expected[1], text(row, R.id.percentdiff));
            assertEquals(colour((Integer) expected[2]), textColour(row, R.id.percentdiff));
            ImageView trend = (ImageView) row.findViewById(R.id.trendimage);
            // getCreatedFromResId tells which drawable resource the row's ImageView was given.
            assertEquals(expected[3], shadowOf(trend.getDrawable()).getCreatedFromResId());
        }
        // Two steps back undo the menu tap and the button click, so the indices button can be
        // clicked next.
        back();
        back();

        click(R.id.market_button_indices);
        tap(loaded(PriceItemsListFragment.class).getListView(), 1);
        View dax = detail();
        assertEquals(colour(R.color.egMidRed), textColour(dax, R.id.pricelabel));
        back();
        // The list is fetched again after back instead of reusing the earlier reference.
        tap(loaded(PriceItemsListFragment.class).getListView(), 0);
        View atx = detail();
        assertEquals(colour(R.color.egMidGreen), textColour(atx, R.id.difflabel));
        ListView tops = (ListView) atx.findViewById(R.id.toplist);
        assertEquals(colour(R.color.egMidGreen), textColour(row(tops, 0), R.id.pricediff));
        // +0.38% is a rise but stays dark blue, so a top under half a percent is not coloured
        // green.
        assertEquals("(+0.38%)", text(row(tops, 2), R.id.pricediff));
        assertEquals(colour(R.color.egDarkBlue), textColour(row(tops, 2), R.id.pricediff));
        ListView flops = (ListView) atx.findViewById(R.id.floplist);
        assertEquals(colour(R.color.egMidRed), textColour(row(flops, 1), R.id.pricediff));
    }

    @Test
    public void fixingListsLabelBidAndAskAsFixingsAndMetalListsSwapTheLabels() throws Exception {
        click(R.id.market_button_currencies);
        tap(menu(), 0);
        View rate = row(loaded(PriceItemsListFragment.class).getListView(), 0);
        // The currency row layout has no bid title view, so findViewById returns null.
        assertEquals(null, rate.findViewById(R.id.bidtitle));
        tap(loaded(PriceItemsListFragment.class).getListView(), 0);
        View pair = detail();
        assertEquals("Bid", text(pair, R.id.bidtitlelabel));
        // The unit line writes the pair as a conversion, for example one unit of the base currency
        // in the quote currency.
        assertEquals("1 EUR = 1.6388 AUD", text(pair, R.id.unitslabel));
        assertEquals(activity.getString(R.string.source_interactive_data), text(pair, R.id.sourcelabel));
        back();
        back();

        // Menu entry 21 opens the list titled as asserted below, where the bid and ask labels
        // trade places.
        tap(menu(), 21);
        assertEquals("Coins and precious metals", title());
        ListView coins = loaded(PriceItemsListFragment.class).getListView();
        // The bid slot carries the ask-fixing label and the ask slot the bid-fixing label, in the
        // list row and in the detail alike.
        assertEquals("Ask Fixing", text(row(coins, 0), R.id.bidtitle));
        assertEquals("Bid Fixing", text(row(coins, 0), R.id.asktitle));
        assertEquals("1.61", text(row(coins, 0), R.id.bid));
        tap(coins, 0);
        View coin = detail();
        assertEquals("Ask Fixing", text(coin, R.id.bidtitlelabel));
        assertEquals("Bid Fixing", text(coin, R.id.asktitlelabel));
        assertEquals(activity.getString(R.string.source_eg_data), text(coin, R.id.sourcelabel));
        back();
        back();

        // Menu entry 20 also labels its prices as fixings but keeps each in its own slot.
        tap(menu(), 20);
        tap(loaded(PriceItemsListFragment.class).getListView(), 0);
        View banknote = detail();
        assertEquals("Bid Fixing", text(banknote, R.id.bidtitlelabel));
        assertEquals("Ask Fixing", text(banknote, R.id.asktitlelabel));
    }

    /** Every kind of instrument in the data, saved to the watchlist with its detail code, groups and opens. */
    @Test
    public void everyKindOfInstrumentGroupsInTheWatchlistAndOpensItsDetailByType() throws Exception {
        // Columns: detail code, item type as an integer, expected name, and the expected label of
        // the first info table cell. Null means the detail shows an empty table.
        String[][] kinds = { { "1001", "1", "ATX", "Security type:" },
                { "2001", "2", "Erste Group Bank AG", "Security type:" }, { "90013", "3", "EUR/JPY", "Security type:" },
                { "3001", "4", "Gold", "Security type:" }, { "3101", "5", "Brent Crude Future Jul 2024", "Security type:" },
                { "5001", "6", "Erste Group Bank 3.50% Senior 2024-2028", "Type of bond:" },
                { "5003", "7", "Erste Group ATX Linked Bond 2024-2030", "Type of bond:" },
                { "6001", "8", "Erste Bonus Certificate ATX 2026", "Issuer:" },
                { "6006", "9", "Erste Reverse Convertible Verbund 2025", "Issuer:" },
                { "6002", "10", "Erste Discount Certificate Erste Group 2025", "Issuer:" },
                { "6004", "11", "Erste ATX Index Certificate 2019-2024", "Issuer:" },
                { "7001", "14", "Erste Call Warrant Erste Group 45 2024", "Issuer:" },
                { "8102", "15", "Euribor 3M", "Security type:" }, { "6003", "16", "Erste Turbo Long DAX 17000", "Issuer:" },
                { "4001", "17", "ERSTE STOCK GLOBAL EUR R01 A", "Issuer:" }, { "3201", "20", "ATX Call 3600 Jun 2024", "Currency:" },
                { "7201", "21", "Erste Interest Cap Warrant 3M EURIBOR 3.50% 2027", "Product type:" },
                { "7101", "22", "Erste Alternative Strategy Note", null },
                { "6007", "27", "Erste Factor Long 5x ATX", "Issuer:" }, { "6005", "28", "Erste Express Bond OMV 2024-2029", "Issuer:" } };
        for (String[] kind : kinds) {
            // Entries go into the watchlist before it is opened, so its first load already
            // contains every kind.
            WatchlistController.addItem(new XMLItem(kind[0], Integer.parseInt(kind[1]), false, false));
        }
        click(R.id.market_button_watchlist);
        ListView list = loaded(WatchListFragment.class).getListView();
        List<String> headings = new ArrayList<String>();
        for (String heading : headings(list)) {
            // Headings begin with a count and a space; the regex strips it, so "3 Certificates"
            // becomes "Certificates".
            headings.add(heading.replaceFirst("^\\d+ ", ""));
        }
        // one-item groups (indices, stocks, currencies, rates, caps, unmapped fund and alternative types) merge into Other
        assertEquals(Arrays.asList("Erste Group Bonds", "Structured Products", "Certificates", "Leverage Products",
                "Commodities, Futures & Options", "Other"), headings);

        // Positions are looked up in this name column, which is collected once. Each back()
        // returns to the same watchlist, so the positions still hold.
        List<String> names = column(list, R.id.name);
        for (String[] kind : kinds) {
            tap(loaded(WatchListFragment.class).getListView(), names.indexOf(kind[2]));
            View detail = detail();
            assertEquals(kind[2], text(detail, R.id.namelabel));
            TableLayout table = (TableLayout) detail.findViewById(R.id.infotable);
            // The detail code is the assertion message, so a failure names the entry. An empty
            // info table maps to null and matches the one entry without a label.
            assertEquals(kind[0], kind[3], table.getChildCount() == 0 ? null
                    : ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(0)).getText().toString());
            // The rate shows "%" as its currency, and its change both in percent and in basis
            // points.
            if (kind[0].equals("8102")) {
                assertEquals("%", text(detail, R.id.currencylabel));
                assertEquals("-0.10 %  (-0.4 Bp)", text(detail, R.id.difflabel));
            } else if (kind[0].equals("4001")) {
                // The fund detail adds performance and top-holdings sections. The holdings list
                // starts with a header row ("Security") before the holdings.
                assertEquals("+0.52 %  (1.6050)", text(detail, R.id.difflabel));
                assertEquals("Performance - 2024-04-30", text(detail, R.id.fundperf1bar));
                assertEquals("Annual Performance - 2024-04-30", text(detail, R.id.fundperf2bar));
                assertEquals("Top Holdings - 2024-03-31", text(detail, R.id.fundtopitemsbar));
                ListView holdings = (ListView) detail.findViewById(R.id.fundtopitemslist);
                assertEquals(Arrays.asList("Security", "Microsoft Corp.", "Apple Inc.", "SAP SE"), column(holdings, R.id.col1));
            }
            back();
        }
    }

    /** A loaded watchlist item takes the search type of its stored entry, whatever type it was loaded with. */
    @Test
    public void aLoadedWatchlistItemTakesTheSearchTypeOfItsStoredEntry() {
        // The stored entry uses the stock detail type, while the loaded item below is built with
        // type 1.
        WatchlistController.addItem(new XMLItem("2001", XMLItem.GCM_STOCK_DETAIL_TYPE, false, false));
        XMLItem loaded = new XMLItem("2001", 1);
        List<XMLItem> ordered = new ArrayList<XMLItem>();
        WatchlistController.augmentWithItemTypes(new WatchListFragment(), Arrays.asList(loaded), ordered);
        // The ordered list receives the same instance, and the next check shows its type was
        // rewritten in place to the stored entry's search type.
        assertEquals(Arrays.asList(loaded), ordered);
        assertEquals(XMLItem.GCM_STOCK_SEARCH_ITEM_TYPE, loaded.itemType());
    }

    @Test
    public void aRowOfAListWithSectionsOpensItsDetailWithTheSubtypeOfItsSection() throws Exception {
        Bundle args = new Bundle();
        // Bundle arrays run in parallel: index i of urls, titles, types and subtypes describes
        // section i. The two URLs differ only in the value that matches each section's subtype (3
        // and 4).
        args.putStringArray("urls", new String[] { EBUtils.getExtendedSearchURL("Erste", 10, 3, 20, "0"),
                EBUtils.getExtendedSearchURL("Erste", 10, 4, 20, "0") });
        args.putStringArray("titles", new String[] { "Bonus certificates", "Reverse convertibles" });
        args.putStringArray("types", new String[] { "10", "10" });
        args.putStringArray("subtypes", new String[] { "3", "4" });
        PriceItemsListFragment products = new PriceItemsListFragment();
        products.setArguments(args);
        activity.setDetailContent(R.id.fragment_main_content, products, true);
        ListView list = loaded(PriceItemsListFragment.class).getListView();
        tap(list, position(list, R.id.name, "Erste Reverse Convertible Verbund 2025"));
        assertEquals("Erste Reverse Convertible Verbund 2025", text(detail(), R.id.namelabel));
        // The detail opened from the second section gets only that section's subtype, not both.
        assertEquals(Arrays.asList("4"),
                Arrays.asList(content(activity).getArguments().getStringArray("subtypes")));
    }

    @Test
    public void pricedListsSortByTheChosenFieldAndPageOnScrollUntilAShortPage() throws Exception {
        app.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Discount Certificate"));
        ListView types = loaded(SearchResultsFragment.class).getListView();
        // The search found 22 structured products; tapping that type opens their priced list.
        tap(types, position(types, R.id.name, "Structured products  (22)"));
        final PriceItemsListFragment results = loaded(PriceItemsListFragment.class);
        final ListView list = results.getListView();
        // 21 rows means the header row, which holds the sort spinner, plus the first page of 20;
        // after one scroll, 23 means the header plus all 22 results.
        StandIn.waitFor("the first page", () -> list.getAdapter().getCount() == 21);
        scrollToTheEnd(results);
        StandIn.waitFor("the second page", () -> list.getAdapter().getCount() == 23);
        // These rows span the seam between the first and second page.
        assertEquals(Arrays.asList("Discount Certificate D20", "Discount Certificate D21", "Erste Discount Certificate Erste Group 2025"),
                column(list, R.id.name).subList(19, 22));
        // a reload starts again from the first page, and paging goes on from there
        shadowOf(activity).clickMenuItem(R.id.menu_reload);
        StandIn.waitFor("the reloaded first page", () -> !results.getLoaderManager().hasRunningLoaders());
        assertEquals(21, list.getAdapter().getCount());
        scrollToTheEnd(results);
        StandIn.waitFor("the second page again", () -> list.getAdapter().getCount() == 23);
        scrollToTheEnd(results);
        // The third page comes back empty, and the list's scroll listener is removed, so paging
        // stops. The row count stays at 23.
        StandIn.waitFor("the empty third page", () -> ReflectionHelpers.getField(list, "mOnScrollListener") == null);
        assertEquals(23, list.getAdapter().getCount());

        Spinner sort = (Spinner) row(list, 0).findViewById(R.id.itemlist_sortspinner);
        // Scrolls up at most 20 screens until the header's spinner is shown; the bound keeps a
        // stuck list from looping forever.
        for (int up = 0; up < 20 && !sort.isShown(); up++) {
            list.scrollListBy(-list.getHeight());
            idle();
        }
        // Choosing sort entry 2 orders by maturity. The row count drops back to 21 because a new
        // sort starts from the first page.
        sort.setSelection(2);
        idle();
        StandIn.waitFor("the first page by maturity", () -> list.getAdapter().getCount() == 21
                && text(row(list, 1), R.id.name).equals("Discount Certificate D12"));
        assertEquals("Maturity: 2025-01-25", text(row(list, 1), R.id.extrainfo));
        // The sort button reverses the direction, so row 1 changes from D12 to D07.
        list.findViewById(R.id.sortButton).performClick();
        StandIn.waitFor("the first page by maturity, descending",
                () -> text(row(list, 1), R.id.name).equals("Discount Certificate D07"));
    }

    /**
     * The user scrolls the list a screen at a time until it rests on its last row. Robolectric does not
     * fling, so the list's listener gets the resting state directly.
     */
    private static void scrollToTheEnd(PriceItemsListFragment fragment) {
        ListView list = fragment.getListView();
        // Stops once the last row is visible, or after 20 screens.
        for (int down = 0; down < 20 && list.getLastVisiblePosition() < list.getAdapter().getCount() - 1; down++) {
            list.scrollListBy(list.getHeight());
            idle();
        }
        // Reporting the idle state by hand is what makes the fragment check whether to fetch the
        // next page.
        fragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
    }

    /**
     * The "de" qualifier runs the activity in German, so the map URL and the error asset use the
     * German variants.
     */
    @Test
    @Config(qualifiers = "de")
    public void aGermanMapShowsTheGermanErrorPageIgnoresLinksWithoutAnIdAndAMissingDetailShowsNoData() throws Exception {
        WebView map = (WebView) activity.findViewById(R.id.weathermap_view);
        assertTrue(shadowOf(map).getLastLoadedUrl().contains("Language=de&Region=Europe&Period=1D"));
        WebViewClient client = shadowOf(map).getWebViewClient();
        // A load error makes the client replace the page with the local German error asset.
        client.onReceivedError(map, WebViewClient.ERROR_TIMEOUT, "timeout", "url");
        assertEquals("file:///android_asset/weathermaperror_de.html", shadowOf(map).getLastLoadedUrl());

        // Returning true means the client handles the link instead of the WebView. A link without
        // an ID leaves the main market screen in place.
        assertTrue(client.shouldOverrideUrlLoading(map, "http://localhost:8780/Weathermap?Region=Asia"));
        idle();
        assertEquals(MainMarketFragment.class, content(activity).getClass());

        // A link that carries an ID opens the item's detail fragment.
        assertTrue(client.shouldOverrideUrlLoading(map, "http://localhost:8780/Detail?ID_NOTATION=4711"));
        idle();
        final MarketItemDetailFragment missing = (MarketItemDetailFragment) content(activity);
        // The detail fetch for this ID fails, and a toast shows the network error text.
        StandIn.waitFor("the network error", () -> activity.getString(R.string.network_error)
                .equals(ShadowToast.getTextOfLatestToast()));
        // Idle once more so the list can show its empty view after the error.
        idle();
        TextView empty = (TextView) missing.getListView().getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        // With no data, the list's empty view is shown with the nodata text.
        assertEquals(activity.getString(R.string.nodata), empty.getText().toString());
    }

    /** A young fund's modules lack the periods it has not lived through, and a bond module may leave its type id empty. */
    @Test
    public void aYoungFundShowsThePeriodsItHasAndABondWithoutTypeIdIsAPlainBond() throws Exception {
        // Values are shown with two decimals ("2.5" becomes "2.50"), and each list starts with a
        // PERIOD/PERFORMANCE header. The yearly module takes each label from its name attribute.
        XMLDetailItem fund = detailItem("<MarketItem><Module name=\"t_542\"><perf_ytd>2.5</perf_ytd><perf_6m>4.1</perf_6m>"
                + "<perf_1y>6.2</perf_1y><perf_3y>9.7</perf_3y><perf_5y>21.3</perf_5y><perf_si>30.05</perf_si></Module>"
                + "<Module name=\"t_511\"><perf_2y name=\"2022\">-3.4</perf_2y><perf_1y name=\"2023\">8.8</perf_1y></Module></MarketItem>");
        List<String> perf1 = new ArrayList<String>();
        for (XMLDetailItem.ListItem li : fund.getFundPerformance1()) {
            perf1.add(li.field1 + ": " + li.field2);
        }
        assertEquals(Arrays.asList("PERIOD: PERFORMANCE", "Year to date: 2.50", "6 months: 4.10", "1 year: 6.20", "3 years: 9.70",
                "5 years: 21.30", "Since inception: 30.05"), perf1);
        List<String> perf2 = new ArrayList<String>();
        for (XMLDetailItem.ListItem li : fund.getFundPerformance2()) {
            perf2.add(li.field1 + ": " + li.field2);
        }
        assertEquals(Arrays.asList("PERIOD: PERFORMANCE", "2022: -3.40", "2023: 8.80"), perf2);

        // An empty type-of-bond id still gives type 6, the type the watchlist table above pairs
        // with the "Type of bond:" label.
        XMLDetailItem bond = detailItem("<MarketItem><Module name=\"t_28\"><bon_type-of-bond_id/></Module></MarketItem>");
        assertEquals(6, bond.itemType());
    }

    private static XMLDetailItem detailItem(String xml) throws Exception {
        // The XML string is parsed in memory, and its root element is handed to setNode.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        XMLDetailItem item = new XMLDetailItem();
        item.setNode(doc.getDocumentElement());
        return item;
    }
}
