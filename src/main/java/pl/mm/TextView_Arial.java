/*
 * Text view whose constructors, after super has read XML attributes, set an Arial typeface loaded
 * from the app assets.
 */
package pl.mm;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextView_Arial extends AppCompatTextView {
	
	public TextView_Arial(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createFont();
	}

	public TextView_Arial(Context context, AttributeSet attrs) {
		super(context, attrs);
		createFont();
	}
	
	public TextView_Arial(Context context) {
		super(context);
		createFont();
	}

	/**
	 * The font is read from assets on each call. A missing file makes createFromAsset throw during
	 * construction.
	 */
	public void createFont() {
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/arial.ttf");
		setTypeface(tf);
	}
}
