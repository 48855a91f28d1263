/*
 * Builds a normal DatePickerDialog, then hides its year spinner, found by the platform's own
 * resource id, so only month and day remain.
 */
package com.oblanor.base;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

/**
 * Date dialog for a month and day only (a birthday): the year spinner is hidden. Callers pass year
 * 0, so a leap year stands in for it and every day of the year can be picked.
 */
public class CustomerDatePickerDialog extends DatePickerDialog {

	public CustomerDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		// Any year of 0 or below becomes 2000, a leap year, so 29 February can be chosen.
		super(context, callBack, year > 0 ? year : 2000, monthOfYear, dayOfMonth);
		setTitle("请选择月日");
		View yearView = getDatePicker().findViewById(Resources.getSystem().getIdentifier("year", "id", "android"));
		// If the platform's picker has no view with that id, the year stays visible and nothing
		// fails.
		if (yearView != null) {
			yearView.setVisibility(View.GONE);
		}
	}
}
