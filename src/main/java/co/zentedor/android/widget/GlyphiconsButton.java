/*
 * A Button drawn in the Glyphicons typeface. All three constructors set the typeface only after
 * the superclass finishes, overriding any typeface from attributes.
 */
package co.zentedor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import co.zentedor.android.ZentedorApplication;

/**
 * Glyphicons in a Button.
 *
 */
public class GlyphiconsButton extends Button implements CustomFontIconInterface {

    public GlyphiconsButton(Context context) {
        super(context);
        initTypeface();
    }

    public GlyphiconsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
    }

    public GlyphiconsButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface();
    }

    private void initTypeface() {
        this.setTypeface(ZentedorApplication.glyphiconsTypeface());
    }

    @Override
    public void setIcon(int resourceID) {
        // The id is loaded as a string resource, so it must contain the matching Glyphicons
        // character.
        this.setText(resourceID);
    }

}
