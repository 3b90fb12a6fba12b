package eu.brisario.android.commons.layouts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Frame layout that keeps a checked state. It shows the state through state_checked and a
 * background color, and passes it on to every Checkable descendant found at inflation.
 */
public class CheckableFrameLayout extends FrameLayout implements Checkable {

    private static final int[] checkedStateSet = new int[]{
            android.R.attr.state_checked
    };

    private boolean checked = false;
    private CheckedChangeListener checkedChangeListener;

    /**
     * Filled once in onFinishInflate, so descendants added later are not updated by setChecked.
     */
    private List<Checkable> checkables = new ArrayList<>();

    /**
     * Creates a new instance.
     *
     * @param context
     */
    public CheckableFrameLayout(Context context) {
        super(context);
    }

    /**
     * Creates a new instance.
     *
     * @param context
     * @param attrs
     */
    public CheckableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates a new instance.
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public CheckableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot for the state that is merged in below.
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
        // Refreshing the drawable state first lets drawables pick up state_checked.
        refreshDrawableState();
        //then we need to set the checked state of our checkable children.
        for (Checkable checkable : checkables) {
            checkable.setChecked(checked);
        }
        if (checked) {
            // This replaces any background set in XML. Unchecking leaves the layout transparent
            // instead of restoring that background.
            setBackgroundColor(Color.parseColor("#ff33b5e5"));
        } else {
            // clear all background colors
            setBackgroundColor(Color.TRANSPARENT);
        }
        // The listener fires on every call, even when the state did not change.
        if (this.checkedChangeListener != null) {
            this.checkedChangeListener.onCheckedChanged(this, checked);
        }
    }

    @Override
    public void toggle() {
        this.setChecked(!this.checked);
    }

    @Override
    public boolean performClick() {
        // Toggling before super.performClick means the click listeners already see the new state.
        toggle();
        return super.performClick();
    }

    /**
     * Sets the listener that is notified whenever the checked state of this layout changes.
     */
    public void setOnCheckedChangeListener(CheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        //and if the XML already has children in it, lets grab them all and process them, too.
        for (int i = 0, limit = getChildCount(); i < limit; i++) {
            View child = getChildAt(i);
            collectCheckables(child);
        }

    }

    private void collectCheckables(View child) {

        //if this is an instance of Checkable, add it.
        if (child instanceof Checkable) {
            checkables.add((Checkable) child);
        }

        //if this is a ViewGroup, recurse through it.
        if (child instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) child;
            for (int i = 0, limit = group.getChildCount(); i < limit; i++) {
                collectCheckables(group.getChildAt(i));
            }
        }
    }

}
