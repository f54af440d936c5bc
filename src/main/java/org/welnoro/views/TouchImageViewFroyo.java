/*
 * Keeps one Matrix as the image transform. fitImage resets it whenever the drawable or the view
 * size changes; pinches post scales around the focus point and single-finger moves post
 * translations. Every change ends in keepInView, which pushes the matrix to the view. saveScale
 * tracks zoom on top of the fit, so clamping works in fit-relative terms.
 */
package org.welnoro.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image fits the view at first and then is zoomed by a pinch, between 1 and
 * the maximum zoom, and panned by a drag. The image is kept in view.
 */
public class TouchImageViewFroyo extends ImageView {

	private final Matrix matrix = new Matrix();
	private final PointF last = new PointF();
	private final ScaleGestureDetector scaleDetector;
	/**
	 * Defaults to 1, so pinching does nothing until setMaxZoom raises it.
	 */
	private float maxZoom = 1f;
	/**
	 * zoom relative to the fitted image
	 */
	private float saveScale = 1f;

	public TouchImageViewFroyo(Context context) {
		this(context, null);
	}

	public TouchImageViewFroyo(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The clamp works on the total zoom and only the ratio is applied: at saveScale
				// 1.2, a factor of 0.5 would give 0.6, which is raised to 1, so the matrix is
				// scaled by 1 / 1.2.
				float newScale = Math.max(1f, Math.min(maxZoom, saveScale * detector.getScaleFactor()));
				float factor = newScale / saveScale;
				saveScale = newScale;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInView();
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first; a move made while it is scaling is not also taken
		// as a pan.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				keepInView();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// the finger that stays down goes on panning from where it is
			int stays = event.getActionIndex() == 0 ? 1 : 0;
			last.set(event.getX(stays), event.getY(stays));
			return true;
		}
		// Every other event, down included, records the finger so that the next move pans by the
		// difference.
		last.set(event.getX(), event.getY());
		return true;
	}

	/**
	 * Fits the whole image into the view, centred, at zoom 1.
	 */
	private void fitImage() {
		Drawable d = getDrawable();
		// the matrix is still null while ImageView's constructor sets a drawable
		if (matrix == null || d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
			return;
		}
		// Example: a 600 x 400 image in a 300 x 600 view gets min(0.5, 1.5) = 0.5 and shows at 300
		// x 200; keepInView then centres it 200 px down.
		float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(),
				(float) getHeight() / d.getIntrinsicHeight());
		matrix.setScale(scale, scale);
		saveScale = 1f;
		keepInView();
	}

	/**
	 * Centres the image on an axis where it is smaller than the view, and elsewhere moves it so
	 * that it covers the view.
	 */
	private void keepInView() {
		Drawable d = getDrawable();
		if (d != null) {
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			matrix.mapRect(r);
			matrix.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
		}
		setImageMatrix(matrix);
	}

	private static float offset(float start, float end, float size) {
		if (end - start <= size) {
			// Example: content at 10..110 in a 300-wide view is smaller, so it moves by (300 -
			// 100) / 2 - 10 = 90 to sit at 100..200. Larger content at -50..250 moves 50 to the
			// right so that its end meets the edge.
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		return end < size ? size - end : 0;
	}
}
