package ralleren.bsd.backseat.classes;

/**
 * One media entry of the back office's list: an image, a video or a web page, shown for its
 * appearance time in seconds.
 */
public class MediaInfo {
    /**
     * Empty strings, never null, until set.
     */
    private String id = "", link = "", mediaType = "", mediaName = "";
    // Kept when the back office sends no time, so the slider never posts with a zero delay.
    private int mediaAppearanceTime = 10;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getMediaType() { return mediaType; }
    public void setMediaType(String mediaType) { this.mediaType = mediaType; }
    public String getMediaName() { return mediaName; }
    public void setMediaName(String mediaName) { this.mediaName = mediaName; }
    public int getMediaAppearanceTime() { return mediaAppearanceTime; }
    /**
     * Any value is stored, including zero. Only an entry with no time sent keeps 10.
     */
    public void setMediaAppearanceTime(int mediaAppearanceTime) { this.mediaAppearanceTime = mediaAppearanceTime; }
}
