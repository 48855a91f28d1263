/*
 * Combines an EditText and a clear button inside a RelativeLayout. The button is visible while the
 * field has text and focus, and tapping it empties the field. initViews creates both child views,
 * so it has to run before any attribute or text is applied. A focus listener set by the caller is
 * called first, before the button's own visibility logic runs.
 */
package com.oblanor.sword.comp;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.oblanor.sword.R;

public class BCEditText extends RelativeLayout{
     EditText edit_text;
     ImageView btn_clear;
     LayoutInflater inflater = null;
     /**
      * A single slot: a later addOnFocusListener call replaces the earlier listener.
      */
     private OnFocusChangeListener callerFocusListener;
     
     public BCEditText(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        initViews();
     }

     public BCEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        // imeOptions defaults to IME_ACTION_NEXT and inputType to TYPE_CLASS_TEXT. Only this
        // constructor applies the attributes.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ClearableEditTx);
        // initViews runs before the attributes are read because the setters below need edit_text
        // to exist.
        initViews();
        // If reading an attribute fails, the stack trace is printed and the remaining settings
        // keep the EditText's defaults.
        try {
        	String hint = typedArray.getString(R.styleable.ClearableEditTx_hint);
        	edit_text.setHint(hint);
        	int inputType = typedArray.getInt(R.styleable.ClearableEditTx_inputType, InputType.TYPE_CLASS_TEXT);
        	edit_text.setInputType(inputType);
        	int imeOptions = typedArray.getInt(R.styleable.ClearableEditTx_imeOptions, EditorInfo.IME_ACTION_NEXT);
        	edit_text.setImeOptions(imeOptions);
        } catch(Exception e) {
           e.printStackTrace();
        }
     }
	
     public BCEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflater = LayoutInflater.from(context);
        initViews();
     }

     /** initialize views : edit_text and clear button*/
     void initViews() {
        // attachToRoot is true, so the inflated views become children of this layout and the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.clear_edit_text, this, true);
        edit_text = (EditText) findViewById(R.id.clearable_edit);
        btn_clear = (ImageView) findViewById(R.id.clearable_button_clear);
        btn_clear.setVisibility(View.INVISIBLE);
        clearText();
        edit_text.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(callerFocusListener!=null){
				    callerFocusListener.onFocusChange(v, hasFocus);
				}
				// Losing focus hides the button even when there is text; gaining focus shows it
				// only for non-empty text.
				if (!hasFocus) {
					btn_clear.setVisibility(View.INVISIBLE);
				} else {
					if (edit_text.getText().length() > 0)
						btn_clear.setVisibility(View.VISIBLE);
					else
						btn_clear.setVisibility(View.INVISIBLE);
				}
			}
		});
        edit_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every change, with or without focus; for example, a non-empty setText
				// from code shows the button, which setText then hides again.
				if (s.length() > 0) {
					btn_clear.setVisibility(View.VISIBLE);
				} else {
					btn_clear.setVisibility(View.INVISIBLE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
        });
     }
     //调用这个方法   设置获取焦点改变监听
     public void addOnFocusListener (OnFocusChangeListener ofc){
    	 this.callerFocusListener = ofc;
     }
     /**设置 clear button 点击清空文字*/
     void clearText() {
        // Only installs the click handler; setting the text to "" fires onTextChanged with length
        // 0, which hides the button.
        btn_clear.setOnClickListener(new OnClickListener() {
			@Override
				public void onClick(View v) {
					edit_text.setText("");
				}
		});
     }	
     /**得到 edittext里面的字符*/
     public Editable getText() {
         return edit_text.getText();
     }
     /**设置字符 */
     public void setText(String s) {
         edit_text.setText(s);
         // Hides the button that the TextWatcher just showed for non-empty text.
         setClearBtnVisable(false);
     }
     /**得到edittext*/
     public EditText getEditText() {
         return edit_text;
     }
     /**必须调用该方法，在设置setText之后，让clear button在焦点丢失时，不显示*/
     public void setClearBtnVisable(boolean v) {
         if(!v){
        	 btn_clear.setVisibility(View.INVISIBLE);
         } else {
        	 btn_clear.setVisibility(View.VISIBLE);
         }
     }
}
