package pl.mm;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/*
 * Obrazek na całą szerokość, z zachowaniem proporcji grafiki.
 */
public class FullWidthImageView extends AppCompatImageView {

    public FullWidthImageView(Context context) {
        this(context, null);
    }

    public FullWidthImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FullWidthImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    // Height follows the picture's proportions at the measured width.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Drawable drawable = getDrawable();
        // Without a picture (or with an empty one) the normal measurement stays.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0)
            return;
        final int width = getMeasuredWidth();
        setMeasuredDimension(width, width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
    }
}
