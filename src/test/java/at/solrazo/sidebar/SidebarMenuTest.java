/*
 * Robolectric tests of SidebarMenu as a fragment in a SidebarMenuBaseActivity. The first test adds
 * it with no container, registers a listener, and checks that toggling and then closing flip
 * isOpen and report open, close and closed in that order. The second adds it into the activity's
 * content frame and checks that its own view is placed there.
 */
package at.solrazo.sidebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SidebarMenuTest {

    @Test
    public void openAndCloseReachTheListeners() {
        SidebarMenuBaseActivity activity = Robolectric.buildActivity(SidebarMenuBaseActivity.class).setup().get();
        SidebarMenu sidebar = new SidebarMenu();
        activity.getSupportFragmentManager().beginTransaction().add(sidebar, "sidebar").commit();
        // executePendingTransactions makes the add take effect at once. Without it, commit only
        // schedules the add, and the listener and attachToActivity would meet a fragment that is
        // not yet attached.
        activity.getSupportFragmentManager().executePendingTransactions();
        final List<String> events = new ArrayList<String>();
        sidebar.addSidebarMenuListener(new SidebarMenuListener() {
            public void onSelectAppCenterItem(String itemName) { events.add("select " + itemName); }
            public void onOpen() { events.add("open"); }
            public void onClose() { events.add("close"); }
            public void onClosed() { events.add("closed"); }
        });
        sidebar.attachToActivity();

        // The menu starts closed, so one toggle opens it. No item is selected, so the list must
        // hold exactly the three lifecycle events, in the order open, close, closed.
        sidebar.toggle();
        assertTrue(sidebar.isOpen());
        sidebar.closeMenu();
        assertFalse(sidebar.isOpen());
        assertEquals("[open, close, closed]", events.toString());
    }

    @Test
    public void inALayoutContainerItsOwnLayoutIsShownThere() {
        SidebarMenuBaseActivity activity = Robolectric.buildActivity(SidebarMenuBaseActivity.class).setup().get();
        SidebarMenu sidebar = new SidebarMenu();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, sidebar, "sidebar").commit();
        activity.getSupportFragmentManager().executePendingTransactions();

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        assertSame(content, sidebar.getView().getParent());
    }
}
