/*
 * Stand-in for android-gif-drawable, whose decoder is native Android code that Robolectric's JVM
 * cannot load: the drawable shows its resource as a still image and keeps the speed it is given.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class GifDrawable extends Drawable {
    private final Drawable frame;
    private float speed = 1f;

    public GifDrawable(Resources res, int id) {
        frame = res.getDrawable(id, null);
        setBounds(0, 0, frame.getIntrinsicWidth(), frame.getIntrinsicHeight());
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    public void draw(Canvas canvas) {
        frame.setBounds(getBounds());
        frame.draw(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        return frame.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return frame.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        frame.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        frame.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
