package ralleren.bsd.backseat.classes;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Utils {

    /** The number in the text, or the fallback when the text is empty or not a number. */
    public static double tryParseDouble(String value, double fallback) {
        try {
            // Padded text still parses. Null, empty or non-numeric text throws, and gives the
            // fallback.
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Cuts the value down to cents: 3.129 gives 3.12, so a tip is never shown above its rate. */
    public static double roundDownDecimalFormatter(double value) {
        // Going through the text keeps 2.3 as 2.30. The exact double is just under 2.3 and would
        // cut to 2.29. DOWN goes toward zero, so -3.129 gives -3.12.
        return new BigDecimal(String.valueOf(value)).setScale(2, RoundingMode.DOWN).doubleValue();
    }
}
