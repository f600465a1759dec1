/*
 * Tests PaletteColorPickerView's touch handling on a view measured 300 px wide with unspecified
 * height, laid out and drawn once so its geometry exists. Touches in the square set saturation
 * from x and value from y, keeping the hue; touches near the bottom set the hue from x, keeping
 * saturation and value. Each touch event reports the resulting colour to the listener, while
 * setColor reports nothing.
 */
package it.rallavia.guruautoreply;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PaletteColorPickerViewTest {
    /**
     * Colours the listener received, in order.
     */
    private final ArrayList<Integer> heard = new ArrayList<>();

    /** A picker laid out 300 px wide and drawn once, as on screen. */
    private PaletteColorPickerView picker() {
        PaletteColorPickerView view = new PaletteColorPickerView(RuntimeEnvironment.getApplication());
        new FrameLayout(view.getContext()).addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 300, view.getMeasuredHeight());
        view.draw(new Canvas(Bitmap.createBitmap(300, view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888)));
        // The listener is attached before the tests call setColor, so the empty list after
        // setColor shows that setColor does not notify.
        view.setListener(heard::add);
        return view;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void squareTouchesSetSaturationAndValueAndTheListenerHearsEach() {
        PaletteColorPickerView view = picker();
        view.setColor(Color.RED);
        assertEquals(Color.RED, view.getColor());
        assertEquals(0, heard.size());

        // x = 150 of 300 gives saturation 0.5; lifting at y = 150 gives value 0.5, and the hue
        // stays at red's 0. Each event notifies, so two colours are heard, the last matching
        // getColor().
        touch(view, MotionEvent.ACTION_DOWN, 150, 0);
        touch(view, MotionEvent.ACTION_UP, 150, 150);
        float[] hsv = new float[3];
        Color.colorToHSV(view.getColor(), hsv);
        assertEquals(0f, hsv[0], 0.5f);
        assertEquals(0.5f, hsv[1], 0.01f);
        assertEquals(0.5f, hsv[2], 0.01f);
        assertEquals(2, heard.size());
        assertEquals(view.getColor(), (int) heard.get(1));
    }

    @Test
    public void barTouchesSetTheHueAndKeepSaturationAndValue() {
        PaletteColorPickerView view = picker();
        view.setColor(Color.HSVToColor(new float[] {0f, 0.5f, 0.5f}));
        // A touch 5 px above the bottom lands in the hue bar, where x = 150 of 300 gives hue 180
        // with saturation and value unchanged.
        touch(view, MotionEvent.ACTION_DOWN, 150, view.getMeasuredHeight() - 5);
        float[] hsv = new float[3];
        Color.colorToHSV(view.getColor(), hsv);
        assertEquals(180f, hsv[0], 1f);
        assertEquals(0.5f, hsv[1], 0.01f);
        assertEquals(0.5f, hsv[2], 0.01f);
        assertEquals(1, heard.size());
    }
}
