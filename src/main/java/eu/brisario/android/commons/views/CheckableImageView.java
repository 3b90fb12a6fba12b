/*
 * Image view that keeps a checked flag, reports it as the state_checked drawable state, and tints
 * its current drawable with a translucent color while checked. Unlike CheckableFrameLayout it does
 * not override performClick, so clicks do not toggle it; callers must call setChecked or toggle.
 */
package eu.brisario.android.commons.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

public class CheckableImageView extends ImageView implements Checkable {

    private static final int[] checkedStateSet = new int[]{
            android.R.attr.state_checked
    };

    private boolean checked = false;

    public CheckableImageView(Context context) {
        super(context);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room for the state_checked entry.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, checkedStateSet);
        }
        return drawableState;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        refreshDrawableState();
        // Only the drawable present now is tinted or cleared; a drawable set afterwards carries no
        // tint until setChecked runs again.
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (checked) {
                drawable.setColorFilter(Color.parseColor("#7733b5e5"), PorterDuff.Mode.SRC_ATOP);
            } else {
                drawable.clearColorFilter();
            }
        }
    }

    @Override
    public void toggle() {
        this.setChecked(!this.checked);
    }
}
