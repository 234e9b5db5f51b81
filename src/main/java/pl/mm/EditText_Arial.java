/*
 * Edit field whose constructors set an Arial typeface from the app assets after super, so it
 * replaces any typeface set in XML.
 */
package pl.mm;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class EditText_Arial extends AppCompatEditText {
	
	public EditText_Arial(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createFont();
	}

	public EditText_Arial(Context context, AttributeSet attrs) {
		super(context, attrs);
		createFont();
	}
	
	public EditText_Arial(Context context) {
		super(context);
		createFont();
	}

	/**
	 * The asset is read on each call. If the file is absent, createFromAsset throws and inflating
	 * the view fails.
	 */
	public void createFont() {
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/arial.ttf");
		setTypeface(tf);
	}
}
