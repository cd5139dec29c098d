/*
 * Robolectric tests of screens and loaders started directly, not through the shell's navigation.
 * The parts covered are a LatestListFragment placed into an InvestmentActivity, MenuActivity with
 * a MenuFragment, InvestmentActionbarActivity with its SlidingMenu, ResearchLoginActivity, and two
 * video data loaders. StandIn.start runs before each test. Results that arrive later are awaited
 * with StandIn.waitFor, and each loader's listener stores what it delivers in an AtomicReference
 * that the wait polls.
 */
package com.calmefen.investment;

import static com.calmefen.investment.StandIn.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calmefen.investment.latest.LatestListFragment;
import com.calmefen.investment.research.ResearchLoginActivity;
import com.calmefen.investment.research.ResearchLoginController;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.xml.WistiaDataLoader;
import com.calmefen.investment.xml.XMLItem;
import com.calmefen.investment.xml.YoutubeDataLoader;
import com.calmefen.investment.xml.YoutubeXMLItem;
import com.calmefen.investment.xml.YoutubeXMLParser;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The screens and loaders that no code of the app starts, each started as a host or caller would. */
@RunWith(RobolectricTestRunner.class)
public class StandAlonePartsTest {

    @Before
    public void startServer() throws Exception {
        StandIn.start();
    }

    /**
     * The view with this id must be an EditText, or the cast fails; its whole text is replaced.
     */
    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void latestListShowsTheRssItemsAndOpensTheirLinks() throws Exception {
        InvestmentActivity host = Robolectric.buildActivity(InvestmentActivity.class).setup().get();
        // Each argument array has one entry. The single URL asks for Count=3, which matches the
        // three rows awaited below.
        Bundle args = new Bundle();
        args.putStringArray("urls", new String[] { host.getString(R.string.data_base_url) + "Rss?Count=3" });
        args.putStringArray("titles", new String[] { "" });
        args.putStringArray("types", new String[] { "" });
        args.putStringArray("subtypes", new String[] { "" });
        LatestListFragment latest = new LatestListFragment();
        latest.setArguments(args);
        host.setDetailContent(R.id.fragment_main_content, latest, true);
        idle();

        ListView list = latest.getListView();
        StandIn.waitFor("the news", () -> list.getAdapter().getCount() == 3);
        // Rows are built through the adapter itself. The author line must join author and date
        // with " / ".
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Video: Erste Group first quarter results", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("Maria Huber / Tue, 30 Apr 2024 12:00:00 GMT",
                ((TextView) row.findViewById(R.id.author_datestamp)).getText().toString());

        // Clicking the second row must start a VIEW intent whose URL carries a form-encoded title,
        // with non-ASCII letters as UTF-8 percent escapes.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(host.getString(R.string.data_base_url) + "Documents/Pdf?Title=%C3%96sterreich%3A+Konjunktur+im+Fr%C3%BChjahr",
                view.getDataString());
    }

    @Test
    public void menuActivityShowsTheSlideoutMenuWithItsHeadersDisabled() {
        // The activity is built with a MAIN intent. The MenuFragment is then added into the
        // content frame, and idle lets the commit run.
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MenuFragment()).commit();
        idle();
        ListView list = ((MenuFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
        ListAdapter menu = list.getAdapter();
        String[] labels = activity.getResources().getStringArray(R.array.main_menu_array);
        assertEquals(labels.length, menu.getCount());
        for (int i = 0; i < labels.length; i++) {
            TextView label = (TextView) menu.getView(i, null, list).findViewById(R.id.text1);
            assertEquals(labels[i], label.getText().toString());
            // Rows 0 and 5 must be disabled and every other row enabled. The message names the row
            // that fails.
            assertEquals("row " + i, i != 0 && i != 5, menu.isEnabled(i));
        }
    }

    @Test
    public void actionbarActivityShowsItsContentWithASlidingMenu() {
        InvestmentActionbarActivity activity = Robolectric.buildActivity(InvestmentActionbarActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The SlidingMenu is the first child of the content frame. The first child of its content
        // is the shown layout, whose first child must show the long app name.
        SlidingMenu menu = (SlidingMenu) content.getChildAt(0);
        ViewGroup shown = (ViewGroup) ((ViewGroup) menu.getContent()).getChildAt(0);
        assertTrue(shown.isShown());
        assertEquals(activity.getString(R.string.app_name_long), ((TextView) shown.getChildAt(0)).getText().toString());
        assertTrue(menu.getMenu().findViewById(android.R.id.list) instanceof ListView);
        // After setup the menu must be closed and the activity must not be finishing.
        assertFalse(menu.isMenuShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void researchLoginActivityLogsInAndTheHostLogsOut() throws Exception {
        InvestmentActivity host = Robolectric.buildActivity(InvestmentActivity.class).setup().get();
        // The login activity is started with an explicit intent from the host activity.
        ResearchLoginActivity login = Robolectric.buildActivity(ResearchLoginActivity.class,
                new Intent(host, ResearchLoginActivity.class)).setup().get();

        // A wrong password must give the login_failed toast, store no login info and leave the
        // activity open.
        type(login, R.id.mysite_email_address, "demo@example.com");
        type(login, R.id.mysite_password, "wrong");
        type(login, R.id.mysite_pin, "1234");
        login.findViewById(R.id.save_button).performClick();
        StandIn.waitFor("the refusal", () -> host.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ResearchLoginController.hasLoginInfo());
        assertFalse(login.isFinishing());

        type(login, R.id.mysite_password, "demo1234");
        login.findViewById(R.id.save_button).performClick();
        // With the right password the activity finishes after sign-in, and the session id must
        // then be non-empty.
        StandIn.waitFor("the sign-in", login::isFinishing);
        assertTrue(ResearchLoginController.isLoggedIn());
        assertFalse(ResearchLoginController.getSessionId().isEmpty());

        // Clicking the host's login entry while logged in must sign out, which empties the session
        // id.
        host.findViewById(R.id.login).performClick();
        StandIn.waitFor("the sign-out", () -> ResearchLoginController.getSessionId().isEmpty());
        assertFalse(ResearchLoginController.isLoggedIn());
    }

    @Test
    public void youtubeLoadersReadAPlaylistFromTheStandIn() throws Exception {
        String base = Investment.getAppContext().getString(R.string.video_base_url);
        // Each URL is paired with one int entry, and the listener registered with id 0 receives
        // one list per URL.
        YoutubeDataLoader loader = new YoutubeDataLoader(Investment.getAppContext(),
                new String[] { base + "Youtube/Playlist?Lang=en" }, new int[] { -1 });
        AtomicReference<List<List<XMLItem>>> loaded = new AtomicReference<>();
        loader.registerListener(0, (l, data) -> loaded.set(data));
        loader.startLoading();
        StandIn.waitFor("the playlist", () -> loaded.get() != null);
        // The single URL gives the first list, which must hold two items; the fields of its first
        // item are checked.
        YoutubeXMLItem first = (YoutubeXMLItem) loaded.get().get(0).get(0);
        assertEquals(2, loaded.get().get(0).size());
        assertEquals("US growth and the Fed in three minutes", first.getYoutubeTitle());
        assertTrue(first.getTimestamp(), first.getTimestamp().startsWith("2024-04-19"));
        assertEquals("wstd0usa24", first.getYoutubeID());
        assertEquals("10008", first.getResearchID());
        assertEquals(EBUtils.getYoutubeThumbnailURL("wstd0usa24"), first.getYoutubeThumbnailURL());

        // The feed is parsed straight from a stream with no loader. Its items carry separate small
        // and big thumbnail URLs built from the video id.
        List<XMLItem> feed = new YoutubeXMLParser().parse(EBUtils.getNewStreamForURL(new URL(base + "Youtube/Feed?Lang=en")));
        YoutubeXMLItem atom = (YoutubeXMLItem) feed.get(0);
        assertEquals(2, feed.size());
        assertEquals("US growth and the Fed in three minutes", atom.getYoutubeTitle());
        assertTrue(atom.getTimestamp().startsWith("2024-04-19"));
        assertEquals("wstd0usa24", atom.getYoutubeID());
        assertEquals(base + "YoutubeThumbnail/default.jpg?VideoId=wstd0usa24", atom.getYoutubeThumbnailURL());
        assertEquals(base + "YoutubeThumbnail/hqdefault.jpg?VideoId=wstd0usa24", atom.getYoutubeThumbnailBigURL());
    }

    @Test
    public void wistiaLoaderReadsTheVideoSearchOfOneLanguage() throws Exception {
        // An activity is built before the loader here, which the playlist test does not do.
        Robolectric.buildActivity(InvestmentActivity.class).setup();
        WistiaDataLoader loader = new WistiaDataLoader(Investment.getAppContext(),
                new String[] { EBUtils.getWistiaPlaylistURL("en") }, new int[] { -1 });
        AtomicReference<List<List<XMLItem>>> loaded = new AtomicReference<>();
        loader.registerListener(0, (l, data) -> loaded.set(data));
        loader.startLoading();
        StandIn.waitFor("the videos", () -> loaded.get() != null);
        // One URL gives exactly one list, and the titles must come in the order shown.
        assertEquals(1, loaded.get().size());
        List<String> titles = new ArrayList<String>();
        for (XMLItem video : loaded.get().get(0)) {
            titles.add(((YoutubeXMLItem) video).getYoutubeTitle());
        }
        assertEquals(Arrays.asList("Video: Erste Group first quarter results", "US growth and the Fed in three minutes"), titles);
    }
}
