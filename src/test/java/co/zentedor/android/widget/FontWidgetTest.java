/*
 * Builds each custom font widget through one of its constructors and checks that its typeface
 * comes from the expected font asset. It also checks that setIcon, reached through
 * CustomFontIconInterface, puts the icon string's text into the view.
 */
package co.zentedor.android.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import co.zentedor.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontWidgetTest {

    @Test
    public void widgetsTakeTheirFontAndShowIcons() {
        Context c = RuntimeEnvironment.getApplication();
        AttributeSet xml = Robolectric.buildAttributeSet().build();
        // The constructors used here take one, two or three arguments, so the font is expected to
        // be set whichever one runs.
        assertFont("fonts/fontawesome-webfont.ttf", new FontAwesomeButton(c), new FontAwesomeTextView(c, xml));
        assertFont("fonts/glyphicons-regular.ttf", new GlyphiconsButton(c, xml), new GlyphiconsTextView(c));
        assertFont("fonts/octicons.ttf", new OcticonButton(c), new OcticonTextView(c, xml, 0));
        assertFont("fonts/comfortaa_regular-webfont.ttf", new ComfortaaTextView(c, xml));
    }

    private static void assertFont(String file, TextView... views) {
        for (TextView view : views) {
            // Robolectric's shadow typeface reports the asset path it was created from as its
            // family name.
            assertEquals(file, shadowOf(view.getTypeface()).getFontDescription().getFamilyName());
            ((CustomFontIconInterface) view).setIcon(R.string.icon_ok);
            // R.string.icon_ok is expected to show as the single character U+2713.
            assertEquals("\u2713", view.getText().toString());
        }
    }
}
