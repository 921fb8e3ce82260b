/*
 * Lets callers set an icon on any of the custom-font views without knowing their class.
 */
package co.zentedor.android.widget;

public interface CustomFontIconInterface {

    void setIcon(int resourceID);

}
