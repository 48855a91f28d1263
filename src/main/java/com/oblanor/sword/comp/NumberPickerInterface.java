/*
 * Gets the value from before a change and the value after it.
 */
package com.oblanor.sword.comp;

/**
 * Told when the user steps or types a new value into a NumberPicker.
 */
public interface NumberPickerInterface {
	void onValueChange(float oldValue, float newValue);
}
