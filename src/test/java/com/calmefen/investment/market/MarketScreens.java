package com.calmefen.investment.market;

import static com.calmefen.investment.StandIn.content;
import static com.calmefen.investment.StandIn.idle;
import static com.calmefen.investment.StandIn.row;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calmefen.investment.InvestmentActivity;
import com.calmefen.investment.R;
import com.calmefen.investment.StandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Test support for the market screens: the app after its start gate, used as its user uses it. */
abstract class MarketScreens {

    protected ActivityController<InvestmentActivity> app;
    protected InvestmentActivity activity;

    @Before
    public void startAfterTheGate() throws Exception {
        StandIn.start();
        app = Robolectric.buildActivity(InvestmentActivity.class).setup();
        activity = app.get();
        click(R.id.markets);
    }

    /** The chosen map region and period live in statics; the next test starts from Europe, 1 day. */
    @After
    public void forgetTheMapChoice() {
        InvestmentActivity.setCurrentMarketCountry(0);
        InvestmentActivity.setCurrentMarketTimeRange(0);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected void back() {
        activity.getSupportFragmentManager().popBackStackImmediate();
        idle();
    }

    /** The list screen now shown, once its rows have loaded. */
    protected <T extends DataItemsListFragment> T loaded(final Class<T> type) throws Exception {
        idle();
        StandIn.waitFor("a loaded " + type.getSimpleName(), () -> type.isInstance(content(activity))
                && ((T) content(activity)).getListAdapter() != null && ((T) content(activity)).getListAdapter().getCount() > 0);
        return type.cast(content(activity));
    }

    /** The menu now shown (its rows need no loading). */
    protected ListView menu() {
        return ((SubListFragment) content(activity)).getListView();
    }

    /** The detail row now shown, once loaded and laid out. */
    protected View detail() throws Exception {
        final MarketItemDetailFragment detail = loaded(MarketItemDetailFragment.class);
        StandIn.waitFor("the detail row", () -> detail.getListView().getChildCount() > 0);
        return detail.getListView().getChildAt(0);
    }

    protected String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    protected int colour(int id) {
        return activity.getResources().getColor(id);
    }

    protected static int textColour(View view, int id) {
        return ((TextView) view.findViewById(id)).getCurrentTextColor();
    }

    /** The shown section headings with the position of their first row. */
    protected static List<String> headings(ListView list) {
        List<String> headings = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView header = (TextView) row(list, i).findViewById(R.id.header);
            if (header.getVisibility() == View.VISIBLE) {
                headings.add(i + " " + header.getText());
            }
        }
        return headings;
    }

    /** The first list inside a view, e.g. the list of a child fragment. */
    protected static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
