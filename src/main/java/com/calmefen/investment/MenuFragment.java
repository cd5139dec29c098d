/*
 * A list fragment for the side menu. It shows eight rows in two sections: positions 0 and 5 are
 * non-clickable section headers and use the header layout, and all other rows use the item layout
 * with an icon. The adapter's row count comes from the eight-entry array passed in, but getView
 * takes each label from the main_menu_array resource, so that resource needs at least eight
 * entries.
 */
package com.calmefen.investment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MenuFragment extends ListFragment {
	 private String[] MenuItems = {"TOPICS","Markets", "Products", "Research", "Know How", "EXTRAS", "Settings", "Notices"  };

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	       // The inflated view is not attached to a parent, so layout parameters from the slideout
	       // root are not applied on inflation.
	       return inflater.inflate(R.layout.slideout, null);
	    }

	
		@Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        setListAdapter(new MenuAdapter(getActivity(), R.layout.menu_listitem, MenuItems));
	        // A zero cache colour hint and no dividers keep the list background plain while
	        // scrolling.
	        getListView().setCacheColorHint(0);
	        getListView().setDivider(null);
	        getListView().setDividerHeight(0);
	    }


	    public class MenuAdapter extends ArrayAdapter<String> {
	    	private Typeface typeface;
	    	
	    	public MenuAdapter(Context context, int textViewResourceId, String[] objects) {
	    	    super(context, textViewResourceId, objects);
	    	    
	    	    // The font asset is loaded once for each adapter and used for every row label.
	    	    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/MuseoSans 300.otf");

	    	}
	    	 


			@Override
			public boolean isEnabled(int position) {
				// Returning false here stops the header rows from responding to clicks.
				if (position == 0 || position == 5) { //headers are not clickable
					return false;
				}
				return true;
			}

			@Override
	    	public View getView(int position, View convertView, ViewGroup parent) {
	    	        // Overwrites the fragment's array with the resource strings on every call, so
	    	        // the labels follow the current language resources.
	    	        MenuItems = getResources().getStringArray(R.array.main_menu_array);

	    	    	View row;
	    	    	TextView label;
	    	    	ImageView icon;
	    	        // This is true for every position except 0 and 5, which take the header branch
	    	        // below.
	    	        if((position > 0 && position < 5) || position > 5) {
	    	        	row = getActivity().getLayoutInflater().inflate(R.layout.menu_listitem, parent, false);
	    	        	label = (TextView) row.findViewById(R.id.text1);
	    		        label.setText(MenuItems[position]);
	    		        label.setTypeface(typeface);
	    		        
	    		        icon = (ImageView) row.findViewById(R.id.icon);
	    		        // Positions 1 to 4 and 6 get their own icons; position 7 keeps the icon
	    		        // from the item layout.
	    		        if (position == 1) {
	    		        	icon.setImageResource(R.drawable.sidebar_icon_markets);
	    		        } else if(position == 2) {
	    		        	icon.setImageResource(R.drawable.sidebar_icon_products);
	    		        } else if (position == 3) {
	    		        	icon.setImageResource(R.drawable.sidebar_icon_research);
	    		        } else if (position == 4) {
	    		        	icon.setImageResource(R.drawable.sidebar_icon_knowhow);
	    		        } else if (position == 6) {
	    		        	icon.setImageResource(R.drawable.sidebar_icon_settings);
	    		        }
	    	        } else {
	    	        	row = getActivity().getLayoutInflater().inflate(R.layout.menu_headeritem, parent, false);
	    	        	label = (TextView) row.findViewById(R.id.text1);
	    		        label.setText(MenuItems[position]);
	    		        label.setTypeface(typeface);
	    	        }
	    	        return row;
	    	}
	    	 
	    }
}
