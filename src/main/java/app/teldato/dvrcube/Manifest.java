/*
 * Declares one permission name as a string constant for code to reference.
 */
package app.teldato.dvrcube;

public final class Manifest {

    public static final class permission {
        public static final String MAPS_RECEIVE = "app.teldato.dvrcube.googlemapsv2.permission.MAPS_RECEIVE";
    }
}
