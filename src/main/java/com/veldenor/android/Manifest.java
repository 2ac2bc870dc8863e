/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package com.veldenor.android;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.veldenor.android.permission.MAPS_RECEIVE";
    }
}
