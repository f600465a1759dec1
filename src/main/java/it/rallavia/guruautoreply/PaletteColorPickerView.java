/*
 * Draws a saturation/value square above a rounded hue bar and turns touches on either into HSV
 * changes. The fields hue, saturation and value are the only colour state: setColor fills them,
 * onDraw paints the gradients and markers from them, and onTouchEvent rewrites them and passes
 * getColor() to the listener. onDraw also stores squareSize and hueTop, and onTouchEvent reads
 * them to tell the square from the bar. Before the first draw, hueTop is 0, so every touch at or
 * below the top edge changes the hue.
 */
package it.rallavia.guruautoreply;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

final class PaletteColorPickerView extends View {
    interface Listener { void onColorChanged(int color); }

    /**
     * The stop positions are passed as null in onDraw, so these seven stops are spaced evenly
     * across the bar, matching the linear hue / 360 mapping used for the hue thumb and for
     * touches.
     */
    private static final int[] HUE_COLORS = {
            0xffff0000, 0xffffff00, 0xff00ff00, 0xff00ffff,
            0xff0000ff, 0xffff00ff, 0xffff0000
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sizes are given in dp and scaled by density; at density 2 the bar is 52 px tall and the gap
     * 32 px.
     */
    private final float density = getResources().getDisplayMetrics().density;
    private final float hueBarHeight = 26f * density;
    private final float gap = 16f * density;
    /**
     * Hue is kept in degrees from 0 to 360, while saturation and value stay in 0 to 1.
     */
    private float hue;
    private float saturation = 1f;
    private float value = 1f;
    /**
     * Set by each onDraw and read by onTouchEvent, so touch mapping follows the last drawn layout.
     */
    private float squareSize;
    private float hueTop;
    private Listener listener;

    PaletteColorPickerView(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    void setListener(Listener listener) { this.listener = listener; }

    /**
     * The listener is not called here, only from touches.
     */
    void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
        invalidate();
    }

    int getColor() {
        return Color.HSVToColor(new float[]{hue, saturation, value});
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int paletteWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        // The preferred height makes the square as wide as the content. For example, a width of
        // 300 px with no padding at density 2 gives 300 + 32 + 52 = 384 px.
        int preferred = (int) (paletteWidth + gap + hueBarHeight + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(preferred, heightMeasureSpec));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float usableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float usableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The side is the smaller of the content width and the height left after the gap and bar;
        // with 300 by 384 px at density 2 it is min(300, 300) = 300. A side of zero or less skips
        // all drawing.
        squareSize = Math.max(0f, Math.min(usableWidth, usableHeight - gap - hueBarHeight));
        if (squareSize <= 0f) return;
        hueTop = top + squareSize + gap;

        int solid = Color.HSVToColor(new float[]{hue, 1f, 1f});
        Shader sat = new LinearGradient(left, top, left + squareSize, top, Color.WHITE, solid, Shader.TileMode.CLAMP);
        Shader val = new LinearGradient(left, top, left, top + squareSize, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        // MULTIPLY combines the horizontal white-to-pure-hue gradient with the vertical
        // white-to-black one, so the top-right corner is the pure hue and the whole bottom row is
        // black.
        paint.setShader(new ComposeShader(sat, val, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(left, top, left + squareSize, top + squareSize, paint);
        // The shader is cleared so the solid-colour circles drawn next use paint.setColor.
        paint.setShader(null);

        Shader hueShader = new LinearGradient(left, hueTop, left + usableWidth, hueTop, HUE_COLORS, null, Shader.TileMode.CLAMP);
        paint.setShader(hueShader);
        canvas.drawRoundRect(left, hueTop, left + usableWidth, hueTop + hueBarHeight, hueBarHeight / 2f, hueBarHeight / 2f, paint);
        paint.setShader(null);

        // The thumb is placed proportionally; hue 180 sits at the middle of the bar.
        float hueX = left + usableWidth * (hue / 360f);
        float hueY = hueTop + hueBarHeight / 2f;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(hueX, hueY, hueBarHeight * 0.56f, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(hueX, hueY, hueBarHeight * 0.46f, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(hueX, hueY, hueBarHeight * 0.36f, paint);

        // Saturation runs left to right and value top to bottom, so value 1 sits on the top edge.
        float markerX = left + saturation * squareSize;
        float markerY = top + (1f - value) * squareSize;
        float markerRadius = 12f * density;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(markerX, markerY, markerRadius, paint);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(markerX, markerY, markerRadius * 0.78f, paint);
        paint.setColor(getColor());
        canvas.drawCircle(markerX, markerY, markerRadius * 0.62f, paint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // This keeps a scrolling parent from taking over the drag; the request is released
                // on UP or CANCEL.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            // Other actions, such as extra pointers, are not consumed.
            default:
                return false;
        }

        float x = Math.max(getPaddingLeft(), Math.min(event.getX(), getWidth() - getPaddingRight()));
        // The split between square and bar lies halfway through the gap. At density 2 with a 300
        // px square, y at or below 316 sets the hue.
        if (event.getY() >= hueTop - gap / 2f) {
            // Clamping to at least 1 avoids dividing by zero on an empty content width.
            int usableWidth = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
            hue = 360f * Math.max(0f, Math.min(1f, (x - getPaddingLeft()) / usableWidth));
        } else {
            float y = Math.max(getPaddingTop(), Math.min(event.getY(), getPaddingTop() + squareSize));
            // Dividing by at least 1 keeps this finite before the first draw, when squareSize is
            // 0.
            saturation = Math.max(0f, Math.min(1f, (x - getPaddingLeft()) / Math.max(1f, squareSize)));
            value = 1f - Math.max(0f, Math.min(1f, (y - getPaddingTop()) / Math.max(1f, squareSize)));
        }
        invalidate();
        // The listener fires on every DOWN, MOVE and UP, even when the colour did not change.
        if (listener != null) listener.onColorChanged(getColor());
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        return true;
    }
}
