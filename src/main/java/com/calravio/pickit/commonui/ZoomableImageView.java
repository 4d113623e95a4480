package com.calravio.pickit.commonui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose image the user can pinch-zoom and pan. The image matrix maps the image
 * to the view: getMatrix() returns a copy of it and setMatrix() replaces it, so a view of
 * another size can draw the same framing after a postScale.
 */
public class ZoomableImageView extends ImageView {
	// Initial framing of a new image
	public static final int DEFAULT_SCALE_FILL = 2;       // covers the whole view, the overflow is cut off (as a print is cut)
	public static final int DEFAULT_SCALE_FIT_INSIDE = 3; // the whole image shows inside the view

	static final int INVALID_POINTER_ID = -1;

	Matrix matrix = new Matrix();
	int defaultScale = DEFAULT_SCALE_FILL;
	public boolean wasTouchedByUser = false;

	ScaleGestureDetector scaleDetector;
	float lastTouchX, lastTouchY;
	int activePointerId = INVALID_POINTER_ID;

	public ZoomableImageView(Context context) {
		super(context);
		init(context);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		resetMatrix();
	}

	public void setDefaultScale(int defaultScale) {
		this.defaultScale = defaultScale;
		resetMatrix();
	}

	public boolean wasTouchedByuser() {
		return wasTouchedByUser;
	}

	/**
	 * Returns a copy of the matrix that maps the image to this view (pan and zoom included).
	 */
	@Override
	public Matrix getMatrix() {
		return new Matrix(matrix);
	}

	public void setMatrix(Matrix m) {
		matrix.set(m);
		setImageMatrix(matrix);
		invalidate();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetMatrix();
	}

	/**
	 * Frames the image in the view as the default scale says, centred.
	 */
	void resetMatrix() {
		// setImageDrawable may be called by the ImageView constructor, before the fields are set
		if (matrix == null) {
			return;
		}
		Drawable drawable = getDrawable();
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (drawable == null || viewWidth <= 0 || viewHeight <= 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		float imageWidth = drawable.getIntrinsicWidth();
		float imageHeight = drawable.getIntrinsicHeight();
		float scaleX = viewWidth / imageWidth;
		float scaleY = viewHeight / imageHeight;
		float scale;
		if (defaultScale == DEFAULT_SCALE_FIT_INSIDE) {
			scale = Math.min(scaleX, scaleY);
		} else {
			scale = Math.max(scaleX, scaleY);
		}
		matrix.setScale(scale, scale);
		matrix.postTranslate((viewWidth - imageWidth * scale) / 2.0f, (viewHeight - imageHeight * scale) / 2.0f);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getDrawable() == null) {
			return false;
		}
		if (scaleDetector == null) {
			// made at the first touch, on the UI thread: the view itself is also made on worker threads without a Looper
			scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
		}
		scaleDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				lastTouchX = event.getX();
				lastTouchY = event.getY();
				activePointerId = event.getPointerId(0);
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				int pointerIndex = event.findPointerIndex(activePointerId);
				if (pointerIndex < 0) {
					break;
				}
				float x = event.getX(pointerIndex);
				float y = event.getY(pointerIndex);
				if (!scaleDetector.isInProgress()) {
					float dx = x - lastTouchX;
					float dy = y - lastTouchY;
					if (dx != 0 || dy != 0) {
						matrix.postTranslate(dx, dy);
						setImageMatrix(matrix);
						wasTouchedByUser = true;
						invalidate();
					}
				}
				lastTouchX = x;
				lastTouchY = y;
				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				// If the finger that pans went up, go on with another one
				int pointerIndex = event.getActionIndex();
				if (event.getPointerId(pointerIndex) == activePointerId) {
					int newPointerIndex = pointerIndex == 0 ? 1 : 0;
					lastTouchX = event.getX(newPointerIndex);
					lastTouchY = event.getY(newPointerIndex);
					activePointerId = event.getPointerId(newPointerIndex);
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				activePointerId = INVALID_POINTER_ID;
				break;
			}
		}
		return true;
	}

	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float factor = detector.getScaleFactor();
			matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			setImageMatrix(matrix);
			wasTouchedByUser = true;
			invalidate();
			return true;
		}
	}
}
