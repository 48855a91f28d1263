/*
 * Builds a section list from the initial of each row's index value and keeps two parallel lists,
 * each section's label and the position of its first row; the SectionIndexer queries answer from
 * these lists. The index is rebuilt on construction and on every notifyDataSetChanged, so it
 * follows changes made to the shared row list.
 */
package com.oblanor.sword.comp;

import android.content.Context;
import android.widget.SectionIndexer;
import android.widget.SimpleAdapter;

import com.oblanor.base.BCUtil;
import com.oblanor.sword.AbladeApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter indexed by the first letter (pinyin initial for Chinese) of one key of its rows,
 * for the list's fast scroll.
 */
public class IndexAdapter extends SimpleAdapter implements SectionIndexer {

	private final List<? extends Map<String, ?>> mRows;
	private final String mIndexKey;
	private final ArrayList<String> mSections = new ArrayList<String>();
	private final ArrayList<Integer> mSectionStarts = new ArrayList<Integer>();

	public IndexAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, String indexKey) {
		super(context, data, resource, from, to);
		mRows = data;
		mIndexKey = indexKey;
		buildIndex();
	}

	@Override
	public void notifyDataSetChanged() {
		// Rebuilt before the parent notifies, so the list's fast scroll reads sections that match
		// the new rows.
		buildIndex();
		super.notifyDataSetChanged();
	}

	private void buildIndex() {
		mSections.clear();
		mSectionStarts.clear();
		for (int i = 0; i < mRows.size(); i++) {
			String letter = initial(mRows.get(i).get(mIndexKey));
			// A letter seen again later adds no section, even in unsorted rows: initials A, B, A
			// give section A at 0 and section B at 1.
			if (!mSections.contains(letter)) {
				mSections.add(letter);
				mSectionStarts.add(i);
			}
		}
	}

	private static String initial(Object value) {
		String py = AbladeApp.Ch2Pinyin(BCUtil.getNotNullString(value));
		// An empty pinyin result files the row under "#".
		return py.isEmpty() ? "#" : py.substring(0, 1).toUpperCase();
	}

	@Override
	public Object[] getSections() {
		return mSections.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		if (mSectionStarts.isEmpty()) {
			return 0;
		}
		// Section numbers out of range are clamped to the first or last section.
		return mSectionStarts.get(Math.max(0, Math.min(section, mSectionStarts.size() - 1)));
	}

	@Override
	public int getSectionForPosition(int position) {
		if (position < 0 || position >= mRows.size()) {
			return 0;
		}
		// Works out the row's initial again instead of storing one per row, then finds its section
		// by label.
		return mSections.indexOf(initial(mRows.get(position).get(mIndexKey)));
	}
}
