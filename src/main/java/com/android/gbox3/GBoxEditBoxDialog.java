/*
 * Shows a full-screen translucent dialog with a title and one text field, set up from numeric
 * codes for input mode, input flag, return key and maximum length. onCreate builds the views and
 * maps each code onto Android input-type and IME-option bits. About 200 ms later it focuses the
 * field and raises the soft keyboard. On an editor action, the text goes to the native OnEditDown
 * with the stored callback name, then the keyboard is hidden and the dialog dismissed.
 */
package com.android.gbox3;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GBoxEditBoxDialog extends Dialog {

	/**
	 * Input-mode codes matched in onCreate; codes 0 and 6, and any code not matched there, give
	 * plain text.
	 */
	private final int kEditBoxInputModeAny = 0;
    private final int kEditBoxInputModeEmailAddr = 1;
    private final int kEditBoxInputModeNumeric = 2;
    private final int kEditBoxInputModePhoneNumber = 3;
    private final int kEditBoxInputModeUrl = 4;
    private final int kEditBoxInputModeDecimal = 5;
    private final int kEditBoxInputModeSingleLine = 6;
    
    /**
     * Input-flag codes; only kEditBoxInputFlagPassword changes the input type, and the other
     * values leave it as the mode set it.
     */
    private final int kEditBoxInputFlagPassword = 0;
    private final int kEditBoxInputFlagSensitive = 1;
    private final int kEditBoxInputFlagInitialCapsWord = 2;
    private final int kEditBoxInputFlagInitialCapsSentence = 3;
    private final int kEditBoxInputFlagInitialCapsAllCharacters = 4;
    
    /**
     * Return-type codes choosing the IME action on the keyboard's enter key; unknown codes fall
     * back to IME_ACTION_NONE, like the default code.
     */
    private final int kKeyboardReturnTypeDefault = 0;
    private final int kKeyboardReturnTypeDone = 1;
    private final int kKeyboardReturnTypeSend = 2;
    private final int kKeyboardReturnTypeSearch = 3;
    private final int kKeyboardReturnTypeGo = 4;
    
    private TextView mTextViewTitle;
    private EditText mInputEditText;
    
    private String mCallBack; //callback name handed back to native code
    
    private String mTitle;
    private String mMessage;
    private int mInputMode;
    private int mInputFlag;
    private int mReturnType;
    private int mMaxLength;
    
    /**
     * Only stores the arguments; they are read when onCreate builds the views on first show.
     */
    public GBoxEditBoxDialog(Context context, String luaFunc,
    		String title, String message, int inputMode, int inputFlag, int returnType, int maxLength) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        
        mCallBack = luaFunc;
        mTitle = title;
        mMessage = message;
        mInputMode = inputMode;
        mInputFlag = inputFlag;
        mReturnType = returnType;
        mMaxLength = maxLength;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(0x80000000));
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        
        //init textView
        mTextViewTitle = new TextView(getContext());
        LinearLayout.LayoutParams layoutParamTitle = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParamTitle.leftMargin = layoutParamTitle.rightMargin = convertDipsToPixels(10);
        mTextViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        layout.addView(mTextViewTitle, layoutParamTitle);

        
        //init Edittext
        mInputEditText = new EditText(getContext());
        LinearLayout.LayoutParams layoutParamEdit = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        layoutParamEdit.leftMargin = layoutParamEdit.rightMargin = convertDipsToPixels(10);
        layout.addView(mInputEditText, layoutParamEdit);

        
        //set layout
        setContentView(layout, layoutParam);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	mTextViewTitle.setText(this.mTitle);
        mInputEditText.setText(this.mMessage);
        
        //keep the IME out of fullscreen extract mode
        int options = mInputEditText.getImeOptions();
        mInputEditText.setImeOptions(options | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // map the input mode code to an Android input type
        options = mInputEditText.getImeOptions();
        int inputType = 0;
        // Codes 7 and 8 give the same types as codes 1 and 5. For example, mode 2 gives
        // TYPE_CLASS_NUMBER, while mode 0 reaches default and gives plain text.
        switch (this.mInputMode) {
        case kEditBoxInputModeEmailAddr:
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            break;
        case kEditBoxInputModeNumeric:
            inputType = InputType.TYPE_CLASS_NUMBER;
            break;
        case kEditBoxInputModePhoneNumber:
            inputType = InputType.TYPE_CLASS_PHONE;
            break;
        case kEditBoxInputModeUrl:
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            break;
        case kEditBoxInputModeDecimal:
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            break;
        case 7:
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            break;
        case 8:
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            break;
        case kEditBoxInputModeSingleLine:
        default:
        	//normal
        	inputType = InputType.TYPE_CLASS_TEXT;
            break;
        }
        
        // set edittext input flag: the password flag replaces the variation with its password form
        if (this.mInputFlag == kEditBoxInputFlagPassword) {
        	// Example: mode 0 gives TYPE_CLASS_TEXT (0x1), which with flag 0 becomes 0x81, text
        	// with the password variation; mode 2 becomes 0x12, the numeric password form.
        	inputType = GEditText.passwordType(inputType);
        }
        mInputEditText.setInputType(inputType);
        
        switch (this.mReturnType) {
        case kKeyboardReturnTypeDefault:
            mInputEditText.setImeOptions(options | EditorInfo.IME_ACTION_NONE);
            break;
        case kKeyboardReturnTypeDone:
            mInputEditText.setImeOptions(options | EditorInfo.IME_ACTION_DONE);
            break;
        case kKeyboardReturnTypeSend:
            mInputEditText.setImeOptions(options | EditorInfo.IME_ACTION_SEND);
            break;
        case kKeyboardReturnTypeSearch:
            mInputEditText.setImeOptions(options | EditorInfo.IME_ACTION_SEARCH);
            break;
        case kKeyboardReturnTypeGo:
            mInputEditText.setImeOptions(options | EditorInfo.IME_ACTION_GO);
            break;
        default:
            mInputEditText.setImeOptions(options | EditorInfo.IME_ACTION_NONE);
            break;
        }

        // set edit text max length, 0 means unlimited
        if (this.mMaxLength > 0) {
            // A new one-element array replaces any filters already on the field; a negative length
            // also skips this block and leaves the field unlimited.
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(this.mMaxLength);
            mInputEditText.setFilters(filters);
        }
        
        Handler handler = new Handler();
        // The handler belongs to the thread running onCreate, so the runnable runs there after
        // onCreate returns. The delay lets the dialog window appear before focus and the keyboard
        // are requested, and the cursor is put after any preset message.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mInputEditText.requestFocus();
                mInputEditText.setSelection(mInputEditText.length());
                openKeyboard();
            }
        },  200);
        
        mInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any real IME action counts, and so does a key-down event arriving with
                // IME_ACTION_UNSPECIFIED, as from a hardware Enter key; other events return false
                // and are left to default handling.
                if(actionId != EditorInfo.IME_ACTION_UNSPECIFIED 
                		|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) { 
                	// The text is sent before closing the keyboard and dismissing. closeKeyboard
                	// uses the field's window token, which is only there while the dialog's window
                	// is attached.
                	OnEditDown(mCallBack, mInputEditText.getText().toString());
                	closeKeyboard();
                	dismiss();
                    return true;
                }
                return false;
            }
        });
        
        
    }
    
    /* Convert dips to pixels, using the density multiplier of the device */ 
    private int convertDipsToPixels(float dipValue) {
        // Example: 10 dip at density 1.5 gives 15 px, and at density 2.0 gives 20 px.
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return Math.round(dipValue * scale);
    }
    
    private void openKeyboard() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 requests the keyboard without SHOW_IMPLICIT or SHOW_FORCED; it is called from the
        // delayed runnable right after the field requests focus.
        manager.showSoftInput(mInputEditText, 0);
    }
    
    private void closeKeyboard() {
    	InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(mInputEditText.getWindowToken(), 0);
    }
    
    /** 
     * Passes the edited text to the native callback.
     */
    private native static int OnEditDown(String logicListener, String info); 
}
