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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class TunerActivity extends Activity {

    public static final String TAG = "TunerActivity";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.jalnemex.androidp_v1.R.layout.loading);

        PromptDialog pd = buildPromptDialog(TunerActivity.this);

        pd.show();


    }

    public static void launchLoadingActivity(Activity activity,String appCode){
        Intent intentToLaunch = new Intent(activity.getApplication(), LoadingActivity.class);
        intentToLaunch.putExtra("app_code", appCode);
        activity.startActivity(intentToLaunch);
        activity.finish(); // consuming this
    }
    
    public static PromptDialog buildPromptDialog (final Activity activity){
        
        ArrayList<String> prevApps = getPreviousApps(activity.getApplication());
        
        final String promptDialogAlternateButtonText = (prevApps.size() < 1) ? null : "Previous Apps...";
        
        PromptDialog p= new PromptDialog(activity,"Demo App Visualizer", "Enter an App Code below..." ,"Go!",promptDialogAlternateButtonText,"","App Code") {
            
            @Override
            public void onCancelClicked(DialogInterface dialog){

                ArrayList<String> prevApps = getPreviousApps(activity.getApplication());
                
                String[] prevAppsArray = new String[prevApps.size()];
                String[] prevAppsStringArray = prevApps.toArray(prevAppsArray);
                
                
                final String[] f_prevAppsStringArray = prevAppsStringArray;
                
                AlertDialog dialog4 = new AlertDialog.Builder(activity)
                    .setTitle("Previous Apps Visualized")
                    .setItems(prevAppsStringArray,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item){
    
                            launchLoadingActivity(activity, f_prevAppsStringArray[item]);
                        }
                    })
                    .setNegativeButton("Back",
                        new DialogInterface.OnClickListener(){
                      public void onClick(DialogInterface dialog, int which){
                          buildPromptDialog(activity).show();
                      }
                    }).create();
                        
                dialog4.setCancelable(false);
                dialog4.show();
                
                dialog.dismiss();
                
            }
            
            @Override
            public boolean onOkClicked(String input) {

                boolean ddr = false;
                
                Log.d(TAG, "Clicked go with text "+input);
                
                
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                  imm.hideSoftInputFromWindow(this.input.getWindowToken(), 0);
                
                
                boolean validCode = validateCode(input);
                if (validCode == false){
                    
                    AlertDialog dialog3 = new AlertDialog.Builder(activity)
                    .setTitle("Error")
                    .setMessage("There was an error downloading content for that App Code.")
                    .setNeutralButton("Try Again",
                            new DialogInterface.OnClickListener(){
                          public void onClick(DialogInterface dialog, int which){
                              buildPromptDialog(activity).show();
                          }
                        }).create();
                    
                    dialog3.setCancelable(false);
                    dialog3.show();
                    
                }
                else{

                    ArrayList<String> prevApps = getPreviousApps(activity.getApplication());
                    prevApps.add(0,input);
                    putPreviousApps(activity.getApplication(),prevApps);
                    
                    ddr = true;

                    launchLoadingActivity(activity,input);

                }

                return ddr;

            }

        };
        
        p.setCancelable(false);
        
        return p;
    }

    
    public static void putPreviousApps(Application app,ArrayList<String> prevApps){

        String keys[] = {"ONE","TWO","THREE","FOUR","FIVE"};

        SharedPreferences sp = app.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        
        // Only as many entries as there are keys are kept
        for(int i=0;i<prevApps.size() && i<keys.length;i++){
            if ( (prevApps.get(i) != null) ) {
                spe.putString(keys[i], prevApps.get(i));                
            }
        }
        spe.commit();

    }

    public static ArrayList<String> getPreviousApps(Application app) {
        SharedPreferences sp = app.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String[] keys = {"ONE","TWO","THREE","FOUR","FIVE"};
        
        ArrayList<String> ret = new ArrayList<String>();
        for(int i=0;i<keys.length;i++){
            String x = sp.getString(keys[i],null);
            if (x != null){
                ret.add(x);
            }
        }
        
        return ret;
    }

    public static boolean validateCode(String appCode) {

        String pathToZip = (appCode.startsWith("http")) ? appCode : "https://zips.appcodes.example/am-"+appCode+".zip";

        boolean ret = false;
        HttpClient httpclient = new DefaultHttpClient();
        HttpHead httpget = new HttpHead(pathToZip);

        try {
            HttpResponse response = httpclient.execute(httpget);

            if (response.getStatusLine().getStatusCode() == 200) {
                ret = true;
            }
        } catch (Exception e) {
            Log.d(TAG,"Exception getting zip");
        }
        httpclient.getConnectionManager().shutdown();

        return ret;
    }

}
