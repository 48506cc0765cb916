package android.taxi.adverts;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementJSONParserTest {

    @Test
    public void storedAdsBecomeLocalAdvertsWithTheirImpressionLinks() throws Exception {
        JSONArray ads = new JSONArray("[{\"adSettings\":{\"creative\":\"http://localhost/ads/clip.mp4\"},\"logImpression\":\"http://localhost/i/1\"},"
                + "{\"adSettings\":{\"creative\":\"http://localhost/ads/banner.png\"},\"logImpression\":\"http://localhost/i/2\"}]");

        ArrayList<Advert> adverts = new AdvertisementJSONParser().parse(ads);

        assertEquals(2, adverts.size());
        assertEquals("adverts/clip.mp4", adverts.get(0).File);
        assertEquals(Advert.MEDIA_VIDEO, adverts.get(0).type);
        assertEquals("http://localhost/i/1", adverts.get(0).impressionLink);
        assertEquals(Advert.MEDIA_IMAGE, adverts.get(1).type);
    }

    @Test(expected = JSONException.class)
    public void anAdWithoutItsImpressionLinkAbortsTheParse() throws Exception {
        new AdvertisementJSONParser().parse(new JSONArray("[{\"adSettings\":{\"creative\":\"a.png\"}}]"));
    }
}
