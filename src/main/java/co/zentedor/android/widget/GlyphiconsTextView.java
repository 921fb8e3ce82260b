/*
 * A TextView drawn in the Glyphicons typeface. The typeface is set after each superclass
 * constructor, so it replaces whatever the layout attributes chose.
 */
package co.zentedor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import co.zentedor.android.ZentedorApplication;

/**
 * Glyphicons in a TextView.
 *
 */
public class GlyphiconsTextView extends TextView implements CustomFontIconInterface {

    public GlyphiconsTextView(Context context) {
        super(context);
        initTypeface();
    }

    public GlyphiconsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
    }

    public GlyphiconsTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface();
    }

    private void initTypeface() {
        this.setTypeface(ZentedorApplication.glyphiconsTypeface());
    }

    @Override
    public void setIcon(int resourceID) {
        // Expects a string resource id whose text is the icon character in this font.
        this.setText(resourceID);
    }

}
