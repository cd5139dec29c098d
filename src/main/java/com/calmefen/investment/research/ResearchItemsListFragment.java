/*
 * Lists research items in sections and opens a detail fragment when a row is tapped. Each row
 * shows the title, "author / date" and a language flag, and a section header appears on the first
 * row of each section when there is more than one section. The topic code and query string set
 * from outside are used only in the search-results log sent on resume. A tap turns the list
 * position into a section and row, builds the detail URL from the item ID and pushes a
 * ResearchItemDetailFragment with a single URL.
 */
package com.calmefen.investment.research;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.calmefen.investment.Investment;
import com.calmefen.investment.InvestmentActivity;
import com.calmefen.investment.R;
import com.calmefen.investment.market.DataItemsListFragment;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.xml.ResearchItemsDataLoader;
import com.calmefen.investment.xml.XMLItem;
import com.calmefen.investment.xml.XMLResearchItem;

import java.util.List;

public class ResearchItemsListFragment extends DataItemsListFragment {


    /**
     * Both values default to an empty string and are read only by the onResume logging, so they
     * must be set before the fragment resumes to appear there.
     */
    private String topicCode="";
	private String queryString="";

    public void setTopicCode(String inTopicCode) {
		topicCode = inTopicCode;
	}

	public void setQueryString(String inQueryString) {
		queryString = inQueryString;
	}

	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l,v,position,id);

        // Construct our Fragment
        Bundle args = new Bundle();
        // The detail fragment gets one empty title and one empty type to match its single URL.
        String[] titles = new String[1];
        titles[0]="";
        String[] itemTypes = new String[1];
        itemTypes[0]="";
        
        // The flat list position is split into a section and a row within that section, the form
        // getItem expects.
        int section= adapter.getSection(position);
        int sRow = adapter.getRow(position);
        
        XMLResearchItem d = (XMLResearchItem) adapter.getItem(sRow,section);

        InvestmentActivity activity = (InvestmentActivity) getActivity();
        String idString = d.getID();
        String title = d.getName();
        
        // The detail URL is built from the item ID alone; the item name is used only for titles.
        String urlString = EBUtils.getResearchDetailURL(idString);
                
        String[] urls = new String[1];
        urls[0]= urlString;

        // The three arrays are passed under the keys "urls", "titles" and "types", each holding
        // exactly one entry.
        args.putStringArray("urls", urls);
        args.putStringArray("titles", titles);
        args.putStringArray("types", itemTypes);

        ResearchItemDetailFragment researchFragment = new ResearchItemDetailFragment();
        researchFragment.setArguments(args);
        // The title is given to the new fragment and also set on the action bar at once, so it
        // shows before the fragment uses its own title.
        researchFragment.setActionBarTitle(title);
        activity.setDetailContent(R.id.fragment_main_content, researchFragment,true);
        
		    
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setTitle(title);
        

    }
    
    @Override
    public Loader<List<List<XMLItem>>> onCreateLoader(int id, Bundle args) {
    	// Builds one page number per URL, each -1, so the arrays passed to the loader always match
    	// in length.
    	int[] pageNumbers = new int[urls.length];
    	for (int i = 0; i<urls.length;i++)
    		pageNumbers[i]=-1;
    	
    	return new ResearchItemsDataLoader(getActivity(), urls, pageNumbers);
    }
    
    

    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        setEmptyText(EBUtils.getTitle(R.string.nodata));

        // The adapter is set before initLoader so that loaded data has somewhere to go.
        adapter = new ResearchItemsListAdapter(this.getActivity());
        setListAdapter(adapter);

        setListShown(false);
        
        getListView().setCacheColorHint(Color.TRANSPARENT);
        getListView().setDivider(new ColorDrawable(this.getActivity().getResources().getColor(R.color.egMidBlue)));
        // A one-pixel divider in the mid-blue color separates the rows.
        getListView().setDividerHeight(1);

        getLoaderManager().initLoader(0,null,this);
    }
    

    @Override
	public void onResume() {
		super.onResume();

        // Logs the search results each time the fragment resumes, always with 0 for the numeric
        // argument.
        Investment.getWADispatcher().logViewOfResearchSearchResults(actionBarTitle, topicCode, queryString, 0, getLoggingURL());
	}

    /**
     * Keeps the section titles and item types passed in through the setters; getTitle reads the
     * titles array by section index.
     */
    public class ResearchItemsListAdapter extends DataItemsListAdapter{
        
        protected String[] headerTitles;
        protected String[] itemTypes;

        public ResearchItemsListAdapter(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public void setSectionTitles(String[] t) {
            this.headerTitles = t;
        }

        @Override
        public void setItemTypes(String[] t) {
            this.itemTypes = t;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            View row = convertView;
            
            // The section comes from the fragment's adapter field and the row from this adapter,
            // which work on the same data once setListAdapter has run.
            int section= adapter.getSection(position);
            int sRow = getRow(position);
            
            XMLResearchItem item = (XMLResearchItem) getItem(sRow,section);

            if (item==null) row=null;
            else {
                if (row == null) {
                    LayoutInflater inflater = ResearchItemsListFragment.this.getActivity().getLayoutInflater();
                    row = inflater.inflate(R.layout.research_overviewlistitem, parent, false);
                    
                    ResearchItemViewHolder viewHolder = new ResearchItemViewHolder();

                    viewHolder.headerView = (TextView) row.findViewById(R.id.header);
                    viewHolder.name = (TextView) row.findViewById(R.id.name);
                    viewHolder.author_dateStamp = (TextView) row.findViewById(R.id.author_datestamp);
                    viewHolder.langFlag = (ImageView) row.findViewById(R.id.langimage);
                    row.setTag(viewHolder);
                }
                
                ResearchItemViewHolder holder = (ResearchItemViewHolder) row.getTag();
                
                // The header is shown only on the first row of a section, and only when there are
                // two or more sections.
                if (sRow==0 && getSectionCount()>1 && holder.headerView!=null){
                    holder.headerView.setTypeface(EBUtils.getTypeface(3,this.getContext()));
                    holder.headerView.setText(getTitle(section));
                    holder.headerView.setVisibility(View.VISIBLE);
                }
                else {
                    // Recycled rows must hide the header again, or a row that was once first in a
                    // section would keep showing it.
                    holder.headerView.setVisibility(View.GONE);
                }
                
                String name = item.getTitle();

                name = Html.fromHtml(name).toString();

                holder.name.setTypeface(EBUtils.getTypeface(2,this.getContext()));
                holder.name.setText(name);
                holder.name.setBackgroundColor(this.getContext().getResources().getColor(R.color.egTransparent));

                

                String author = item.getAuthor();
                
                String time = item.getTimestamp();

                // Keeps all but the last six characters of the timestamp; a timestamp shorter than
                // six characters makes substring throw.
                String dateStamp = time.substring(0,time.length()-6);

                holder.author_dateStamp.setTypeface(EBUtils.getTypeface(1,this.getContext()));
                // Author and date share one label, joined as "author / date".
                holder.author_dateStamp.setText(author +" / "+dateStamp);
                holder.author_dateStamp.setBackgroundColor(this.getContext().getResources().getColor(R.color.egTransparent));

                
                String lang = item.getLang();


                // The codes "de" and "en" map to fixed flag drawables; any other code is looked up
                // as a drawable of the same name.
                if (lang.equals("de"))
                	holder.langFlag.setImageDrawable(EBUtils.getDrawableForResource(R.drawable.at));
                else if (lang.equals("en"))
                	holder.langFlag.setImageDrawable(EBUtils.getDrawableForResource(R.drawable.uk));
                else {
                	// For a code of "fr" the lookup name is "@drawable/fr".
                	String uri = "@drawable/" + lang;
                	try{
                		// getIdentifier returns 0 when no drawable has that name, and
                		// getDrawable(0) then throws Resources.NotFoundException, which is caught
                		// below.
                		int imageResource = getResources().getIdentifier(uri, null, ResearchItemsListFragment.this.getActivity().getPackageName());
	                	Drawable dr = getResources().getDrawable(imageResource);
	                	
	                	if (dr!=null)
	                		holder.langFlag.setImageDrawable(dr);
	                	else 
	                		holder.langFlag.setImageDrawable(null);               		
                	} catch (Exception e){
                		// Clearing the image keeps a recycled row from showing the previous item's
                		// flag.
                		holder.langFlag.setImageDrawable(null);
                	}
                }
                holder.langFlag.setBackgroundColor(this.getContext().getResources().getColor(R.color.egTransparent));

            }
            
            return row;
        }
        
        /**
         * Every row, header rows included, is clickable.
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * Throws if setSectionTitles was never called or the section index is past the end of the
         * array.
         */
        @Override
        public String getTitle(int section) {
            return headerTitles[section];
        }
        
    }
    

    
    /**
     * Caches the four views of an inflated row so later binds can skip findViewById.
     */
    public static class ResearchItemViewHolder{
        public TextView headerView;
        public TextView name;
        public TextView author_dateStamp;
        public ImageView langFlag;
    }
}
