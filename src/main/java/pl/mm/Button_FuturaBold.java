/*
 * Button whose constructors, after super has applied any XML attributes, replace its typeface with
 * a bold Futura font read from the app assets.
 */
package pl.mm;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class Button_FuturaBold extends AppCompatButton {
	
	public Button_FuturaBold(Context context) {
		super(context);
		createFont();
	}
	
	public Button_FuturaBold(Context context, AttributeSet attrs) {
		super(context, attrs);
		createFont();
	}
	
	public Button_FuturaBold(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createFont();
	}

	/**
	 * Reads the font file again on every call and on every construction. A missing asset makes
	 * Typeface.createFromAsset throw, so the view cannot be built.
	 */
	public void createFont() {
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/futura-bold.ttf");
		setTypeface(tf);
	}
}
