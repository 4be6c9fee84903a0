/*
 * Declares the app's C2D_MESSAGE permission name as a constant string.
 */
package com.lannefen.haemonitor;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "com.lannefen.haemonitor.permission.C2D_MESSAGE";
    }
}
