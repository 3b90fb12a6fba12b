/*
 * Receives a tap on a tile with its view, adapter and position.
 */
package biz.pelterix.android.commons.objects;

import android.view.View;

public interface OnItemClickListener {
	public void onItemClick(View view, MediaListAdapter adapter, int position);
}
