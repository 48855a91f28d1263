/*
 * Adds nothing to SimpleAdapter: the constructor passes every argument through, so rows bind
 * exactly as SimpleAdapter binds them.
 */
package com.oblanor.sword.comp;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter over rows of any value type, shown as text.
 */
public class CommonSimpleAdapter extends SimpleAdapter {

	public CommonSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
