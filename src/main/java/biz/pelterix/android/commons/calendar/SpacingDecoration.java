/*
 * Adds gaps between grid items. The horizontal gap is shared across the columns, so every column
 * loses the same width. A vertical gap goes above each item after the first row, or below it when
 * the layout is reversed.
 */
package biz.pelterix.android.commons.calendar;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingDecoration extends RecyclerView.ItemDecoration {

  private int spacing;

  public SpacingDecoration(int spacing) {
    this.spacing = spacing;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    // Works only with a GridLayoutManager, and assumes every item spans one column.
    GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
    int cols = layoutManager.getSpanCount();
    int pos = parent.getChildAdapterPosition(view);

    int column = pos % cols; // item column

    outRect.left = spacing * column / cols;
    // With spacing 4 and 3 columns, the left/right offsets are 0/3, 1/2 and 2/0, so each inner gap
    // adds up to 4.
    outRect.right = spacing - (column + 1) * spacing / cols;

    if (pos >= cols) {
      if (layoutManager.getReverseLayout()) {
        outRect.bottom = spacing;
      } else {
        outRect.top = spacing;
      }
    }
  }

}
