/*
 * Receives a long press on a tile; true means it was handled.
 */
package biz.pelterix.android.commons.objects;

import android.view.View;

public interface OnItemLongClickListener {
	public boolean onItemLongClick(View view, MediaListAdapter adapter, int position);   
}
