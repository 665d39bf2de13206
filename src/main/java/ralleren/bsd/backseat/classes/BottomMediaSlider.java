package ralleren.bsd.backseat.classes;

/** One web link of the bottom banner, with the preview image found on its page. */
public class BottomMediaSlider {
    /**
     * Empty, never null, until set.
     */
    private String webUrl = "";
    // Null until the page's preview image has been crawled.
    private String thumbnailUrl;

    public String getWebUrl() { return webUrl; }
    public void setWebUrl(String webUrl) { this.webUrl = webUrl; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    /**
     * Setting null puts the link back to its placeholder in the banner.
     */
    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }
}
