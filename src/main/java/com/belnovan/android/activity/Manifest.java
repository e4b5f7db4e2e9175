/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.belnovan.android.activity;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="incomeincloud.android.activity.permission.C2D_MESSAGE";
    }
}
