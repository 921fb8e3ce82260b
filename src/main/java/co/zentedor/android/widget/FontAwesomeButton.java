/*
 * A Button drawn in the Font Awesome typeface. Each constructor sets the typeface after the
 * superclass has applied attributes and style, so that font always wins.
 */
package co.zentedor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import co.zentedor.android.ZentedorApplication;

/**
 * Font Awesome in a Button.
 *
 */
public class FontAwesomeButton extends Button implements CustomFontIconInterface {

    public FontAwesomeButton(Context context) {
        super(context);
        initTypeface();
    }

    public FontAwesomeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
    }

    public FontAwesomeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface();
    }

    private void initTypeface() {
        this.setTypeface(ZentedorApplication.fontAwesomeTypeface());
    }

    @Override
    public void setIcon(int resourceID) {
        // The resource id must name a string holding the icon character in this font.
        this.setText(resourceID);
    }

}
