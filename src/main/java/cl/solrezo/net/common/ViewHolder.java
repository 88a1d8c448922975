/*
 * Adapters call get once per child id on each drawn row. The first call tags the row with a
 * SparseArray, and later calls skip findViewById.
 */
package cl.solrezo.net.common;

import android.util.SparseArray;
import android.view.View;

/**
 * 列表项的控件缓存, 保存在列表项View的tag里。
 */
public class ViewHolder {
	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View view, int id) {
		SparseArray<View> viewHolder = null;
		Object tag = view.getTag();
		if (tag instanceof SparseArray) {
			viewHolder = (SparseArray<View>) tag;
		} else {
			viewHolder = new SparseArray<View>();
			view.setTag(viewHolder);
		}
		View childView = viewHolder.get(id);
		if (childView == null) {
			childView = view.findViewById(id);
			// A missing child is stored as null and is searched for again on the next call.
			viewHolder.put(id, childView);
		}
		return (T) childView;
	}
}
