package com.calmefen.investment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.TextView;

import com.calmefen.investment.io.PreferencesIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartGateTest {

    @Before
    public void startServer() throws Exception {
        StandIn.start();
        // a new process: nothing accepted in it yet
        Investment.setResearchDisclaimerAccepted(false);
    }

    @After
    public void endTheProcess() {
        // Cleared again after each test because the flag is static, so it outlives the activity; a
        // later test would otherwise begin with it set.
        Investment.setResearchDisclaimerAccepted(false);
    }

    @Test
    public void warningNoticeAndDisclaimerLeadToTheMainShell() throws Exception {
        final MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        final Button save = (Button) activity.findViewById(R.id.save_button);
        final TextView label = (TextView) activity.findViewById(R.id.disclaimer_label);

        save.performClick();
        assertTrue(PreferencesIO.getDisclaimerAccepted(activity));
        StandIn.waitFor("the notice", () -> label.getText().toString().contains("interruptions"));
        assertEquals(activity.getString(R.string.notice_read), save.getText().toString());

        save.performClick();
        // The second click marks the notice as read by storing its id, so a later start with the
        // same notice skips it.
        assertEquals(3, PreferencesIO.getLastNoticeID(activity));
        StandIn.waitFor("the disclaimer", () -> label.getText().toString().contains("no investment advice"));

        // The third click, on the disclaimer, hands over to the main shell and finishes the gate,
        // so back does not return to it.
        save.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InvestmentActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void denyingTheWarningAsksToUninstallAndFinishes() {
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // Denying the warning sends an ACTION_DELETE intent for the app's own package, asking the
        // platform to uninstall it, and leaves nothing stored as accepted.
        activity.findViewById(R.id.cancel_button).performClick();

        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.calmefen.investment", delete.getDataString());
        assertTrue(activity.isFinishing());
        assertFalse(PreferencesIO.getDisclaimerAccepted(activity));
    }

    @Test
    public void anExpiredOrReadNoticeLeadsStraightToTheDisclaimer() throws Exception {
        // expired: the German notice is past its expiry, nothing is stored
        RuntimeEnvironment.setQualifiers("de");
        // With German qualifiers the notice is past its expiry, so accepting the warning leads
        // straight to the German disclaimer and no notice id is stored.
        MessageActivity german = Robolectric.buildActivity(MessageActivity.class).setup().get();
        german.findViewById(R.id.save_button).performClick();
        final TextView germanLabel = (TextView) german.findViewById(R.id.disclaimer_label);
        StandIn.waitFor("the German disclaimer", () -> germanLabel.getText().toString().contains("keine Anlageberatung"));
        assertEquals(-1, PreferencesIO.getLastNoticeID(german));

        // read: the stored id is the notice's own; the warning was accepted at the last start
        PreferencesIO.saveNoticeID(german, 3);
        // Back in English, the stored id equals the notice's own and the warning was accepted at
        // the German start, so a fresh start shows the disclaimer directly and the button reads as
        // already accepted.
        RuntimeEnvironment.setQualifiers("en");
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        final TextView label = (TextView) activity.findViewById(R.id.disclaimer_label);
        StandIn.waitFor("the disclaimer", () -> label.getText().toString().contains("no investment advice"));
        assertEquals(activity.getString(R.string.disclaimer_accepted),
                ((Button) activity.findViewById(R.id.save_button)).getText().toString());
    }

    @Test
    public void offlineTheGateShowsTheNetworkErrorAndSaveStaysDisabled() {
        MessageActivity first = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // Accepting the warning on a first start lets the second start go past it, as in the
        // read-notice case, to the step that loads from the network.
        first.findViewById(R.id.save_button).performClick();

        ConnectivityManager connectivity =
                (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MessageActivity next = Robolectric.buildActivity(MessageActivity.class).setup().get();

        // In place of loaded text the label shows the network error, and save is not clickable, so
        // the gate cannot be passed offline.
        assertEquals(next.getString(R.string.network_error),
                ((TextView) next.findViewById(R.id.disclaimer_label)).getText().toString());
        assertFalse(next.findViewById(R.id.save_button).isClickable());
    }
}
