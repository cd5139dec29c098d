/*
 * A Fragment that builds a left-hand sliding sidebar and exposes methods to open, close and fill
 * it. onCreateView inflates the fragment's layout, creates the SlidingMenu, wires the links to two
 * other apps, and applies a shared typeface. The open and close callbacks keep the isOpen flag in
 * step and forward each event to every registered SidebarMenuListener. Host code must call
 * attachToActivity, and the header, app-specific and service setters, only after onCreateView has
 * run, because they use the activity and slidingMenu set there.
 */
package at.solrazo.sidebar;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SidebarMenu extends SherlockFragment {
    
    public static final String MUSEO_SANS_ROUNDED_500 = "MuseoSansRounded-500.otf";
    /**
     * Shared by all instances and loaded at most once from assets; it stays null if the font asset
     * is missing or loading fails, and then no text is restyled.
     */
    private static Typeface defaultTypeface = null;
    protected FragmentActivity activity;
    protected SlidingMenu slidingMenu;
    protected List<SidebarMenuListener> listeners = new ArrayList<SidebarMenuListener>();
    /**
     * Set only by the sliding menu's open and close callbacks, not by toggle, openMenu or
     * closeMenu directly.
     */
    protected boolean isOpen;
    
    /**
     * Converts density-independent pixels to raw pixels for the current display, e.g. 200 dp at a
     * density of 2.0 gives 400 px.
     */
    protected static float getPixelForDp(Context context, int dp) {
       Resources r = context.getResources();       
       return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,r.getDisplayMetrics());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getSherlockActivity();
        
        // inflate default layout
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.sidebar_fragment_layout, container, false);
        
        // The sliding menu must exist before the app centre is configured, because that step reads
        // slidingMenu.getMenu().
        configureSlidingMenu();
        configureAppCenter(slidingMenu.getMenu());
        // The typeface is loaded before it is applied, so the first instance already gets the
        // styled text.
        initDefaultTypeface();
        applyDefaultTypeface(layout);
        return layout;
    }
    
    
    public void toggle(){
        slidingMenu.toggle();
    }
    
    public void openMenu(){
        slidingMenu.showMenu();
    }
    
    public void closeMenu(){
        slidingMenu.showContent();
    }
    
    /**
     * Replaces anything already in the header frame with the given view, then restyles its text
     * views with the default typeface.
     */
    public void setHeader(View headerView){
        ViewGroup headerGroup = (ViewGroup) activity.findViewById(R.id.sidebar_header);
        headerGroup.removeAllViews();
        headerGroup.addView(headerView);
        applyDefaultTypeface(headerGroup);
    }
    
    public void setAppSpecificContent(View appSpecificContent){
        ViewGroup appSpecificContentGroup = (ViewGroup) activity.findViewById(R.id.sidebar_app_specific_frame);
        appSpecificContentGroup.removeAllViews();
        appSpecificContentGroup.addView(appSpecificContent);
        applyDefaultTypeface(appSpecificContentGroup);
    }
    
    public void setServiceContent(View service){
        ViewGroup serviceContentGroup = (ViewGroup) activity.findViewById(R.id.sidebar_services_frame);
        serviceContentGroup.removeAllViews();
        serviceContentGroup.addView(service);
        applyDefaultTypeface(serviceContentGroup);
    }
    
    public void addSidebarMenuListener(SidebarMenuListener listener){
        listeners.add(listener);
    }
    
    public boolean isOpen(){
        return isOpen;
    }
    
    public void attachToActivity(){
        attachToActivity(false);
    }
    
    /**
     * SLIDING_WINDOW slides the whole window including the action bar, while SLIDING_CONTENT
     * slides only the content area below it.
     */
    public void attachToActivity(boolean wholeWindow){
        if(wholeWindow){
            slidingMenu.attachToActivity(activity,SlidingMenu.SLIDING_WINDOW);
        }
        else{
            slidingMenu.attachToActivity(activity,SlidingMenu.SLIDING_CONTENT);
        }
        
    }
    
    /**
     * Appends the view to the end of the sliding menu's content container, so it needs that
     * container to be a ViewGroup.
     */
    public void addContentHeaderView(View view){
        ViewGroup vg = (ViewGroup) slidingMenu.getContent();
        vg.addView(view);
    }
    
    protected void configureSlidingMenu() {
        slidingMenu = new SlidingMenu(activity);
        slidingMenu.setMenu(R.layout.sidebar_content_layout);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setShadowDrawable(R.drawable.sidebar_bg_vertical_shadow);
        
        slidingMenu.setShadowWidthRes(R.dimen.margin_small);
        // The content keeps 200 dp of itself visible while the menu is open.
        slidingMenu.setBehindOffset((int)getPixelForDp(activity, 200) );
        slidingMenu.setFadeDegree(0.55f);
        slidingMenu.setFadeEnabled(true);
        // Sets the behind width after the behind offset, so this width is the value in force when
        // both are applied.
        slidingMenu.setBehindWidth(getSidebarWidth());
        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                isOpen = true;
                // Rebuilds the app links on every open, so their open or download icons follow
                // apps installed or removed since the last open.
                configureAppCenter(slidingMenu.getMenu());
                for(SidebarMenuListener listener : listeners){
                    listener.onOpen();
                }
            }
        });
        slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            @Override
            public void onClose() {
                isOpen = false;
                for(SidebarMenuListener listener : listeners){
                    listener.onClose();
                }
            }
        });
        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            
            @Override
            public void onClosed() {
                for(SidebarMenuListener listener : listeners){
                    listener.onClosed();
                }
            }
        });
    }
    
    /**
     * Hides a menu entry and, if it exists, its divider, found as the resource whose name is the
     * entry's full resource name plus "_divider". Nothing happens while the fragment is detached.
     */
    public void hideAppCenterItem(int id){
        if(!isDetached()){
            slidingMenu.getMenu().findViewById(id).setVisibility(View.GONE);
            
            String name = getResources().getResourceName(id);
            int dividerIdentifier = getResources().getIdentifier(name+"_divider", "id", getResources().getResourcePackageName(id));
            if(dividerIdentifier != -1){
                View v = slidingMenu.getMenu().findViewById(dividerIdentifier);
                if(v != null){
                    v.setVisibility(View.GONE);
                }
            }
        }
    }
    
    /**
     * Both views must be TextViews, because configureAndLinkApp casts them.
     */
    protected void configureAppCenter(View v){
        configureAndLinkApp(v.findViewById(R.id.sidebar_georgego), "at.erstebank.george",R.drawable.sitsidebar_appcenter_at_erstebank_georgego);
        configureAndLinkApp(v.findViewById(R.id.sidebar_ersteir), "com.calmefenIR",R.drawable.sitsidebar_appcenter_com_calmefen_investorrelation);
    }
    
    /**
     * Checks for a launch intent for packageName, shows the app icon on the left, and shows an
     * open or a download marker on the right. The click handler checks again at click time, so a
     * stale icon never decides which action runs.
     */
    protected void configureAndLinkApp( View view,final String packageName, int iconResourceId) {
        
        boolean appIsInstalled = false;
        
        // If there is no activity or package manager, or the package name is null, the app counts
        // as not installed and gets the download marker.
        if(getSherlockActivity() != null && getSherlockActivity().getPackageManager() != null && packageName != null){
            if(getSherlockActivity().getPackageManager().getLaunchIntentForPackage(packageName) != null){
                appIsInstalled = true;
            }
            else{
                appIsInstalled = false;
            }
        }
        
        int resourceIdOfRightImage;
        
        if(appIsInstalled){
            resourceIdOfRightImage = R.drawable.sidebar_app_center_open;
        }
        else{
            resourceIdOfRightImage = R.drawable.sidebar_app_center_download;
        }
        
        final TextView tv = (TextView)view;
        
        tv.setCompoundDrawablesWithIntrinsicBounds(
                view.getResources().getDrawable(iconResourceId),
                null,
                view.getResources().getDrawable(resourceIdOfRightImage),
                null);
        
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(SidebarMenuListener listener : listeners){
                    // Listeners are told the item's label text before the app or store page opens.
                    listener.onSelectAppCenterItem(tv.getText().toString());
                }
                Intent i = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
                if (i != null) {
                    startActivity(i);
                } else{
                    SidebarMenu.this.startActivity( new Intent(Intent.ACTION_VIEW ,Uri.parse("market://details?id=" + packageName)));
                }
            }
        });
    }
    
    /**
     * Uses the sidebar_width dimension unless the display is wider than three times that value;
     * then it uses a third of the display. For example, with a 300 px dimension, a 1080 px display
     * gives 356 px (900 < 1080) and an 800 px display gives 300 px.
     */
    protected int getSidebarWidth(){
        Display display = activity.getWindowManager().getDefaultDisplay();
        int displayWidth = display.getWidth();
        int width;
        float percent = 0.33f;
        int bestWidth = (int) (getResources().getDimension(R.dimen.sidebar_width));
        if(bestWidth*3 < displayWidth){
            width = (int) (displayWidth * percent);
        }else {
            width = bestWidth;
        }
        return width;
    }
    
    private void initDefaultTypeface() {
        Typeface defaultTypeface=SidebarMenu.defaultTypeface;
        try {
            if(defaultTypeface==null){
                // Checks the top-level asset list first, so a missing font leaves the typeface
                // null instead of being handled by createFromAsset.
                boolean defaultFontFound=Arrays.asList(getSherlockActivity().getAssets().list("")).contains(MUSEO_SANS_ROUNDED_500);
                if(defaultFontFound){
                    SidebarMenu.defaultTypeface = Typeface.createFromAsset(
                            getSherlockActivity().getAssets(), MUSEO_SANS_ROUNDED_500);
                }
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * Walks the view tree depth-first and sets the typeface on every TextView; non-text leaf views
     * are left unchanged.
     */
    private void applyDefaultTypeface(ViewGroup viewGroup){
        if(defaultTypeface != null){
            for(int i=0; i<viewGroup.getChildCount(); i++ ){
                View view = viewGroup.getChildAt(i);
                if(view instanceof ViewGroup){
                    applyDefaultTypeface((ViewGroup)view);
                }
                else if(view instanceof TextView){
                    ((TextView)view).setTypeface(defaultTypeface);
                }
            }
        }
    }
}
