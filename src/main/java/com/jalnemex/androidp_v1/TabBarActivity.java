/*
 * Builds the main tabbed screen with one tab per module from Metadata. Each module tab launches
 * ALMActivity with that module's name. When the launching intent sets TUNER_EXTRA, an extra tab
 * that opens TunerActivity is added as well. Tabs go to the ScrollableTabActivity base and are
 * applied by the commit call at the end of onCreate.
 */
package com.jalnemex.androidp_v1;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

public class TabBarActivity extends ScrollableTabActivity {
    
    
    public static final String TUNER_ICON_FILENAME = "tuner.png";
    public static final String TUNER_EXTRA = "TUNER_EXTRA";


    public static final String TAG = "TabBarActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of the
        // base class's onCreate.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setDelegate(new SliderBarActivityDelegateImpl());

        String modules[] = Metadata.getModuleList();
        for(int i=0;i<modules.length;i++){

            // The module named saved never gets a tab.
            if(modules[i].compareTo("saved") != 0) {
                
                HashMap<String, String> moduleMetadata = Metadata.getMetadataForModule(modules[i]);
                
                Intent intent = new Intent(this, ALMActivity.class);
                intent.putExtra("moduleName", modules[i]);
                // The tab title and icon come from the module's metadata, and the icon key is
                // resolved to a local file path.
                addTab(moduleMetadata.get(MetadataKeys.METADATA_KEY_TAB_TITLE),Metadata.filePathForImagePath(TabBarActivity.this,moduleMetadata.get(MetadataKeys.METADATA_KEY_TAB_ICON)), 0, 1, intent);

                Log.d(TAG,Metadata.filePathForImagePath(TabBarActivity.this,moduleMetadata.get(MetadataKeys.METADATA_KEY_TAB_ICON)));

            }
        }

        //ADD TUNER TAB TO APP VISUALIZER TABS
        if(this.getIntent().getBooleanExtra(TUNER_EXTRA, false)){
            try {
                // The raw drawable is copied into the app's files directory so that addTab gets a
                // file path, like the module icons do. FileOutputStream overwrites any earlier
                // copy on each launch.
                File outFile = new File(getFilesDir().getAbsolutePath()+File.separator+TUNER_ICON_FILENAME);
                FileOutputStream fos = new FileOutputStream(outFile);
                InputStream is = getResources().openRawResource(R.drawable.tuner);
                byte[] buffer = new byte[4096];
                int c;
                while((c=is.read(buffer)) != -1){
                    fos.write(buffer, 0, c);
                }
                is.close();
                fos.close();
                Intent tunerIntent = new Intent(this, TunerActivity.class);
                addTab("Switch App", outFile.getPath(), 0, 1, tunerIntent);
            } catch (final Exception e) {
                Log.d(TAG, "Exception while creating tuner tab: "+e.getMessage());
            }
        }

        commit();
    }

    private class SliderBarActivityDelegateImpl extends SliderBarActivityDelegate {

        @Override
        protected void onTabChanged(int tab) {
            Log.d("onTabChanged", tab+"");
        }
    }
}
