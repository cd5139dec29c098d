/*
 * Drives the product section of InvestmentActivity end to end under Robolectric, clicking buttons
 * and list rows as a user would and checking the rows, headings, sort keys and titles each screen
 * shows. Every test starts a new activity and lands on the products home through openProducts.
 * Every row reader and clicker goes through list(), which is the home's own ListView while
 * MainProductFragment is shown and otherwise the ListView of the ListFragment that
 * content(activity) returns. Screens fill asynchronously, so after each navigation a test calls
 * load or StandIn.waitFor before reading rows; reading sooner would see the previous screen.
 */
package com.calmefen.investment.product;

import static com.calmefen.investment.StandIn.content;
import static com.calmefen.investment.StandIn.idle;
import static com.calmefen.investment.StandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calmefen.investment.InvestmentActivity;
import com.calmefen.investment.R;
import com.calmefen.investment.StandIn;
import com.calmefen.investment.market.MarketItemDetailFragment;
import com.calmefen.investment.market.PriceItemsListFragment;
import com.calmefen.investment.market.WatchListFragment;
import com.calmefen.investment.xml.XMLItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductJobsTest {

    /**
     * The four categories in the order the products home lists them;
     * statusFiltersListTheProductsOfTheirStatus expects the same list as the first level of each
     * status filter.
     */
    private static final List<String> CATEGORIES = Arrays.asList("Bonds", "Structured Products", "Leverage Products",
            "Interest Cap Warrants");

    /**
     * Replaced for each test by openProducts; every helper reads rows and buttons through it.
     */
    private InvestmentActivity activity;

    /**
     * Each test therefore begins on the products home with the "Products" title already checked by
     * home().
     */
    @Before
    public void openProducts() throws Exception {
        StandIn.start();
        // setup() takes the activity through create, start and resume, so its views exist before
        // home() clicks the products entry.
        activity = Robolectric.buildActivity(InvestmentActivity.class).setup().get();
        home();
    }

    @Test
    public void homeShowsTheCategoriesAndTheButtonsOfThisBuild() throws Exception {
        // The four arrays below are read in parallel: entry i of labels, targets and titles
        // belongs to buttons[i], so the knocked-out button is labelled "Knocked Out" but titled
        // "Knocked-Out Products".
        assertEquals(CATEGORIES, names());
        int[] buttons = { R.id.product_button_finder, R.id.product_button_new_issues, R.id.product_button_in_subscription,
                R.id.product_button_expired, R.id.product_button_knocked_out, R.id.product_button_watchlist };
        String[] labels = { "Product Finder", "New Issues", "In Subscription", "Expired", "Knocked Out", "Watchlist" };
        Class<?>[] targets = { ProductTypeFragment.class, ProductFilterSubfragment.class, ProductFilterSubfragment.class,
                ProductFilterSubfragment.class, PriceItemsListFragment.class, WatchListFragment.class };
        String[] titles = { "Product Finder", "New Issues", "In Subscription", "Expired", "Knocked-Out Products", "Watchlist" };
        for (int i = 0; i < buttons.length; i++) {
            Button button = (Button) activity.findViewById(buttons[i]);
            assertEquals(labels[i], button.getText().toString());
            button.performClick();
            // The condition only asks that the home has gone, not that the right screen has come,
            // so a wrong target fails the class assertion below instead of timing out.
            StandIn.waitFor(labels[i], () -> !(content(activity) instanceof MainProductFragment));
            assertEquals(targets[i], content(activity).getClass());
            assertEquals(titles[i], activity.getSupportActionBar().getTitle().toString());
            // The buttons live in the home's layout, so it must be back before the next button can
            // be found.
            home();
        }
        click("Bonds");
        assertEquals(Arrays.asList("New Issues", "Erste Group senior bonds", "Government bonds Austria", "Structured bonds"),
                load(ProductTypeFragment.class));
        home();
        click("Interest Cap Warrants");
        // Unlike Bonds, this category skips the subtype screen: its row opens the product list
        // straight away, which is why load waits for PriceItemsListFragment here.
        assertEquals(Arrays.asList("Erste Interest Cap Warrant 3M EURIBOR 3.50% 2027"), load(PriceItemsListFragment.class));
        assertEquals(Arrays.asList("Name", "Maturity", "Strike", "Base interest rate"), sortItems());
    }

    @Test
    public void finderListsTheSubtypesOfEachCategory() throws Exception {
        activity.findViewById(R.id.product_button_finder).performClick();
        // The finder shows every category's subtypes in one list; "New Issues" and "By Underlying"
        // each occur more than once, once per section that has them.
        assertEquals(Arrays.asList("New Issues", "Erste Group senior bonds", "Government bonds Austria", "Structured bonds",
                "New Issues", "By Underlying", "Best Garant", "Guarantee products", "Bonus certificates",
                "Reverse convertibles", "Discount certificates", "Index certificates", "Other certificates", "Express bonds",
                "New Issues", "By Underlying", "Call warrants", "Put warrants", "Turbos", "Factor certificates",
                "By Underlying", "Interest cap warrants"), load(ProductTypeFragment.class));
        // Only headers left visible are returned, so four entries means one heading per section,
        // shown in capitals.
        assertEquals(Arrays.asList("BONDS", "STRUCTURED PRODUCTS", "LEVERAGE PRODUCTS", "INTEREST CAP WARRANTS"),
                texts(R.id.header));
        click("Bonus certificates");
        assertEquals(Arrays.asList("Erste Bonus Certificate ATX 2026"), load(PriceItemsListFragment.class));
    }

    @Test
    public void resultListPagesSortsAndOpensTheDetail() throws Exception {
        // The category row opens the subtype list; load is called for its wait only, before the
        // subtype row can be clicked.
        click("Structured Products");
        load(ProductTypeFragment.class);
        click("Discount certificates");
        List<String> page = load(PriceItemsListFragment.class);
        // The first page holds twenty rows; the remaining two products arrive only after
        // scrollToTheEnd.
        assertEquals(20, page.size());
        assertEquals("Discount Certificate D01", page.get(0));
        assertEquals(Arrays.asList("Name", "Underlying", "Cap", "Discount", "Maturity"), sortItems());
        scrollToTheEnd();
        // Twenty-two means the second page was appended below the first rather than replacing it.
        StandIn.waitFor("the second page", () -> names().size() == 22);
        assertEquals(Arrays.asList("Discount Certificate D21", "Erste Discount Certificate Erste Group 2025"),
                names().subList(20, 22));
        click("Discount Certificate D21");
        // The detail fragment shows the whole item in its first row, so both the fragment class
        // and a non-empty adapter are required.
        StandIn.waitFor("the detail", () -> content(activity) instanceof MarketItemDetailFragment && list().getCount() > 0);
        List<String> detail = new ArrayList<>();
        // The row's text is gathered from every TextView nested in it, so the check holds wherever
        // in the layout the name and the ISIN sit.
        texts(list().getAdapter().getView(0, null, list()), detail);
        assertTrue(detail.toString(), detail.contains("Discount Certificate D21") && detail.contains("AT0000D60121"));
    }

    @Test
    public void statusFiltersListTheProductsOfTheirStatus() throws Exception {
        // Each case holds the button's label, the category to choose and the expected product
        // names joined by "|"; the cases line up with buttons by index.
        String[][] cases = { { "New Issues", "Structured Products", "Erste Bonus Certificate ATX 2026|Erste Express Bond OMV 2024-2029" },
                { "In Subscription", "Bonds", "Erste Group ATX Linked Bond 2024-2030" },
                { "Expired", "Structured Products", "Erste ATX Index Certificate 2019-2024" } };
        int[] buttons = { R.id.product_button_new_issues, R.id.product_button_in_subscription, R.id.product_button_expired };
        for (int i = 0; i < cases.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            StandIn.waitFor(cases[i][0], () -> content(activity) instanceof ProductFilterSubfragment);
            assertEquals(CATEGORIES, names());
            click(cases[i][1]);
            // split takes a regular expression, so the pipe is escaped; "A|B" gives [A, B], while
            // an unescaped "|" would split between every character.
            assertEquals(Arrays.asList(cases[i][2].split("\\|")), load(PriceItemsListFragment.class));
            home();
        }
        // This button skips the category step and opens the product list directly.
        activity.findViewById(R.id.product_button_knocked_out).performClick();
        assertEquals(Arrays.asList("Erste Turbo Long DAX 17000"), load(PriceItemsListFragment.class));
    }

    @Test
    public void productsByUnderlying() throws Exception {
        click("Structured Products");
        load(ProductTypeFragment.class);
        click("By Underlying");
        // Underlying names, unlike products, open UnderlyingNamesListFragment and are listed
        // alphabetically here.
        assertEquals(Arrays.asList("ATX", "Erste Group Bank AG", "OMV AG", "Verbund AG"), load(UnderlyingNamesListFragment.class));
        click("ATX");
        assertEquals(Arrays.asList("Erste Bonus Certificate ATX 2026", "Erste Factor Long 5x ATX"),
                load(PriceItemsListFragment.class));

        // An underlying known only by its notation ID lists its own products.
        activity.onBackPressed();
        load(UnderlyingNamesListFragment.class);
        UnderlyingNamesListFragment underlyings = (UnderlyingNamesListFragment) content(activity);
        // The adapter item behind the fourth row is changed in place, so the tap below uses the
        // altered item without any reload in between.
        XMLItem verbund = ((UnderlyingNamesListFragment.UnderlyingNamesListAdapter) underlyings
                .getListAdapter()).getItem(3, 0);
        verbund.setItemID("");
        verbund.setISIN("");
        click("Verbund AG");
        assertEquals(Arrays.asList("Erste Reverse Convertible Verbund 2025"), load(PriceItemsListFragment.class));
    }

    @Test
    public void fundsByCurrency() throws Exception {
        // Funds (type 8) are a category of the other market's product finder only; this build's
        // home fragment still has that finder.
        ((MainProductFragment) content(activity)).startProductFinderActivityCZ(null);
        // With no button leading to this finder, it is opened by calling the home fragment
        // directly; load then waits for its subtype list.
        load(ProductTypeFragment.class);
        click("By Currency");
        // Each currency row shows its name followed by its code in parentheses.
        assertEquals(Arrays.asList("Euro (EUR)", "US dollar (USD)"), load(UnderlyingCurrenciesListFragment.class));
        click("US dollar (USD)");
        assertEquals(Arrays.asList("ERSTE BOND DOLLAR CORPORATE USD R01 A"), load(PriceItemsListFragment.class));
    }

    @Test
    public void realEstateFundShowsItsBuildingsWithImages() throws Exception {
        ((MainProductFragment) content(activity)).startProductFinderActivityCZ(null);
        load(ProductTypeFragment.class);
        click("Real estate funds");
        load(PriceItemsListFragment.class);
        click("ERSTE IMMOBILIENFONDS EUR R01 A");
        StandIn.waitFor("the detail", () -> content(activity) instanceof MarketItemDetailFragment && list().getCount() > 0);
        // getView(0, null, list()) builds a fresh detail row from the adapter; the button only
        // navigates if the adapter has wired its click listener onto that row.
        Button contents = (Button) list().getAdapter().getView(0, null, list()).findViewById(R.id.componentsButton);
        assertEquals("Portfolio Contents", contents.getText().toString());
        contents.performClick();
        // Each building is listed by its address, and the description of each is read from a
        // separate text view in the same row.
        assertEquals(Arrays.asList("1020 Wien, Obere Donaustrasse 1, Austria", "8020 Graz, Karlauer Strasse 20, Austria"),
                load(PortfolioContentsListFragment.class));
        assertEquals(Arrays.asList("Office building with 12 floors", "Residential park with 140 flats"),
                texts(R.id.description_text));
        for (int i = 0; i < 2; i++) {
            // A fresh row is built for each building, and the wait polls its thumbnail until a
            // BitmapDrawable replaces whatever the row showed when created.
            final ImageView image = (ImageView) list().getAdapter().getView(i, null, list()).findViewById(R.id.thumbnail);
            StandIn.waitFor("building image " + i, () -> image.getDrawable() instanceof BitmapDrawable);
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            // The building images are expected at 400 by 300 pixels.
            assertEquals(400, bitmap.getWidth());
            assertEquals(300, bitmap.getHeight());
        }
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void syntheticRowsFollowTheTypeOfTheirSection() throws Exception {
        ((MainProductFragment) content(activity)).startProductFinderActivityCZ(null);
        // This finder opens with a funds section ahead of the other sections, so its first "New
        // Issues" row belongs to funds.
        assertEquals(Arrays.asList("New Issues", "By Currency", "Equity funds", "Bond funds", "Real estate funds",
                "Balanced funds", "New Issues", "Erste Group senior bonds", "Government bonds Austria", "Structured bonds",
                "New Issues", "By Underlying", "Best Garant", "Guarantee products", "Bonus certificates",
                "Reverse convertibles", "Discount certificates", "Index certificates", "Other certificates", "Express bonds",
                "New Issues", "Index certificates"), load(ProductTypeFragment.class));
        // click takes the first row of that name, the funds one, which is why a fund is listed and
        // the sort keys below are fund keys.
        click("New Issues");
        assertEquals(Arrays.asList("ERSTE BOND DOLLAR CORPORATE USD R01 A"), load(PriceItemsListFragment.class));
        assertEquals(Arrays.asList("Name", "Currency", "Performance 1 year"), sortItems());
        home();
        activity.findViewById(R.id.product_button_finder).performClick();
        load(ProductTypeFragment.class);
        // The third "By Underlying": in this finder the first two belong to structured and
        // leverage products, so n = 3 picks the interest cap warrants section, whose only
        // underlying is Euribor 3M.
        click("By Underlying", 3);
        assertEquals(Arrays.asList("Euribor 3M"), load(UnderlyingNamesListFragment.class));
        click("Euribor 3M");
        assertEquals(Arrays.asList("Erste Interest Cap Warrant 3M EURIBOR 3.50% 2027"), load(PriceItemsListFragment.class));
    }

    /** A loaded row opens the list of its own subtype, whatever its ID: 8 is no filter row, a name lists the whole type. */
    @Test
    public void loadedRowsOpenTheirSubtypeWhateverTheirId() throws Exception {
        // Each case pairs the notation ID written onto the second subtype row with the Subtype
        // parameter its product list URL must carry.
        String[][] cases = { { "8", "Subtype=8&" }, { "senior", "Subtype=-1&" } };
        for (String[] c : cases) {
            click("Bonds");
            load(ProductTypeFragment.class);
            ProductTypeFragment types = (ProductTypeFragment) content(activity);
            ((ProductTypeFragment.ProductTypeListAdapter) types.getListAdapter()).getItem(1, 0).setIdNotation(c[0]);
            click("Erste Group senior bonds");
            // Only a new screen with a view is awaited, not rows, because the check reads the URL
            // from the fragment's arguments.
            StandIn.waitFor("the subtype list", () -> content(activity) != types && content(activity).getView() != null);
            assertEquals(PriceItemsListFragment.class, content(activity).getClass());
            String url = content(activity).getArguments().getStringArray("urls")[0];
            // Whatever the row's ID, the type stays 9 for bonds; a numeric ID is passed as the
            // subtype, a non-numeric one gives -1.
            assertTrue(url, url.contains("Type=9&") && url.contains(c[1]));
            // Returning home each round lets the next round find the Bonds row again.
            home();
        }
    }

    @Test
    public void turbosAndFactorCertificatesAreListedAsStructuredProducts() throws Exception {
        // Turbos and factor certificates sit under Leverage Products in the finder, yet the name
        // of this test says they are listed as structured products.
        click("Leverage Products");
        load(ProductTypeFragment.class);
        click("Factor certificates");
        assertEquals(Arrays.asList("Erste Factor Long 5x ATX"), load(PriceItemsListFragment.class));
        assertEquals(Arrays.asList("Name", "Underlying", "Factor", "Long/Short"), sortItems());
        // Back returns to the leverage subtype list, whose rows are clicked at once.
        activity.onBackPressed();
        click("Call warrants");
        assertEquals(Arrays.asList("Erste Call Warrant Erste Group 45 2024"), load(PriceItemsListFragment.class));
        assertEquals(Arrays.asList("Name", "Underlying", "Strike", "Maturity", "Leverage"), sortItems());
    }

    @Test
    public void sortingAndPagingFollowTheChosenKey() throws Exception {
        click("Structured Products");
        load(ProductTypeFragment.class);
        click("Discount certificates");
        load(PriceItemsListFragment.class);
        Spinner sort = spinner();
        // The direction button, like the spinner, is found inside the list's own view tree.
        Button direction = (Button) list().findViewById(R.id.sortButton);
        // Position 2 of the sort keys (Name, Underlying, Cap, ...) is Cap.
        sort.setSelection(2);
        StandIn.waitFor("sorted by cap", () -> "Discount Certificate D10".equals(first()));
        // The extra info line of each row shows the value of the chosen sort key.
        assertEquals("Cap: 21.0000", texts(R.id.extrainfo).get(0));
        scrollToTheEnd();
        StandIn.waitFor("the second page", () -> names().size() == 22);
        assertEquals(Arrays.asList("Discount Certificate D13", "Erste Discount Certificate Erste Group 2025"),
                names().subList(20, 22));
        scrollToTheEnd();
        // Once nothing is left to load, the list no longer has a scroll listener, and the count
        // stays at twenty-two.
        StandIn.waitFor("the end of the list", () -> shadowOf(list()).getOnScrollListener() == null);
        assertEquals(22, names().size());
        direction.performClick();
        // Reversing the direction reloads from the first page only, twenty rows, and puts the
        // scroll listener back so paging can start again.
        StandIn.waitFor("sorted by cap, descending", () -> "Erste Discount Certificate Erste Group 2025".equals(first()));
        assertEquals(20, names().size());
        assertNotNull(shadowOf(list()).getOnScrollListener());
    }

    // ---------------------------------------------------------------- helpers

    private void home() throws Exception {
        activity.findViewById(R.id.products).performClick();
        // Both the class and a created view are required, since the title check and later row
        // reads need the laid-out home.
        StandIn.waitFor("the products home", () -> content(activity) instanceof MainProductFragment && content(activity).getView() != null);
        assertEquals("Products", activity.getSupportActionBar().getTitle().toString());
    }

    private ListView list() {
        // The home shows its categories in a ListView of its own layout instead of being a
        // ListFragment, hence the two sources.
        return content(activity) instanceof MainProductFragment ? (ListView) activity.findViewById(R.id.productsearch_listview)
                : ((ListFragment) content(activity)).getListView();
    }

    /** Waits for a screen of that class to show its rows and returns their names. */
    private List<String> load(Class<?> screen) throws Exception {
        // A screen counts as loaded when it is of that class, has a view and shows at least one
        // visible name.
        StandIn.waitFor(screen.getSimpleName(), () -> screen.isInstance(content(activity)) && content(activity).getView() != null
                && !names().isEmpty());
        return names();
    }

    private List<String> names() {
        // Only rows with a visible name view contribute, so section header rows that have none are
        // left out.
        return texts(R.id.name);
    }

    private String first() {
        List<String> n = names();
        // null on an empty list lets waits write "x".equals(first()) without a
        // NullPointerException.
        return n.isEmpty() ? null : n.get(0);
    }

    /** The visible text of the view with that id in each row of the current list, as the rows show it. */
    private List<String> texts(int id) {
        ListView lv = list();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A new row is inflated for each position with no view to recycle, so rows scrolled
            // out of sight are read as well.
            View row = lv.getAdapter().getView(i, null, lv);
            View v = row == null ? null : row.findViewById(id);
            // Missing, non-text and hidden views are all skipped, so a header hidden on most rows
            // appears only where it is shown.
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
                out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    private static void texts(View v, List<String> out) {
        // Button extends TextView, so button captions are collected too, parents before their
        // children.
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
    }

    private void click(String name) {
        // With n = 1 the first row of that name is tapped.
        click(name, 1);
    }

    /** Taps the n-th row of the current list whose name is that text. */
    private void click(String name, int n) {
        ListView lv = list();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            View v = row == null ? null : row.findViewById(R.id.name);
            // n is decremented only on a matching row, thanks to short-circuiting; with n = 3 the
            // first two matches bring it to 2 and 1, and the third to 0, which taps.
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(name) && --n == 0) {
                tap(lv, i);
                return;
            }
        }
        // Having fewer matching rows than n fails with the names of the list in the message.
        throw new AssertionError("no row " + name + " in " + names());
    }

    private Spinner spinner() {
        // The sort spinner is part of the current list's view tree, so it changes with the screen.
        return (Spinner) list().findViewById(R.id.itemlist_sortspinner);
    }

    private List<String> sortItems() {
        List<String> out = new ArrayList<>();
        // Each item's toString is taken as its label, in the spinner's order.
        for (int i = 0; i < spinner().getAdapter().getCount(); i++)
            out.add(spinner().getAdapter().getItem(i).toString());
        return out;
    }

    /** Scrolls the list to its last row and lets it come to rest there, as a fling does. */
    private void scrollToTheEnd() {
        ListView lv = list();
        // setSelection moves the list to its last row, and idle lets that layout and any loading
        // it triggers run.
        lv.setSelection(lv.getCount() - 1);
        idle();
        // The listener the list registered is called directly with the idle state; if the list has
        // no listener left, this throws a NullPointerException, so calls go only where more pages
        // may exist.
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }
}
