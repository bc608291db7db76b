/*
 * Constant naming the app's C2D_MESSAGE permission.
 */
package com.lorlabex.wod;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.lorlabex.wod.permission.C2D_MESSAGE";
    }
}
