/*
 * Image view that keeps its height equal to its measured width. It clips everything it draws to a
 * rectangle with 12-pixel rounded corners. The path and rectangle are reused and rebuilt from the
 * current size on each draw.
 */
package pl.mm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Kwadratowy obrazek z zaokrąglonymi rogami.
 */
public class RoundedSquareImageView extends AppCompatImageView {

    Path clipPath;

    RectF rect;

    float radius = 12.0f;

    /**
     * The one- and two-argument constructors hand down to the three-argument one, so every path
     * ends with a fresh Path and RectF.
     */
    public RoundedSquareImageView(Context context) {
        this(context, null);
        clipPath = new Path();
        rect = new RectF();
    }

    public RoundedSquareImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        clipPath = new Path();
        rect = new RectF();
    }

    public RoundedSquareImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        clipPath = new Path();
        rect = new RectF();
    }

    // Make the image a square.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getMeasuredWidth();
        // The height spec is ignored: a view measured 200 pixels wide is set to 200 by 200.
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        rect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // The clip is set before super draws the drawable, so the image corners are cut as well.
        canvas.clipPath(clipPath);

        super.onDraw(canvas);
    }
}
