/*
 * Declares one string constant holding this package's C2D_MESSAGE permission name.
 */
package com.raltatec.android.AOW;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.raltatec.android.AOW.permission.C2D_MESSAGE";
    }
}
