package ralleren.bsd.backseat.classes;

/** What the back seat reports to the front seat: what the passenger is doing and the charging state. */
public class BackSeatStatus {
    /**
     * Starts empty until the passenger's activity is set.
     */
    public static String statusMsg = "";
    // "1" while charging, "0" on battery.
    public static String pimBatteryCharging = "1";
}
