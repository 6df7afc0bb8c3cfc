/*
 * Builds an alert dialog with one single-line text field and sends both of its buttons to one
 * listener. OK passes the typed text to the subclass's onOkClicked. Any other button goes to
 * onCancelClicked, which by default only dismisses the dialog.
 */
package com.jalnemex.androidp_v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public abstract class PromptDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
	public final EditText input;
	public Activity mContext;
	
    public PromptDialog(Activity context, String title,String message,String ok_text,String cancel_text,String text,String hintText) {
        super(context);
        mContext = context;
        setTitle(title);
        setMessage(message);

        // Single-line field for the user's input
        input = new EditText(context);
        input.setLines(1);
        input.setSingleLine();
        
        if (text != null ){
            input.setText(text); 
        }
        
        if(hintText != null ){
            input.setHint(hintText);
        }
        
        setView(input);
        setPositiveButton(ok_text, this);
        setNegativeButton(cancel_text, this);
        
    }

	/**
	 * The listener calls dismiss only when this returns true.
	 */
	abstract public boolean onOkClicked(String input);
	
	public void onCancelClicked(DialogInterface dialog){
	    dialog.dismiss();
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	// Any button other than the positive one, including the negative one, counts as cancel.
    	if(which == DialogInterface.BUTTON_POSITIVE){
    		if(onOkClicked(input.getText().toString())){
    			dialog.dismiss();
    		}
    	}
    	else{
    		onCancelClicked(dialog);
    	}
    }

}
