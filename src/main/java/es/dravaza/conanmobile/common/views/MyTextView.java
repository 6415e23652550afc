package es.dravaza.conanmobile.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.common.utils.Typefaces;

/**
 * Text view that applies an asset font named by a styleable attribute.
 */
public class MyTextView extends AppCompatTextView {

	private static final String TAG = "TextView";

	/**
	 * This constructor sets no custom font.
	 */
	public MyTextView(Context context) {
		super(context);
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context, attrs);
	}

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
	}

	private void setCustomFont(Context context, AttributeSet attrs) {
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.es_dravaza_conanmobile_common_views_TextView);
		// The font name and the style come from indexes 0 and 1 of the styled array.
		setCustomFont(context, array.getString(0), array.getString(1));
		array.recycle();
	}

	/**
	 * A null font name falls back to "OpenSans-Regular". A failure while loading returns false and
	 * keeps the current typeface. Any style other than "bold" or "italic", including null, is
	 * normal.
	 */
	public boolean setCustomFont(Context context, String assestStr, String styleStr) {
		Typeface tf;
		try {
			if (assestStr == null) {
				tf = Typefaces.get(context, "OpenSans-Regular");
			} else {
				tf = Typefaces.get(context, assestStr);
			}
		} catch (Error | RuntimeException er) {
			ComLog.e(TAG, "Could not get typeface: " + assestStr + " (" + er.getMessage() + ")");
			return false;
		}
		if ("bold".equals(styleStr)) {
			setTypeface(tf, Typeface.BOLD);
		} else if ("italic".equals(styleStr)) {
			setTypeface(tf, Typeface.ITALIC);
		} else {
			setTypeface(tf, Typeface.NORMAL);
		}
		return true;
	}
}
