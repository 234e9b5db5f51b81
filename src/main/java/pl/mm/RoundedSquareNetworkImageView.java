/*
 * Square image view with rounded corners. It measures its height from its width and, on each draw,
 * clips to the view bounds with 12-pixel rounded corners before the image is drawn. The clip path
 * and rectangle are fields, so drawing allocates nothing.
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
public class RoundedSquareNetworkImageView extends AppCompatImageView {

    Path clipPath;

    RectF rect;

    float radius = 12.0f;

    /**
     * All three constructors end by creating the Path and RectF, so onDraw never finds them null.
     */
    public RoundedSquareNetworkImageView(Context context) {
        this(context, null);
        clipPath = new Path();
        rect = new RectF();
    }

    public RoundedSquareNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        clipPath = new Path();
        rect = new RectF();
    }

    public RoundedSquareNetworkImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        clipPath = new Path();
        rect = new RectF();
    }

    // Make the image a square.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getMeasuredWidth();
        // The requested height is discarded. A 150-pixel width always gives a 150 by 150 view.
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        rect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // Clipping happens before super.onDraw, so everything the superclass draws is cut to the
        // rounded shape.
        canvas.clipPath(clipPath);

        super.onDraw(canvas);
    }
}
