/*
 * Holds the package's own C2D_MESSAGE permission name as a constant string.
 */
package co.zentedor.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="co.zentedor.android.permission.C2D_MESSAGE";
    }
}
