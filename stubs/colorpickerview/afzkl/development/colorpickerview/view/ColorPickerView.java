// Stand-in for ColorPickerView (afzkl.development.colorpickerview.view), a colour picker library that cannot be had
// here: a working small replacement. It draws a saturation/value square for the current hue and a hue bar beside
// it; touching (and dragging in) either picks the colour under the finger and reports it, opaque, to the listener.
package afzkl.development.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Apart from its constructors, this stub offers only setOnColorChangedListener. The library's
 * ColorPickerView also has setColor, getColor and an alpha slider. Here a colour cannot be set
 * from code and can be read only through onColorChanged.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int newColor);
    }

    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_SV = 1;
    private static final int TOUCH_HUE = 2;

    private final float density;
    /** hue (0..360), saturation (0..1), value (0..1); starts at white */
    private final float[] hsv = { 0f, 0f, 1f };
    private final RectF svRect = new RectF();
    private final RectF hueRect = new RectF();
    private final Paint svPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorChangedListener listener;
    private int touchArea = TOUCH_NONE;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * density);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desired = (int) (200 * density);
        setMeasuredDimension(resolveSize(desired + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(desired + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float barWidth = 30 * density;
        float gap = 10 * density;
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = w - getPaddingRight();
        float bottom = h - getPaddingBottom();
        hueRect.set(Math.max(left, right - barWidth), top, right, bottom);
        svRect.set(left, top, Math.max(left, hueRect.left - gap), bottom);

        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[] { i * 60f, 1f, 1f });
        }
        huePaint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null,
                Shader.TileMode.CLAMP));
        valPaint.setShader(new LinearGradient(0, svRect.top, 0, svRect.bottom, 0x00000000, 0xff000000,
                Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (svRect.width() <= 0 || svRect.height() <= 0) {
            return;
        }
        // saturation: white -> pure hue from left to right; value: darkened towards black from top to bottom
        int pureHue = Color.HSVToColor(new float[] { hsv[0], 1f, 1f });
        svPaint.setShader(new LinearGradient(svRect.left, 0, svRect.right, 0, 0xffffffff, pureHue,
                Shader.TileMode.CLAMP));
        canvas.drawRect(svRect, svPaint);
        canvas.drawRect(svRect, valPaint);
        canvas.drawRect(hueRect, huePaint);

        float x = svRect.left + hsv[1] * svRect.width();
        float y = svRect.top + (1f - hsv[2]) * svRect.height();
        markerPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(x, y, 6 * density, markerPaint);

        float hy = hueRect.top + hsv[0] / 360f * hueRect.height();
        markerPaint.setColor(Color.BLACK);
        canvas.drawRect(hueRect.left, hy - 2 * density, hueRect.right, hy + 2 * density, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (svRect.contains(x, y)) {
                    touchArea = TOUCH_SV;
                } else if (hueRect.contains(x, y)) {
                    touchArea = TOUCH_HUE;
                } else {
                    touchArea = TOUCH_NONE;
                    return false;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                pick(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                pick(x, y);
                return touchArea != TOUCH_NONE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = touchArea != TOUCH_NONE;
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    pick(x, y);
                }
                touchArea = TOUCH_NONE;
                return handled;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void pick(float x, float y) {
        if (touchArea == TOUCH_SV) {
            hsv[1] = clamp((x - svRect.left) / svRect.width());
            hsv[2] = 1f - clamp((y - svRect.top) / svRect.height());
        } else if (touchArea == TOUCH_HUE) {
            hsv[0] = clamp((y - hueRect.top) / hueRect.height()) * 360f;
        } else {
            return;
        }
        invalidate();
        if (listener != null) {
            listener.onColorChanged(Color.HSVToColor(hsv));
        }
    }

    private static float clamp(float f) {
        return f < 0f ? 0f : (f > 1f ? 1f : f);
    }
}
