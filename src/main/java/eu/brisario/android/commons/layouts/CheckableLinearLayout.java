/*
 * Lets a linear layout act as one checkable item: its checked flag feeds the drawable state, goes
 * to every Checkable descendant found after inflation, and switches the background between a fixed
 * color and transparent. Clicks go through toggle, so setChecked is the one path that updates all
 * three.
 */
package eu.brisario.android.commons.layouts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

	private boolean checked = false;
	
	/**
	 * Filled once in onFinishInflate, so views added to the layout later do not follow its checked
	 * state.
	 */
	private List<Checkable> checkables = new ArrayList<Checkable>();

	public CheckableLinearLayout(Context context) {
		super(context);
	}

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Asks for one extra slot so that merging state_checked into the array has room.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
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
		for (Checkable checkable : checkables) {
			checkable.setChecked(checked);
		}
		if (checked) {
			setBackgroundColor(Color.parseColor("#ff33b5e5"));
		} else {
			setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	public boolean performClick() {
		toggle();
		// Toggling before super means click listeners already see the new checked state.
		return super.performClick();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; ++i) {
			collectCheckables(getChildAt(i));
		}
	}

	private void collectCheckables(View view) {
		if (view instanceof Checkable) {
			checkables.add((Checkable) view);
		}
		// A Checkable that is also a ViewGroup still has its children searched, so nested
		// checkables are collected at any depth.
		if (view instanceof ViewGroup) {
			final ViewGroup viewGroup = (ViewGroup) view;
			final int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; ++i) {
				collectCheckables(viewGroup.getChildAt(i));
			}
		}
	}
}
