/*
 * Text field for native text entry. openIMEKeyboard clears it, sets an input type from numeric
 * mode and flag codes, attaches a GBoxTextInputWraper as text watcher and raises the soft
 * keyboard. closeIMEKeyboard detaches the watcher, hides the keyboard and notifies native code.
 * The same wrapper is the editor-action listener from construction on, and key events also go to
 * native code.
 */
package com.android.gbox3;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class GEditText extends EditText  {
	private Context mContext;
	private GBoxTextInputWraper mTextWatcher = null;
	
	public GEditText(Context context) {
		super(context);
		mContext = context;
		mTextWatcher = new GBoxTextInputWraper(mContext, this);
		this.setOnEditorActionListener(mTextWatcher);
		setBackgroundColor(4);
		setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,  
				ViewGroup.LayoutParams.WRAP_CONTENT));

	}

	protected void onDraw2(Canvas canvas) {
		Log.e("gbox3", "onDraw GEditText");
	}
	
	public void closeIMEKeyboard(){
		// The watcher is removed before setText(""), so clearing the field is not reported to
		// native code as an edit.
		removeTextChangedListener(mTextWatcher);
		((InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE))
		.hideSoftInputFromWindow(GEditText.this.getWindowToken(), 0);
		GBoxTextInputWraper.nativeOnSysImeClosed();
		setText(""); 
		GBox3.hideSystemUI();

	}
	   /**
	    * True when the device has no hardware keyboard or it is hidden, so the soft keyboard is
	    * what the user types on.
	    */
	   public boolean onEvaluateInputViewShown() {
	        Configuration config = getResources().getConfiguration();
	        return config.keyboard == Configuration.KEYBOARD_NOKEYS
	            || config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;
	    }
	
	public void openIMEKeyboard(int inputMode, int inputFlag) {
	      
		requestFocus();
		// Origin text and field are cleared while the watcher is detached, and the watcher is
		// added only after the input type is set, so none of this setup reaches nativeInsertText.
		mTextWatcher.setOriginText("");
		setText("");
		setSingleLine();
		
		// map the input mode code to an Android input type
		int inputType = 0;
		switch (inputMode) {
		case 1:
		case 6:
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
			break;

		case 2:
			inputType = 98;
			break;

		case 3:
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
			break;

		case 4:
			inputType = InputType.TYPE_CLASS_NUMBER;
			break;
		case 5:
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PHONETIC;
			break;
		case 7:
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			break;
		case 8:
			inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
			break;
		default:
			// normal
			inputType = InputType.TYPE_CLASS_TEXT;

			break;
		}

		// Any positive flag replaces the variation with its password form.
		if (inputFlag> 0) {
			inputType = passwordType(inputType);
		}
		
		
		setInputType(inputType);
		addTextChangedListener(mTextWatcher);
      
		((InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE))
		.showSoftInput(GEditText.this, InputMethodManager.SHOW_FORCED);
		
    	if(onEvaluateInputViewShown())
    	{
    		//tell native code the soft keyboard is up
    		GBoxTextInputWraper.nativePopSoftKey();
    	}

	}
	
	/** The input type with its variation replaced by its class's password variation. */
	static int passwordType(int inputType) {
		// Keeps the class and flag bits, clears the variation and sets the class's password
		// variation. 0x21 (email text) becomes 0x81, decimal number 0x2002 becomes 0x2012, and any
		// class but number gets the text password variation.
		return (inputType & ~InputType.TYPE_MASK_VARIATION)
				| ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
				? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event){
		// EditText handles the key first, then native code gets it; every key is reported as
		// handled, and Back re-requests focus.
		super.onKeyDown(keyCode, event); 
			GBoxTextInputWraper.nativeOnKeyDown(keyCode);
			if(keyCode == KeyEvent.KEYCODE_BACK){
				requestFocus();
			}
			return true;
	}
	
	 @Override
	 public boolean onKeyUp(int keyCode, KeyEvent event) {
	      super.onKeyUp(keyCode, event); 
	        GBoxTextInputWraper.nativeOnKeyUp(keyCode);

		    return true;

	    }
}
