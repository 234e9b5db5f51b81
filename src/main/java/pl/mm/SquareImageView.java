/*
 * Image view that is always square, with a side equal to its measured width. Each draw clips the
 * canvas to the view's own bounds before the image is drawn, so the image cannot paint outside the
 * view.
 */
package pl.mm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/*
 * Kwadratowy obrazek przycięty do swoich granic.
 */
public class SquareImageView extends AppCompatImageView {
    
    /**
     * Both fields are set at declaration, so even the three-argument constructor, which sets
     * neither, leaves them ready for onDraw.
     */
    Path clipPath = new Path();
    RectF rect = new RectF();

    public SquareImageView(Context context) {
        this(context, null);
        clipPath = new Path();
        rect = new RectF();
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        clipPath = new Path();
        rect = new RectF();
    }

    public SquareImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    // Make the image a square.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getMeasuredWidth();
        // The height spec is ignored: a 120-pixel-wide view becomes 120 by 120.
        setMeasuredDimension(width, width);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        
        // rozmiar clip'a = rozmiar kontrolki
        rect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        // A radius of 0 makes this a plain rectangle matching the view bounds.
        clipPath.addRoundRect(rect, 0, 0, Path.Direction.CW);
        canvas.clipPath(clipPath);
        
        super.onDraw(canvas);
    }
    
}
