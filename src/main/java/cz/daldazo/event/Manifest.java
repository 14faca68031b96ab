package cz.daldazo.event;

/**
 * Permission names declared in AndroidManifest.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Must stay equal to the permission name declared in the manifest.
         */
        public static final String C2D_MESSAGE = "cz.daldazo.event.C2D_MESSAGE";
    }
}
