/*
 * Holds the custom permission name as a compile-time string constant.
 */
package com.bravavan.sweetpraise;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.bravavan.sweetpraise.permission.JPUSH_MESSAGE";
    }
}
