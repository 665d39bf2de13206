/*
 * Holds permission name strings as constants so code can refer to them without repeating the
 * literal names.
 */
package ralleren.bsd.backseat;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "ralleren.backseat.npt.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "in.wptrafficanalyzer.locationroutemylocationv2.permission.MAPS_RECEIVE";
    public static final String REBOOT = "android.permission.REBOOT";
  }
}
