package ralleren.bsd.backseat.classes;

/** A payment type icon of the back office: its ID (1 cash, 2 card, 3 to 6 ride cards), image and name. */
public class PaymentIcons {
    /**
     * IDs are strings ("1" to "6"), so compare them with equals, not as numbers.
     */
    private String iconID = "", iconLink = "", iconName = "";

    public String getIconID() { return iconID; }
    public void setIconID(String iconID) { this.iconID = iconID; }
    public String getIconLink() { return iconLink; }
    public void setIconLink(String iconLink) { this.iconLink = iconLink; }
    public String getIconName() { return iconName; }
    public void setIconName(String iconName) { this.iconName = iconName; }
}
