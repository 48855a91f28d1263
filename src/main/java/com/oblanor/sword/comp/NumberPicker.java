/*
 * Lays out a minus button, a text field and a plus button. mValue holds the last accepted number,
 * and every route (buttons, focus loss, init, setText) passes through clamp, so the value stays
 * between mMin and mMax. Only change tells the listener, and only when the clamped value really
 * differs, so a step at a limit stays silent. Text that fails to parse is replaced by the last
 * good value on focus loss and ignored by the buttons.
 */
package com.oblanor.sword.comp;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * A number between min and max, typed into its field or stepped by one with "-" and "+", shown
 * with the given NumberFormat. A step, or typed text once the field loses focus, is reported to
 * the listener.
 */
public class NumberPicker extends LinearLayout {

	private final EditText mText;
	private float mMin = 0;
	/**
	 * Until init is called the range is 0 to Float.MAX_VALUE.
	 */
	private float mMax = Float.MAX_VALUE;
	private float mValue;
	private NumberPickerInterface mListener;
	private NumberFormat mFormat = defaultFormat();

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		mText = new EditText(context);
		mText.setGravity(Gravity.CENTER);
		mText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		mText.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					try {
						change(getValue());
					} catch (NumberFormatException e) {
						// Text that is not a number is put back to the last accepted value rather
						// than left in the field.
						show(mValue);
					}
				}
			}
		});
		addView(stepButton(context, "-", -1));
		addView(mText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(stepButton(context, "+", 1));
	}

	private Button stepButton(Context context, String label, final int step) {
		Button button = new Button(context);
		button.setText(label);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				float value;
				try {
					value = getValue();
				} catch (NumberFormatException e) {
					// When the field holds no number, the step starts from the last accepted
					// value.
					value = mValue;
				}
				change(value + step);
			}
		});
		return button;
	}

	public void init(float min, float max, float value, NumberPickerInterface listener, NumberFormat format) {
		mMin = min;
		mMax = max;
		mListener = listener;
		mFormat = format != null ? format : defaultFormat();
		// init shows the value but does not call the listener.
		mValue = clamp(value);
		show(mValue);
	}

	/** The value in the field, held within min and max; text that is no number throws NumberFormatException. */
	public float getValue() {
		String text = mText.getText().toString().trim();
		ParsePosition pos = new ParsePosition(0);
		Number number = mFormat.parse(text, pos);
		// Parsing with a ParsePosition can stop early: "12abc" yields 12 and the rest is ignored;
		// only text with no leading number throws.
		if (number == null || text.isEmpty()) {
			throw new NumberFormatException("not a number: " + text);
		}
		return clamp(number.floatValue());
	}

	/** Shows the text as the current value, without telling the listener. */
	public void setText(String text) {
		mText.setText(text);
		try {
			mValue = getValue();
		} catch (NumberFormatException e) {
			// keeps the last good value
		}
	}

	private void change(float value) {
		float old = mValue;
		mValue = clamp(value);
		show(mValue);
		// With max 10 and value 10, pressing plus clamps 11 back to 10, so the old and new values
		// match and the listener is not called.
		if (old != mValue && mListener != null) {
			mListener.onValueChange(old, mValue);
		}
	}

	private void show(float value) {
		mText.setText(mFormat.format(value));
	}

	private float clamp(float value) {
		return Math.max(mMin, Math.min(mMax, value));
	}

	private static NumberFormat defaultFormat() {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(2);
		return nf;
	}
}
