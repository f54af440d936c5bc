package org.welnoro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

import org.welnoro.activities.TabsHolderActivity;
import org.welnoro.interfaces.TabView;

/**
 * Shows a strip of tiny tab icons as the background, with one larger slider icon on top that can
 * be dragged or tapped to pick a tab. When the icons are wider than the view, the background
 * scrolls in proportion to the slider.
 */
public class TabSlider extends RelativeLayout {

	/**
	 * Gates the error logging in the animation.
	 */
	public static final boolean DEBUG = true;

	/**
	 * 
	 * The background drawable as soon as all tabs have been set
	 */
	private BitmapDrawable bgDrawable;
	/**
	 * The background position on the x axis.<br>x values are always negative
	 */
	private int bgPosX = 0;
	/**
	 * Flag that indicates whether the tabs are currently fitting on the screen
	 */
	private boolean tabsFitScreen = true;
	/**
	 * The total count of all tabs
	 */
	private int viewCount;

	private TabsHolderActivity holder;
	/**
	 * An array with all drawables which have to be shown on the slider
	 */
	private BitmapDrawable[] tabImgs;

	/**
	 * flag for indicating whether the index changed or not
	 */
	private boolean indexChanged = false;

	/**
	 * determines whether there is an animation currently running
	 */
	private boolean animationActive = false;
	/**
	 * the view itself in which we click
	 */
	private ImageView sliderView;

	/**
	 * the index of the view that should be visible
	 */
	private int visibleIndex;
	/**
	 * indicates if the user has pressed somewhere else than the tab icon on the
	 * screen
	 */
	private boolean directSwitch = false;

	/**
	 * the image view where the background will be drawn on
	 */
	private ImageView backgroundView;
	/**
	 * the width of the view on which the user actually can interact
	 */
	private float screenWidth;
	private float screenHeight;
	private int bgWidth;
	/**
	 * the current x position of the tab slider
	 */
	private int sliderPosX = 0;
	/**
	 * saves the diff of the down event coords and the sliderPosX var
	 */
	private int sliderDownX = 0;

	private int tabIconWidth,
			tabIconHeight,
			maxWidth,
			helperIconWidth;

	private RelativeLayout tabOverlay;
	private ImageView tabOverlayImage;
	private TextView tabOverlayText;

	public TabSlider(final Context context) {
		super(context);
		initTabView(context);
	}

	public TabSlider(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initTabView(context);
	}

	public TabSlider(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		initTabView(context);
	}

	private void initTabView(final Context context) {
		final Drawable tabImg = getResources().getDrawable(
				R.drawable.tab_slider_default);
		tabIconWidth = tabImg.getMinimumWidth();
		tabIconHeight = tabImg.getMinimumHeight();
	}

	public void setTabs(final RelativeLayout tabOverlay,
			final TabView[] views, final TabsHolderActivity holder) {
		setTabs(tabOverlay, views, holder, 0);
	}

	/**
	 * 
	 * @param views
	 *            the views that should be shown in the tabslider
	 * @param holder
	 *            the tab holder in which the TabView holds
	 * @param visibleIndex
	 *            the index of the tab that has to be visible post the setting
	 */
	public void setTabs(final RelativeLayout tabOverlay,
			final TabView[] views, final TabsHolderActivity holder,
			final int visibleIndex) {
		// Drops the previous background and slider views so repeated calls don't stack them.
		if (holder != null) {
			removeAllViews();
		}
		this.holder = holder;
		helperIconWidth = tabIconWidth;
		viewCount = views.length;

		// On the first call sliderView is still null and the fit check is left to onSizeChanged.
		// Later calls use the width from the last size change.
		if (sliderView != null) {
			if (tabIconWidth * viewCount > screenWidth) {
				tabsFitScreen = false;
				// Spreads the slider steps over the width left after one icon, e.g. screen 480,
				// icon 80 and 8 tabs: (480 - 80) / 7 = 57 px per tab.
				helperIconWidth = (int) ((screenWidth - tabIconWidth) / (viewCount - 1));
			} else {
				tabsFitScreen = true;
			}
		}

		this.visibleIndex = visibleIndex;

		this.tabOverlay = tabOverlay;
		tabOverlayImage = (ImageView) tabOverlay
				.findViewById(R.id.tabOverlayImage);
		// visibleIndex must be a valid index into views, or this throws.
		tabOverlayImage.setImageResource(views[visibleIndex]
				.getBigIconResource());
		tabOverlayText = (TextView) tabOverlay.findViewById(R.id.tabOverlayText);
		tabOverlayText.setText(views[visibleIndex].getTitleResource());

		// The background holds every tiny icon side by side, e.g. 8 tabs * 80 = 640 px.
		bgWidth = views.length * tabIconWidth;
		final Bitmap bgImg = Bitmap.createBitmap(views.length * tabIconWidth,
				tabIconHeight, Bitmap.Config.ARGB_4444);
		final Canvas canvas = new Canvas(bgImg);

		tabImgs = new BitmapDrawable[views.length];

		for (int i = 0; i < views.length; i++) {
			final Bitmap temp = ((BitmapDrawable) getResources().getDrawable(
					views[i].getTinyIconResource())).getBitmap();
			// Tiny icon i is drawn at x = i * tabIconWidth.
			canvas.drawBitmap(temp, i * tabIconWidth, 0, new Paint(
					Paint.ANTI_ALIAS_FLAG));
			tabImgs[i] = (BitmapDrawable) getResources().getDrawable(
					views[i].getTabIconResource());
		}

		bgDrawable = new BitmapDrawable(bgImg);
		bgDrawable.draw(canvas);

		createBackground();
		createTabSlider();
		adjustSliderPos();
	}

	private void createBackground() {
		backgroundView = new ImageView(getContext()) {
			@Override
			protected void onMeasure(final int widthMeasureSpec,
					final int heightMeasureSpec) {
				// bgPosX is zero or negative, so the measured width shrinks by the scrolled
				// amount.
				setMeasuredDimension(
						bgPosX + bgDrawable.getBitmap().getWidth(), bgDrawable
								.getBitmap().getHeight());
			}
		};
		backgroundView.setId(100);
		backgroundView.setImageDrawable(bgDrawable);

		backgroundView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
		addView(backgroundView);
	}

	private void createTabSlider() {
		sliderView = new ImageView(getContext());
		sliderView.setId(110);
		sliderView.setImageDrawable(tabImgs[visibleIndex]);
		sliderView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
		addView(sliderView);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// While an animation runs, touches go to super, so a drag can't start mid-snap.
		boolean consumed = true;
		if (!animationActive) {
			switch (event.getAction()) {
			// the finger touches the screen
			case MotionEvent.ACTION_DOWN:
				final float x = event.getX();
				// A touch outside the slider icon jumps straight to the tab under the finger.
				if (sliderPosX > x || sliderPosX + tabIconWidth < x) {
					// we clicked somewhere else than on the slider,
					// so we switch directly
					directSwitch = true;
					// The background is shifted by bgPosX, so it is added back first, e.g. x 300,
					// bgPosX -80, icon 80: index 380 / 80 = 4, target 4 * 57 = 228.
					final int newPosX = Math.min(
							(int) ((x - bgPosX) / tabIconWidth), viewCount - 1)
							* helperIconWidth;
					setSliderPos(newPosX);
				} else {
					directSwitch = false;
					tabOverlay.setVisibility(View.VISIBLE);
					// relative click-pos
					sliderDownX = sliderPosX + tabIconWidth / 2 - (int) x;

				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (!directSwitch) {
					final int historySize = event.getHistorySize();
					// Replays the batched samples so no index change between them is skipped.
					for (int i = 0; i < historySize; i++) {
						final float historicalX = event.getHistoricalX(i);
						final float historicalY = event.getHistoricalY(i);
						moveTab(sliderDownX + historicalX, historicalY);
					}
					// and the final move event
					final float moveX = event.getX();
					final float moveY = event.getY();
					moveTab(sliderDownX + moveX, moveY);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!animationActive && !directSwitch) {
					// Snaps the slider to the slot of the tab picked while dragging.
					adjustSliderPos();
				}
				directSwitch = false;
				break;
			default:
				consumed = super.onTouchEvent(event);
			}
		} else {
			consumed = super.onTouchEvent(event);
		}

		return consumed;
	}

	private void moveTab(final float newX, final float y) {
		sliderPosX = (int) (newX - tabIconWidth / 2);
		// Clamps to [0, maxWidth]. maxWidth stays 0 until the first onSizeChanged.
		sliderPosX = Math.max(0, Math.min(maxWidth, sliderPosX));
		setPadding();
	}

	private void setPadding() {
		sliderView.setPadding(sliderPosX, 0, 0, 0);
		if (!tabsFitScreen) {
			// Maps slider 0..screenWidth - icon onto background 0..-(bgWidth - screenWidth). E.g.
			// (640 - 480) / (480 - 80) = 0.4, so slider 200 gives -80, and slider 400 gives -160,
			// which puts the last icon at the right edge.
			bgPosX = (int) (-sliderPosX * ((bgWidth - screenWidth) / (screenWidth - tabIconWidth)));
			backgroundView.setPadding(bgPosX, 0, 0, 0);
			backgroundView.invalidate();
		}

		// Rounds to the nearest slot, e.g. (200 + 28) / 57 = 4, capped at the last tab.
		final int newIndex = Math.min((sliderPosX + helperIconWidth / 2)
				/ helperIconWidth, viewCount - 1);
		if (visibleIndex != newIndex) {
			visibleIndex = newIndex;
			sliderView.setImageDrawable(tabImgs[visibleIndex]);
			switchOverlayContent();
			// The activity is told only once the animation ends, in onPostExecute.
			indexChanged = true;
		}

	}

	private void switchOverlayContent() {
		tabOverlayText.setText(holder.getView(visibleIndex).getTitleResource());
		int res = holder.getView(visibleIndex).getBigIconResource();
		// A resource id of 0 or below keeps the current overlay image.
		if (res > 0) {
			tabOverlayImage.setImageResource(res);
		}
	}

	private void adjustSliderPos() {
		setSliderPos(visibleIndex * helperIconWidth);
	}

	private void setSliderPos(final int newPosX) {
		// Each call starts a new 150 ms animation task. animationActive is set only once the
		// task's background work begins.
		new TabAnimation(sliderPosX, newPosX - sliderPosX, 150).execute((Void[]) null);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw,
			final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		screenWidth = w;
		screenHeight = h;
		// Farthest left padding the slider can take while staying fully visible.
		maxWidth = (int) (screenWidth - tabIconWidth);
		if (holder != null && holder.getView(0) != null) {
			if (tabIconWidth * viewCount > w) {
				tabsFitScreen = false;
				helperIconWidth = (int) ((screenWidth - tabIconWidth) / (viewCount - 1));
			} else {
				tabsFitScreen = true;
			}
		}
	}

	/**
	 * Moves the slider linearly from startPosX by distanceX over duration ms. Positions are
	 * computed off the UI thread and applied via setPadding on it.
	 */
	private class TabAnimation extends AsyncTask<Void, Void, Void> {

		private final int startPosX;
		private final float distanceX;
		private final int duration;
		private int timeLeft;
		private long startTime;

		public TabAnimation(final int startPosX, final int distanceX,
				final int duration) {
			super();
			this.startPosX = startPosX;
			this.distanceX = distanceX;
			this.duration = duration;
			timeLeft = duration;
		}

		@Override
		protected Void doInBackground(final Void... params) {
			animationActive = true;

			startTime = new Date().getTime();
			while (timeLeft >= 0 && !Thread.currentThread().isInterrupted()) {
				// E.g. start 0, distance 228, duration 150 and 75 ms left: 0 + 1.52 * 75 = 114.
				sliderPosX = (int) (startPosX + (distanceX / duration)
						* (duration - timeLeft));

				if (!tabsFitScreen) {
					bgPosX = (int) (-sliderPosX * ((bgWidth - screenWidth) / (screenWidth - tabIconWidth)));
				}
				// Roughly every 20 ms, onProgressUpdate applies the position on the UI thread.
				publishProgress((Void[]) null);
				try {
					Thread.sleep(20);
				} catch (final InterruptedException e) {
					if (DEBUG) {
						Log.e("TabSlider", e.getMessage(), e);
					}
				}
				timeLeft = (int) (duration - (new Date().getTime() - startTime));
			}
			// Sets the exact end position so rounding in the loop leaves no residue.
			sliderPosX = startPosX + (int) distanceX;
			if (!tabsFitScreen) {
				bgPosX = (int) (-sliderPosX * ((bgWidth - screenWidth) / (screenWidth - tabIconWidth)));
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(final Void... v) {
			setPadding();
		}

		@Override
		protected void onPostExecute(final Void result) {
			setPadding();
			if (indexChanged) {
				// Switches the shown tab only after the slider has come to rest.
				holder.changeView(visibleIndex);
				indexChanged = false;
			}
			tabOverlay.setVisibility(View.GONE);
			animationActive = false;
		}
	}

}
