/*
 * End-to-end tests of the InvestmentActivity shell under Robolectric. Before each test
 * StandIn.start is called, an activity is built and the markets entry is clicked; after each test
 * markets is clicked again, so every test starts from the same root screen. Tests act only through
 * clicks, back key events, search intents and menu items, and call StandIn.idle after each step.
 * Results that arrive later are awaited with StandIn.waitFor, which takes a description and a
 * condition. Tracking checks read only the text appended to StandIn.TRACKING_LOG after an offset
 * recorded at the start of the test.
 */
package com.calmefen.investment;

import static com.calmefen.investment.StandIn.asset;
import static com.calmefen.investment.StandIn.content;
import static com.calmefen.investment.StandIn.idle;
import static com.calmefen.investment.StandIn.position;
import static com.calmefen.investment.StandIn.row;
import static com.calmefen.investment.StandIn.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import at.solrazo.sidebar.SidebarMenu;

import com.caldalin.android.tracking.Caldalin;
import com.calmefen.investment.analytics.CaldalinWebAnalytics;
import com.calmefen.investment.analytics.ErsteCaldalinWebAnalytics;
import com.calmefen.investment.extensions.ActivityEx;
import com.calmefen.investment.info.InfoFragment;
import com.calmefen.investment.info.SettingsDataKt;
import com.calmefen.investment.info.SettingsFragment;
import com.calmefen.investment.io.PreferencesIO;
import com.calmefen.investment.knowhow.MainKnowHowFragment;
import com.calmefen.investment.market.DataItemsListFragment;
import com.calmefen.investment.market.MainMarketFragment;
import com.calmefen.investment.market.PriceItemsListFragment;
import com.calmefen.investment.market.WatchListFragment;
import com.calmefen.investment.product.MainProductFragment;
import com.calmefen.investment.product.PortfolioContentsListFragment;
import com.calmefen.investment.research.ResearchItemsListFragment;
import com.calmefen.investment.research.ResearchLoginFragment;
import com.calmefen.investment.research.ResearchTopicsListFragment;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.videowebview.VideoEnabledWebView;
import com.calmefen.investment.xml.XMLDetailItem;
import com.calmefen.investment.xml.XMLItem;
import com.calmefen.investment.xml.XMLResearchItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    /**
     * The controller is kept so that search can hand new intents to this same activity instance
     * through newIntent.
     */
    private ActivityController<InvestmentActivity> shell;
    private InvestmentActivity activity;

    @Before
    public void startAfterTheGate() throws Exception {
        StandIn.start();
        shell = Robolectric.buildActivity(InvestmentActivity.class).setup();
        activity = shell.get();
        // Clicking markets here means no test depends on which entry an earlier test left current.
        click(R.id.markets);
    }

    @After
    public void leaveTheMarketsCurrent() {
        // the current sidebar entry is kept for the process, and the next start opens it
        click(R.id.markets);
    }

    @Test
    public void sidebarEntriesOpenTheirScreens() {
        TextView header = (TextView) activity.findViewById(R.id.sidebar_header_text);
        // The header is a fixed prefix joined to the long app name, and it must carry a drawable
        // at index 0 of its compound drawables, the left one.
        assertEquals("Erste " + activity.getString(R.string.app_name_long), header.getText().toString());
        assertNotNull(header.getCompoundDrawables()[0]);
        // Each pair holds a sidebar entry id and the fragment class it must show. Markets comes
        // last, so the loop ends on the screen the setup chose.
        Object[][] entries = { { R.id.products, MainProductFragment.class },
                { R.id.research, ResearchTopicsListFragment.class }, { R.id.knowhow, MainKnowHowFragment.class },
                { R.id.watchlist, WatchListFragment.class }, { R.id.info, InfoFragment.class },
                { R.id.app_settings, SettingsFragment.class }, { R.id.login, ResearchLoginFragment.class },
                { R.id.markets, MainMarketFragment.class } };
        for (Object[] entry : entries) {
            click((Integer) entry[0]);
            assertEquals(entry[1], content(activity).getClass());
        }
    }

    @Test
    public void theStartScreenChosenInSettingsOpensAtTheNextStartAndSettingsListEveryStartScreen() {
        click(R.id.app_settings);
        // The items returned by the Kotlin helper must equal SettingsFragment.settingsMap element
        // by element and in the same order.
        assertArrayEquals(SettingsFragment.settingsMap,
                SettingsDataKt.getSettingsItems((SettingsFragment) content(activity)));
        Spinner spinner = (Spinner) activity.findViewById(R.id.settings_homespinner);
        // The position is looked up by its label, so reordering settings_home_array does not break
        // the test. Choosing that label must store the name "products".
        spinner.setSelection(Arrays.asList(activity.getResources().getStringArray(R.array.settings_home_array))
                .indexOf("Products"));
        idle();
        assertEquals("products", PreferencesIO.getStartScreenName(activity));

        // An activity freshly built in the same process must open MainProductFragment, which shows
        // that the stored start screen is read at start-up.
        InvestmentActivity next = Robolectric.buildActivity(InvestmentActivity.class).setup().get();
        idle();
        assertTrue(next.getSupportFragmentManager().findFragmentById(R.id.fragment_main_content)
                instanceof MainProductFragment);
    }

    @Test
    public void aShellHandsCrashesOnToThePreviousHandlerAndStopsObservingTheRotationSettingWhenDestroyed() {
        // The handler that was installed before is restored in the finally block, so the test's
        // collecting handler cannot leak into later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        // This handler is installed before the second activity is built. That activity's handler
        // therefore sees it as the previous one and must pass the crash on to it exactly once.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        Uri rotation = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
        // This is the baseline count of observers on the rotation setting, taken while only the
        // setup activity exists.
        int observers = shadowOf(activity.getContentResolver()).getContentObservers(rotation).size();
        try {
            ActivityController<InvestmentActivity> next = Robolectric.buildActivity(InvestmentActivity.class).setup();
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Arrays.asList(crash), handedOn);

            // Building one more activity must add exactly one observer, and destroying that
            // activity must bring the count back to the baseline.
            assertEquals(observers + 1, shadowOf(activity.getContentResolver()).getContentObservers(rotation).size());
            next.pause().stop().destroy();
            assertEquals(observers, shadowOf(activity.getContentResolver()).getContentObservers(rotation).size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void fontSizesLeaveTheAppsDisplayMetricsAsTheyAre() {
        // the window is smaller than the display, as in multi-window
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // The display changes before fontPx is called. The width and height in the resources'
        // metrics, read afterwards, must still equal the values captured before, and fontPx must
        // return 32 for 32f.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w640dp-h360dp");
        assertEquals(32, ActivityEx.fontPx(activity, 32f));
        assertEquals(width, activity.getResources().getDisplayMetrics().widthPixels);
        assertEquals(height, activity.getResources().getDisplayMetrics().heightPixels);
    }

    @Test
    public void backOnARootScreenOpensTheSidebarAndAgainQuitsDeletingTheDownloads() throws Exception {
        // This file sits in the app's external downloads directory; confirming the quit dialog
        // must delete it.
        File document = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        assertTrue(document.createNewFile());

        click(R.id.watchlist);
        // Watchlist is a root screen, so the first back opens the sidebar. The second back, with
        // the sidebar open, shows the quit confirmation instead.
        pressBack();
        assertTrue(sidebar().isOpen());
        pressBack();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.on_back_button_message), shadowOf(quit).getMessage().toString());
        // The positive button confirms quitting. After idle, the download must be gone and the
        // activity must be finishing.
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(document.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theAppCentreLaunchesAnInstalledAppAndOpensTheStoreForAMissingOne() throws Exception {
        ComponentName george = new ComponentName("at.erstebank.george", "at.erstebank.george.Start");
        // The package manager is given one activity with a MAIN/LAUNCHER filter, so the first
        // app-centre entry resolves to a launch intent. The second entry has no installed activity
        // and must fall back to a VIEW intent for a store page.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(george);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(george, launcher);
        sidebar().openMenu();

        activity.findViewById(R.id.sidebar_georgego).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees only the
        // intent from the second click.
        assertEquals(george, shadowOf(activity).getNextStartedActivity().getComponent());
        activity.findViewById(R.id.sidebar_ersteir).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.calmefenIR", store.getDataString());
    }

    @Test
    public void aSearchShowsTheCountsPerTypeAndATapOpensThePagedResults() throws Exception {
        DataItemsListFragment counts = search("Erste Group");
        // The counts arrive later, so the adapter is polled until it has at least one row.
        StandIn.waitFor("the counts", () -> counts.getListAdapter().getCount() > 0);
        ListView list = counts.getListView();
        // This finds the row whose name view shows this exact label. Note the two spaces before
        // the count in brackets.
        int stocks = position(list, R.id.name, "Stocks  (1)");
        assertEquals("Stocks  (1)", text(row(list, stocks), R.id.name));

        // Clicking the count row must replace the content with a PriceItemsListFragment for that
        // type, whose first item also arrives later.
        list.performItemClick(null, stocks, stocks);
        idle();
        final PriceItemsListFragment stockResults = (PriceItemsListFragment) content(activity);
        StandIn.waitFor("the stocks found", () -> first(stockResults) != null);
        assertEquals("Erste Group Bank AG", first(stockResults).getName());
    }

    @Test
    public void shortQueriesAreRefusedAndResearchSearchesItsReports() throws Exception {
        Fragment before = content(activity);
        // A query of two letters and a space must be refused with the tooLessSearchCharsText
        // toast, and the content fragment must stay the same.
        search("ab ");
        assertEquals(activity.getString(R.string.tooLessSearchCharsText), ShadowToast.getTextOfLatestToast());
        assertEquals(before, content(activity));

        // Research is chosen after leaving the market root for indices. The cast below needs
        // ResearchItemsListFragment to be a DataItemsListFragment, because search returns that
        // type or null.
        click(R.id.market_button_indices);
        click(R.id.research);
        assertTrue(activity.findViewById(R.id.research).isSelected());
        final ResearchItemsListFragment reports = (ResearchItemsListFragment) search("banks");
        StandIn.waitFor("the reports found", () -> first(reports) != null);
        assertEquals("Austrian banks: strong first quarter", ((XMLResearchItem) first(reports)).getTitle());
    }

    @Test
    public void infoShowsTheShippedPagesAndContactOpensAMailToTheContactAddress() throws Exception {
        click(R.id.info);
        WebView page = (WebView) activity.findViewById(R.id.info_view);
        // The info page is loaded from the app's assets. asset() reads the same file so its
        // heading can be checked.
        assertEquals("file:///android_asset/www/html/info/en/info.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(asset(activity, "www/html/info/en/info.html").contains("<h2>Info</h2>"));

        activity.findViewById(R.id.info_impressum).performClick();
        assertEquals("file:///android_asset/www/html/info/en/impressum.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(asset(activity, "www/html/info/en/impressum.html").contains("<h2>Imprint</h2>"));
        // The German imprint is checked in the assets as well, although only the English one is
        // loaded here.
        assertTrue(asset(activity, "www/html/info/de/impressum.html").contains("<h2>Impressum</h2>"));

        activity.findViewById(R.id.info_contact).performClick();
        // Contact starts a chooser whose EXTRA_INTENT is the send intent, and its first recipient
        // must be EBUtils.getEmailContact. Afterwards the web view's last load must be the info
        // page again, not the imprint.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(EBUtils.getEmailContact(), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("file:///android_asset/www/html/info/en/info.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void reloadRestartsTheLoaderOfTheCurrentList() throws Exception {
        final DataItemsListFragment counts = search("Erste Group");
        // The first loaded item is remembered as an object. After reload, the first item must be a
        // different object with the same name, which shows the list was loaded again rather than
        // kept.
        StandIn.waitFor("the counts", () -> first(counts) != null);
        final XMLItem loaded = first(counts);
        shadowOf(activity).clickMenuItem(R.id.menu_reload);
        StandIn.waitFor("the reloaded counts", () -> first(counts) != null && first(counts) != loaded);
        assertEquals(loaded.getName(), first(counts).getName());
    }

    @Test
    public void reloadOnThePortfolioContentsRebindsItsList() {
        // what the portfolio button of a real-estate fund's detail page does
        PortfolioContentsListFragment portfolio = new PortfolioContentsListFragment();
        // The portfolio list is empty, so after reload the list's empty view must be the one
        // shown.
        portfolio.setPFData(new ArrayList<XMLDetailItem.PortfolioListItem>());
        activity.setDetailContent(R.id.fragment_main_content, portfolio, true);
        idle();
        shadowOf(activity).clickMenuItem(R.id.menu_reload);
        idle();
        // Reload must rebind the existing fragment rather than replace the content.
        assertEquals(portfolio, content(activity));
        assertTrue(portfolio.getListView().getEmptyView().isShown());
    }

    @Test
    public void theVideoViewerShowsThePageInItsVideoWebView() throws Exception {
        String page = "http://localhost:8781/Embed?VideoId=wstd0ebsq1";
        // The helper takes only the page URL, yet its result must become the content of the
        // running activity.
        WebViewFragmentKt.openVideoWebViewFragment(page);
        idle();
        assertTrue(content(activity) instanceof VideoWebViewFragment);
        VideoEnabledWebView view = (VideoEnabledWebView) activity.findViewById(R.id.webview);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        // The video web view must have JavaScript turned on.
        assertTrue(view.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void aPdfIsDownloadedIntoTheDownloadsAndOpenedAndCancelDeletesThePartialFile() throws Exception {
        String document = "http://localhost:8780/Documents/Pdf?IdNotation=2001&Module=t_30&Item=1";
        // The saved PDF is looked up in the directory returned by StandIn.downloadsAsOnADevice.
        File downloads = StandIn.downloadsAsOnADevice(activity);
        EBUtils.showPDF(activity, document, "2001_Results.pdf");
        // peekNextStartedActivity leaves the intent queued, so the following
        // getNextStartedActivity can take it and check it.
        StandIn.waitFor("the viewer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        // The viewer must receive a content URI from the app's file provider under the download
        // path, typed application/pdf, rather than a file path.
        assertEquals("content://com.calmefen.investment.io.InvestmentFileProvider/download/2001_Results.pdf",
                viewer.getDataString());
        // ISO-8859-1 maps each byte to one char, so the first four bytes are compared exactly with
        // the PDF signature.
        assertTrue(new String(Files.readAllBytes(new File(downloads, "2001_Results.pdf").toPath()),
                StandardCharsets.ISO_8859_1).startsWith("%PDF"));

        // a download that stalls half way, cancelled from its progress dialog
        File partial = new File(downloads, "2001_Cancelled.pdf");
        // Port 0 picks a free port. The server accepts one connection and promises 4096 bytes but
        // sends only a few, so the download stays open until it is cancelled.
        try (ServerSocket stalling = new ServerSocket(0)) {
            // accept fails with a timeout if the app has not connected within 20 seconds.
            stalling.setSoTimeout(20000);
            EBUtils.showPDF(activity, "http://localhost:" + stalling.getLocalPort() + "/Report.pdf", partial.getName());
            try (Socket download = stalling.accept()) {
                download.getOutputStream().write(
                        "HTTP/1.0 200 OK\r\nContent-Length: 4096\r\n\r\n%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
                // The loop polls every 5 ms until the first bytes reach the partial file or 20
                // seconds pass, so cancel is pressed while the download is still running.
                for (long end = System.currentTimeMillis() + 20000; partial.length() == 0 && System.currentTimeMillis() < end;) {
                    Thread.sleep(5);
                }
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                // After the progress dialog's negative button and idle, the partial file must be
                // deleted and no viewer started.
                idle();
                assertFalse(partial.exists());
                assertEquals(null, shadowOf(activity).getNextStartedActivity());
            }
        }

        // a document the server does not have
        File missing = new File(downloads, "0_Missing.pdf");
        // The server has no document for IdNotation 0. The progress dialog must close, no file may
        // be kept and no viewer may start.
        EBUtils.showPDF(activity, "http://localhost:8780/Documents/Pdf?IdNotation=0&Module=t_30&Item=1", missing.getName());
        final Dialog progress = ShadowDialog.getLatestDialog();
        StandIn.waitFor("the download's end", () -> !progress.isShowing());
        assertFalse(missing.exists());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void screensSendTheirHitsToTheTrackingServer() throws Exception {
        // The log length before any action is recorded, so only hits produced by this test are
        // read.
        final long before = StandIn.TRACKING_LOG.length();
        click(R.id.info);
        activity.findViewById(R.id.info_impressum).performClick();
        activity.findViewById(R.id.info_contact).performClick();
        // The contact hit comes from the last action, so once it is waited for, the imprint hit
        // and the content group are checked in the same text.
        StandIn.waitFor("the hits", () -> tracked(before).contains("ct=at.investment_app.android.action.sendContactEmail"));
        String hits = tracked(before);
        assertTrue(hits, hits.contains("investmentapp GET p=210,at.investment_app.android.page.impressum"));
        assertTrue(hits, hits.contains("cg1=investment_app_at"));
    }

    @Test
    public void theResearchSettingsAndVideoViewsCarryTheAppUserId() throws Exception {
        final long before = StandIn.TRACKING_LOG.length();
        // The dispatcher's application id must appear as cd= in the research-settings hit, which
        // the login entry triggers, and in both video hits that are logged directly.
        ErsteCaldalinWebAnalytics analytics = Investment.getWADispatcher();
        final String id = analytics.getApplicationID();
        click(R.id.login);
        analytics.logViewOfVideoTopic("Topic " + id, "page");
        analytics.logViewOfVideoItemInTopic("Topic " + id, "Title", "v1", "ErsteInvestment", "2024-05-02", "page");
        // Each page name needs a line that also holds cd= and the id. hit() checks line by line,
        // so the id cannot be matched from a different hit.
        for (final String page : new String[] { "researchSettings", "videoTopic", "videoItem" }) {
            StandIn.waitFor("the " + page + " hit with the id", () -> hit(tracked(before), page, "cd=" + id) != null);
        }
    }

    @Test
    public void trackingKeepsAsciiIdsDrawsTheSampleFromTheWholeRateAndResumesAClosingSession() throws Exception {
        // Caldalin keeps everId and sampling in these preferences, and the test reads them
        // directly.
        SharedPreferences caldalin = activity.getSharedPreferences("caldalin", Context.MODE_PRIVATE);
        // a first session on a device set to Arabic
        Locale locale = Locale.getDefault();
        // The everId created under an Arabic default locale must be exactly 19 ASCII digits. The
        // old locale is restored in the finally block.
        Locale.setDefault(new Locale("ar"));
        try {
            // Clearing the preferences makes the next analytics construction a first session,
            // which writes a new everId.
            caldalin.edit().clear().commit();
            new CaldalinWebAnalytics();
            assertTrue(caldalin.getString("everId", null), caldalin.getString("everId", "").matches("[0-9]{19}"));
        } finally {
            Locale.setDefault(locale);
        }

        // one in two installs is sampled at rate 2
        Set<String> drawn = new HashSet<String>();
        // Each round removes the stored draw, so startSession draws again at rate 2. If each draw
        // is one in two, all 40 rounds agree with probability 2 × 2^-40 = 2^-39, so both values
        // are expected.
        for (int i = 0; i < 40; i++) {
            caldalin.edit().remove("sampling").commit();
            Caldalin.startSession(activity, "https://localhost:8443", "sampled", "2");
            drawn.add(caldalin.getString("sampling", null));
        }
        assertEquals(new HashSet<String>(Arrays.asList("true", "false")), drawn);

        // the app's session closes and starts again for the same server and track before the delay is up
        new CaldalinWebAnalytics();
        Caldalin.endSession();
        new CaldalinWebAnalytics();
        final long before = StandIn.TRACKING_LOG.length();
        // nanoTime makes the page name unique, so no older hit in the log can satisfy the wait.
        final String page = "resumed" + System.nanoTime();
        Caldalin.trackContent(page);
        StandIn.waitFor("the resumed session's hit", () -> tracked(before).contains(page));
    }

    // ---------------------------------------------------------------- what the user does

    private void click(int id) {
        // Both user actions call idle after the event, so the assertions that follow run after the
        // main-looper tasks the event posted.
        activity.findViewById(id).performClick();
        idle();
    }

    private void pressBack() {
        // Only ACTION_DOWN is dispatched, so the shell has to react to key down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The search box hands its query to the app as a search intent (the activity is singleTop). */
    private DataItemsListFragment search(String query) {
        // newIntent delivers the search to the existing activity. The result is null when the
        // query was refused or the new content is not a DataItemsListFragment.
        shell.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        idle();
        return content(activity) instanceof DataItemsListFragment ? (DataItemsListFragment) content(activity) : null;
    }

    private SidebarMenu sidebar() {
        // The sidebar is the fragment held in the sidebarMenu container.
        return (SidebarMenu) activity.getSupportFragmentManager().findFragmentById(R.id.sidebarMenu);
    }

    private static XMLItem first(DataItemsListFragment list) {
        DataItemsListFragment.DataItemsListAdapter rows = (DataItemsListFragment.DataItemsListAdapter) list.getListAdapter();
        // This returns null while no adapter is set or the adapter has no sections, so waitFor can
        // poll it before loading finishes; otherwise it returns the item at section 0, row 0.
        return rows == null || rows.getSectionCount() == 0 ? null : rows.getItem(0, 0);
    }

    /** The first logged hit with both texts, or null. */
    private static String hit(String hits, String page, String text) {
        // The log is searched line by line, and the first line holding both texts is returned.
        for (String line : hits.split("\n")) {
            if (line.contains(page) && line.contains(text)) {
                return line;
            }
        }
        return null;
    }

    /** The hits the tracking stand-in logged since the given length of its log. */
    private static String tracked(long from) throws Exception {
        byte[] log = Files.readAllBytes(StandIn.TRACKING_LOG.toPath());
        // Decoding starts at the byte offset recorded earlier, which is a byte count like
        // File.length, so only text appended since then is returned.
        return new String(log, (int) from, log.length - (int) from, StandardCharsets.UTF_8);
    }

}
