/*
 * Caches detached views per view type, keyed by list position, so they can be handed back for
 * reuse. setViewTypeCount must run before any other call, because the scrap arrays stay null until
 * then. A lookup prefers the view stored at the same position and otherwise hands back another
 * cached view of that type.
 */
package com.syronor.knowction;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;

public class ViewRecycler {
	private int viewTypeCount;

	private View[] activeViews = new View[0];
	private int[] activeViewTypes = new int[0];

	private SparseArray<View> singleScrap;
	private SparseArray<View>[] scrapViews;

	/**
	 * Rebuilds every scrap array, so any views already cached are dropped.
	 */
	public void setViewTypeCount(int viewTypeCount) {
		if (viewTypeCount < 1) {
			throw new IllegalArgumentException(
					"Can't have a viewTypeCount < 1");
		}

		// noinspection unchecked
		SparseArray<View>[] scrap = new SparseArray[viewTypeCount];
		for (int i = 0; i < viewTypeCount; i++) {
			scrap[i] = new SparseArray<View>();
		}
		this.viewTypeCount = viewTypeCount;
		this.singleScrap = scrap[0];
		this.scrapViews = scrap;
	}

	public View getScrapView(int position, int viewType) {
		if (viewTypeCount == 1) {
			return pollScrapView(singleScrap, position);
		} else {
			// An out-of-range type gives null, with no cached view returned.
			if (viewType < 0 || viewType >= scrapViews.length) {
				return null;
			} else {
				return pollScrapView(scrapViews[viewType], position);
			}
		}
	}

	@SuppressLint("NewApi")
	public void addScrapView(View view, int position, int viewType) {
		// 将convertView添加到缓存中
		if (viewTypeCount == 1) {
			// Storing at a position that already holds a view replaces it.
			singleScrap.put(position, view);
		} else {
			scrapViews[viewType].put(position, view);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Clears the accessibility delegate so a reused view does not keep its previous one;
			// this needs API 14 or later.
			view.setAccessibilityDelegate(null);
		}
	}

	/**
	 * Returns and removes the view at an exact position match. Otherwise it takes the entry with
	 * the largest key, because SparseArray keeps keys in ascending order. For example, with keys
	 * {3,7,9}, position 7 returns the view at 7, and position 5 returns the view at 9.
	 */
	static View pollScrapView(SparseArray<View> scrap, int position) {
		View result;

		int size = scrap.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				int key = scrap.keyAt(i);
				result = scrap.get(key);
				if (key == position) {
					scrap.remove(key);
					return result;
				}
			}
			result = scrap.valueAt(size - 1);
			scrap.remove(scrap.keyAt(size - 1));
			return result;
		}

		return null;
	}

}
