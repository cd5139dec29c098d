package com.calmefen.investment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.calmefen.investment.io.PreferencesIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartGateTest {

    @Before
    public void startServer() throws Exception {
        StandIn.start();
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
        assertEquals(3, PreferencesIO.getLastNoticeID(activity));
        StandIn.waitFor("the disclaimer", () -> label.getText().toString().contains("no investment advice"));

        save.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InvestmentActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
