/*
 * Compares the old and new height on each size change and passes a large shrink or growth to the
 * holder with the new height. keypadOn remembers the last state reported, so each direction is
 * reported once. Nothing is reported before setTabsHolder or while the frame has no child.
 */
package org.welnoro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.welnoro.activities.TabsHolderActivity;

/**
 * The tab content frame. It tells its holder when the soft keyboard comes up or goes away, which
 * it sees as its own height shrinking by a large part or growing back.
 */
public class CustomFrameLayout extends FrameLayout {

	private TabsHolderActivity holder;
	private boolean keypadOn = false;

	public CustomFrameLayout(Context context) {
		super(context);
	}

	public CustomFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTabsHolder(TabsHolderActivity holder) {
		this.holder = holder;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A keyboard takes well over a quarter of the height; smaller changes are ignored.
		if (holder == null || oldh == 0 || getChildCount() == 0
				|| Math.abs(oldh - h) < oldh / 4) {
			return;
		}
		// Example: going from 400 to 200 px is a change of 200, at least 400 / 4 = 100, so on is
		// reported once; growing from 200 to 240 stays under 200 / 4 = 50 and is ignored.
		if (h < oldh && !keypadOn) {
			keypadOn = true;
			holder.keypadSwitchedOn(h);
		} else if (h > oldh && keypadOn) {
			keypadOn = false;
			holder.keypadSwitchedOff(h);
		}
	}
}
