/*
 * Shows text in the Comfortaa typeface. Every constructor applies it after the TextView setup, so
 * it overrides any typeface set by XML or style.
 */
package co.zentedor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import co.zentedor.android.ZentedorApplication;

/**
 * Comfortaa font in a TextView.
 *
 */
public class ComfortaaTextView extends TextView implements CustomFontIconInterface {

    public ComfortaaTextView(Context context) {
        super(context);
        initTypeface();
    }

    public ComfortaaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
    }

    public ComfortaaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface();
    }

    private void initTypeface() {
        this.setTypeface(ZentedorApplication.comfortaaTypeface());
    }

    @Override
    public void setIcon(int resourceID) {
        // Loads the id as a string resource and shows it as text.
        this.setText(resourceID);
    }

}
