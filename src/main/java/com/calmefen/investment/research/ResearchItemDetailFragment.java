/*
 * Shows one research item as a single list row: its title, author and shortened timestamp, then
 * either a report button or an embedded video, then an HTML description. The fragment starts the
 * loader with the shown URLs, and the adapter binds the loaded item into cached views. It logs a
 * detail-page view each time it binds the row. The report button opens the PDF through
 * PDFButtonOnClickListener, or starts the research login path when the item's file URL is the
 * PLEASE_LOG_IN marker.
 */
package com.calmefen.investment.research;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calmefen.investment.Investment;
import com.calmefen.investment.InvestmentActivity;
import com.calmefen.investment.R;
import com.calmefen.investment.market.DataItemsListFragment;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.videowebview.VideoEnabledWebChromeClient;
import com.calmefen.investment.videowebview.VideoEnabledWebView;
import com.calmefen.investment.xml.ResearchDetailDataLoader;
import com.calmefen.investment.xml.XMLItem;
import com.calmefen.investment.xml.XMLResearchItem;

import java.util.List;

/**
 * Reuses the list, loader and adapter plumbing of DataItemsListFragment, but fills a single detail
 * row instead of a sectioned list.
 */
public class ResearchItemDetailFragment extends DataItemsListFragment{

	
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position,id);
    }

    
    @Override
    public Loader<List<List<XMLItem>>> onCreateLoader(int id, Bundle args) {
    	// Builds one page number per URL, each set to -1, so the two arrays passed to the loader
    	// always have the same length.
    	int[] pageNumbers = new int[urls.length];
    	for (int i = 0; i<urls.length;i++)
    		pageNumbers[i]=-1;
    	
    	return new ResearchDetailDataLoader(getActivity(), urls, pageNumbers);
    }
    
    

    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        setEmptyText(EBUtils.getTitle(R.string.nodata));
        ((TextView) this.getListView().getEmptyView()).setTextColor(this.getActivity().getResources().getColor(R.color.egMidBlue));

        // The adapter is attached before initLoader, so results delivered by the loader already
        // have an adapter to fill.
        adapter = new ResearchDetailListAdapter(this.getActivity());
        setListAdapter(adapter);


        // With setListShown(false) the ListFragment shows its progress indicator instead of the
        // list until the list is shown again.
        setListShown(false);
        
        // A transparent cache color hint keeps the background visible while scrolling.
        getListView().setCacheColorHint(Color.TRANSPARENT);
        getListView().setDivider(new ColorDrawable(this.getActivity().getResources().getColor(R.color.egMidBlue)));
        // A height of zero hides the divider even though a colored divider drawable is set above.
        getListView().setDividerHeight(0);
        // The fragment is the loader callback, so this call leads to onCreateLoader above for
        // loader ID 0.
        getLoaderManager().initLoader(0,null,this);
    }
    
    
    /**
     * Binds only the first item of section 0 and ignores section titles and item types.
     */
    public class ResearchDetailListAdapter extends DataItemsListAdapter{
        public ResearchDetailListAdapter(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * Left empty on purpose: section titles and item types are not kept, and getTitle returns
         * an empty string.
         */
        @Override
        public void setSectionTitles(String[] t) {
        }

        @Override
        public void setItemTypes(String[] t) {
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            View row = convertView;
            
            // Always reads section 0, with the list position used as the row within that section.
            XMLResearchItem item = (XMLResearchItem) this.getItem(position,0);

            if (item==null) row=null;
            else {
                // A row is inflated and its views looked up only when no recycled row is passed
                // in; a recycled row reuses the holder stored in its tag.
                if (row == null) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    row = inflater.inflate(R.layout.research_detaillistitem, parent, false);
                    
                    ResearchDetailViewHolder viewHolder = new ResearchDetailViewHolder();
                    
                    viewHolder.name = (TextView) row.findViewById(R.id.namelabel);
                    viewHolder.author = (TextView) row.findViewById(R.id.authorlabel);
                    viewHolder.dateStamp = (TextView) row.findViewById(R.id.timestamplabel);
                    viewHolder.videoWebView = (VideoEnabledWebView) row.findViewById(R.id.youtube_embed);
                    viewHolder.openButton = (Button) row.findViewById(R.id.readReportButton);
                    viewHolder.desc = (WebView) row.findViewById(R.id.descriptiontext);
                    row.setTag(viewHolder);
                }
                
                ResearchDetailViewHolder holder = (ResearchDetailViewHolder) row.getTag();
                // The holder records the row it is currently bound to.
                holder.row=row;
                
                
                String name = item.getTitle();

                // The title may carry HTML markup or entities; for example, "A &amp; B" becomes "A
                // & B".
                name = Html.fromHtml(name).toString();

                holder.name.setTypeface(EBUtils.getTypeface(2,this.getContext()));
                holder.name.setText(name);
                holder.name.setBackgroundColor(this.getContext().getResources().getColor(R.color.egTransparent));

                
                String author = item.getAuthor();
                
                holder.author.setTypeface(EBUtils.getTypeface(1,this.getContext()));
                holder.author.setText(author);
                holder.author.setBackgroundColor(this.getContext().getResources().getColor(R.color.egTransparent));


                
                String time = item.getTimestamp();

                // Drops the last six characters of the timestamp; for a 19-character timestamp the
                // first 13 are kept. A timestamp shorter than six characters makes substring throw
                // StringIndexOutOfBoundsException.
                String dateStamp = time.substring(0,time.length()-6);
                
                holder.dateStamp.setTypeface(EBUtils.getTypeface(1,this.getContext()));
                holder.dateStamp.setText(dateStamp);
                holder.dateStamp.setBackgroundColor(this.getContext().getResources().getColor(R.color.egTransparent));
                
                // This runs on every bind of the row, so a rebind during scrolling or relayout
                // logs the view again.
                Investment.getWADispatcher().logViewOfResearchDetailPage(name, "", author, dateStamp, item.getID(), ResearchItemDetailFragment.this.getLoggingURL());
                
                String type = item.getItemType();
                
                // Only the PDF type shows the button; every other item type goes to the video
                // branch below.
                if (type.equals(XMLResearchItem.ITEM_TYPE_PDF)){
                    holder.videoWebView.setVisibility(View.GONE);
                    holder.openButton.setVisibility(View.VISIBLE);

                    String fileURL = item.getFileURL();
                    String buttonText;
                    // PLEASE_LOG_IN stands in for the file URL when the report needs a login, so
                    // the button starts login instead of opening a file.
                    if (fileURL.equals(XMLResearchItem.PLEASE_LOG_IN)){
                        buttonText = EBUtils.getStringFromResource(R.string.please_log_in);
                        holder.openButton.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                    // With stored login info the user only enters the PIN; without
                                    // it the login fragment is pushed into the main content area.
                                    if (ResearchLoginController.hasLoginInfo())
                                        ResearchLoginController.loginWithPinInput();
                                    else {
                                        ResearchLoginFragment researchLogin = new ResearchLoginFragment();
                                        InvestmentActivity activity = (InvestmentActivity) getActivity();
                                        activity.setDetailContent(R.id.fragment_main_content, researchLogin, true);

                                    }
                                }
                            });
                    }
                    else {
                        buttonText = EBUtils.getStringFromResource(R.string.press_to_read_report);
                        // The file name is built from the item ID; an ID of 42 gives
                        // "EG_Research_report_42.pdf".
                        String filename = "EG_Research_report_"+item.getID()+".pdf";
                        holder.openButton.setOnClickListener(new PDFButtonOnClickListener(context,fileURL,filename,name,author,dateStamp,item.getID(),ResearchItemDetailFragment.this.getLoggingURL()));
                    }
                    holder.openButton.setText(buttonText);
                    holder.openButton.setTypeface(EBUtils.getTypeface(2,this.getContext()));                    
                }
                else {
                    // The layouts are looked up on every bind because the holder fills them only
                    // in this branch.
                    holder.openButton.setVisibility(View.GONE);
                    holder.videoWebView.setVisibility(View.VISIBLE);
                    
                    holder.nonVideoLayout = row.findViewById(R.id.nonVideoLayout);
                    holder.videoLayout = (ViewGroup) row.findViewById(R.id.videoLayout);

                    // A new chrome client is built on every bind and given the normal layout, the
                    // video layout, the row and the web view.
                    VideoEnabledWebChromeClient webChromeClient = new VideoEnabledWebChromeClient(holder.nonVideoLayout, holder.videoLayout, row, holder.videoWebView);
                    holder.videoWebView.setWebChromeClient(webChromeClient);
                    // With no video ID nothing is loaded, so a recycled row can keep the video it
                    // showed before. When there is an ID, the fullscreen parameter is appended to
                    // the returned URL with "&".
                    if (item.getYoutubeID()!=null)
                        holder.videoWebView.loadUrl(EBUtils.getWistiaVideo(item.getYoutubeID())+"&fullscreenButton=false");
                }
                
                String desc = item.getDescription();
                holder.desc.loadData(desc,"text/html",null);
                WebSettings settings = holder.desc.getSettings();
                // The default encoding and the explicit "utf-8" argument on the next load make
                // non-ASCII characters in the HTML description display correctly.
                settings.setDefaultTextEncodingName("utf-8");
                holder.desc.loadDataWithBaseURL(null, desc, "text/html", "utf-8", null);
                holder.desc.setBackgroundColor(this.getContext().getResources().getColor(R.color.egTransparent));
            }
            return row;
        }

        @Override
        public String getTitle(int section) {
            return "";
        }
        
        
    }
    
    /**
     * Holds the views found once per inflated row, so later binds skip findViewById for most
     * fields.
     */
    static class ResearchDetailViewHolder{
        public View nonVideoLayout;
		public ViewGroup videoLayout;
		public VideoEnabledWebView videoWebView;
        public TextView name;
        public TextView author;
        public TextView dateStamp;
        public Button openButton;
        public WebView desc;
        public View row;
    }
    
    /**
     * Opens a PDF report through EBUtils.showPDF and, when a title was given, logs the report view
     * first.
     */
    public class PDFButtonOnClickListener implements View.OnClickListener{
        Context context;
        String pdfURL;
        String filename;
        String title;
        String author;
        String dateString;
        String idString;
        String pageName;
        
        /**
         * Passes null for all five logging fields, so clicks made through this constructor open
         * the PDF without logging.
         */
        public PDFButtonOnClickListener(Context context, String inURL, String filename){
            this(context,inURL,filename,null,null,null,null,null);
        }
        
        public PDFButtonOnClickListener(Context context, String inURL, String filename, String inTitle, String inAuthor, String inDateString, String inIdString, String inPageName){
            this.pdfURL = inURL;
            this.context = context;
            this.filename = filename;
            this.title = inTitle;
            this.author = inAuthor;
            this.dateString = inDateString;
            this.idString = inIdString;
            this.pageName = inPageName;
        }
        
        @Override
        public void onClick(View v) {
            
            // Logging depends only on title being non-null; the other logging fields may still be
            // null.
            if (title!=null)
                Investment.getWADispatcher().logViewOfResearchPDFReport(title, "", author, dateString, idString, EBUtils.buildLoggingURL(pageName));

            EBUtils.showPDF(context, pdfURL, filename);
        }
        
    }
}
