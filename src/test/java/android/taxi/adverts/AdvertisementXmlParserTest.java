/*
 * Parses a two-entry advert list from an in-memory UTF-8 stream and checks each entry's file name,
 * media type and impression link, in document order.
 */
package android.taxi.adverts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementXmlParserTest {

    @Test
    public void theStoredAdvertListIsReadBack() throws Exception {
        // The first advert has a .mp4 file and an impression link, the second a .png and no link.
        // So the assertions expect the media type to follow the file's extension and a missing
        // link to stay null rather than become an empty string.
        String xml = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><advertlist>"
                + "<advert><file>clip.mp4</file><impressionLink>http://localhost/i/1</impressionLink></advert>"
                + "<advert><file>banner.png</file></advert></advertlist>";

        ArrayList<Advert> adverts = new AdvertisementXmlParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

        assertEquals(2, adverts.size());
        assertEquals("clip.mp4", adverts.get(0).File);
        assertEquals(Advert.MEDIA_VIDEO, adverts.get(0).type);
        assertEquals("http://localhost/i/1", adverts.get(0).impressionLink);
        assertEquals("banner.png", adverts.get(1).File);
        assertEquals(Advert.MEDIA_IMAGE, adverts.get(1).type);
        assertNull(adverts.get(1).impressionLink);
    }
}
