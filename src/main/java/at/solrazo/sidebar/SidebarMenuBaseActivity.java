/*
 * An activity base class that holds a SidebarMenu reference and swaps detail fragments into a
 * given container.
 */
package at.solrazo.sidebar;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class SidebarMenuBaseActivity extends SherlockFragmentActivity {
    
    protected static final String SIDEBAR_MENU_FRAGMENT_TAG = "SIDEBAR_MENU_FRAGMENT_TAG";
    
    protected SidebarMenu sidebarMenu;
    /**
     * Replaces the container's fragment with a fade transition, optionally on the back stack,
     * always under the same tag, so a tag lookup finds the latest detail fragment.
     */
    public void setDetailContent(int containerViewId, Fragment detailContent, boolean shouldAddToBackStack ){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if(shouldAddToBackStack){
            ft.addToBackStack(null);
        }
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(containerViewId, detailContent,SIDEBAR_MENU_FRAGMENT_TAG);
        ft.commit();
    }
}
