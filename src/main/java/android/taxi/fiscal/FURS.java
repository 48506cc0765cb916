/*
 * Builds signed JSON messages for a fiscal-invoice service and posts them over mutually
 * authenticated TLS. An inner request class produces each payload. It is then wrapped as a compact
 * JWS token (base64url header, base64url payload and a signature from SignMessage) and sent
 * through GetFURSPostResponse, which loads a bundled trust root and the register's PKCS12 client
 * certificate from FiscalRegister. Invoice and echo calls run synchronously on the caller's thread
 * and return parsed results. Business-premise registration runs on an AsyncTask, which marks the
 * shared Model register as validated whenever a non-empty body comes back. The ctx field must be
 * set before any post, since the trust root is read from its resources.
 */
package android.taxi.fiscal;

import android.content.Context;
import android.os.AsyncTask;
import android.taxi.R;
import android.taxi.model.Model;
import android.taxi.util.NetCabSettings;
import android.taxi.util.NoSSLv3SocketFactory;
import android.util.Base64;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FURS {

    public static final Logger log = LoggerFactory.getLogger(FURS.class);

    private static final String TAG = "FURS";

    /**
     * Supplies the resources that GetFURSPostResponse reads the trust root from;
     * SendBusinessPremiseRequest reassigns it only after its task has started.
     */
    private Context ctx;
    /**
     * Rebuilt on every call to GetFURSPostResponse; getWebClient then hands back this same
     * instance.
     */
    private OkHttpClient okHttpClient;

    public FURS(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Serialises the invoice, signs it as a JWS token and posts it synchronously to the invoices
     * endpoint. It returns a parsed response, or null when the post yields an empty body or
     * throws. Signing uses the ctx argument, while the post reads the trust root through the ctx
     * field. A NumberFormatException from the payload's tax-number parsing is not a JSONException,
     * so it is not caught here and escapes to the caller.
     */
    public FURSInvoiceResponse SendInvoiceRequest(Context ctx, FURSInvoiceRequest infor, FiscalRegister fr) {

        String headerString = GetJWSHeader(fr);
        String messageString = null;
        try {
            messageString = infor.getJSONPayload();
        } catch (JSONException e) {
            log.info(TAG + "\t" + e.getMessage());
            e.printStackTrace();
            // A payload that fails to build is sent as an empty string, so the token still gets a
            // header and a signature over an empty payload segment.
            messageString = "";
        }

        String bodyString = messageString;
        String signatureString = null;

        String headerString64 = null;
        String jsonstring64;
        try {
            // Both parts use base64url with no padding and no line breaks, the JWS compact form;
            // for example, a 5-byte input encodes to 7 characters instead of the padded 8.
            headerString64 = Base64.encodeToString(headerString.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            jsonstring64 = Base64.encodeToString(messageString.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            log.info(TAG + "\tUnsupportedEncodingException: " + e.getMessage());
            e.printStackTrace();
            jsonstring64 = null;
        }

        String fullstring = null;
        // When either part failed to encode, no signature is made, and string concatenation below
        // renders the null values as the text null inside the token.
        if (headerString64 == null || jsonstring64 == null) {
            signatureString = null;
        } else {
            // The signing input is exactly the first two token segments joined by a dot, so the
            // receiver can verify the signature over what it receives.
            fullstring = headerString64 + "." + jsonstring64;
            byte[] sigbytes = SignMessage.signString(fullstring, ctx, fr);

            if (sigbytes != null) {
                signatureString = Base64.encodeToString(sigbytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            } else {
                // A failed signature leaves an empty third segment, so the token ends in a dot,
                // and the send still goes ahead.
                signatureString = "";
            }
        }

        // Wraps the compact token as {"token": "header.payload.signature"}; base64url output
        // contains no quotes or backslashes, so no JSON escaping is needed.
        messageString = "{ \"token\": \"" + fullstring + "." + signatureString + "\" }";
        log.info(TAG + " INV request messageString: " + messageString);

        log.info(TAG + " INV request: " + headerString + " " + bodyString);

        try {
            // Endpoint paths are appended directly to the configured host string, so that string
            // must end with a slash to form a valid URL.
            URL url = new URL(NetCabSettings.getFursHost() + "v1/cash_registers/invoices");
            StringBuilder response = GetFURSPostResponse(url, fr, messageString);

            log.info(TAG + " INV rsp: " + response.toString());

            // GetFURSPostResponse returns an empty builder on any exception or non-200 status, so
            // an empty body is the only failure signal seen here.
            if (response.length() > 0) {
                FURSInvoiceResponse resp = new FURSInvoiceResponse();
                resp.parseFURSInvoiceResponse(response.toString());
                return resp;
            }
        } catch (Exception ex) {
            log.info(TAG + "\tException: " + ex.getMessage());
            ex.printStackTrace();
        }

        return null;
    }


    /**
     * Builds and signs the business-premise token the same way as invoices, hands it to a
     * background task and returns true at once, without waiting for the outcome. Signing reads the
     * ctx field, and the ctx argument is stored into that field only after the task has started.
     */
    public boolean SendBusinessPremiseRequest(Context ctx, FURSBusinessPremiseRequest infor, FiscalRegister fr) {

        String headerString = GetJWSHeader(fr);
        String messageString = null;
        messageString = infor.getJSONPayload();

        String bodyString = messageString;
        String signatureString = null;

        String headerString64 = null;
        String jsonstring64;
        try {
            headerString64 = Base64.encodeToString(headerString.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            jsonstring64 = Base64.encodeToString(messageString.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            jsonstring64 = null;
        }

        String fullstring = null;
        if (headerString64 == null || jsonstring64 == null) {
            signatureString = null;
        } else {
            fullstring = headerString64 + "." + jsonstring64;
            byte[] sigbytes = SignMessage.signString(fullstring, this.ctx, fr);
            signatureString = sigbytes != null ? Base64.encodeToString(sigbytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) : "";
        }

        messageString = "{ \"token\": \"" + fullstring + "." + signatureString + "\" }";

        log.info(TAG + " BP request: " + headerString + " " + bodyString);

        // AsyncTask.execute runs doInBackground off the calling thread, so the blocking network
        // post does not hold up the caller; the argument order must be the token string, then the
        // register.
        new RetrieveBusinessPremiseRequestTask().execute(messageString, fr);

        this.ctx = ctx;
        return true;
    }

    /**
     * Posts an unsigned {"Echo": ...} object to the echo endpoint and returns the body
     * re-serialised through JSONObject, or the raw body when it is not JSON. An empty body from
     * any failure does not parse, so the method then returns an empty string. It blocks the
     * calling thread.
     */
    public String SendEcho(String echo, FiscalRegister fr) {
        JSONObject jobj = null;
        URL url = null;
        try {
            url = new URL(NetCabSettings.getFursHost() + "v1/cash_registers/echo");
            jobj = new JSONObject();
            jobj.put("Echo", echo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // jobj is still null only when building the URL threw. In that case the text echo is
        // passed along with a null URL, GetFURSPostResponse fails, and it returns an empty
        // builder.
        StringBuilder response = GetFURSPostResponse(url, fr, jobj != null ? jobj.toString() : "echo");
        try {
            return new JSONObject(response.toString()).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return response.toString();
        }
    }

    /**
     * Posts a prepared registration token to the register endpoint off the UI thread. objects[0]
     * must be the token string and objects[1] the FiscalRegister; any other order fails the casts,
     * and the task yields Exception.
     */
    class RetrieveBusinessPremiseRequestTask extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... objects) {
            try {
                String messageString = (String) (objects[0]);
                FiscalRegister fr = (FiscalRegister) (objects[1]);

                URL url = new URL(NetCabSettings.getFursHost() + "v1/cash_registers/invoices/register");

                StringBuilder response = GetFURSPostResponse(url, fr, messageString);

                // Any non-empty body counts as success, since the parse only logs problems. The
                // register held by Model, not the fr argument, is then marked validated and
                // reported through FiscalRegisterService.
                if (response.length() > 0) {
                    FURSBusinessPremiseResponse resp = new FURSBusinessPremiseResponse();
                    resp.parseFURSBusinessPremiseResponse(response.toString());

                    FiscalRegisterService frs = new FiscalRegisterService();
                    Model.getFiscalRegister().BusinessPremiseIsValidated = true;
                    frs.sendFRBusinessPremiseValidateRequest(Model.getFiscalRegister());

                    return "Success";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return "Exception";
            }
            // Reached when the post produced an empty body, which covers every non-200 status.
            return "Failure";
        }

        protected void onPostExecute() {
        }
    }

    public class FURSInvoiceResponse {
        public String uniqueInvoiceID;

        /**
         * Takes the second dot-separated segment of the token, base64url-decodes it and reads
         * InvoiceResponse.UniqueInvoiceID; the signature is not checked. Because getString throws
         * when the ID is absent, an Error block is logged only when an ID is also present.
         * Failures are logged only, and uniqueInvoiceID stays null.
         */
        void parseFURSInvoiceResponse(String tokenizedJson) {

            JSONObject jobj;
            try {
                jobj = new JSONObject(tokenizedJson);
                log.info(TAG + "\t" + "tokenizedJson: " + tokenizedJson);
                // Index 1 is the payload segment; a token with no dot throws
                // ArrayIndexOutOfBoundsException, which the outer handler catches.
                byte[] decodedBytes = Base64.decode(jobj.get("token").toString().split("\\.")[1], Base64.URL_SAFE);
                String tokenContents = new String(decodedBytes, "UTF-8");
                log.info(TAG + "\t" + "tokenContents: " + tokenContents);
                jobj = new JSONObject(tokenContents);
                jobj = jobj.getJSONObject("InvoiceResponse");

                try {
                    uniqueInvoiceID = jobj.getString("UniqueInvoiceID");
                    log.info(TAG + "\t" + "uniqueInvoiceID: " + uniqueInvoiceID);

                    JSONObject jerr = jobj.optJSONObject("Error");
                    if (jerr != null) {
                        String ec = jerr.optString("ErrorCode", "ErrorCode");
                        String em = jerr.optString("ErrorMessage", "ErrorMessage");
                        log.error("ErrorCode: " + ec + ", ErrorMessage: " + em);
                    }
                } catch (Exception ex) {
                    log.info(TAG + "\t" + "Exception1 in parseFURSInvoiceResponse: " + ex.getMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
                log.info(TAG + "\t" + "Exception2 in parseFURSInvoiceResponse: " + e.getMessage());
            }
        }
    }

    public class FURSBusinessPremiseResponse {

        /* Only checks that the token payload decodes to valid JSON */
        void parseFURSBusinessPremiseResponse(String tokenizedJson) {

            JSONObject jobj;
            try {
                jobj = new JSONObject(tokenizedJson);
                byte[] decodedBytes = Base64.decode(jobj.get("token").toString().split("\\.")[1], Base64.DEFAULT);
                String tokenContents = new String(decodedBytes, "UTF-8");
                jobj = new JSONObject(tokenContents);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /* Builds JSON Web Token (JWT) header (unencoded) */
    private static String GetJWSHeader(FiscalRegister fr) {
        JSONObject jobj = new JSONObject();
        try {
            // Declares RS256 (RSA with SHA-256) for the signature appended later. The certificate
            // fields are filled by FiscalRegister.InitializeCertificate; JSONObject.put drops a
            // key whose value is null, so subject and issuer are omitted until that method has
            // run.
            jobj.put("alg", "RS256");
            jobj.put("subject_name", fr.RegisterCertificateSubject);
            jobj.put("issuer_name", fr.RegisterCertificateIssuer);
            jobj.put("serial", fr.RegisterCertificateSerial);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }

    /**
     * Callers set TaxNumber, BusinessPremiseID and ValidityDate, while the premise type and the
     * supplier tax number have fixed defaults.
     */
    public class FURSBusinessPremiseRequest {
        public String TaxNumber;
        String PremiseType = "A";
        public String BusinessPremiseID;
        public Calendar ValidityDate;
        String SoftwareSupplierTaxNumber = "74389297";

        /**
         * Builds {"BusinessPremiseRequest": {"Header": {...}, "BusinessPremise": {...}}} with a
         * fresh random MessageID on every call, and returns an empty string on JSONException.
         * ValidityDate must be non-null. TaxNumber must be numeric, because the
         * NumberFormatException from parseInt is not caught here.
         */
        String getJSONPayload() {
            JSONObject jobj = new JSONObject();
            JSONObject joobj = new JSONObject();
            JSONObject jooobj = new JSONObject();
            JSONObject JSONBusinessPremise = new JSONObject();
            JSONObject JSONBPIdentificationInformation = new JSONObject();
            JSONArray joa = new JSONArray();
            JSONObject joSoftwareSupplier = new JSONObject();

            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // ValidityDate has a space between date and time; the header DateTime is the current
            // time with a T separator. Both use the device's default time zone.
            String currentDate = sdfDate.format(ValidityDate.getTime());
            String headerDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(Calendar.getInstance().getTime());

            try {
                jooobj.put("MessageID", UUID.randomUUID().toString());
                jooobj.put("DateTime", headerDate);

                JSONBPIdentificationInformation.put("PremiseType", PremiseType);

                // Tax numbers are sent as JSON numbers, not strings, so leading zeros are lost;
                // for example, "01234567" becomes 1234567.
                joSoftwareSupplier.put("TaxNumber", Integer.parseInt(SoftwareSupplierTaxNumber));

                // SoftwareSupplier is an array holding a single element.
                joa.put(0, joSoftwareSupplier);

                JSONBusinessPremise.put("TaxNumber", Integer.parseInt(TaxNumber));
                JSONBusinessPremise.put("BusinessPremiseID", BusinessPremiseID);
                JSONBusinessPremise.put("BPIdentifier", JSONBPIdentificationInformation);
                JSONBusinessPremise.put("ValidityDate", currentDate);
                JSONBusinessPremise.put("SoftwareSupplier", joa);

                joobj.put("Header", jooobj);
                joobj.put("BusinessPremise", JSONBusinessPremise);

                jobj.put("BusinessPremiseRequest", joobj);

            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }

            return jobj.toString();
        }
    }

    /**
     * getJSONPayload reads only issueDateTime, invoiceNumber and the package-private fields that
     * the constructor sets; the other public fields do not reach the payload.
     */
    public class FURSInvoiceRequest {
        public boolean subsequentSubmit;
        public BigDecimal otherTaxesAmount;
        public BigDecimal returnsAmount;
        public FURSFlatRateCompensationDetails flatRateCompensationDetails[];
        public Calendar referenceInvoiceIssueDateTime;
        public String referenceInvoiceInvoiceNumber;
        public String referenceInvoiceElectronicDeviceID;
        public String referenceInvoiceBusinessPremiseID;
        public Calendar referenceSalesBookIssueDate;
        public String referenceSalesBookInvoiceNumber;
        public String referenceSalesBookSerialNumber;
        public String referenceSalesBookSetNumber;
        public BigDecimal specialTaxiRulesAmount;
        public String specialNotes;
        public BigDecimal exemptVATTaxableAmount;
        public BigDecimal reverseVATTaxableAmount;
        public BigDecimal nontaxableAmount;
        public String sellerTaxNumber;
        public Calendar issueDateTime;
        public String invoiceNumber;
        String numberingStructure;
        String businessPremiseID;
        String electronicDeviceID;
        BigDecimal paymentAmount;
        BigDecimal invoiceAmount;
        String operatorTaxNumber;
        boolean foreignOperator;
        String taxNumber;
        String protectedID;
        String customerVATNumber;
        FURSVATDetails vatDetails[];

        /* Sets field values from the invoice and the fiscal register */

        public FURSInvoiceRequest(Invoice invoice, FiscalRegister fr) {

            // InvoiceRequest -> Invoice -> TaxesPerSeller -> VAT -> TaxRate, TaxableAmount, TaxAmount
            taxNumber = fr.LegalEntityVATNumber;
            issueDateTime = invoice.issueDateTime;
            numberingStructure = "B";
            businessPremiseID = fr.BusinessPremiseID;
            electronicDeviceID = fr.ElectronicDeviceID;
            invoiceNumber = Integer.toString(invoice.invoiceNumber);
            // Payment and invoice amounts are both taken from the invoice value.
            paymentAmount = invoice.value;
            invoiceAmount = invoice.value;
            // The operator counts as foreign when the register says so or when its VAT number is
            // longer than 8 characters, as with a 10-character number. Otherwise the number is
            // kept and later parsed as an integer. OperatorVATNumber must be non-null unless
            // IsForeignOperator is set.
            if (fr.IsForeignOperator) {
                foreignOperator = true;
            } else if (fr.OperatorVATNumber.length() > 8) {
                foreignOperator = true;
            } else {
                operatorTaxNumber = fr.OperatorVATNumber;
            }
            protectedID = invoice.zoi;
            customerVATNumber = invoice.customerVATNumber;

            // Creates one VAT entry per tax item, in item order; an empty tax list gives an empty
            // VAT array under the seller.
            vatDetails = new FURSVATDetails[invoice.taxItems.size()];
            for (int index = 0; index < invoice.taxItems.size(); index++) {
                FURSVATDetails tax = new FURSVATDetails();
                InvoiceTaxItem taxItem = invoice.taxItems.get(index);
                tax.taxRate = new BigDecimal(taxItem.taxRate);
                tax.taxableAmount = taxItem.taxableAmount;
                tax.taxAmount = taxItem.taxAmount;
                vatDetails[index] = tax;
            }
        }

        /* Builds simple JSON message according to specification */
        String getJSONPayload() throws JSONException {
            JSONObject jobj = new JSONObject();
            JSONObject joobj = new JSONObject();
            JSONObject jooobj = new JSONObject();
            JSONObject JSONInvoice = new JSONObject();

            JSONObject JSONIdentificationInformation = new JSONObject();
            JSONArray joaSeller = new JSONArray();
            JSONObject joSeller = new JSONObject();
            JSONArray joaVAT = new JSONArray();

            String uuid = UUID.randomUUID().toString();
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            jooobj.put("MessageID", uuid);
            // Header DateTime and IssueDateTime both come from issueDateTime, formatted with a T
            // separator in the device's default time zone.
            jooobj.put("DateTime", sdfDate.format(issueDateTime.getTime()));

            for (int i = 0; i < vatDetails.length; i++) {
                FURSVATDetails vt = vatDetails[i];
                // rounding at 2 decimal values
                JSONObject joVAT = new JSONObject();
                joVAT.put("TaxRate", vt.taxRate);
                // Half-up rounding to two places turns 12.345 into 12.35 and 12.344 into 12.34;
                // TaxRate is sent unrounded.
                joVAT.put("TaxableAmount", vt.taxableAmount.setScale(2, RoundingMode.HALF_UP));
                joVAT.put("TaxAmount", vt.taxAmount.setScale(2, RoundingMode.HALF_UP));
                joaVAT.put(i, joVAT);
            }

            joSeller.put("VAT", joaVAT);
            // All VAT entries sit under a single seller element.
            joaSeller.put(0, joSeller);

            // taxNumber must be numeric; the NumberFormatException from parseInt is not a
            // JSONException, despite the throws clause.
            JSONInvoice.put("TaxNumber", Integer.parseInt(taxNumber));
            JSONInvoice.put("IssueDateTime", sdfDate.format(issueDateTime.getTime()));
            JSONInvoice.put("NumberingStructure", numberingStructure);

            JSONIdentificationInformation.put("BusinessPremiseID", businessPremiseID);
            JSONIdentificationInformation.put("ElectronicDeviceID", electronicDeviceID);
            JSONIdentificationInformation.put("InvoiceNumber", invoiceNumber);

            JSONInvoice.put("InvoiceIdentifier", JSONIdentificationInformation);

            if (customerVATNumber != null && (("").compareTo(customerVATNumber) != 0)) {
                JSONInvoice.put("CustomerVATNumber", customerVATNumber);
            }

            JSONInvoice.put("InvoiceAmount", invoiceAmount.setScale(2, RoundingMode.HALF_UP));
            JSONInvoice.put("PaymentAmount", paymentAmount.setScale(2, RoundingMode.HALF_UP));

            JSONInvoice.put("TaxesPerSeller", joaSeller);

            // Exactly one of ForeignOperator or OperatorTaxNumber is emitted, following the
            // constructor's choice.
            if (foreignOperator) {
                JSONInvoice.put("ForeignOperator", true);
            } else {
                JSONInvoice.put("OperatorTaxNumber", Integer.parseInt(operatorTaxNumber));
            }

            JSONInvoice.put("ProtectedID", protectedID);

            joobj.put("Header", jooobj);
            joobj.put("Invoice", JSONInvoice);

            jobj.put("InvoiceRequest", joobj);

            return jobj.toString();
        }

        public class FURSFlatRateCompensationDetails {
            public BigDecimal flatRateRate;
            public BigDecimal flatRateTaxableAmount;
            public BigDecimal flatRateAmount;
        }

        /**
         * One VAT line holding the rate, the taxable base and the tax; the amounts are rounded
         * only during serialisation.
         */
        public class FURSVATDetails {
            public BigDecimal taxRate;
            public BigDecimal taxableAmount;
            public BigDecimal taxAmount;
        }
    }

    /* Posts data to FURS over TLS with the register's client certificate;
     * returns the response body, or an empty builder on failure */
    private StringBuilder GetFURSPostResponse(URL url, FiscalRegister fr, String data) {
        try {
            // Load CAs from an InputStream
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            InputStream trustRootlocal = null;
            if (NetCabSettings.getFursProductionEnvironment()) {
                trustRootlocal = new BufferedInputStream(ctx.getResources().openRawResource(R.raw.si_trust_root));
            } else {
                // TEST ENVIRONMENT
                trustRootlocal = new BufferedInputStream(ctx.getResources().openRawResource(R.raw.si_trust_root));
            }
            Certificate ca;
            try {
                // Reads one X.509 certificate from the stream, and the finally block closes the
                // stream even when parsing fails.
                ca = cf.generateCertificate(trustRootlocal);
            } finally {
                trustRootlocal.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) initialises an empty in-memory store before the CA entry is added.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // The resulting trust manager accepts only server chains that lead to this single
            // bundled CA, not the system store.
            tmf.init(keyStore);

            ByteArrayInputStream bais = new ByteArrayInputStream(fr.CertificateBytes);
            KeyStore clientStore = KeyStore.getInstance("PKCS12");
            // The register's PKCS12 bytes and password supply the client key and certificate for
            // mutual TLS; a wrong password throws, and the method returns an empty builder.
            clientStore.load(bais, fr.CertificatePassword.toCharArray());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(clientStore, fr.CertificatePassword.toCharArray());

            StringBuilder response = new StringBuilder();

            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(keyManagerFactory.getKeyManagers(), tmf.getTrustManagers(), null);
            NoSSLv3SocketFactory socketFactory = new NoSSLv3SocketFactory(sslContext.getSocketFactory());
            // This also replaces the process-wide default factory for HttpsURLConnection, which
            // affects every later connection made through that class.
            HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);

            RequestBody RqBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data.getBytes("UTF-8"));
            Request request = new Request.Builder().url(url).post(RqBody).build();

            // The pins restrict the server to these public key hashes in addition to the CA check;
            // a server key outside them fails the call.
            CertificatePinner certificatePinner = new CertificatePinner.Builder()
                    .add("blagajne.fu.gov.si", "sha256/bRodHB1y9XqGEm6q4y8BgmhvRkjBDBNT0olGSBl0tpU=")
                    .add("blagajne.fu.gov.si", "sha256/0XLNVQCe2fyuO1XOXTxNmfSm7ZbpN4RgTLoX1eRrOW4=")
                    .add("blagajne.fu.gov.si", "sha256/Ia5BJWYyRyX/78Hcz4jxb41r9Nu7N/6Mq6R+jWbCzfk=")
                    .build();

            Response res = null;
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            // A new client is built on every call, with 5-second connect, read and write timeouts
            // and no proxy. BODY-level logging writes the full request and response bodies to the
            // log.
            okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(interceptor)
                    .sslSocketFactory(socketFactory, (X509TrustManager) tmf.getTrustManagers()[0])
                    .certificatePinner(certificatePinner)
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .proxy(Proxy.NO_PROXY)
                    .build();

            try {
                // execute blocks, so this method must not run on the main thread. An IOException
                // leaves res null; the following res.code() then throws into the outer catch,
                // which returns an empty builder.
                res = okHttpClient.newCall(request).execute();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // getWebClient returns the field unchanged here, because the field was just assigned.
            okHttpClient = getWebClient(ca);
            // Only status 200 fills the builder; a 201 or a 400, for example, leaves it empty.
            if (res.code() == 200 && res.body() != null) {
                response.append(res.body().string());
            }

            // For non-2xx codes the body has not been read yet, so this is its first and only
            // read.
            if (!res.isSuccessful()) {
                try {
                    log.error(res.body().string());
                } catch (Exception e) {
                    log.error("FURS response error", e);
                }
                return response;
            }

            return response;
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage(), e);
            return new StringBuilder();
        }
    }

    /**
     * Asks Google Play services to install or update the security provider, which can supply newer
     * TLS support on older devices. Play services errors are only printed, and the platform
     * provider stays in place. The SSLContext lookup result is discarded.
     */
    public static void initializeSSLContext(Context mContext) {
        try {
            SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            ProviderInstaller.installIfNeeded(mContext.getApplicationContext());
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the okHttpClient field as it is; it builds no client, so a null field stays null.
     */
    private OkHttpClient getWebClient(Certificate ca) {

        if (okHttpClient == null) {

            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        }
        return okHttpClient;
    }
}
