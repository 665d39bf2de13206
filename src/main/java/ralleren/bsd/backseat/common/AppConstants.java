package ralleren.bsd.backseat.common;

public class AppConstants {
    // Address of the ITC driver information module; null in cars without one.
    public static String ITC_DIM_ADDRESS = null;
}
