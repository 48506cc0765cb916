/*
 * Holds one register's configuration, identity and invoice state, including the PKCS12 client
 * certificate bytes and password used for TLS and signing. InitializeCertificate loads that
 * keystore and fills the certificate issuer, subject, serial and private key that FURS reads for
 * the JWS header.
 */
package android.taxi.fiscal;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;

public class FiscalRegister {

    public String BusinessPremiseID;
    public String PhoneNumber;
    public String ElectronicDeviceID;
    public byte[] CertificateBytes;
    public String CertificatePassword;
    boolean IsForeignOperator;
    public boolean UseHALEPrintingHeader;
    public String OperatorVATNumber;
    public String LegalEntityTitle;
    public String LegalEntityVATNumber;
    public String LegalEntityAddress;
    public String LegalEntityPost;
    public boolean LegalEntityTaxableEntity;
    public BigDecimal LegalEntityTaxableEntityTaxRate;
    /**
     * Set by InitializeCertificate and sent in the JWS header; it is 0 until then.
     */
    long RegisterCertificateSerial;
    String RegisterCertificateIssuer;
    String RegisterCertificateSubject;
    Key RegisterPrivateKey;
    public boolean BusinessPremiseIsValidated;
    public String Message;
    /**
     * Names the keystore entry that InitializeCertificate reads, so it must be set first.
     */
    String CertificateAlias;
    int IdBusinessPremise;
    public String OperatorTitle;
    public String IMEI;
    String NumberingStructure;
    public int currentInvoiceNumber;
    Invoice LastDetectedInvoice;
    public Invoice LastConfirmedInvoice;
    public ArrayList<Invoice> invoices;

    /**
     * Reads the key and certificate stored under CertificateAlias in CertificateBytes.
     * CertificateBytes and CertificatePassword must be non-null, or a NullPointerException escapes
     * before the try. On any later failure, the fields not yet reached keep their previous values.
     */
    void InitializeCertificate() {
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance("PKCS12");
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        ByteArrayInputStream is = new ByteArrayInputStream(CertificateBytes);
        char[] passwd = CertificatePassword.toCharArray();
        KeyManagerFactory kmf = null;
        try {
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        if (kmf != null) {
            try {
                kmf.init(ks, passwd);
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        try {
            ks.load(is, passwd);
            RegisterPrivateKey = ks.getKey(CertificateAlias, passwd);
            Certificate cert = ks.getCertificate(CertificateAlias);
            RegisterCertificateIssuer = ((X509Certificate) cert).getIssuerDN().toString();
            RegisterCertificateSubject = ((X509Certificate) cert).getSubjectDN().toString();
            // The serial is parsed into a long, so a serial above 2^63-1 throws; issuer and
            // subject are already updated by then, but the serial keeps its prior value.
            RegisterCertificateSerial = Long.parseLong(((X509Certificate) cert).getSerialNumber().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
