/*
 * A Button drawn in the Octicons typeface. Every constructor sets it after the superclass applies
 * attributes, so a typeface from XML or style is overridden.
 */
package co.zentedor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import co.zentedor.android.ZentedorApplication;

/**
 * Octicons in a Button.
 *
 */
public class OcticonButton extends Button implements CustomFontIconInterface {

    public OcticonButton(Context context) {
        super(context);
        initTypeface();
    }

    public OcticonButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
    }

    public OcticonButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface();
    }

    private void initTypeface() {
        this.setTypeface(ZentedorApplication.octiconsTypeface());
    }

    @Override
    public void setIcon(int resourceID) {
        // The id names a string resource that should hold the Octicons icon character.
        this.setText(resourceID);
    }

}
