/*
 * Shows a URL in a WebView inside a dialog on top of an ALMGap activity. showWebPage builds the
 * dialog and WebView inside a Runnable passed to runOnUiThread, so it can be called from any
 * thread. The webview field is assigned only when that Runnable runs, so goBack, goForward and
 * navigate depend on showWebPage having run first. The back key steps through the page history and
 * closes the dialog only once no history is left.
 */
package com.jalnemex.androidp_v1;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.phonegap.ALMGap;

import java.io.IOException;
import java.io.InputStream;

public class ModalBrowser {
    protected static final String TAG = "ModalBrowser";
    private static int CLOSE_EVENT = 0;
    private static int LOCATION_CHANGED_EVENT = 1;
	/**
	 * Activity used as the context for the dialog and the WebView, and to reach the UI thread.
	 */
	private ALMGap ctx = null;
	/**
	 * Replaced on every showWebPage call, so closeDialog only dismisses the most recent dialog.
	 */
	private Dialog dialog;
    
    public ModalBrowser(ALMGap ctx) {
    	this.ctx = ctx;
    }
    
    private void closeDialog()    {
        if (this.dialog != null)
        {
            this.dialog.dismiss();
        }
    }
    
    private void goBack()   {
    	if (this.webview.canGoBack())
    	{
    		this.webview.goBack();
    	}
    }
    
    private void goForward()    {
    	if (this.webview.canGoForward())
    	{
    		this.webview.goForward();
    	}
    }
    
    private void navigate(String url)   {
       if (!url.startsWith("http") && !url.startsWith("file:")) {
            this.webview.loadUrl("http://" + url);
       } else {
            this.webview.loadUrl(url);
       }
       this.webview.requestFocus();
    }
    
    /**
     * Null until showWebPage's Runnable has run on the UI thread.
     */
    public WebView webview;

    public void showWebPage(final String url)
    {
        Runnable runnable = new Runnable() {

            // The suppression covers setPluginsEnabled and FILL_PARENT, which are deprecated
            // platform APIs.
            @SuppressWarnings("deprecation")
            @Override
            public void run() {

                dialog = new Dialog(ctx);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        Log.d(TAG, "onDismiss");
                    }
                });
                // Back is consumed while there is history to go back through. Menu and search are
                // always consumed, so the dialog ignores them. Every other key is passed on.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        boolean result = true;
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                if (webview.canGoBack()) {
                                    // one page per press: key down is taken, key up goes back
                                    if (event.getAction() == KeyEvent.ACTION_UP) {
                                        goBack();
                                    }
                                } else {
                                    // no history left: let the dialog handle back
                                    result = false;
                                }
                                break;
                            case KeyEvent.KEYCODE_MENU:
                            case KeyEvent.KEYCODE_SEARCH:
                                break;
                            default:
                                result = false;
                            break;
                        }
                        return result;
                    }
                });

                LinearLayout.LayoutParams spaceLayoutParams = new LinearLayout.LayoutParams(20, 20);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                LinearLayout main = new LinearLayout(ctx);
                main.setOrientation(LinearLayout.VERTICAL);

                // Initialize our own webview within the modal
                webview = new WebView(ctx);
                webview.setWebChromeClient(new WebChromeClient());
                WebViewClient client = new ModalBrowserClient(ctx);
                webview.setWebViewClient(client);
                WebSettings settings = webview.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                settings.setBuiltInZoomControls(false);
                settings.setPluginsEnabled(true);
                settings.setDomStorageEnabled(true);

                webview.loadUrl(url);
                webview.setId(5);
                // An initial scale of 0 leaves the WebView at its default zoom.
                webview.setInitialScale(0);
                webview.setLayoutParams(layoutParams);
                webview.requestFocus();
                webview.requestFocusFromTouch();
                main.addView(webview);

                // Starts from the dialog window's current attributes and overrides only the fixed
                // pixel width, height and dim amount.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = 540;
                lp.height = 900;
                lp.dimAmount=0.6f;

                dialog.setContentView(main);
                dialog.show();
                // The attributes and the dim flag are applied only after show().
                dialog.getWindow().setAttributes(lp);
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }

			private Bitmap loadDrawable(String img)throws IOException {
                InputStream ims = ctx.getAssets().open(img);
                return BitmapFactory.decodeStream(ims);
            }
        };
        this.ctx.runOnUiThread(runnable);
    }

    public class ModalBrowserClient extends WebViewClient {
        public ModalBrowserClient(ALMGap ctx) {
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            String loc = url;
            if (!url.startsWith("http:") && !url.startsWith("https:") && !url.startsWith("file:")) {
                loc = "http://" + url;
            }

            Log.d(TAG, "ModalBrowser loading "+loc);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }
}
