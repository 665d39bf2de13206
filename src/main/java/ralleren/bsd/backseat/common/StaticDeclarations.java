package ralleren.bsd.backseat.common;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;

import ralleren.bsd.backseat.classes.IngenicoSdk;
import ralleren.bsd.backseat.classes.PclSwiper;
import ralleren.bsd.backseat.classes.TripData;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * State shared by the screens, the front-seat link and the receivers. MainActivity fills the
 * device handles at start, and the front seat's messages fill the trip, fare and settings.
 */
public class StaticDeclarations {
    public static SharedPreferences userInfoPrefs;
    public static Activity GLOBAL_CONTEXT;
    public static Context APP_LANGUAGE_CONTEXT;
    public static AudioManager audioManager;
    public static DevicePolicyManager devicePolicyManager;
    public static ComponentName componentName;
    public static Handler powerOFFHandler;
    public static Runnable powerOFFRunnable;
    public static IngenicoSdk ingenicoSdk;
    public static PclSwiper pclSwiper;

    // Screen in view, as given to MainActivity.showFragment.
    public static String fragmentInView = "";
    /**
     * Only IS_VIDEO_DOWNLOADING is volatile, so only its writes are sure to be seen at once by
     * other threads.
     */
    public static boolean DEVICE_BOOTED, IS_TRIP_DETAIL_FRAGMENT_VISIBLE;
    public static volatile boolean IS_VIDEO_DOWNLOADING;
    public static boolean isMuteVolume;
    public static ArrayList<String> mediaStatsArrayList;

    // Trip and fare, from the front seat.
    public static TripData tripData, oldTripData;
    public static double TIP, PAID_AMOUNT, DUE_AMOUNT, TOTAL_FARE, DISCOUNT, AMOUNT_TO_CHARGE, AMOUNT_PAID_WITH_CARD, BALANCE_DUE_FOR_ICABBI;
    /**
     * Kept as text. TripDetailFragment reads empty as 0.
     */
    public static String FARE_UPDATE = "0";

    // Settings, from the front seat.
    public static String tip1 = "15%", tip2 = "20%", tip3 = "25%";
    public static String CURRENCY_SYMBOL = "$";
    /**
     * The format is fixed to US currency whatever the app's language.
     */
    public static NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
    public static boolean CalculateTipByFareOnly, PIMShowMediaFullScreen, AllowWebLinksBanner, ALLOW_CHECK_BALANCE, IS_ACCESSIBILITY_MODE;
    // Period of the sleep and power-off passes on battery, in milliseconds.
    public static long SDPIMSleepTimer = 5 * 60 * 1000;

    // Card readers and the payment in progress.
    public static boolean IS_INGENICO_CONNECTED, IS_SWIPER_SETUP_COMPLETED, IS_PCL_SWIPER_CONNECTED, isSessionRenewed, isBatteryCheckCall, isDeviceSetupCall;
    public static boolean IS_CREDIT_CARD_REQUEST, IS_PREPAID_CARD_REQUEST, IS_SWIPE_CALL_IN_PROGRESS, isUserSelectedTip;
    /**
     * The passenger count is text, starting at "1".
     */
    public static String cardType = "", selectedPaymentMethod = "", transactionID = "", InquirySuccessCardType = "", PREPAID_CARD_SALE_ICON_LINK = "", passengerCount = "1", emailVal = "";
}
