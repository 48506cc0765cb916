package android.taxi.fiscal;

import android.content.Context;

import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The issuer's protective mark (ZOI) of an invoice and the code printed with it, as the Slovenian
 * fiscal rules define them.
 */
public class Zoi {

    /**
     * MD5, as 32 hex characters, of the register certificate's SHA256withRSA signature over tax
     * number + issue date and time + invoice number + business premise + device + amount.
     */
    public static String zoiString(Invoice invoice, Context ctx, FiscalRegister fr) {
        String data = fr.LegalEntityVATNumber
                + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.UK).format(invoice.issueDateTime.getTime())
                + invoice.invoiceNumber + fr.BusinessPremiseID + fr.ElectronicDeviceID
                + invoice.value.setScale(2, RoundingMode.HALF_UP).toPlainString();
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(SignMessage.signString(data, ctx, fr));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 60 digits: the ZOI as a 39-digit decimal, the tax number, the issue time as yyMMddHHmmss and
     * a control digit, the sum of the digits before it modulo 10.
     */
    public static String generateQRcodeString(String zoi, FiscalRegister fr, Invoice invoice) {
        String data = String.format("%039d", new BigInteger(zoi, 16)) + fr.LegalEntityVATNumber
                + new SimpleDateFormat("yyMMddHHmmss", Locale.UK).format(invoice.issueDateTime.getTime());
        int sum = 0;
        for (char c : data.toCharArray()) sum += c - '0';
        return data + sum % 10;
    }
}
