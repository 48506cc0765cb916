/*
 * Checks Zoi against expected values fixed for one key: the ZOI of a known invoice, the QR string
 * built from that ZOI, and the QR string built from a hand-made ZOI.
 */
package android.taxi.fiscal;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoiTest {

    /* Expected values made outside Java: openssl signs the ZOI input with the key of register.p12 */
    @Test
    public void zoiAndQrCodeFollowTheFiscalRulesForAKnownKey() throws Exception {
        FiscalRegister fr = new FiscalRegister();
        // The PKCS#12 file is read relative to the working directory and opened with both password
        // and alias register.
        fr.CertificateBytes = Files.readAllBytes(Paths.get("stubs/fiscal/register.p12"));
        fr.CertificatePassword = "register";
        fr.CertificateAlias = "register";
        fr.LegalEntityVATNumber = "12345678";
        fr.BusinessPremiseID = "TAXI1";
        fr.ElectronicDeviceID = "B1";
        Invoice invoice = new Invoice();
        invoice.invoiceNumber = 11;
        invoice.issueDateTime = new GregorianCalendar(2015, 7, 15, 10, 13, 32);
        invoice.value = new BigDecimal("100");

        String zoi = Zoi.zoiString(invoice, null, fr);

        assertEquals("8d9539f26dd2de4354696c8733ad2069", zoi);
        // Each 60-digit QR string is 39 digits for the ZOI, then the VAT number 12345678, then 13
        // more digits. For the ZOI ending in hex f, the first part is decimal 15 padded with
        // zeros. 32 hex digits are 128 bits, which never need more than 39 decimal digits.
        assertEquals("188195974942146354093290948800692428905123456781508151013323",
                Zoi.generateQRcodeString(zoi, fr, invoice));
        // a ZOI with leading zeros still gives 39 digits
        assertEquals("000000000000000000000000000000000000015123456781508151013322",
                Zoi.generateQRcodeString("0000000000000000000000000000000f", fr, invoice));
    }
}
