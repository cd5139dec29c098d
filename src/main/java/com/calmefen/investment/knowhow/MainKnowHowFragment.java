/*
 * Builds the top-level know-how menu as a list whose rows and section headings depend on two
 * tests: whether the build is the AT variant and, if not, whether the language is "cs". That gives
 * three row orders. onCreateView fills the inner adapter with parallel title and heading arrays.
 * onItemClick repeats the same two tests to pick one of three handlers, each of which maps a row
 * position to a child fragment. A handler packs index-aligned string arrays into a Bundle, passes
 * the fragment to the hosting InvestmentActivity's main content area and sets the action bar
 * title, and onResume puts this screen's title back.
 */
package com.calmefen.investment.knowhow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.calmefen.investment.Investment;
import com.calmefen.investment.InvestmentActivity;
import com.calmefen.investment.InvestmentFragment;
import com.calmefen.investment.R;
import com.calmefen.investment.extensions.PicassoEx;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.util.SideSelector;

import java.util.Locale;

/**
 * The fragment is its own list click listener. The row order chosen in onCreateView and the
 * position tests in the click handlers form one contract, so reordering one without the other
 * opens the wrong content for a row.
 */
public class MainKnowHowFragment extends InvestmentFragment implements AdapterView.OnItemClickListener {

    /**
     * A new adapter is created on every onCreateView call and holds the arrays of whichever
     * variant was chosen at that time.
     */
    protected MainKnowHowListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false because the fragment framework adds the
        // returned view to the container itself. It is kept in the inherited layout field and
        // returned at the end.
        this.layout = (ViewGroup) inflater.inflate(R.layout.knowhow_main, container, false);
        ListView lv = (ListView) layout.findViewById(R.id.firstlevel_list);
        // The titles and headers arrays run in parallel. A non-null headers[i] puts a section
        // heading above row i, and a null entry leaves that row without one.
        String[] titles;
        String[] headers;
        // The AT variant has six rows with headings above rows 0 and 4. Rows 0 to 3 form the
        // tutorials section and rows 4 and 5 form the second section, matching positions 0 to 5 in
        // onItemClickAT.
        if(EBUtils.isBuildVersionAT()){
        	titles = new String[]{
        			EBUtils.getStringFromResource(R.string.tutorial_bonds),
        			EBUtils.getStringFromResource(R.string.tutorial_structured_products),
        			EBUtils.getStringFromResource(R.string.tutorial_leverage),
        			EBUtils.getStringFromResource(R.string.tutorial_interest_cap_warrants),
        			EBUtils.getStringFromResource(R.string.tutorial_faq),
        			EBUtils.getStringFromResource(R.string.tutorial_glossary)
        	};
        	// Only indexes 0 and 4 hold text, so the adapter draws exactly two headings in this
        	// variant.
        	headers = new String[]{
        			EBUtils.getStringFromResource(R.string.tutorials),
        			null,
        			null,
        			null,
        			EBUtils.getStringFromResource(R.string.tutorial_others),
        			null
        	};
        }else{
        	// For language "cs" the order is promotion, glossary, FAQ, then the five product
        	// tutorials. Headings sit above rows 0, 1 and 3. For example, row 1 (glossary) opens
        	// the "others" section, row 2 (FAQ) has no heading, and row 3 (funds) starts the
        	// tutorials section.
        	if(EBUtils.getLanguage().equals("cs")){
        		titles = new String[]{
        				EBUtils.getStringFromResource(R.string.tutorial_promo_title),
        				EBUtils.getStringFromResource(R.string.tutorial_glossary),
        				EBUtils.getStringFromResource(R.string.tutorial_faq),
            			EBUtils.getStringFromResource(R.string.tutorial_funds_cz),
            			EBUtils.getStringFromResource(R.string.tutorial_bonds_cz),
            			EBUtils.getStringFromResource(R.string.tutorial_equities_cz),
            			EBUtils.getStringFromResource(R.string.tutorial_certificates_cz),
            			EBUtils.getStringFromResource(R.string.tutorial_prems_cz),
        			
        		};
        		// Entries 3 to 7 are null, so the five product rows all fall under the tutorials
        		// heading on row 3.
        		headers = new String[]{
        				EBUtils.getStringFromResource(R.string.tutorial_promo_name),
        				EBUtils.getStringFromResource(R.string.tutorial_others),
        				null,
        				EBUtils.getStringFromResource(R.string.tutorials),
        				null,
        				null,
        				null,
        				null,
        				
        		};
        	}else{
        		// Every other language gets the same eight entries in a different order:
        		// promotion, the five product tutorials, then glossary and FAQ. Headings sit above
        		// rows 0, 1 and 6, and onItemClickCZEN maps position 6 to the glossary and 7 to
        		// the FAQ to match.
        		titles = new String[]{
        				EBUtils.getStringFromResource(R.string.tutorial_promo_title),
            			EBUtils.getStringFromResource(R.string.tutorial_funds_cz),
            			EBUtils.getStringFromResource(R.string.tutorial_bonds_cz),
            			EBUtils.getStringFromResource(R.string.tutorial_equities_cz),
            			EBUtils.getStringFromResource(R.string.tutorial_certificates_cz),
            			EBUtils.getStringFromResource(R.string.tutorial_prems_cz),
            			EBUtils.getStringFromResource(R.string.tutorial_glossary),
            			EBUtils.getStringFromResource(R.string.tutorial_faq)
            	};
        		// The tutorials heading is at index 1 and the others heading at index 6, which
        		// frames rows 1–5 and rows 6–7 as two sections.
        		headers = new String[]{
        				EBUtils.getStringFromResource(R.string.tutorial_promo_name),
        				EBUtils.getStringFromResource(R.string.tutorials),
        				null,
        				null,
        				null,
        				null,
        				EBUtils.getStringFromResource(R.string.tutorial_others),
        				null
        		};
        	}
        }

        // getActivity() is passed as both the context and the activity. getView, however, inflates
        // rows through the outer fragment's getActivity(), not through these stored fields.
        adapter = new MainKnowHowListAdapter(getActivity(), getActivity(), titles, headers);
        lv.setAdapter(adapter);
        // A transparent cache colour hint keeps the list from painting a solid colour behind the
        // rows while scrolling.
        lv.setCacheColorHint(Color.TRANSPARENT);
        
        // The divider is a ColorDrawable in egMidBlue. A ColorDrawable reports no intrinsic
        // height, and setDivider takes the divider height from the drawable, so the explicit
        // one-pixel height on the next line is what makes the line visible.
        lv.setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.egMidBlue)));
        lv.setDividerHeight(1);
        
        // Row taps go to onItemClick in this class. Text filtering is switched off because the
        // filter field is hidden below.
        lv.setOnItemClickListener(this);
        lv.setTextFilterEnabled(false);

        // The shared layout carries a filter field and a side selector. This top-level list hides
        // both, so only the fixed rows show.
        EditText filterText = (EditText) layout.findViewById(R.id.filter_text);
        filterText.setVisibility(View.GONE);
        
        SideSelector sideSelector = (SideSelector) layout.findViewById(R.id.side_selector);
        sideSelector.setVisibility(View.GONE);
        
        // action bar
        getSherlockActivity().getSupportActionBar().setTitle(R.string.knowhow);

        // action bar icon
        ImageView imgActionbar = (ImageView) layout.findViewById(R.id.img_actionbar);
        // Loads the logo image into the layout's own action bar image view.
        PicassoEx.loadInvestmentsLogo(imgActionbar);
        
    	// The page view is logged each time onCreateView runs, not in onResume, so a resume
    	// without a new view records nothing.
    	Investment.getWADispatcher().logViewOfKnowHowOverviewPage("KnowHow", "Top Level", EBUtils.getStringFromResource(R.string.knowhow));

        // Returns the inflated root. It stays in the layout field, so it can still be reached
        // after this call.
        return layout;
    }

    /* android.widget.AdapterView.OnItemClickListener */

    protected void onItemClickAT(AdapterView<?> parent, View view, int pos, long id) {
    	// AT handler: positions 0 to 5 match the six rows built for this variant. Any other
    	// position falls through every test and does nothing.
    	if (pos == 0) {
            Bundle args = new Bundle();
            
            // The bond rows come from a KnowHow data set rather than inline literals. Its three
            // getters supply the parallel title, header and id arrays.
            KnowHowDataSet data = KnowHow.getKnowHowBondsDataSet();
            
            String[] titles = data.getTitles();
            String[] headers = data.getHeader();
            String[] ids = data.getId();
            
            // Every sub-list, FAQ and glossary fragment opened from this class receives its arrays
            // under these same three keys.
            args.putStringArray("titles", titles);
            args.putStringArray("headers", headers);
            args.putStringArray("ids", ids);

            // Arguments are attached before the fragment is handed to the activity. Android only
            // allows setArguments before a fragment is added, so the order cannot be swapped.
            KnowHowSubListFragment tFragment = new KnowHowSubListFragment();
            tFragment.setArguments(args);
            // The title is stored on the child fragment and is also set on the action bar right
            // after the hand-off, so it shows at once.
            tFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.tutorial_bonds));
            
        	((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, tFragment, true);

            // action bar
            Investment.getActivity().getSupportActionBar().setTitle(EBUtils.getStringFromResource(R.string.tutorial_bonds));
            
        } else if (pos == 1) {
            Bundle args = new Bundle();
            // The structured-products list is built separately for "en" and for other languages.
            // Each branch puts six titles beside six ids.
            if(EBUtils.getLanguage().equals("en")){
	            String[] titles = new String[] {
	            		EBUtils.getStringFromResource(R.string.tutorial_strucprod2),
	            		EBUtils.getStringFromResource(R.string.tutorial_strucprod3),
	            		EBUtils.getStringFromResource(R.string.tutorial_strucprod4),
	            		EBUtils.getStringFromResource(R.string.tutorial_strucprod5),
	            		EBUtils.getStringFromResource(R.string.tutorial_strucprod6),
	            		EBUtils.getStringFromResource(R.string.tutorial_strucprod9)
	            };
	
	            // no headers
	            String[] headers = new String[] {null, null, null, null, null, null};
	
	            // The ids line up with the titles by index. For example, row 5 shows
	            // tutorial_strucprod9 and carries "struct9".
	            String[] ids = new String[] {
	                    "struct2",
	                    "struct3",
	                    "struct4",
	                    "struct5",
	                    "struct6",
	                    "struct9",
	            };
	
	            // These keys are the same ones the bonds branch uses, so the same sub-list
	            // fragment type can read either set.
	            args.putStringArray("titles", titles);
	            args.putStringArray("headers", headers);
	            args.putStringArray("ids", ids);
            }else{
            	String[] titles = new String[] {
	            		EBUtils.getStringFromResource(R.string.tutorial_strucprod2),
	            		EBUtils.getStringFromResource(R.string.tutorial_strucprod3),
	            		EBUtils.getStringFromResource(R.string.tutorial_strucprod4),
	            		EBUtils.getStringFromResource(R.string.tutorial_strucprod5),
	            		EBUtils.getStringFromResource(R.string.tutorial_strucprod6),
	            		EBUtils.getStringFromResource(R.string.tutorial_strucprod9)
	            };
	
	            // no headers
	            String[] headers = new String[] {null, null, null, null, null, null, null};
	
	            String[] ids = new String[] {
	                    "struct2",
	                    "struct3",
	                    "struct4",
	                    "struct5",
	                    "struct6",
	                    "struct9",
	            };
	
	            args.putStringArray("titles", titles);
	            args.putStringArray("headers", headers);
	            args.putStringArray("ids", ids);
            }

            // Every branch follows the same sequence: create the fragment, attach arguments, set
            // its title, hand it to the activity, then set the action bar title.
            KnowHowSubListFragment tFragment = new KnowHowSubListFragment();
            tFragment.setArguments(args);
            tFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.tutorial_structured_products));
            
        	((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, tFragment, true);

            // action bar
            ActionBar ab = Investment.getActivity().getSupportActionBar();
            // Takes the action bar from Investment.getActivity() instead of this fragment's
            // activity, just as the other branches do.
            ab.setTitle(EBUtils.getStringFromResource(R.string.tutorial_structured_products));
            
        } else if (pos == 2) {
            Bundle args = new Bundle();

            // The leverage list has two rows drawn from different tutorial groups. Row 0 carries
            // "struct10" and row 1 carries "warrants1".
            String[] titles = new String[] {
            		EBUtils.getStringFromResource(R.string.tutorial_strucprod10),
            		EBUtils.getStringFromResource(R.string.tutorial_warrants) };

            // no headers
            String[] headers = new String[] {null, null, };

            String[] ids = new String[] {
                    "struct10",
                    "warrants1",
            };

            // Two titles, two null headers and two ids keep the three arrays the same length.
            args.putStringArray("titles", titles);
            args.putStringArray("headers", headers);
            args.putStringArray("ids", ids);

            KnowHowSubListFragment tFragment = new KnowHowSubListFragment();
            tFragment.setArguments(args);
            tFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.tutorial_leverage));
            
        	((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, tFragment, true);

            // action bar
            ActionBar ab = Investment.getActivity().getSupportActionBar();
            ab.setTitle(EBUtils.getStringFromResource(R.string.tutorial_leverage));
            
        } else if (pos == 3) {
            // Position 3 opens a detail fragment directly, with no sub-list in between.
            Bundle args = new Bundle();
            
            // The detail fragment takes one-element arrays under the keys urls, titles and types.
            // These keys differ from the sub-list keys used elsewhere.
            String[] titles = new String[]{""};
            String[] itemTypes = new String[]{""};
            String[] urls = new String[]{""};
            
            args.putStringArray("urls", urls);
            args.putStringArray("titles", titles);
            args.putStringArray("types", itemTypes);
            
            KnowHowTutorialDetailFragment tFragment = new KnowHowTutorialDetailFragment();
            tFragment.setTitle(EBUtils.getStringFromResource(R.string.tutorial_interest_cap_warrants));
            // The content id is passed through setID instead of through the bundle, so changing it
            // only needs this call.
            tFragment.setID("interestcap1");
            tFragment.setArguments(args);
            tFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.tutorial_interest_cap_warrants));

        	((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, tFragment, true);

            // action bar
            ActionBar ab = Investment.getActivity().getSupportActionBar();
            ab.setTitle(EBUtils.getStringFromResource(R.string.tutorial_interest_cap_warrants));

        } else if (pos == 4) {
            Bundle args = new Bundle();
            
            // The FAQ list gets one-element arrays under the usual sub-list keys. Its entries come
            // from inside KnowHowFaqListFragment, not from these arrays.
            String[] titles = new String[]{""};
            String[] headers = new String[]{""};
            String[] ids = new String[]{""};
            
            args.putStringArray("titles", titles);
            args.putStringArray("headers", headers);
            args.putStringArray("ids", ids);
            
            // The FAQ fragment is a distinct type from the sub-list fragment, but it is handed to
            // the activity the same way.
            KnowHowFaqListFragment tFragment = new KnowHowFaqListFragment();
            tFragment.setArguments(args);
            tFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.tutorial_faq));

        	((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, tFragment, true);

            // action bar
            ActionBar ab = Investment.getActivity().getSupportActionBar();
            ab.setTitle(EBUtils.getStringFromResource(R.string.tutorial_faq));

        } else if (pos == 5) {
            Bundle args = new Bundle();

            String[] titles = new String[]{""};
            String[] headers = new String[]{""};
            String[] ids = new String[]{""};
            
            args.putStringArray("titles", titles);
            args.putStringArray("headers", headers);
            args.putStringArray("ids", ids);
            
            // The glossary follows the same pattern as the FAQ, with one-element arrays and its
            // own fragment type.
            KnowHowGlossaryListFragment tFragment = new KnowHowGlossaryListFragment();
            tFragment.setArguments(args);
            tFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.tutorial_glossary));

        	((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, tFragment, true);

            // action bar
            ActionBar ab = Investment.getActivity().getSupportActionBar();
            ab.setTitle(EBUtils.getStringFromResource(R.string.tutorial_glossary));
        }
    	
    }
    
    protected void onItemClickCZEN(AdapterView<?> parent, View view, int pos, long id) {
    	// Handler for the non-"cs" table. All positions 0 to 7 are covered: 0 promotion, 1–5
    	// products, 6 glossary, 7 FAQ. The tests exclude each other, so the 7-before-6 order of
    	// the branches does not matter.
    	if(pos == 0){
    		// The promotion fragment receives no bundle, only an action bar title.
    		KnowHowPromotionFragment infoMain = new KnowHowPromotionFragment();
    		infoMain.setActionBarTitle(EBUtils.getStringFromResource(R.string.tutorial_promo_name));
    		
        	((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, infoMain, true);
        	// action bar
            ActionBar ab = Investment.getActivity().getSupportActionBar();
            ab.setTitle(EBUtils.getStringFromResource(R.string.tutorial_promo_name));
            
    	}else if (pos == 1) {
            Bundle args = new Bundle();

            // Funds list: six titles beside ids funds1_cz to funds6_cz, with matching indexes.
            String[] titles = new String[] {
        		EBUtils.getStringFromResource(R.string.tutorial_funds1_cz),
    			EBUtils.getStringFromResource(R.string.tutorial_funds2_cz),
    			EBUtils.getStringFromResource(R.string.tutorial_funds3_cz),
    			EBUtils.getStringFromResource(R.string.tutorial_funds4_cz),
    			EBUtils.getStringFromResource(R.string.tutorial_funds5_cz),
    			EBUtils.getStringFromResource(R.string.tutorial_funds6_cz),
    		};

            // no headers
            String[] headers = new String[] {null, null, null, null, null, null};

            String[] ids = new String[] {
                    "funds1_cz",
                    "funds2_cz",
                    "funds3_cz",
                    "funds4_cz",
                    "funds5_cz",
                    "funds6_cz",
            };

            // Same three keys as every other sub-list, so KnowHowSubListFragment reads them in one
            // way.
            args.putStringArray("titles", titles);
            args.putStringArray("headers", headers);
            args.putStringArray("ids", ids);

            KnowHowSubListFragment tFragment = new KnowHowSubListFragment();
            tFragment.setArguments(args);
            tFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.tutorial_funds_cz));

        	((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, tFragment, true);

            // action bar
            ActionBar ab = Investment.getActivity().getSupportActionBar();
            ab.setTitle(EBUtils.getStringFromResource(R.string.tutorial_funds_cz));
            
        } else if (pos == 2) {
            Bundle args = new Bundle();

            // The fourth row reuses the tutorial_strucprod6 title but carries id "bonds6_cz". For
            // example, row 3 opens bonds6_cz and row 4 opens bonds4_cz, so titles and ids stay
            // paired by index, not by number.
            String[] titles = new String[] {
            	EBUtils.getStringFromResource(R.string.tutorial_bonds1_cz),
    			EBUtils.getStringFromResource(R.string.tutorial_bonds2_cz),
    			EBUtils.getStringFromResource(R.string.tutorial_bonds3_cz),
    			EBUtils.getStringFromResource(R.string.tutorial_strucprod6),
    			EBUtils.getStringFromResource(R.string.tutorial_bonds4_cz),
    			EBUtils.getStringFromResource(R.string.tutorial_bonds5_cz),
    		};

            // no headers
            String[] headers = new String[] {null, null, null, null, null, null};

            // This id order must be kept in step with the title order above. Moving one entry
            // without the other shows one tutorial's title for another's content.
            String[] ids = new String[] {
                    "bonds1_cz",
                    "bonds2_cz",
                    "bonds3_cz",
                    "bonds6_cz",
                    "bonds4_cz",
                    "bonds5_cz",
            };

            args.putStringArray("titles", titles);
            args.putStringArray("headers", headers);
            args.putStringArray("ids", ids);

            KnowHowSubListFragment tFragment = new KnowHowSubListFragment();
            tFragment.setArguments(args);
            tFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.tutorial_bonds_cz));

        	((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, tFragment, true);

            // action bar
            ActionBar ab = Investment.getActivity().getSupportActionBar();
            ab.setTitle(EBUtils.getStringFromResource(R.string.tutorial_bonds_cz));
            
        } else if (pos == 3) {
            Bundle args = new Bundle();

            // Equities: two rows, with ids equities1_cz and equities2_cz.
            String[] titles = new String[] {
            	EBUtils.getStringFromResource(R.string.tutorial_equities1_cz),
				EBUtils.getStringFromResource(R.string.tutorial_equities2_cz),
    		};

            // no headers
            String[] headers = new String[] {null, null};

            String[] ids = new String[] {
                    "equities1_cz",
                    "equities2_cz",
            };

            args.putStringArray("titles", titles);
            args.putStringArray("headers", headers);
            args.putStringArray("ids", ids);

            KnowHowSubListFragment tFragment = new KnowHowSubListFragment();
            tFragment.setArguments(args);
            tFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.tutorial_equities_cz));

        	((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, tFragment, true);

            // action bar
            ActionBar ab = Investment.getActivity().getSupportActionBar();
            ab.setTitle(EBUtils.getStringFromResource(R.string.tutorial_equities_cz));
            
        } else if (pos == 4) {
            Bundle args = new Bundle();

            // Certificates: three rows, with ids certs1_cz to certs3_cz.
            String[] titles = new String[] {
            	EBUtils.getStringFromResource(R.string.tutorial_certs1_cz),
        		EBUtils.getStringFromResource(R.string.tutorial_certs2_cz),
        		EBUtils.getStringFromResource(R.string.tutorial_certs3_cz),
    		};

            // no headers
            String[] headers = new String[] {null, null, null};

            String[] ids = new String[] {
                    "certs1_cz",
                    "certs2_cz",
                    "certs3_cz",
            };

            args.putStringArray("titles", titles);
            args.putStringArray("headers", headers);
            args.putStringArray("ids", ids);

            KnowHowSubListFragment tFragment = new KnowHowSubListFragment();
            tFragment.setArguments(args);
            tFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.tutorial_certificates_cz));

        	((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, tFragment, true);

            // action bar
            ActionBar ab = Investment.getActivity().getSupportActionBar();
            ab.setTitle(EBUtils.getStringFromResource(R.string.tutorial_certificates_cz));
            
        }  else if (pos == 5) {
            Bundle args = new Bundle();

            // Premiums: four rows, with ids prem1_cz to prem4_cz.
            String[] titles = new String[] {
            	EBUtils.getStringFromResource(R.string.tutorial_prem1_cz),
				EBUtils.getStringFromResource(R.string.tutorial_prem2_cz),
				EBUtils.getStringFromResource(R.string.tutorial_prem3_cz),
				EBUtils.getStringFromResource(R.string.tutorial_prem4_cz),
    		};

            // no headers
            String[] headers = new String[] {null, null, null, null };

            String[] ids = new String[] {
                    "prem1_cz",
                    "prem2_cz",
                    "prem3_cz",
                    "prem4_cz",
            };

            args.putStringArray("titles", titles);
            args.putStringArray("headers", headers);
            args.putStringArray("ids", ids);

            KnowHowSubListFragment tFragment = new KnowHowSubListFragment();
            tFragment.setArguments(args);
            tFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.tutorial_prems_cz));

            ((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, tFragment, true);

            // action bar
            ActionBar ab = Investment.getActivity().getSupportActionBar();
            ab.setTitle(EBUtils.getStringFromResource(R.string.tutorial_prems_cz));
            
        } else if (pos == 7) {
            // Position 7 is the last row of the non-"cs" table and opens the FAQ.
            Bundle args = new Bundle();
            
            String[] titles = new String[]{""};
            String[] headers = new String[]{""};
            String[] ids = new String[]{""};
            
            args.putStringArray("titles", titles);
            args.putStringArray("headers", headers);
            args.putStringArray("ids", ids);
            
            KnowHowFaqListFragment tFragment = new KnowHowFaqListFragment();
            tFragment.setArguments(args);
            tFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.tutorial_faq));

        	((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, tFragment, true);

            // action bar
            ActionBar ab = Investment.getActivity().getSupportActionBar();
            ab.setTitle(EBUtils.getStringFromResource(R.string.tutorial_faq));

        } else if (pos == 6) {
            // Position 6 opens the glossary, matching its place just before the FAQ in the
            // non-"cs" row order.
            Bundle args = new Bundle();

            String[] titles = new String[]{""};
            String[] headers = new String[]{""};
            String[] ids = new String[]{""};
            
            args.putStringArray("titles", titles);
            args.putStringArray("headers", headers);
            args.putStringArray("ids", ids);
            
            KnowHowGlossaryListFragment tFragment = new KnowHowGlossaryListFragment();
            tFragment.setArguments(args);
            tFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.tutorial_glossary));

        	((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, tFragment, true);

            // action bar
            ActionBar ab = Investment.getActivity().getSupportActionBar();
            ab.setTitle(EBUtils.getStringFromResource(R.string.tutorial_glossary));

        }
    	
    }
    
    /**
     * Handler for the "cs" table. It opens the same content as onItemClickCZEN at moved positions:
     * 0 promotion, 1 glossary, 2 FAQ, 3 funds, 4 bonds, 5 equities, 6 certificates, 7 premiums.
     * For example, funds is position 3 here but 1 in the other handler.
     */
    protected void onItemClickCZCS(AdapterView<?> parent, View view, int pos, long id) {
    	if(pos == 0){
    		KnowHowPromotionFragment infoMain = new KnowHowPromotionFragment();
    		infoMain.setActionBarTitle(EBUtils.getStringFromResource(R.string.tutorial_promo_name));
    		
        	((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, infoMain, true);

            // action bar
            ActionBar ab = Investment.getActivity().getSupportActionBar();
            ab.setTitle(EBUtils.getStringFromResource(R.string.tutorial_promo_name));

    		
    	}else if (pos == 3) {
            // The funds arrays are the same as in onItemClickCZEN; only the position that leads
            // here differs.
            Bundle args = new Bundle();
            
            String[] titles = new String[] {
            		EBUtils.getStringFromResource(R.string.tutorial_funds1_cz),
        			EBUtils.getStringFromResource(R.string.tutorial_funds2_cz),
        			EBUtils.getStringFromResource(R.string.tutorial_funds3_cz),
        			EBUtils.getStringFromResource(R.string.tutorial_funds4_cz),
        			EBUtils.getStringFromResource(R.string.tutorial_funds5_cz),
        			EBUtils.getStringFromResource(R.string.tutorial_funds6_cz),
        		};

            // no headers
            String[] headers = new String[] {null, null, null, null, null, null};

            String[] ids = new String[] {
                    "funds1_cz",
                    "funds2_cz",
                    "funds3_cz",
                    "funds4_cz",
                    "funds5_cz",
                    "funds6_cz",
            };

            args.putStringArray("titles", titles);
            args.putStringArray("headers", headers);
            args.putStringArray("ids", ids);

            KnowHowSubListFragment tFragment = new KnowHowSubListFragment();
            tFragment.setArguments(args);
            tFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.tutorial_funds_cz));

        	((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, tFragment, true);

            // action bar
            ActionBar ab = Investment.getActivity().getSupportActionBar();
            ab.setTitle(EBUtils.getStringFromResource(R.string.tutorial_funds_cz));
            
        } else if (pos == 4) {
            Bundle args = new Bundle();

            String[] titles = new String[] {
            	EBUtils.getStringFromResource(R.string.tutorial_bonds1_cz),
    			EBUtils.getStringFromResource(R.string.tutorial_bonds2_cz),
    			EBUtils.getStringFromResource(R.string.tutorial_bonds3_cz),
    			EBUtils.getStringFromResource(R.string.tutorial_strucprod6),
    			EBUtils.getStringFromResource(R.string.tutorial_bonds4_cz),
    			EBUtils.getStringFromResource(R.string.tutorial_bonds5_cz)
    		};

            // no headers
            String[] headers = new String[] {null, null, null, null ,null};

            // The bond ids keep the same title-paired order as in the other handler, with
            // bonds6_cz fourth.
            String[] ids = new String[] {
                    "bonds1_cz",
                    "bonds2_cz",
                    "bonds3_cz",
                    "bonds6_cz",
                    "bonds4_cz",
                    "bonds5_cz"
            };

            args.putStringArray("titles", titles);
            args.putStringArray("headers", headers);
            args.putStringArray("ids", ids);

            KnowHowSubListFragment tFragment = new KnowHowSubListFragment();
            tFragment.setArguments(args);
            tFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.tutorial_bonds_cz));

        	((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, tFragment, true);

            // action bar
            ActionBar ab = Investment.getActivity().getSupportActionBar();
            ab.setTitle(EBUtils.getStringFromResource(R.string.tutorial_bonds_cz));

        } else if (pos == 5) {
            Bundle args = new Bundle();

            // Equities again, reached through position 5 in this table.
            String[] titles = new String[] {
            	EBUtils.getStringFromResource(R.string.tutorial_equities1_cz),
				EBUtils.getStringFromResource(R.string.tutorial_equities2_cz)
    		};

            // no headers
            String[] headers = new String[] {null, null};

            String[] ids = new String[] {
                    "equities1_cz",
                    "equities2_cz"
            };

            args.putStringArray("titles", titles);
            args.putStringArray("headers", headers);
            args.putStringArray("ids", ids);

            KnowHowSubListFragment tFragment = new KnowHowSubListFragment();
            tFragment.setArguments(args);
            tFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.tutorial_equities_cz));

        	((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, tFragment, true);

            // action bar
            ActionBar ab = Investment.getActivity().getSupportActionBar();
            ab.setTitle(EBUtils.getStringFromResource(R.string.tutorial_equities_cz));
            
        } else if (pos == 6) {
            Bundle args = new Bundle();

            // Certificates, reached through position 6.
            String[] titles = new String[] {
            	EBUtils.getStringFromResource(R.string.tutorial_certs1_cz),
        		EBUtils.getStringFromResource(R.string.tutorial_certs2_cz),
        		EBUtils.getStringFromResource(R.string.tutorial_certs3_cz)
    		};

            // no headers
            String[] headers = new String[] {null, null, null};

            String[] ids = new String[] {
                    "certs1_cz",
                    "certs2_cz",
                    "certs3_cz"
            };

            args.putStringArray("titles", titles);
            args.putStringArray("headers", headers);
            args.putStringArray("ids", ids);

            KnowHowSubListFragment tFragment = new KnowHowSubListFragment();
            tFragment.setArguments(args);
            tFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.tutorial_certificates_cz));

        	((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, tFragment, true);

            // action bar
            ActionBar ab = Investment.getActivity().getSupportActionBar();
            ab.setTitle(EBUtils.getStringFromResource(R.string.tutorial_certificates_cz));
            
        } else if (pos == 7) {
            Bundle args = new Bundle();

            // Premiums, reached through position 7, the last row of the "cs" table.
            String[] titles = new String[] {
            	EBUtils.getStringFromResource(R.string.tutorial_prem1_cz),
				EBUtils.getStringFromResource(R.string.tutorial_prem2_cz),
				EBUtils.getStringFromResource(R.string.tutorial_prem3_cz),
				EBUtils.getStringFromResource(R.string.tutorial_prem4_cz),
    		};

            // no headers
            String[] headers = new String[] {null, null, null, null };

            String[] ids = new String[] {
                    "prem1_cz",
                    "prem2_cz",
                    "prem3_cz",
                    "prem4_cz",
            };

            args.putStringArray("titles", titles);
            args.putStringArray("headers", headers);
            args.putStringArray("ids", ids);

            KnowHowSubListFragment tFragment = new KnowHowSubListFragment();
            tFragment.setArguments(args);
            tFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.tutorial_prems_cz));

            ((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, tFragment, true);

            // action bar
            ActionBar ab = Investment.getActivity().getSupportActionBar();
            ab.setTitle(EBUtils.getStringFromResource(R.string.tutorial_prems_cz));
            
        } else if (pos == 2) {
            // Position 2 opens the FAQ because the "cs" table lists it third.
            Bundle args = new Bundle();
            
            String[] titles = new String[]{""};
            String[] headers = new String[]{""};
            String[] ids = new String[]{""};
            
            args.putStringArray("titles", titles);
            args.putStringArray("headers", headers);
            args.putStringArray("ids", ids);
            
            KnowHowFaqListFragment tFragment = new KnowHowFaqListFragment();
            tFragment.setArguments(args);
            tFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.tutorial_faq));

        	((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, tFragment, true);

            // action bar
            ActionBar ab = Investment.getActivity().getSupportActionBar();
            ab.setTitle(EBUtils.getStringFromResource(R.string.tutorial_faq));

        } else if (pos == 1) {
            // Position 1 opens the glossary, the second row of the "cs" table.
            Bundle args = new Bundle();

            String[] titles = new String[]{""};
            String[] headers = new String[]{""};
            String[] ids = new String[]{""};
            
            args.putStringArray("titles", titles);
            args.putStringArray("headers", headers);
            args.putStringArray("ids", ids);
            
            KnowHowGlossaryListFragment tFragment = new KnowHowGlossaryListFragment();
            tFragment.setArguments(args);
            tFragment.setActionBarTitle(EBUtils.getStringFromResource(R.string.tutorial_glossary));

        	((InvestmentActivity)getActivity()).setDetailContent(R.id.fragment_main_content, tFragment, true);

            // action bar
            ActionBar ab = Investment.getActivity().getSupportActionBar();
            ab.setTitle(EBUtils.getStringFromResource(R.string.tutorial_glossary));
        }
    	
    }

    /**
     * Picks the handler with the same two tests onCreateView used to build the rows. Both must
     * choose the same variant for a position to open the row the user sees.
     */
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        if (EBUtils.isBuildVersionAT()) {
            onItemClickAT(parent, view, pos, id);
        } else {
        	if(EBUtils.getLanguage().equals("cs")){
        		onItemClickCZCS(parent, view, pos, id);
        	}else{
	        	onItemClickCZEN(parent, view, pos, id);
	        }
        }
    }

    /* android.support.v4.app.Fragment */
    @Override
    public void onResume() {
        // super.onResume runs first as the framework requires. The title is then reset because
        // every click handler overwrites the shared action bar title with the child's name.
        super.onResume();

        getSherlockActivity().getSupportActionBar().setTitle(R.string.knowhow);
    }

    /**
     * The adapter is a non-static inner class, so getView can call the fragment's getActivity().
     * The superclass is given no items: row count and text come only from the titles and headings
     * arrays.
     */
    public class MainKnowHowListAdapter extends ArrayAdapter<String> {

        /**
         * Stored from the constructor but not read by getView, which uses getContext() and the
         * outer fragment instead.
         */
        protected Context context;

        protected Activity activity;

        protected String[] titles;
        protected String[] headings;

        public MainKnowHowListAdapter(Context context, Activity activity, String[] titles, String[] headings) {
            // The resource id passed to the superclass is plain_listitem, but getView inflates
            // sub_listitem itself. Rows therefore always use sub_listitem.
            super(context, R.layout.plain_listitem);
            this.context = context;
            this.activity = activity;

            this.titles = titles;
            this.headings = headings;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is reused as is. A new row is inflated only when the list has none to
            // offer, and attachToRoot is false because the list attaches it.
            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.sub_listitem, parent, false);
            }
            
            TextView headerView = (TextView) row.findViewById(R.id.header);
            // headings
            if (headings.length > position && headings[position] != null) {
                String headerText = headings[position];
                // Uppercasing uses a fixed locale, so the heading text does not change with the
                // device's default locale.
                headerText = headerText.toUpperCase(Locale.GERMANY);

                // The heading and the label use different typeface indexes from EBUtils, so the
                // two lines look distinct.
                headerView.setTypeface(EBUtils.getTypeface(3, getContext()));
	           	headerView.setVisibility(View.VISIBLE);
                headerView.setText(headerText);
            } else {
            	// The heading must be hidden explicitly. A recycled row may still show the heading
            	// of the row it last displayed.
            	headerView.setVisibility(View.GONE);
            }

            // list data
            TextView label = (TextView) row.findViewById(R.id.name);
            label.setTypeface(EBUtils.getTypeface(2, getContext()));
            // position is always below getCount, which is titles.length, so this index stays in
            // range.
            label.setText(this.titles[position]);

            return row;
        }

        @Override
        public int getCount() {
            // The list length comes from titles alone. A headings array of a different length does
            // not change how many rows appear.
            return titles.length;
        }

    }

}
