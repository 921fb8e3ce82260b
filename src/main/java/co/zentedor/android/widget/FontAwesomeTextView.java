/*
 * A TextView drawn in the Font Awesome typeface. Each constructor applies the typeface after the
 * superclass setup, so XML or style typefaces are replaced.
 */
package co.zentedor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import co.zentedor.android.ZentedorApplication;

/**
 * Font Awesome in a TextView.
 *
 */
public class FontAwesomeTextView extends TextView implements CustomFontIconInterface {

    public FontAwesomeTextView(Context context) {
        super(context);
        initTypeface();
    }

    public FontAwesomeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
    }

    public FontAwesomeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface();
    }

    private void initTypeface() {
        this.setTypeface(ZentedorApplication.fontAwesomeTypeface());
    }

    @Override
    public void setIcon(int resourceID) {
        // Shows the string resource for this id, which must hold the icon character in this font.
        this.setText(resourceID);
    }

}
