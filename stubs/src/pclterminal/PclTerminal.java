// Stand-in for the PCL terminal: a payment terminal driven by BER-TLV messages with ASCII values.
package pclterminal;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import cardreader.PresentedCard;

public final class PclTerminal {
    private static final String TERMINAL_ID = "PCL00001";
    private static final String IDENTIFICATION = "PCLSTANDIN000001"; // 16 characters
    private static final String MERCHANT_NUMBER = "000123456789";
    private static final String MERCHANT_NAME = "BACKSEAT TAXI";
    private static int receiptCounter;

    private PclTerminal() {
    }

    /** True when the terminal is present (system property pcl.terminal is not "off"). */
    public static boolean open() {
        return !"off".equalsIgnoreCase(System.getProperty("pcl.terminal", "on"));
    }

    /** The presented card's track 2, or null when no terminal is present. */
    public static String readTrackData() {
        return open() ? PresentedCard.current().track2() : null;
    }

    /** Runs a sale for the request TLV against the presented card; null when no terminal is present. */
    public static synchronized byte[] doTransaction(byte[] request) {
        if (!open()) return null;
        Map<String, byte[]> req;
        String reason = null;
        try {
            req = parse(request == null ? new byte[0] : request);
        } catch (IllegalArgumentException e) {
            req = new LinkedHashMap<>();
            reason = "Invalid request";
        }
        PresentedCard card = PresentedCard.current();
        long base = cents(req.get("DFFF20")), tip = cents(req.get("DFFF21")), extra = cents(req.get("DFFF24"));
        long total = base + tip + extra;
        if (reason == null && !"00".equals(text(req.get("9C")))) reason = "Unsupported transaction";
        if (reason == null && (base < 0 || tip < 0 || extra < 0 || total > Integer.MAX_VALUE)) reason = "Invalid amount";
        if (reason == null) reason = card.decline((int) total);
        boolean approved = reason == null;

        Date now = new Date();
        String receipt = String.format(Locale.US, "%06d", ++receiptCounter);
        String date = new SimpleDateFormat("yyMMdd", Locale.US).format(now);
        String time = new SimpleDateFormat("HHmmss", Locale.US).format(now);
        String txId = TERMINAL_ID + date + time + receipt;
        String authCode = String.format(Locale.US, "%06d", Math.floorMod((txId + ":" + total).hashCode(), 1000000));
        String message = approved ? "APPROVED" : reason;
        // The masked PAN keeps its first six digits, which tell the card's brand, and its last four.
        String pan = card.number();
        String masked = pan.length() > 10 ? pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4) : card.masked();

        Map<String, byte[]> res = new LinkedHashMap<>();
        put(res, "DFFF02", approved ? "1" : "0");
        put(res, "DE", txId);
        put(res, "9A", date);
        put(res, "9F21", time);
        put(res, "9F39", card.isChip() ? "05" : "90");
        put(res, "DF5A", masked);
        put(res, "42", IDENTIFICATION);
        put(res, "DFFF01", "ONLINE");
        if (approved) put(res, "DFFF2D", authCode);
        put(res, "DFFF29", receipt);
        put(res, "DFFF32", MERCHANT_NUMBER);
        put(res, "DFFF2C", message);
        for (String tag : new String[]{"DFFF20", "DFFF21", "DFFF24"}) {
            put(res, tag, req.containsKey(tag) ? text(req.get(tag)) : "0");
        }
        if (approved) put(res, "9F02", Long.toString(total));
        put(res, "DFFF07", TERMINAL_ID);
        put(res, "DFFF03", MERCHANT_NAME + "\n"
                + date + " " + time + "  TERMINAL " + TERMINAL_ID + "\n"
                + card.brand() + " " + masked + " " + (card.isChip() ? "CHIP" : "SWIPE") + "\n"
                + String.format(Locale.US, "TOTAL %d.%02d %s", Math.max(total, 0) / 100, Math.max(total, 0) % 100, text(req.get("5F2A"))) + "\n"
                + message + (approved ? " AUTH " + authCode : "") + "\n"
                + "RECEIPT " + receipt);
        Map<String, byte[]> merchant = new LinkedHashMap<>();
        put(merchant, "DF21", MERCHANT_NAME);
        put(merchant, "DF25", "MERCHANT " + MERCHANT_NUMBER + " TERMINAL " + TERMINAL_ID);
        res.put("DFFF34", encode(merchant));
        return encode(res);
    }

    private static void put(Map<String, byte[]> tlv, String tag, String value) {
        tlv.put(tag, value.getBytes(StandardCharsets.US_ASCII));
    }

    private static String text(byte[] value) {
        return value == null ? "" : new String(value, StandardCharsets.US_ASCII).trim();
    }

    /** Cents from an ASCII value: 0 when absent, -1 when not a number. */
    private static long cents(byte[] value) {
        String s = text(value);
        if (s.isEmpty()) return 0;
        if (!s.matches("\\d{1,10}")) return -1;
        return Long.parseLong(s);
    }

    /** Tags (upper-case hex) to values; multi-byte tags and 0x81/0x82 lengths. */
    private static Map<String, byte[]> parse(byte[] data) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        int i = 0;
        while (i < data.length) {
            StringBuilder tag = new StringBuilder(String.format("%02X", data[i] & 0xFF));
            if ((data[i++] & 0x1F) == 0x1F) {
                do {
                    if (i >= data.length) throw new IllegalArgumentException("Truncated tag");
                    tag.append(String.format("%02X", data[i] & 0xFF));
                } while ((data[i++] & 0x80) != 0);
            }
            if (i >= data.length) throw new IllegalArgumentException("Missing length for " + tag);
            int len = data[i++] & 0xFF;
            if (len == 0x81 || len == 0x82) {
                int n = len - 0x80;
                if (i + n > data.length) throw new IllegalArgumentException("Truncated length for " + tag);
                len = 0;
                for (int k = 0; k < n; k++) len = (len << 8) | (data[i++] & 0xFF);
            } else if (len > 0x7F) {
                throw new IllegalArgumentException("Unsupported length form for " + tag);
            }
            if (i + len > data.length) throw new IllegalArgumentException("Truncated value for " + tag);
            byte[] value = new byte[len];
            System.arraycopy(data, i, value, 0, len);
            i += len;
            out.put(tag.toString(), value);
        }
        return out;
    }

    private static byte[] encode(Map<String, byte[]> tlv) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> e : tlv.entrySet()) {
            String tag = e.getKey();
            for (int k = 0; k < tag.length(); k += 2) out.write(Integer.parseInt(tag.substring(k, k + 2), 16));
            int len = e.getValue().length;
            if (len < 0x80) {
                out.write(len);
            } else if (len <= 0xFF) {
                out.write(0x81);
                out.write(len);
            } else if (len <= 0xFFFF) {
                out.write(0x82);
                out.write(len >> 8);
                out.write(len & 0xFF);
            } else {
                throw new IllegalArgumentException("Value too long for " + tag);
            }
            out.write(e.getValue(), 0, len);
        }
        return out.toByteArray();
    }
}
