/*
 * Text view whose constructors apply a bold Futura typeface from the app assets after super,
 * replacing any typeface set in XML.
 */
package pl.mm;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextView_FuturaBold extends AppCompatTextView {
	
	public TextView_FuturaBold(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createFont();
	}

	public TextView_FuturaBold(Context context, AttributeSet attrs) {
		super(context, attrs);
		createFont();
	}
	
	public TextView_FuturaBold(Context context) {
		super(context);
		createFont();
	}

	/**
	 * Reloads the asset each time it is called. createFromAsset throws if the file is missing, so
	 * the view cannot be created.
	 */
	public void createFont() {
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/futura-bold.ttf");
		setTypeface(tf);
	}
}
