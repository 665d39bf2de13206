// Stand-in for the mPOS SDK: builds the secure card entry page and its local card tokens.
package com.alnolix.mpos.sdk.jni;

import android.os.Handler;
import android.os.Looper;

import com.alnolix.mpos.sdk.constants.TransactionType;

import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.Base64;
import java.util.Locale;

public final class NativeHelper {
    private static final String[] EN = {"en", "Amount", "Card number", "Expiry (MM/YY)", "CVV", "Postal code", "Save card", "Pay"};
    private static final String[] ES = {"es", "Importe", "N\u00famero de tarjeta", "Vencimiento (MM/AA)", "CVV", "C\u00f3digo postal", "Guardar tarjeta", "Pagar"};

    private NativeHelper() {
    }

    /** The page's token for a typed card: "KR1." + base64url(digits + "|" + expiry), no padding. */
    public static String keyRefIdFor(String number, String expiry) {
        String n = number == null ? "" : number.replaceAll("\\D", "");
        String e = expiry == null ? "" : expiry.replaceAll("[^0-9/]", "");
        return "KR1." + Base64.getUrlEncoder().withoutPadding().encodeToString((n + "|" + e).getBytes(StandardCharsets.US_ASCII));
    }

    /** Answers cb on the main thread with the page and code 0, or (null, 4001) for a missing or non-positive amount. */
    public static void getSecureCardEntryPage(final String referrer, final TransactionType type, final String typeSubject,
                                              final Integer amountCents, final String notes, final String locale,
                                              final GetSecureCardEntryPageCallback cb) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (amountCents == null || amountCents <= 0) cb.done(null, 4001);
                else cb.done(page(referrer, type, typeSubject, amountCents, notes, locale), 0);
            }
        }, 300);
    }

    private static String page(String referrer, TransactionType type, String subject, int cents, String notes, String locale) {
        String[] t = locale != null && locale.toLowerCase(Locale.ROOT).startsWith("es") ? ES : EN;
        String[] parts = locale == null ? new String[0] : locale.split("[_-]");
        Locale money = parts.length > 1 && !parts[0].isEmpty() ? new Locale(parts[0], parts[1]) : Locale.US;
        String amount = NumberFormat.getCurrencyInstance(money).format(cents / 100.0);
        String bridge = "'" + (referrer == null ? "" : referrer).replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c") + "'";
        return "<!DOCTYPE html>\n<html lang=\"" + t[0] + "\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + html(subject) + "</title></head><body>\n"
                + "<h3>" + html(type == null ? "" : type.toString()) + " &ndash; " + t[1] + ": <span id=\"amount\">" + html(amount) + "</span></h3>\n"
                + "<p>" + html(notes) + "</p>\n"
                + "<form id=\"sce\" onsubmit=\"return pay();\">\n"
                + "<label>" + t[2] + " <input id=\"number\" inputmode=\"numeric\" autocomplete=\"cc-number\"></label><br>\n"
                + "<label>" + t[3] + " <input id=\"expiry\" placeholder=\"MM/YY\"></label><br>\n"
                + "<label>" + t[4] + " <input id=\"cvv\" inputmode=\"numeric\" maxlength=\"4\"></label><br>\n"
                + "<label>" + t[5] + " <input id=\"postal\"></label><br>\n"
                + "<label><input type=\"checkbox\" id=\"save\"> " + t[6] + "</label><br>\n"
                + "<button type=\"submit\" id=\"pay\">" + t[7] + "</button>\n</form>\n"
                + "<script>\n"
                + "function v(id) { return document.getElementById(id).value; }\n"
                + "function pay() {\n"
                + "  var number = v('number').replace(/\\D/g, '');\n"
                + "  var expiry = v('expiry').replace(/[^0-9\\/]/g, '');\n"
                + "  var key = 'KR1.' + btoa(number + '|' + expiry).replace(/\\+/g, '-').replace(/\\//g, '_').replace(/=+$/, '');\n"
                + "  var save = document.getElementById('save').checked ? '1' : '0';\n"
                + "  window[" + bridge + "].chargeNow(v('cvv'), v('postal'), save, key);\n"
                + "  return false;\n"
                + "}\n</script>\n</body></html>\n";
    }

    private static String html(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
