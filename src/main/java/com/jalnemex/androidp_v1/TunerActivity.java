/*
 * Asks the user for an app code, checks that it exists remotely, and hands it to LoadingActivity,
 * which replaces this activity. The prompt is rebuilt from scratch whenever the flow returns to
 * it, after an error or from the history list. This means its second button always reflects the
 * stored history. Up to five recent codes are kept in private SharedPreferences under fixed keys,
 * with each valid code pushed to the front before launching.
 */
package com.jalnemex.androidp_v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class TunerActivity extends Activity {

    public static final String TAG = "TunerActivity";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);

        PromptDialog pd = buildPromptDialog(TunerActivity.this);

        pd.show();


    }

    /**
     * The code travels under LoadingActivity.APP_CODE_EXTRA. Finishing the caller removes the
     * prompt screen from the back stack.
     */
    public static void launchLoadingActivity(Activity activity,String appCode){
        Intent intentToLaunch = new Intent(activity.getApplication(), LoadingActivity.class);
        intentToLaunch.putExtra(LoadingActivity.APP_CODE_EXTRA, appCode);
        activity.startActivity(intentToLaunch);
        activity.finish(); // consuming this
    }
    
    public static PromptDialog buildPromptDialog (final Activity activity){
        
        ArrayList<String> prevApps = getPreviousApps(activity.getApplication());
        
        // With no stored codes, the second button's label is null. Otherwise that button opens the
        // history list rather than cancelling.
        final String promptDialogAlternateButtonText = (prevApps.size() < 1) ? null : "Previous Apps...";
        
        PromptDialog p= new PromptDialog(activity,"Demo App Visualizer", "Enter an App Code below..." ,"Go!",promptDialogAlternateButtonText,"","App Code") {
            
            // Shows the stored codes as a pick list. Picking one launches it directly without
            // validating it again, and Back shows a newly built prompt.
            @Override
            public void onCancelClicked(DialogInterface dialog){

                ArrayList<String> prevApps = getPreviousApps(activity.getApplication());
                
                final String[] prevAppsStringArray = prevApps.toArray(new String[prevApps.size()]);
                
                AlertDialog previousAppsDialog = new AlertDialog.Builder(activity)
                    .setTitle("Previous Apps Visualized")
                    .setItems(prevAppsStringArray,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item){
    
                            launchLoadingActivity(activity, prevAppsStringArray[item]);
                        }
                    })
                    .setNegativeButton("Back",
                        new DialogInterface.OnClickListener(){
                      public void onClick(DialogInterface dialog, int which){
                          buildPromptDialog(activity).show();
                      }
                    }).create();
                        
                // Because the list is not cancelable, leaving it takes either a pick or Back.
                previousAppsDialog.setCancelable(false);
                previousAppsDialog.show();
                
                // This prompt instance is dismissed, and returning to it always goes through a new
                // buildPromptDialog call.
                dialog.dismiss();
                
            }
            
            // Returns true only after the code validated, so PromptDialog dismisses the prompt
            // only on success.
            @Override
            public boolean onOkClicked(String input) {

                boolean dismiss = false;
                
                Log.d(TAG, "Clicked go with text "+input);
                
                
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                  // Hides the keyboard using the text field's window token before the error or
                  // loading screen appears.
                  imm.hideSoftInputFromWindow(this.input.getWindowToken(), 0);
                
                
                boolean validCode = validateCode(input);
                if (validCode == false){
                    
                    // On failure, Try Again opens a freshly built prompt, so the text just typed
                    // is lost.
                    AlertDialog errorDialog = new AlertDialog.Builder(activity)
                    .setTitle("Error")
                    .setMessage("There was an error downloading content for that App Code.")
                    .setNeutralButton("Try Again",
                            new DialogInterface.OnClickListener(){
                          public void onClick(DialogInterface dialog, int which){
                              buildPromptDialog(activity).show();
                          }
                        }).create();
                    
                    errorDialog.setCancelable(false);
                    errorDialog.show();
                    
                }
                else{

                    // Example: with stored A,B,C,D,E and input F, the list becomes F,A,B,C,D,E and
                    // only F,A,B,C,D are saved, so E drops off. A code already present is added
                    // again rather than moved.
                    ArrayList<String> prevApps = getPreviousApps(activity.getApplication());
                    prevApps.add(0,input);
                    putPreviousApps(activity.getApplication(),prevApps);
                    
                    dismiss = true;

                    launchLoadingActivity(activity,input);

                }

                return dismiss;

            }

        };
        
        p.setCancelable(false);
        
        return p;
    }

    
    public static void putPreviousApps(Application app,ArrayList<String> prevApps){

        // Slot ONE holds the newest entry. Slots past the list's size keep whatever they held
        // before.
        String keys[] = {"ONE","TWO","THREE","FOUR","FIVE"};

        SharedPreferences sp = app.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        
        // Only as many entries as there are keys are kept
        for(int i=0;i<prevApps.size() && i<keys.length;i++){
            // A null entry is skipped, leaving its slot's previous value in place.
            if ( (prevApps.get(i) != null) ) {
                spe.putString(keys[i], prevApps.get(i));                
            }
        }
        spe.commit();

    }

    /**
     * Reads the slots in order and skips empty ones, giving newest first with no gaps and at most
     * five entries.
     */
    public static ArrayList<String> getPreviousApps(Application app) {
        SharedPreferences sp = app.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String[] keys = {"ONE","TWO","THREE","FOUR","FIVE"};
        
        ArrayList<String> ret = new ArrayList<String>();
        for(int i=0;i<keys.length;i++){
            String appCode = sp.getString(keys[i],null);
            if (appCode != null){
                ret.add(appCode);
            }
        }
        
        return ret;
    }

    public static boolean validateCode(String appCode) {

        // Input that starts with http is used as the full address. Any other input is placed into
        // a fixed archive address.
        String pathToZip = (appCode.startsWith("http")) ? appCode : "https://zips.appcodes.example/am-"+appCode+".zip";

        boolean ret = false;
        HttpClient httpclient = new DefaultHttpClient();
        // A HEAD request checks that the archive is available without downloading it.
        HttpHead httpHead = new HttpHead(pathToZip);

        try {
            HttpResponse response = httpclient.execute(httpHead);

            // Only status 200 counts as valid. Any other status or any exception leaves ret false.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                ret = true;
            }
        } catch (Exception e) {
            Log.d(TAG,"Exception getting zip");
        }
        // The client is created per call, so it is shut down on both the success and the failure
        // path.
        httpclient.getConnectionManager().shutdown();

        return ret;
    }

}
