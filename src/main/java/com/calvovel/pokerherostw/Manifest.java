/*
 * Holds this package's C2D_MESSAGE permission name as a string constant.
 */
package com.calvovel.pokerherostw;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.calvovel.pokerherostw.permission.C2D_MESSAGE";
    }
}
