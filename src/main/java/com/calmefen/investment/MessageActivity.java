/*
 * Gates entry to the investment app behind a warning screen, a downloaded notice and a downloaded
 * disclaimer, in that order, before opening InvestmentActivity. onCreate skips the gate when the
 * disclaimer was accepted earlier in this process, or, on CZ and AT builds, when the stored read
 * status equals this build's version name. Otherwise initForWarning shows the warning, or, once
 * the warning is accepted, switches to notice mode and starts MessageDownloadTask. The task reads
 * the whole response on a background thread and picks parseNotice or parseDisclaimer from the
 * shared messageType field. The parsers post MessageRunnable updates to the UI thread, so an
 * initFor method must set messageType before each download completes.
 */
package com.calmefen.investment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.calmefen.investment.extensions.ActivityEx;
import com.calmefen.investment.extensions.AnimationsEx;
import com.calmefen.investment.extensions.ContextEx;
import com.calmefen.investment.io.PreferencesIO;
import com.calmefen.investment.util.EBUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageActivity extends SherlockActivity {
    
    /**
     * Values held in messageType; they pick the parser after a download and the screen update
     * MessageRunnable applies.
     */
    private static int WARNING_MESSAGE = 1;
    private static int NOTICE_MESSAGE = 2;
    private static int DISCLAIMER_MESSAGE = 3;
    
    /**
     * Stays -1 until an initFor method runs; it is written on the UI thread and read both in
     * doInBackground and in MessageRunnable.run.
     */
    private int messageType = -1;
    
    /**
     * Written by parseNotice for each entry it examines and saved by the notice screen's save
     * button, which stays unclickable until a notice has been shown.
     */
    private int noticeID;

    
    /**
     * Called on the download task's background thread, so every view change is posted with
     * runOnUiThread. Each matching entry posts its own MessageRunnable, so with several matches
     * the last one posted ends up on screen. With no match, including an empty response, the label
     * and a toast show the network error instead.
     */
    private void parseDisclaimer(String xmlString) {
        boolean foundDisclaimer = false;
        // DOTALL lets the lazy text group span the line separators that doInBackground re-inserts,
        // and it stops at the first closing tag after the match starts.
        Pattern p = Pattern.compile("<text country=\"" + EBUtils.getMarket() + "\" language=\"" + EBUtils.getLanguage() + "\" title=\"(.*?)\">(.*?)</text>", Pattern.DOTALL);
        Matcher m = p.matcher(xmlString);
        while (m.find()) {
            foundDisclaimer = true;
            
            String disclaimerTitle = m.group(1);
            String disclaimerText = m.group(2);
            
            runOnUiThread(new MessageRunnable(disclaimerTitle, disclaimerText));
        }
        
        if (!foundDisclaimer) {
            runOnUiThread(new Runnable() {
                public void run() {
                    ((TextView) findViewById(R.id.disclaimer_label))
                            .setText(EBUtils.getStringFromResource(R.string.network_error));
                    
                    Toast.makeText(getApplicationContext(), EBUtils.getStringFromResource(R.string.network_error),
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    
    /**
     * Attributes must appear in the order title, date, expiry, id. The shown title becomes "title
     * - date". A notice whose id is not above the stored one, or an expired one, sends the flow
     * straight to the disclaimer and returns, so no later entry is examined.
     */
    private void parseNotice(String xmlString) {
        boolean couldParseExpiry = true;
        boolean foundEntry = false;
        Pattern p = Pattern.compile("<text country=\"" + EBUtils.getMarket() + "\" language=\"" + EBUtils.getLanguage() + "\" title=\"(.*?)\" date=\"(.*?)\" expiry=\"(.*?)\" id=\"(.*?)\">(.*?)</text>", Pattern.DOTALL);
        Matcher m = p.matcher(xmlString);
        while (m.find()) {
            foundEntry = true;
            // Reset for every entry so an earlier unparsable expiry does not carry over to the
            // next one.
            couldParseExpiry = true;
            
            String noticeTitle = m.group(1) + " - " + m.group(2);
            String noticeText = m.group(5);
            String expiry = m.group(3);
            try{
                // A non-numeric id falls back to 0, which the check below treats as already read
                // whenever the stored id is 0 or more.
                noticeID = Integer.parseInt(m.group(4));
            }catch(NumberFormatException e1){
                noticeID = 0;
            }
            
            
            Date expiryDate;
            try {
                // The parsed date is midnight at the start of that day in the default time zone,
                // so a notice counts as expired from the start of its expiry day.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                expiryDate = format.parse(expiry);
            } catch (ParseException e1) {
                // This placeholder is never compared, because couldParseExpiry being false routes
                // the entry to the show branch.
                expiryDate = new Date(); //current date
                couldParseExpiry = false;
            }
            
            // Example: stored id 5 and notice id 5 counts as read and moves on to the disclaimer;
            // notice id 6 falls through to the expiry check.
            int lastNoticeID = PreferencesIO.getLastNoticeID(this);
            if (lastNoticeID >= noticeID){
                //if notice id lower or equal -> was read & accepted -> do next step
                runOnUiThread(new Runnable() {
                    public void run() {
                        initForDisclaimer();
                        new MessageDownloadTask().execute(new String [] {EBUtils.getDisclaimerURL()});
                    }
                });
                return;
            }
            
			// Showing a notice does not return, so later matching entries are still examined and
			// may post further updates or switch to the disclaimer.
			if (couldParseExpiry && expiryDate.after(new Date())) {
                //notice not yet expired: show it
                runOnUiThread(new MessageRunnable(noticeTitle, noticeText));
                
            } else if (!couldParseExpiry) {
                //no valid expiry date: show the notice
                runOnUiThread(new MessageRunnable(noticeTitle, noticeText));
                
            } else{
                //notice expired --> continue with the disclaimer
                runOnUiThread(new Runnable() {
                    public void run() {
                        initForDisclaimer();
                        new MessageDownloadTask().execute(new String [] {EBUtils.getDisclaimerURL()});
                    }
                });
                return;
            }
        }
        
        // Reached only when nothing matched, for example an empty or differently shaped response.
        if (!foundEntry) {
            //no notice found --> continue with the disclaimer
            runOnUiThread(new Runnable() {
                public void run() {
                    initForDisclaimer();
                    new MessageDownloadTask().execute(new String [] {EBUtils.getDisclaimerURL()});
                    
                }
            });
        }
    }
    
    /**
     * Downloads the text at the first URL and hands it to the parser chosen by messageType, all on
     * the background thread.
     */
    private class MessageDownloadTask extends AsyncTask<String, Integer, String> {

        protected String doInBackground(String...sUrl) {
            String disclaimerXMLString;
            BufferedReader r = null;
            
            //read url
            try {
                URL url = new URL(sUrl[0]);  // open the URL

                
                InputStream inContent = EBUtils.getNewStreamForURL(url);  
                r = new BufferedReader(new InputStreamReader(inContent));
                StringBuilder total = new StringBuilder();
                
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line);
                    // readLine strips line endings, so they are added back to keep the text's line
                    // breaks.
                    total.append(System.getProperty("line.separator"));
                }
                
                disclaimerXMLString = total.toString();
                
            }  catch (Exception e) {
                if (e == null) {
                    Log.e("e", "e is really null!!!");
                }
                else {
                    Log.e("e", "e is not null, toString is " + e + " and message is " + e.getMessage());
                }
                
                runOnUiThread(new Runnable() {
                    public void run() {
                        ((TextView) findViewById(R.id.disclaimer_label))
                                .setText(EBUtils.getStringFromResource(R.string.network_error));
                        
                        ContextEx.toast(getApplicationContext(), EBUtils.getStringFromResource(R.string.network_error),
                                Toast.LENGTH_LONG);

                    }
                });
                return "NOK";
            } finally {
                // r is still null when the failure happened before the reader was created; errors
                // while closing are ignored.
                if (r != null) {
                    try {
                        r.close();
                    } catch (IOException e) {
                    }
                }
            }

            if (disclaimerXMLString != null) {
                
                // messageType is read when the download finishes, not when the task started, so
                // the parser matches whichever mode is current by then.
                if(messageType == DISCLAIMER_MESSAGE){
                    parseDisclaimer(disclaimerXMLString);
                } else if(messageType == NOTICE_MESSAGE){
                    parseNotice(disclaimerXMLString);
                }
            }
            return "OK";
        }
    }
    
    /**
     * Carries a title and text to the UI thread; run picks the screen update from messageType at
     * run time, and warning mode changes nothing.
     */
    private class MessageRunnable implements Runnable {

        private String title;
        private String text;
        
        MessageRunnable(String ti, String te) {
            title = ti;
            text = te;
        }
        
        public void run() {
            if(messageType == DISCLAIMER_MESSAGE){
                updateForDisclaimer();
            } else if(messageType == WARNING_MESSAGE){
                updateForWarning();
            } else if(messageType == NOTICE_MESSAGE){
                updateForNotice();
            }
        }

        
        /**
         * Undoes what initForDisclaimer did while waiting: shows the text and title, makes save
         * clickable again and fades it back in.
         */
        protected void updateForDisclaimer() {
            // we got a response!
            ((TextView) findViewById(R.id.disclaimer_label)).setText(text);
            getSupportActionBar().setTitle(title);
            
            findViewById(R.id.save_button).setClickable(true);
            findViewById(R.id.save_button).startAnimation(AnimationsEx.getAlphaUp());
            
        }

        protected void updateForWarning() {
        }

        /**
         * Same as the disclaimer update, but also relabels the save button as the notice-read
         * action.
         */
        protected void updateForNotice() {
            // we got a response!
            ((TextView) findViewById(R.id.disclaimer_label)).setText(text);
            getSupportActionBar().setTitle(title);
            
            findViewById(R.id.save_button).setClickable(true);
            ((Button) findViewById(R.id.save_button)).setText(R.string.notice_read);
            findViewById(R.id.save_button).startAnimation(AnimationsEx.getAlphaUp());
            
        }
        
    };
    

    /**
     * Called from onCreate on the UI thread, so the runOnUiThread blocks below run at once. An
     * already accepted warning goes to notice mode: offline it shows the network error with no
     * download, online it fetches the notice.
     */
    private void initForWarning() {
        messageType = WARNING_MESSAGE;
        // check if disclaimer read
        if (PreferencesIO.getDisclaimerAccepted(this)) {
            
            // check if network available
            if (!EBUtils.isNetworkOnline(this)) {
                
                runOnUiThread(new Runnable() {
                    public void run() {
                        // dont show exit disclaimer message, instead go for notice
                        // message
                        initForNotice();
                        ((TextView) findViewById(R.id.disclaimer_label)).setText(EBUtils
                                .getStringFromResource(R.string.network_error));
                        
                        Toast.makeText(getApplicationContext(),
                                EBUtils.getStringFromResource(R.string.network_error), Toast.LENGTH_LONG).show();
                    }
                });

            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        
                        initForNotice();
                        new MessageDownloadTask().execute(new String [] {EBUtils.getNoticeURL()});
                    }
                });
            }
        } else { //if warning not accepted yet
            
            // The warning has not been accepted yet, so it is shown with accept and deny buttons.
            getSupportActionBar().setIcon(R.drawable.erste_appicon_investment);
            
            // save button: mark as read & call notice
            ((Button) findViewById(R.id.save_button)).setText(R.string.warning_accepted);
            ((Button) findViewById(R.id.save_button)).setTypeface(EBUtils.getTypeface(3, this));
            
            // cancel button: delete the app
            ((Button) findViewById(R.id.cancel_button)).setText(R.string.warning_denied);
            ((Button) findViewById(R.id.cancel_button)).setTypeface(EBUtils.getTypeface(3, this));

            // AT builds get warning_text; every other build gets warning_text_cz.
            if (EBUtils.isBuildVersionAT()) {
                ((TextView) findViewById(R.id.disclaimer_label)).setText(R.string.warning_text);
            } else {
                ((TextView) findViewById(R.id.disclaimer_label)).setText(R.string.warning_text_cz);
            }
            ((TextView) findViewById(R.id.disclaimer_label)).setTypeface(EBUtils.getTypeface(2, this));

            findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Acceptance is stored first, so a later onCreate takes the accepted branch
                    // above.
                    PreferencesIO.acceptDisclaimer(MessageActivity.this);
                    initForNotice();
                    new MessageDownloadTask().execute(new String [] {EBUtils.getNoticeURL()});
                }
            });
            findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Denying the warning calls ActivityEx.deleteApp instead of just closing the
                    // screen.
                    ActivityEx.deleteApp(MessageActivity.this);
                }
            });
            getSupportActionBar().setTitle(EBUtils.getStringFromResource(R.string.app_name_long));
            
            Investment.getWADispatcher().setActivity(this);
        }
    }
    
    /**
     * Puts the screen into disclaimer mode with empty text and a hidden, disabled save button
     * until MessageRunnable fills them in. Save marks acceptance, starts InvestmentActivity and
     * closes this screen; cancel only closes it.
     */
    private void initForDisclaimer() {
        messageType = DISCLAIMER_MESSAGE;
        // make button unvisible
        findViewById(R.id.save_button).startAnimation(AnimationsEx.getAlphaDown());
        
        // listener on save to mark as read & start aktivity
        ((Button) findViewById(R.id.save_button)).setText(R.string.disclaimer_accepted);
        ((Button) findViewById(R.id.save_button)).setTypeface(EBUtils.getTypeface(3, this));
        
        // listener on cancel to cancel activity
        ((Button) findViewById(R.id.cancel_button)).setText(R.string.disclaimer_denied);
        ((Button) findViewById(R.id.cancel_button)).setTypeface(EBUtils.getTypeface(3, this));
        
        // empty fields until downloaded
        ((TextView) findViewById(R.id.disclaimer_label)).setText("");
        ((TextView) findViewById(R.id.disclaimer_label)).setTypeface(EBUtils.getTypeface(2, this));
        getSupportActionBar().setTitle("");

        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Sets the in-process flag that onCreate checks first.
                Investment.setResearchDisclaimerAccepted(true);

                Investment.getWADispatcher().logAcceptDisclaimerAction();

                // Only CZ and AT builds persist acceptance, under the current version name, so a
                // new version name brings the gate back.
                if (EBUtils.isBuildVersionCZ() || EBUtils.isBuildVersionAT()) {
                    // onCreate compares the stored status with the same version name, ignoring case.
                    PreferencesIO.setDisclaimerReadStatus(MessageActivity.this,
                            BuildConfig.VERSION_NAME);
                }

                // start main activity
                Intent i = new Intent(MessageActivity.this, InvestmentActivity.class);
                MessageActivity.this.startActivity(i);

                finish();
            }
        });

        // make button unclickable until downloaded
        findViewById(R.id.save_button).setClickable(false);


        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });
        
        // we're on the actual disclaimer screen, so send wa message
        Investment.getWADispatcher().setActivity(this);
        // Reports the disclaimer page view to the dispatcher once it knows this activity.
        Investment.getWADispatcher().logViewOfDisclaimerPage(this);
    }

    /**
     * Puts the screen into notice mode; save stores noticeID and downloads the disclaimer, and
     * cancel closes the screen.
     */
    private void initForNotice() {
        messageType = NOTICE_MESSAGE;
        // make button unvisible
        findViewById(R.id.save_button).startAnimation(AnimationsEx.getAlphaDown());
        
        // listener on save to save notice id & load disclaimer
        ((Button) findViewById(R.id.save_button)).setText(R.string.notice_read);
        ((Button) findViewById(R.id.save_button)).setTypeface(EBUtils.getTypeface(3, this));
        
        // listener on cancel to cancel activity
        ((Button) findViewById(R.id.cancel_button)).setText(R.string.disclaimer_denied);
        ((Button) findViewById(R.id.cancel_button)).setTypeface(EBUtils.getTypeface(3, this));
        
        // empty fields until downloaded
        ((TextView) findViewById(R.id.disclaimer_label)).setText("");
        ((TextView) findViewById(R.id.disclaimer_label)).setTypeface(EBUtils.getTypeface(2, this));
        getSupportActionBar().setTitle("");

        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                // save notice id
                PreferencesIO.saveNoticeID(MessageActivity.this, noticeID);

                // load actual disclaimer
                new MessageDownloadTask().execute(new String [] {EBUtils.getDisclaimerURL()});
                
            }
        });

        // make button unclickable until downloaded
        findViewById(R.id.save_button).setClickable(false);

        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked first: acceptance made earlier in this process skips the gate on every build.
        if (Investment.isResearchDisclaimerAccepted()) {
            startInvestmentsActivity();
        } 
        else if (
                (EBUtils.isBuildVersionCZ() || EBUtils.isBuildVersionAT())
                &&
                (PreferencesIO.getDisclaimerReadStatus(this).equalsIgnoreCase(BuildConfig.VERSION_NAME))
                ) {
            // Persistent acceptance for the exact version name, ignoring case, counts only on CZ
            // and AT builds.
            startInvestmentsActivity();
        }
        else {
            // set language from where application is running
            EBUtils.setLanguage(this);

            // The layout must exist before initForWarning, which looks up its views.
            setContentView(R.layout.disclaimer_layout);

            initForWarning();

        }
    }

    /**
     * Opens the main screen and finishes this one, so Back does not return to the gate.
     */
    private void startInvestmentsActivity() {
        Intent i = new Intent(this, InvestmentActivity.class);
        startActivity(i);

        finish();
    }
    
}
