/*
 * Names the card brand by testing the number's leading digits against each brand's pattern in
 * declaration order, falling back to UNKNOWN.
 */
package ralleren.bsd.backseat.classes;

/** Card brand told by the leading digits of a card number, which may be masked after them. */
public enum CreditCardType {
    AMEX("AMEX", "^3[47].*"),
    DINERS("Diners", "^3(0[0-5]|[68]).*"),
    JCB("JCB", "^35.*"),
    VISA("VISA", "^4.*"),
    MASTERCARD("MasterCard", "^(5[1-5]|2[2-7]).*"),
    DISCOVER("Discover", "^(6011|65|64[4-9]).*"),
    MAESTRO("Maestro", "^(5[06-9]|6).*"),
    UNKNOWN("Unknown", "");

    private final String fullName, pattern;

    CreditCardType(String fullName, String pattern) {
        this.fullName = fullName;
        this.pattern = pattern;
    }

    public String getFullName() {
        return fullName;
    }

    public static CreditCardType determineCreditCardType(String cardNumber) {
        String digits = cardNumber == null ? "" : cardNumber.trim();
        // Order decides overlaps: "6011..." matches DISCOVER before MAESTRO, and "55..." matches
        // MASTERCARD before MAESTRO.
        for (CreditCardType type : values()) {
            // UNKNOWN is skipped so it is only the fallback; a null number is treated as having no
            // digits and ends as UNKNOWN.
            if (type != UNKNOWN && digits.matches(type.pattern)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
