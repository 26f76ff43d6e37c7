/*
 * Shows the dialog that follows a sent message, which can carry a campaign ad, and refreshes the
 * campaign data in the background each time the activity resumes. onResume starts TinyTask.
 * TinyTask uses a flag on the shared application object to skip a sync while another is running.
 * It loads the data offline when the stored last-update date equals today's date in the
 * Europe/Sofia zone, and online otherwise. getTinyRandomAlertDialog takes a random item from the
 * same shared store and keeps it in campaignItem, which the click listeners read later to build
 * their intents; it returns the dialog without showing it.
 */
package com.ralnevo.bgsmssender;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import tiny.CampaignItem;
import tiny.Tiny;

public class TinyActivity extends FlurryActivity {
    /**
     * Used as the context for the dialog builders and for startActivity, including from the
     * anonymous listeners, where a bare this would be the listener.
     */
    private Context myContext = this;
    /**
     * Replaced on every getTinyRandomAlertDialog call; listeners read it at click time, so a later
     * call changes the item an already built dialog's buttons act on.
     */
    CampaignItem campaignItem = null;
    private MyApplication myApplication;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the shared campaign store and the download flag that TinyTask reads; onCreate runs
        // before onResume, so it is set before the task starts.
        myApplication      = ((MyApplication)this.getApplication());
    }
    

    // ON RESUME
    @Override
    public void onResume() {
        super.onResume(); 
        
        // A new task on each resume, because an AsyncTask instance can be executed only once.
        TinyTask myTinyTask = new TinyTask();
        myTinyTask.execute();
    }

    public AlertDialog getTinyRandomAlertDialog() {
        campaignItem  = myApplication.getMyTiny().getRandomCampaignItem();
        AlertDialog alertDialog = null;
        
        // No campaign: plain confirmation dialog
        if(campaignItem == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(myContext)
                                                        .setTitle(getString(R.string.g_message_sent))
                                                        .setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) { 
                            // Do nothing
                        }
                    });
            
            alertDialog = builder.create();
        } 
        else {
            // Counted each time an ad dialog is built, not when the caller shows it.
            FlurryAgent.onEvent("tinyAdvShowed", null);
            
            // Inflate and find Views
            LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout             = null;

            // Get LAYOUT for campain type
            switch (campaignItem.getType()) {
            case 1:
                // With a non-null root, inflate attaches the new views to it and returns that
                // root; if the activity has no layout_root view, the root is null and the inflated
                // layout itself is returned.
                layout = inflater.inflate(R.layout.tiny_screen1, (ViewGroup) findViewById(R.id.layout_root));
                break;
            case 2:
                layout = inflater.inflate(R.layout.tiny_screen2, (ViewGroup) findViewById(R.id.layout_root));
                break;
            case 3:
                layout = inflater.inflate(R.layout.tiny_screen3, (ViewGroup) findViewById(R.id.layout_root));
                break;
            default:
                // Any type other than 1 to 3 gets the screen3 layout, but the type checks below
                // still skip text1 and the image for it.
                layout = inflater.inflate(R.layout.tiny_screen3, (ViewGroup) findViewById(R.id.layout_root));
            }
            
            
            AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
            builder.setView(layout);
            builder.setTitle(getString(R.string.g_message_sent));
            builder.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) { 
                            // Do nothing
                        }
                    });
            
            // ADD NEUTRAL button if sharing is ENABLED
            if(campaignItem.isEnableShare()) {
                // The button exists only for shareable items; it sends text/html with the HTML
                // body converted to styled text, and the chooser lets the user pick the sending
                // app.
                builder.setNeutralButton(getString(R.string.tiny_btn_share_this),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) { 
                                FlurryAgent.onEvent("tinyShareClick", null);
                                
                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.setType("text/html");
                                
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                                     campaignItem.getShareSubject());
                                emailIntent.putExtra(Intent.EXTRA_TEXT, 
                                                     Html.fromHtml(campaignItem.getShareBody()));
                                
                                myContext.startActivity(Intent.createChooser(emailIntent, "Share via E-mail"));
                            }
                        });
            }

            
            // The negative slot carries the go action: it opens link1's source with ACTION_VIEW,
            // the same as tinyOnClick.
            builder.setNegativeButton(getString(R.string.tiny_btn_go),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) { 
                            FlurryAgent.onEvent("tinyGoClick", null);
                            
                            Intent webIntentSource = new Intent(Intent.ACTION_VIEW, 
                                                                Uri.parse(campaignItem.getLink1Src()));
                            
                            myContext.startActivity(webIntentSource);
                        }
                    });
            
            // The views are filled after create() because layout is the same view object passed to
            // setView, so later changes still show in the dialog.
            alertDialog = builder.create();
            
            
            // Set all views
            
            // Text 1
            if(campaignItem.getType() == 1 || campaignItem.getType() == 3){
                TextView text1 = (TextView) layout.findViewById(R.id.text1);
    
                text1.setText(Html.fromHtml(campaignItem.getText1()));
                // Makes links inside the HTML text clickable; without it the spans render but do
                // not react to taps.
                text1.setMovementMethod(LinkMovementMethod.getInstance()); 
            }
            
            // Text 2
            TextView text2 = (TextView) layout.findViewById(R.id.text2);

            text2.setText(Html.fromHtml(campaignItem.getText2()));
            text2.setMovementMethod(LinkMovementMethod.getInstance());
            
            // Link 1
            TextView link1 = (TextView) layout.findViewById(R.id.link1);

            link1.setText(Html.fromHtml(campaignItem.getLink1Title()));
            // link1 gets a click listener instead of a movement method, so a tap anywhere on it
            // opens link1's source.
            link1.setOnClickListener(tinyOnClick);
            
            if(campaignItem.getType() == 2 || campaignItem.getType() == 3){
                try {
                    // The picture is read from app-private storage by local id; for example, local
                    // id 7 gives tiny\campaignItem7Pic1.png.
                    String path = String.format("tiny\\campaignItem%dPic1.png", campaignItem.getLocalId());
                    InputStream ims = openFileInput(path);
                    
                    Drawable d = Drawable.createFromStream(ims, "src");
                    ImageView image = (ImageView) layout.findViewById(R.id.image);
                    image.setImageDrawable(d);
                    image.setOnClickListener(tinyOnClick);
                    ims.close();
                } catch (IOException e) {
                    Log.d("DEBUGTAG", "Exception: " + e.toString());
                }
            }
            
            MyLog.d("localId: " + campaignItem.getLocalId());
        }
        
        return alertDialog;
    }
    
    // OnClick event on Photo and link1
    View.OnClickListener tinyOnClick = new View.OnClickListener() {
        public void onClick(View v) { 
            FlurryAgent.onEvent("tinyGoClick", null);
            
            Intent webIntentSource = new Intent(Intent.ACTION_VIEW, 
                    Uri.parse(campaignItem.getLink1Src()));
            
            myContext.startActivity(webIntentSource);
        }
    };
    
    // TASK - TinyTask
    private class TinyTask extends AsyncTask<Void, Void, Boolean> {
        
        /**
         * Returns true on every path, and onPostExecute ignores the value.
         */
        @Override
        protected Boolean doInBackground(Void... param) {
            
            Boolean isOK = false;
            
            // is a download already in progress?
            if (myApplication.isTinyDownloadingInProgres()) {         
                // Another sync already holds the flag, so this run loads nothing.
                isOK = true;
            }
            else {
                // Set before any work and cleared in both branches below, so a resume during the
                // sync returns at once.
                myApplication.setTinyDownloadingInProgres(true);
                                
                MyLog.d("TynyTask starts syncing");
                
                SharedPreferences prefSettings = getSharedPreferences("tiny", MODE_PRIVATE);
                // The default is a past date, so the first run never matches today and goes
                // online.
                String queryDateString         = prefSettings.getString("last_update", "2007-01-01");

                DateFormat            df     =  new SimpleDateFormat("yyyy-MM-dd");
                // Day boundaries follow this fixed zone whatever the device's own zone is.
                df.setTimeZone(TimeZone.getTimeZone("Europe/Sofia"));
                
               
                
                Date currentDate = new Date();
                String stringCurrentDate = df.format(currentDate);
                
                try {
                    // Formatting and parsing back cuts the time to midnight of that day; for
                    // example, 14:30 today becomes today at 00:00, which can equal the parsed
                    // stored date.
                    currentDate      = df.parse(stringCurrentDate);
                } catch (ParseException e) {
                    Log.d("DEBUGTAG", "Exception: " + e.toString());
                }
                
                
                // If the stored string fails to parse, this keeps the current instant with its
                // time of day, which will not equal midnight, so the online branch runs.
                Date queryDate = new Date();
                
                try {
                    queryDate     = df.parse(queryDateString);
                } catch (ParseException e) {
                    Log.d("DEBUGTAG", "Exception: " + e.toString());
                }
               
                // Check whether the last update was today
                if(currentDate.equals(queryDate)){
                    myApplication.getMyTiny().load(Tiny.OFFLINE_MODE);
                    myApplication.setTinyDownloadingInProgres(false);
                    MyLog.d("TynyTask stops syncing");
                    
                    isOK = true;
                }
                else {
                    // The date is saved only when the online load reports success, so a failed
                    // download is tried again on the next resume.
                    if(myApplication.getMyTiny().load(Tiny.ONLINE_MODE)){
                        SharedPreferences.Editor editor = prefSettings.edit();
                        editor.putString("last_update", stringCurrentDate);
                        editor.commit();
                    }
                    
                    myApplication.setTinyDownloadingInProgres(false);
                    MyLog.d("TynyTask stops syncing");
                    isOK = true;
                }
            }

            return isOK;
        }

        @Override
        protected void onPostExecute(Boolean isOK) {
            
        }
        
        
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
        
    }
    
}
