/*
 * A TextView drawn in the Octicons typeface. Each constructor sets it once the superclass has
 * applied attributes, replacing any typeface they set.
 */
package co.zentedor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import co.zentedor.android.ZentedorApplication;

/**
 * Octicons in a TextView.
 *
 */
public class OcticonTextView extends TextView implements CustomFontIconInterface {

    public OcticonTextView(Context context) {
        super(context);
        initTypeface();
    }

    public OcticonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
    }

    public OcticonTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface();
    }

    private void initTypeface() {
        this.setTypeface(ZentedorApplication.octiconsTypeface());
    }

    @Override
    public void setIcon(int resourceID) {
        // Displays the string resource for this id, which should hold the icon character.
        this.setText(resourceID);
    }

}
