// Stand-in for the mPOS SDK: the card the passenger presents to the reader, named by system property reader.card.
package cardreader;

import java.time.LocalDate;
import java.time.YearMonth;

public class PresentedCard {
    public static final String DEFAULT = "4111111111111111,12/30,chip";

    private final String number;
    private final int month;
    private final int year;
    private final boolean chip;
    private final int limit;

    /** expiry is "MM/YY"; limitCents is -1 for no limit. Throws IllegalArgumentException on a bad expiry. */
    public PresentedCard(String number, String expiry, boolean chip, int limitCents) {
        this.number = number == null ? "" : number.replaceAll("[\\s-]", "");
        String[] my = expiry == null ? new String[0] : expiry.trim().split("/");
        if (my.length != 2) throw new IllegalArgumentException("Expiry must be MM/YY: " + expiry);
        this.month = Integer.parseInt(my[0].trim());
        this.year = 2000 + Integer.parseInt(my[1].trim());
        if (month < 1 || month > 12) throw new IllegalArgumentException("Bad expiry month: " + expiry);
        this.chip = chip;
        this.limit = limitCents;
    }

    /** The card named by reader.card now: "number,MM/YY,chip|swipe[,limitCents]". */
    public static PresentedCard current() {
        return parse(System.getProperty("reader.card", DEFAULT));
    }

    public static PresentedCard parse(String spec) {
        String[] p = spec.split(",");
        if (p.length < 3) throw new IllegalArgumentException("reader.card must be number,MM/YY,chip|swipe[,limit]: " + spec);
        String entry = p[2].trim();
        if (!entry.equals("chip") && !entry.equals("swipe")) throw new IllegalArgumentException("entry must be chip or swipe: " + spec);
        int limit = p.length > 3 ? Integer.parseInt(p[3].trim()) : -1;
        return new PresentedCard(p[0].trim(), p[1].trim(), entry.equals("chip"), limit);
    }

    public String number() { return number; }
    public int expiryMonth() { return month; }
    public int expiryYear() { return year; }
    public boolean isChip() { return chip; }
    public int limit() { return limit; }

    public boolean isExpired() {
        return LocalDate.now().isAfter(YearMonth.of(year, month).atEndOfMonth());
    }

    public boolean passesLuhn() {
        if (!number.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) { d *= 2; if (d > 9) d -= 9; }
            sum += d;
        }
        return sum % 10 == 0;
    }

    public String masked() {
        int keep = Math.min(4, number.length());
        return "*".repeat(number.length() - keep) + number.substring(number.length() - keep);
    }

    public String brand() {
        String n = number;
        if (n.startsWith("34") || n.startsWith("37")) return "AMEX";
        if (n.startsWith("4")) return "VISA";
        if (between(n, 2, 51, 55) || between(n, 4, 2221, 2720)) return "MasterCard";
        if (n.startsWith("6011") || n.startsWith("65") || between(n, 3, 644, 649) || between(n, 6, 622126, 622925)) return "Discover";
        if (between(n, 4, 3528, 3589)) return "JCB";
        if (between(n, 3, 300, 305) || n.startsWith("36") || n.startsWith("38") || n.startsWith("39")) return "Diners";
        if (n.startsWith("50") || between(n, 2, 56, 58) || n.startsWith("63") || n.startsWith("67")) return "Maestro";
        return "Unknown";
    }

    private static boolean between(String n, int digits, int lo, int hi) {
        if (n.length() < digits || !n.substring(0, digits).matches("\\d+")) return false;
        int v = Integer.parseInt(n.substring(0, digits));
        return v >= lo && v <= hi;
    }

    /** Plain track-2 data: PAN=YYMM, service code 101, then discretionary digits. */
    public String track2() {
        return String.format("%s=%02d%02d101%05d", number, year % 100, month, Math.floorMod(number.hashCode(), 100000));
    }

    /** Null when a sale of amountCents may be approved, else the decline reason. */
    public String decline(int amountCents) {
        if (amountCents <= 0) return "Invalid amount";
        if (!passesLuhn()) return "Invalid card number";
        if (isExpired()) return "Card expired";
        if (limit >= 0 && amountCents > limit) return "Insufficient funds";
        return null;
    }
}
