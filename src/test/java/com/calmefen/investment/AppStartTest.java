/*
 * Start-up checks under Robolectric. MessageActivity must show the warning text and the accept and
 * deny button labels from string resources. InvestmentActivity must lay out every listed sidebar
 * entry as a TextView and put a MainMarketFragment into the main content container.
 */
package com.calmefen.investment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calmefen.investment.market.MainMarketFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsTheRiskWarning() {
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        assertEquals(activity.getString(R.string.warning_text),
                ((TextView) activity.findViewById(R.id.disclaimer_label)).getText().toString());
        assertEquals(activity.getString(R.string.warning_accepted),
                ((Button) activity.findViewById(R.id.save_button)).getText().toString());
        assertEquals(activity.getString(R.string.warning_denied),
                ((Button) activity.findViewById(R.id.cancel_button)).getText().toString());
    }

    @Test
    public void mainShellShowsTheSidebarAndTheMarkets() {
        InvestmentActivity activity = Robolectric.buildActivity(InvestmentActivity.class).setup().get();
        // Only the type of each entry is checked, so a missing view also fails, because null is
        // never an instance of TextView.
        for (int id : new int[] { R.id.markets, R.id.products, R.id.research, R.id.knowhow, R.id.watchlist,
                R.id.info, R.id.app_settings, R.id.login }) {
            View entry = activity.findViewById(id);
            assertTrue(entry instanceof TextView);
        }
        Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main_content);
        assertTrue(content instanceof MainMarketFragment);
    }
}
