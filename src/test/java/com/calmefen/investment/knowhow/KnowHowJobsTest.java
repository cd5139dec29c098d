/*
 * Runs the Know-how section of the main shell: the home list, tutorial topics and their pages, the
 * FAQ and the glossary. Each test opens the section from the sidebar, then moves by tapping rows
 * and going back. Pages are checked through the ShadowWebView of the fragment on screen, either by
 * the URL it loaded or by the HTML it was given with a base URL, and the HTML files are also read
 * straight from the assets. Two tests run with German qualifiers to check the per-language tables
 * and the glossary's letter sections; one drops a table from the app's database to force the
 * English fallback.
 */
package com.calmefen.investment.knowhow;

import static com.calmefen.investment.StandIn.asset;
import static com.calmefen.investment.StandIn.column;
import static com.calmefen.investment.StandIn.content;
import static com.calmefen.investment.StandIn.idle;
import static com.calmefen.investment.StandIn.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.calmefen.investment.InvestmentActivity;
import com.calmefen.investment.R;
import com.calmefen.investment.util.SideSelector;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class KnowHowJobsTest {

    /**
     * The shell started by openKnowHow; the helpers below read whatever screen it shows at the
     * time they are called.
     */
    private InvestmentActivity activity;

    /** Starts the main shell and opens Know-how from the sidebar. */
    private ListView openKnowHow() {
        // Builds the shell through its whole setup, taps the sidebar's Know-how entry, and idles
        // so the queued fragment transaction runs before the content is looked up.
        activity = Robolectric.buildActivity(InvestmentActivity.class).setup().get();
        activity.findViewById(R.id.knowhow).performClick();
        idle();
        assertTrue(content(activity) instanceof MainKnowHowFragment);
        return (ListView) content(activity).getView().findViewById(R.id.firstlevel_list);
    }

    private ListView topicList() {
        return (ListView) content(activity).getView().findViewById(R.id.knowhowmain_listview);
    }

    private void back() {
        // Back pops the screen on show; idling runs the transaction so the next lookup finds the
        // previous screen.
        activity.onBackPressed();
        idle();
    }

    private ShadowWebView page() {
        // Every page fragment shows its content in the view with this id, so one lookup serves
        // tutorials, FAQ answers and glossary entries.
        return shadowOf((WebView) content(activity).getView().findViewById(R.id.tutorial_view));
    }

    @Test
    public void homeRowsOpenTheirTargets() {
        ListView home = openKnowHow();
        assertEquals(List.of("Bonds", "Structured Products", "Leverage Products", "Interest Cap Warrants", "FAQ",
                "Glossary"), column(home, R.id.name));
        // Targets by row: the first three rows open a sub-list of topics, the fourth opens a
        // single tutorial page, the fifth the FAQ and the last the glossary.
        Class<?>[] targets = { KnowHowSubListFragment.class, KnowHowSubListFragment.class, KnowHowSubListFragment.class,
                KnowHowTutorialDetailFragment.class, KnowHowFaqListFragment.class, KnowHowGlossaryListFragment.class };
        for (int pos = 0; pos < targets.length; pos++) {
            tap(home, pos);
            assertEquals(targets[pos], content(activity).getClass());
            back();
            // The home list is looked up again after back rather than reused, since the home
            // screen's view may have been rebuilt.
            home = (ListView) content(activity).getView().findViewById(R.id.firstlevel_list);
        }
    }

    @Test
    public void tutorialTopicsListTheirPagesWhichShipInBothLanguages() throws Exception {
        ListView home = openKnowHow();
        String[][] topics = {
                { "What is a bond?", "Types of bonds", "Yield and price", "Risks of bonds", "Buying and selling bonds" },
                { "Guaranteed products", "Bonus certificates", "Discount certificates", "Index certificates",
                        "Reverse convertibles", "Express certificates" },
                { "Turbo certificates", "Warrants" } };
        // Ids of the pages found while walking the topics, checked in both languages at the end.
        List<String> ids = new ArrayList<>();
        for (int topic = 0; topic < topics.length; topic++) {
            tap(home, topic);
            assertEquals(List.of(topics[topic]), column(topicList(), R.id.name));
            for (int pos = 0; pos < topics[topic].length; pos++) {
                tap(topicList(), pos);
                // Tutorial pages are loaded by URL from the English asset folder, not handed over
                // as HTML.
                String url = page().getLastLoadedUrl();
                assertTrue(url, url.startsWith("file:///android_asset/www/html/tutorials/en/"));
                // Cuts the page id out of the URL: for a URL ending in /en/abc.html, the slice
                // after the last slash, minus the five characters of ".html", is abc.
                String id = url.substring(url.lastIndexOf('/') + 1, url.length() - ".html".length());
                // Each page's h1 must be the title of the row that opened it, tying the list to
                // the right file.
                assertTrue(asset(activity, "www/html/tutorials/en/" + id + ".html").contains("<h1>" + topics[topic][pos] + "</h1>"));
                ids.add(id);
                back();
            }
            back();
            home = (ListView) content(activity).getView().findViewById(R.id.firstlevel_list);
        }
        // The Interest Cap Warrants row opens its one page directly, with no topic list, so its id
        // is added by hand.
        tap(home, 3);
        assertEquals("file:///android_asset/www/html/tutorials/en/interestcap1.html", page().getLastLoadedUrl());
        ids.add("interestcap1");
        for (String id : ids) {
            for (String lang : new String[] { "de", "en" }) {
                // Every page, in both languages, links research_style.css by a relative path, so
                // the stylesheet must sit in each language folder; the German one is checked next,
                // the English one by the FAQ test.
                assertTrue(asset(activity, "www/html/tutorials/" + lang + "/" + id + ".html").contains("href=\"research_style.css\""));
            }
        }
        assertTrue(asset(activity, "www/html/tutorials/de/research_style.css").contains("body"));
    }

    @Test
    public void faqListsTheQuestionsAndOpensEachAnswer() throws Exception {
        tap(openKnowHow(), 4);
        assertEquals(List.of("What is know-how in this app?", "How do I sign in to research?",
                "How do I add a security to the watchlist?", "How current are the prices?"), column(topicList(), R.id.name));
        tap(topicList(), 1);
        assertTrue(content(activity) instanceof KnowHowFaqDetailFragment);
        // FAQ answers are handed over as HTML, with the English tutorial folder as base URL, so
        // the relative stylesheet link resolves to the file checked below.
        ShadowWebView.LoadDataWithBaseURL loaded = page().getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/www/html/tutorials/en/", loaded.baseUrl);
        assertTrue(loaded.data, loaded.data.contains("<h1>How do I sign in to research?</h1>"));
        assertTrue(loaded.data, loaded.data.contains("Choose <b>Login</b> in the sidebar"));
        // The question also becomes the action bar title.
        assertEquals("How do I sign in to research?", activity.getSupportActionBar().getTitle().toString());
        assertTrue(asset(activity, "www/html/tutorials/en/research_style.css").contains("body"));
    }

    @Test
    public void glossaryListsAToZAndTheLetterIndexScrollsTheFilledList() {
        tap(openKnowHow(), 5);
        ListView list = topicList();
        assertEquals(List.of("Bond", "Certificate", "Coupon", "Dividend", "Issuer", "Maturity", "Share", "Strike",
                "Underlying", "Warrant", "Yield"), column(list, R.id.name));
        // The letter index beside the glossary must be visible, or the letter taps below would
        // reach nothing.
        SideSelector index = (SideSelector) content(activity).getView().findViewById(R.id.side_selector);
        assertEquals(View.VISIBLE, index.getVisibility());

        tapLetter(index, 'U');
        // Tapping U selects Underlying, row 8 of the list above.
        assertEquals(8, list.getSelectedItemPosition());

        // Row 9 opens Warrant, whose entry is handed over as HTML, like an FAQ answer.
        tap(list, 9);
        assertTrue(content(activity) instanceof KnowHowGlossaryDetailFragment);
        String data = page().getLastLoadDataWithBaseURL().data;
        assertTrue(data, data.contains("<h1>Warrant</h1>") && data.contains("The right to buy or sell an underlying"));
    }

    private static void tapLetter(SideSelector index, char letter) {
        // Places the touch in the middle of the letter's band, with the index split into 26 equal
        // bands from top to bottom: U is letter 20, so y is 20.5/26 of the height.
        float y = (letter - 'A' + 0.5f) * index.getHeight() / 26;
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at mid width is all the test sends to make the selector jump; the
        // event is recycled once dispatched.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, index.getWidth() / 2f, y, 0);
        index.dispatchTouchEvent(down);
        down.recycle();
        idle();
    }

    /** The lists read tbl_<section>_<language>; without a table for the language they read the _en one. */
    @Test
    @Config(qualifiers = "de")
    public void listsReadTheTableOfTheLanguageElseTheEnglishOne() {
        tap(openKnowHow(), 4);
        // With German qualifiers the FAQ and glossary read their rows from the _de tables.
        assertEquals("Wie melde ich mich f\u00fcr Research an?", column(topicList(), R.id.name).get(1));
        back();
        tap((ListView) content(activity).getView().findViewById(R.id.firstlevel_list), 5);
        assertEquals("Bonit\u00e4t", column(topicList(), R.id.name).get(3));
        back();

        // Opens the app's Know-how database directly, read-write, to remove the German FAQ table
        // while the shell keeps running.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("knowhowdb.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DROP TABLE tbl_faq_de");
        db.close();
        // Reopening the FAQ without tbl_faq_de must fall back to the English rows and the English
        // answers.
        tap((ListView) content(activity).getView().findViewById(R.id.firstlevel_list), 4);
        assertEquals("How do I sign in to research?", column(topicList(), R.id.name).get(1));
        tap(topicList(), 1);
        assertTrue(page().getLastLoadDataWithBaseURL().data.contains("Choose <b>Login</b> in the sidebar"));
    }

    /** Sections are the runs of first letters in list order; a letter without entries goes to the one before it. */
    @Test
    @Config(qualifiers = "de")
    public void glossaryLetterSections() {
        tap(openKnowHow(), 5);
        ListView list = topicList();
        SectionIndexer indexer = (SectionIndexer) list.getAdapter();
        // Only letters that have entries form sections, in list order; C, for one, is missing.
        assertArrayEquals(new Object[] { "A", "B", "D", "E", "K", "L", "O", "R", "Z" }, indexer.getSections());
        // Section 1, B, begins at row 2, and row 5 lies in section 3, E.
        assertEquals(2, indexer.getPositionForSection(1));
        assertEquals(3, indexer.getSectionForPosition(5));

        SideSelector index = (SideSelector) content(activity).getView().findViewById(R.id.side_selector);
        // C has no entries, so it goes to B before it and selects row 2; Y has none either and
        // goes to the section before it, expected to start at row 9.
        tapLetter(index, 'C');
        assertEquals(2, list.getSelectedItemPosition());
        tapLetter(index, 'Y');
        assertEquals(9, list.getSelectedItemPosition());
    }
}
