/*
 * Runs the research and login parts of InvestmentActivity under Robolectric: sidebar entries open
 * topic, country, report and video lists, and tests tap rows, fill the login form or PIN pad, then
 * check texts, drawable IDs, started intents and stored preferences. Two shadows registered in
 * @Config change how Resources.getIdentifier and Context.getExternalFilesDir behave for every test
 * in the class. Login state lives in static fields of ResearchLoginController and
 * InvestmentActivity, which @After clears by reflection, and lastActivityAgo rewrites the
 * session's last-activity time to simulate elapsed time. Helpers wait on content(activity) before
 * reading, since lists and login answers arrive asynchronously.
 */
package com.calmefen.investment.research;

import static com.calmefen.investment.StandIn.column;
import static com.calmefen.investment.StandIn.content;
import static com.calmefen.investment.StandIn.idle;
import static com.calmefen.investment.StandIn.row;
import static com.calmefen.investment.StandIn.tap;
import static com.calmefen.investment.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.calmefen.investment.InvestmentActivity;
import com.calmefen.investment.R;
import com.calmefen.investment.StandIn;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.xml.XMLItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ResearchJobsTest.AtSignResourceNames.class, ResearchJobsTest.DeviceExternalFiles.class })
public class ResearchJobsTest {

    /** Android's getIdentifier takes "@drawable/cs" (the report list's flag lookup); Robolectric's needs "drawable/cs". */
    @Implements(Resources.class)
    public static class AtSignResourceNames extends ShadowResources {
        /**
         * The real Resources this shadow belongs to; the reflector needs it to reach the
         * unshadowed method.
         */
        @RealObject private Resources resources;

        @Implementation
        protected int getIdentifier(String name, String defType, String defPackage) {
            // Only a leading "@" is removed, as ^ anchors the pattern: "@drawable/cs" becomes
            // "drawable/cs", and names without one pass unchanged. The call goes through Direct so
            // it reaches the real method instead of re-entering this shadow.
            return reflector(Direct.class, resources).getIdentifier(name.replaceFirst("^@", ""), defType, defPackage);
        }

        @ForType(Resources.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            int getIdentifier(String name, String defType, String defPackage);
        }
    }

    /** A device keeps the app's external files in Android/data/<package>/files/ (so says xml/file_paths); Robolectric leaves out "files". */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class DeviceExternalFiles extends ShadowContextImpl {
        /**
         * The real context, whose package name builds the directory path.
         */
        @RealObject private Context context;

        @Implementation
        protected File getExternalFilesDir(String type) {
            // The result is <external storage>/Android/data/<package>/files, with the type as one
            // more subdirectory when given.
            File files = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/files");
            File dir = type == null ? files : new File(files, type);
            // mkdirs creates any missing directories, and its result is ignored, so an existing
            // directory is returned as is.
            dir.mkdirs();
            return dir;
        }
    }

    // Kept so a test can hand new intents, such as a search, to the same activity.
    private ActivityController<InvestmentActivity> controller;
    private InvestmentActivity activity;

    @Before
    public void startApp() throws Exception {
        StandIn.start();
        // Unlike the product tests, no section is chosen here; each test opens its own from the
        // sidebar.
        controller = Robolectric.buildActivity(InvestmentActivity.class).setup();
        activity = controller.get();
    }

    /** The login controller and the current sidebar entry are static: leave them as a new process has them. */
    @After
    public void forgetLoginAndSection() throws Exception {
        // Field.set ignores its first argument for static fields, so null writes the class-wide
        // value.
        field(ResearchLoginController.class, "rlcInstance").set(null, null);
        field(ResearchLoginController.class, "activity").set(null, null);
        // The int field is set from a boxed Integer, which reflection unboxes.
        field(InvestmentActivity.class, "currentMenuItem").set(null, R.id.markets);
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        // getDeclaredField finds only fields the owner itself declares, and throws if the name no
        // longer exists, failing the teardown; setAccessible allows private fields to be written.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Waits until the main content is a list of the given type with rows, and returns the list. */
    private ListView list(final Class<?> type) throws Exception {
        // The && order means the cast to ListFragment happens only once isInstance has passed;
        // isResumed and a non-zero count mean the list is on screen and filled.
        StandIn.waitFor(type.getSimpleName(), () -> type.isInstance(content(activity)) && ((ListFragment) content(activity)).isResumed()
                && ((ListFragment) content(activity)).getListView().getCount() > 0);
        return ((ListFragment) content(activity)).getListView();
    }

    private int image(View row, int id) {
        // The shadow gives back the drawable resource the image was created from, so rows are
        // compared by R.drawable ID instead of by pixels.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void sidebar(int id) {
        activity.findViewById(id).performClick();
        // idle runs the main-thread work the click posts, such as the fragment change.
        idle();
    }

    private void pinPad(String pin) {
        // The most recently shown dialog must be the PIN pad, showing and titled with the
        // enter_pin string.
        AlertDialog pad = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(pad.isShowing());
        assertEquals(activity.getString(R.string.enter_pin), shadowOf(pad).getTitle().toString());
        ViewGroup keys = (ViewGroup) shadowOf(pad).getView();
        for (char digit : pin.toCharArray()) {
            // Each digit is pressed as the button labelled with it, in the order the PIN gives.
            assertTrue(clickButton(keys, String.valueOf(digit)));
        }
        // The positive button sends the PIN; idle lets the main-thread work it posts run.
        pad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private boolean clickButton(View v, String label) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(label)) {
            // performClick returns true only if a click listener was called, so a labelled button
            // without one makes pinPad's assertion fail.
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // The search is depth first and stops at the first labelled button that handles
                // the click.
                if (clickButton(((ViewGroup) v).getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    private void fillLoginForm(String user, String password, String pin) {
        // The current content must already be the login form; its three fields are filled before
        // saving.
        View form = content(activity).getView();
        ((EditText) form.findViewById(R.id.mysite_email_address)).setText(user);
        ((EditText) form.findViewById(R.id.mysite_password)).setText(password);
        ((EditText) form.findViewById(R.id.mysite_pin)).setText(pin);
        form.findViewById(R.id.save_button).performClick();
    }

    /** Waits for the login state, and checks the sidebar shows its variant for it. */
    private void waitForLogin(final boolean loggedIn) throws Exception {
        StandIn.waitFor(loggedIn ? "login" : "logout", () -> activity.isLoggedIn() == loggedIn);
        // The sidebar holds exactly one of the two variants, so both presence checks must agree
        // with the login state.
        assertEquals(loggedIn, activity.findViewById(R.id.loggedIn) != null);
        assertEquals(!loggedIn, activity.findViewById(R.id.loggedOut) != null);
    }

    private Button readButton() {
        // The button is looked up anew on each call, so a wait always sees the row as it is now,
        // not a view captured earlier.
        return (Button) row(((ListFragment) content(activity)).getListView(), 0).findViewById(R.id.readReportButton);
    }

    private void waitForReadButton(int text) throws Exception {
        // The label's string resource is resolved both for the wait's description and for the
        // comparison.
        StandIn.waitFor(activity.getString(text), () -> readButton().getText().toString().equals(activity.getString(text)));
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void researchTopicsShowTheirIconsThenCountriesAndVideos() throws Exception {
        sidebar(R.id.research);
        ListView topics = list(ResearchTopicsListFragment.class);
        // Seven topics; the last two names come from string resources, and positions 5 and 6 are
        // the ones the country and video tests tap.
        String[] names = { "Macro", "Equity", "Commodities", "Credit", "FX",
                activity.getString(R.string.Research_Economy), activity.getString(R.string.videos) };
        int[] icons = { R.drawable.research_macro_b, R.drawable.research_equity_b, R.drawable.research_commodities_b,
                R.drawable.research_credits_b, R.drawable.research_fx_b, R.drawable.research_countries_b,
                R.drawable.research_videos_b };
        assertEquals(names.length, topics.getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(row(topics, i), R.id.name));
            assertEquals(icons[i], image(row(topics, i), R.id.topicimage));
        }
    }

    @Test
    public void reportListsByTopicAndBySearchShowTitleAuthorDateAndFlag() throws Exception {
        sidebar(R.id.research);
        // Position 1 is the Equity topic, whose name then becomes the action bar title.
        tap(list(ResearchTopicsListFragment.class), 1);
        ListView reports = list(ResearchItemsListFragment.class);
        assertEquals("Equity", activity.getSupportActionBar().getTitle());
        String[][] rows = { { "Video: Erste Group first quarter results", "Maria Huber / 2024-04-30" },
                { "Austrian banks: strong first quarter", "Maria Huber / 2024-04-26" },
                { "Video: DAX Ausblick", "Anna Berger / 2024-04-22" },
                { "Poland: equity strategy", "Piotr Kowalski / 2024-04-18" } };
        // One flag per report row, in the same order as rows.
        int[] flags = { R.drawable.uk, R.drawable.uk, R.drawable.at, R.drawable.uk };
        assertEquals(rows.length, reports.getCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], text(row(reports, i), R.id.name));
            assertEquals(rows[i][1], text(row(reports, i), R.id.author_datestamp));
            assertEquals(flags[i], image(row(reports, i), R.id.langimage));
        }

        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "dluhopisy");
        // newIntent delivers the search to the running activity rather than starting another one.
        controller.newIntent(search);
        StandIn.waitFor("the search results", () -> content(activity) instanceof ResearchItemsListFragment
                && ((ResearchItemsListFragment) content(activity)).getListView().getCount() == 1);
        reports = list(ResearchItemsListFragment.class);
        assertEquals("Kreditni trhy: CEE dluhopisy", text(row(reports, 0), R.id.name));
        assertEquals("Jana Dvorakova / 2024-04-24", text(row(reports, 0), R.id.author_datestamp));
        // This flag is found through getIdentifier, which only succeeds because of
        // AtSignResourceNames.
        assertEquals(R.drawable.cs, image(row(reports, 0), R.id.langimage));
    }

    @Test
    public void countriesListTheEconomiesInTheirFixedOrderWithFlags() throws Exception {
        sidebar(R.id.research);
        // Position 5 is the economy entry of the topic list.
        tap(list(ResearchTopicsListFragment.class), 5);
        ListView economies = list(ResearchCountriesListFragment.class);
        String[] names = { "Austria", "Czech Republic", "Euro area", "Germany", "Hungary", "Poland", "USA" };
        int[] flags = { R.drawable.at, R.drawable.cs, R.drawable.eu, R.drawable.de, R.drawable.hu, R.drawable.pl, R.drawable.us };
        assertEquals(names.length, economies.getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(row(economies, i), R.id.name));
            assertEquals(flags[i], image(row(economies, i), R.id.topicimage));
        }
        // Position 4 in the fixed order is Hungary.
        tap(economies, 4);
        ListView reports = list(ResearchItemsListFragment.class);
        assertEquals("Hungary", activity.getSupportActionBar().getTitle());
        assertEquals(1, reports.getCount());
        assertEquals("FX: forint under pressure", text(row(reports, 0), R.id.name));

        // A country the list has no rank for yet comes after the ranked ones.
        activity.onBackPressed();
        economies = list(ResearchCountriesListFragment.class);
        idle();
        List<XMLItem> feed = new ArrayList<>();
        // A feed of three economies in which Sweden comes first but has no rank, while Hungary and
        // Austria do.
        for (String[] economy : new String[][] { { "22", "Sweden" }, { "5", "Hungary" }, { "8", "Austria" } }) {
            feed.add(new XMLItem("economy", economy[0], economy[1], null, null, null));
        }
        ((ResearchCountriesListFragment) content(activity)).onLoadFinished(null, List.of(feed));
        assertEquals(List.of("Austria", "Hungary", "Sweden"), column(economies, R.id.name));
    }

    @Test
    public void pdfReportAsksToLogInThenOpensThePdf() throws Exception {
        sidebar(R.id.research);
        tap(list(ResearchTopicsListFragment.class), 0);
        tap(list(ResearchItemsListFragment.class), 0);
        ListView detail = list(ResearchItemDetailFragment.class);
        View report = row(detail, 0);
        assertEquals("Österreich: Konjunktur im Frühjahr", text(report, R.id.namelabel));
        assertEquals("Anna Berger", text(report, R.id.authorlabel));
        assertEquals("2024-04-30", text(report, R.id.timestamplabel));
        // The description is loaded into a WebView as HTML, so the bold markup is expected to
        // survive.
        assertTrue(shadowOf((WebView) report.findViewById(R.id.descriptiontext)).getLastLoadDataWithBaseURL().data
                .contains("<b>österreichische Wirtschaft</b>"));
        Button read = (Button) report.findViewById(R.id.readReportButton);
        assertEquals(activity.getString(R.string.please_log_in), read.getText().toString());

        // Without a session the button leads to the login form instead of the report.
        read.performClick();
        idle();
        assertTrue(content(activity) instanceof ResearchLoginFragment);
        fillLoginForm("demo@example.com", "demo1234", "4711");
        // After a successful login the app returns to the report detail, whose button then changes
        // label.
        list(ResearchItemDetailFragment.class);
        waitForReadButton(R.string.press_to_read_report);
        readButton().performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity can take it
        // below.
        StandIn.waitFor("the PDF viewer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("content://com.calmefen.investment.io.InvestmentFileProvider/download/EG_Research_report_10001.pdf",
                viewer.getData().toString());
        // The PDF is expected in the downloads folder of the external files directory that
        // DeviceExternalFiles builds.
        File pdf = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "EG_Research_report_10001.pdf");
        // ISO-8859-1 maps each byte to exactly one character, so the file's leading bytes are
        // compared as written, whatever binary data follows them.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void loginFromTheSidebarKeepsTheCredentialsUnderThePin() throws Exception {
        sidebar(R.id.login);
        assertTrue(content(activity) instanceof ResearchLoginFragment);
        fillLoginForm("research@example.com", "Secret-42", "2468");
        waitForLogin(true);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.loggedin)));
        assertFalse(content(activity) instanceof ResearchLoginFragment);
        String stored = activity.getSharedPreferences(ResearchLoginController.RESEARCH_PREFS_FILE, 0)
                .getString("com.calmefen.investment.research_password", "");
        // The stored password must exist and must not contain the plain text, yet getPassword with
        // the PIN gives it back.
        assertFalse(stored.isEmpty() || stored.contains("Secret-42"));
        assertEquals("Secret-42", ResearchLoginController.getPassword("2468"));

        // A second sidebar login entry while logged in logs out.
        sidebar(R.id.login);
        waitForLogin(false);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.loggedout)));

        sidebar(R.id.login);
        // With credentials still stored, the login entry now shows the PIN pad instead of the
        // form.
        pinPad("2468");
        waitForLogin(true);
    }

    @Test
    public void sessionCountsFromTheLoginAndEndsAfterTheTimeoutWithoutActivity() throws Exception {
        sidebar(R.id.login);
        lastActivityAgo(EBUtils.LOGIN_TIMEOUT); // the form stood open longer than the timeout
        fillLoginForm("demo@example.com", "demo1234", "1357");
        waitForLogin(true);
        assertTrue(ResearchLoginController.hasLoginInfo());
        // One minute short of the timeout: navigating still finds the session alive, so the login
        // itself reset the clock set before it.
        lastActivityAgo(EBUtils.LOGIN_TIMEOUT - 60000);
        sidebar(R.id.research);
        list(ResearchTopicsListFragment.class);
        assertTrue(activity.isLoggedIn());
        // At the full timeout, the next navigation ends the session.
        lastActivityAgo(EBUtils.LOGIN_TIMEOUT);
        sidebar(R.id.research);
        waitForLogin(false);
    }

    @Test
    public void videosListMergesGermanAndEnglishNewestFirstWithThumbnails() throws Exception {
        sidebar(R.id.research);
        tap(list(ResearchTopicsListFragment.class), 6);
        // Position 6 is the videos entry of the topic list.
        final ListView videos = list(YoutubePlaylistFragment.class);
        assertEquals(activity.getString(R.string.videos), activity.getSupportActionBar().getTitle());
        // The two languages are merged into one list, newest first.
        String[][] rows = { { "Video: Erste Group first quarter results", "2024-04-30" },
                { "Video: DAX Ausblick", "2024-04-22" }, { "US growth and the Fed in three minutes", "2024-04-19" } };
        assertEquals(rows.length, videos.getCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], text(row(videos, i), R.id.name));
            assertEquals(rows[i][1], text(row(videos, i), R.id.author_datestamp));
        }
        StandIn.waitFor("the thumbnails", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // Picasso hands images over in 200 ms batches
            // getChildAt reads only rows that are laid out, so the wait also requires all three to
            // be on screen.
            for (int i = 0; i < videos.getChildCount(); i++) {
                Drawable d = ((ImageView) videos.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable();
                // A row still showing the loading_alt placeholder, or anything that is not a
                // bitmap, means its thumbnail has not arrived.
                if (!(d instanceof BitmapDrawable) || shadowOf(d).getCreatedFromResId() == R.drawable.loading_alt) return false;
            }
            return videos.getChildCount() == rows.length;
        });
    }

    @Test
    public void tappedVideoPlaysWithTitleDateAndText() throws Exception {
        sidebar(R.id.research);
        tap(list(ResearchTopicsListFragment.class), 6);
        // Position 1 is the second video in the newest-first list.
        tap(list(YoutubePlaylistFragment.class), 1);
        StandIn.waitFor("the player", () -> content(activity) instanceof YoutubeDetailFragment && content(activity).isResumed());
        View player = content(activity).getView();
        assertEquals("Video: DAX Ausblick", activity.getSupportActionBar().getTitle());
        assertEquals("Video: DAX Ausblick", text(player, R.id.namelabel));
        assertEquals("2024-04-22", text(player, R.id.timestamplabel));
        assertTrue(text(player, R.id.descriptiontext).startsWith("Unser Video zum DAX-Ausblick."));
        // Unlike the report video checked in videoReportPlaysTheVideoNamingItsResearchId, this
        // embed address carries no fullscreenButton parameter.
        assertEquals("http://localhost:8781/Embed?VideoId=wstd0dax24",
                shadowOf((WebView) player.findViewById(R.id.youtube_embed)).getLastLoadedUrl());
    }

    @Test
    public void refusedLoginForgetsTheStoredLoginAndAWrongPinLogsNobodyIn() throws Exception {
        sidebar(R.id.login);
        // A wrong password is refused; the stored login is dropped and the form stays open.
        fillLoginForm("demo@example.com", "demo4321", "1111");
        StandIn.waitFor("the refusal", () -> ShadowToast.showedToast(activity.getString(R.string.login_failed)));
        assertFalse(activity.isLoggedIn());
        assertFalse(ResearchLoginController.hasLoginInfo());
        assertTrue(content(activity) instanceof ResearchLoginFragment);


        fillLoginForm("demo@example.com", "demo1234", "1111");
        waitForLogin(true);
        sidebar(R.id.login);
        waitForLogin(false);
        // The one-element array lets the anonymous receiver count broadcasts, since it can capture
        // only effectively final locals.
        final int[] answers = { 0 };
        // A wrong PIN changes no login state that could be waited on, so the LOGIN_INTENT
        // broadcast marks when the answer has come.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers[0]++;
            }
        }, new IntentFilter(EBUtils.LOGIN_INTENT));
        sidebar(R.id.login);
        pinPad("2222");
        StandIn.waitFor("the answer to the wrong PIN", () -> answers[0] > 0);
        assertFalse(activity.isLoggedIn());
        // The wrong PIN leaves the stored login in place, so the right PIN can still log in
        // afterwards.
        assertTrue(ResearchLoginController.hasLoginInfo());
        sidebar(R.id.login);
        pinPad("1111");
        waitForLogin(true);
    }

    @Test
    public void pleaseLoginGateFollowsTheSessionAndAsksForTheStoredPin() throws Exception {
        sidebar(R.id.login);
        fillLoginForm("demo@example.com", "demo1234", "8642");
        waitForLogin(true);
        sidebar(R.id.research);
        tap(list(ResearchTopicsListFragment.class), 0);
        tap(list(ResearchItemsListFragment.class), 0);
        list(ResearchItemDetailFragment.class);
        assertEquals(activity.getString(R.string.press_to_read_report), readButton().getText().toString());

        sidebar(R.id.login);
        waitForLogin(false);
        // Logging out changes the label on the detail already open, without navigating away and
        // back.
        waitForReadButton(R.string.please_log_in);
        readButton().performClick();
        // With credentials stored, the gate asks for the PIN rather than showing the form.
        pinPad("8642");
        waitForLogin(true);
        waitForReadButton(R.string.press_to_read_report);
    }

    @Test
    public void videoReportPlaysTheVideoNamingItsResearchId() throws Exception {
        sidebar(R.id.research);
        tap(list(ResearchTopicsListFragment.class), 0);
        ListView reports = list(ResearchItemsListFragment.class);
        // Position 2 of the Macro reports is a video report.
        assertEquals("Video: US economy update", text(row(reports, 2), R.id.name));
        tap(reports, 2);
        ListView detail = list(ResearchItemDetailFragment.class);
        View report = row(detail, 0);
        // Video reports hide the read button and show an embedded player instead.
        assertEquals(View.GONE, report.findViewById(R.id.readReportButton).getVisibility());
        assertEquals("http://localhost:8781/Embed?VideoId=wstd0usa24&fullscreenButton=false",
                shadowOf((WebView) report.findViewById(R.id.youtube_embed)).getLastLoadedUrl());
    }

    /** Winds the session's clock back: its last activity was this long ago. */
    private void lastActivityAgo(long millis) throws Exception {
        // lastActivity is an instance field, so it is written on the current controller; the new
        // value is now minus millis.
        field(ResearchLoginController.class, "lastActivity").set(ResearchLoginController.getInstance(), System.currentTimeMillis() - millis);
    }
}
