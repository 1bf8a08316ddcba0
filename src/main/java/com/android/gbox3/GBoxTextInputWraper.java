/*
 * Links a text view to native code. As a TextWatcher it forwards appended characters through
 * nativeInsertText, and as an editor-action listener it reports IME actions of its own view
 * through nativeOnAction. Its other native methods are public entry points that other classes call
 * directly.
 */
package com.android.gbox3;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

class GBoxTextInputWraper implements  TextWatcher, TextView.OnEditorActionListener {
	
	private Context mContext;
	private TextView mTextView;
	private String mText;

	public GBoxTextInputWraper( Context context, TextView textView ) {
		mContext = context;
		mTextView = textView;
	}

    public void setOriginText(String text) {
        mText = text;
    }
	
	public void afterTextChanged(Editable s) {
		// beforeTextChanged snapshots the old text into mText, so only growth is reported, as the
		// part past the old length: "ab" becoming "abc" sends "c". Deletions and same-length
		// replacements send nothing.
		if (s.length() - mText.length() > 0) {    
			nativeInsertText(s.subSequence(mText.length(), s.length()).toString());
        }
		mText = s.toString();
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		mText = s.toString();
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	private static native void nativeInsertText(String text);
	public static native void nativePopSoftKey();
	private static native void nativeOnAction();

	private static native void nativeUpdateText(String text);
	public static native void nativeOnSysImeClosed();
	public static native void nativeOnKeyDown(int keyCode);
	public static native void nativeOnKeyUp(int keyCode);
	public static native void nativeDeleteBackward();

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		Log.e("gbox3", "onEditorAction " + actionId);
 
		// forward the IME action of our own text view to native code
		if(mTextView == v) {
			try{
				nativeOnAction();
				}
			catch(Exception e){
                Log.e("gbox3","nativeUpdateText Exception");
            }
		}
		
		// Returns true for every view and action, so default editor-action handling never runs for
		// views using this listener.
		return true;
	} 
	

}
