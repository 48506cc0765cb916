/*
 * Renders a string as a QR code bitmap of the requested size, black where the matrix bit is set
 * and white elsewhere.
 */
package android.taxi.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QRCodeGenerator {


  public static Bitmap GenerateQRCode(String data, int width, int height) {
    QRCodeWriter writer = new QRCodeWriter();

    Bitmap bmp = null;
    try {
      // Empty data or an encoding failure returns null, while null data throws at length().
      if (data.length() > 0) {
        BitMatrix matrix = writer.encode(data, BarcodeFormat.QR_CODE, width, height, null);

        bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The matrix is requested at width by height, so x and y index it directly, with one
        // setPixel call per pixel.
        for (int x = 0; x < width; x++) {
          for (int y = 0; y < height; y++) {
            bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
          }
        }
      }
    }
    catch (WriterException ex) {
      ex.printStackTrace();
    }

    return bmp;
  }
}
