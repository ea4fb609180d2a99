/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package co.com.fenranor.clickapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="co.com.fenranor.clickapp.permission.C2D_MESSAGE";
    }
}
