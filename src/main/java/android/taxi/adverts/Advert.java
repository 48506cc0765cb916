/*
 * Plain holder for one advert: its file path, its media type and an optional impression link.
 */
package android.taxi.adverts;

/**
 * Advert data structure
 *
 */
public class Advert {

    public static int MEDIA_IMAGE = 0;
    public static int MEDIA_VIDEO = 1;

    public String File;
    public String impressionLink;
    public int type;

    public Advert(String fileName, int type) {
        this.File = fileName;
        this.type = type;
        // Starts null; callers post an impression only when a link has been set.
        this.impressionLink = null;
    }

    public void setImpressionLink(String impressionLink) {
        this.impressionLink = impressionLink;
    }

}
