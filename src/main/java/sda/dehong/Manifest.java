/*
 * Exposes one custom permission name as a constant inside a nested holder class.
 */
package sda.dehong;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "sda.dehong.permission.JPUSH_MESSAGE";
    }
}
