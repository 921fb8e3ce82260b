/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package co.zentedor.android;

public class NotConnectedException extends Exception {

    public NotConnectedException(String string) {
        super(string);
    }

}
