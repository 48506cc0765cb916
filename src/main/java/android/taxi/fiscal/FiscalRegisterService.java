/*
 * Each public method builds a small JsonObject request and passes it to post, which sends it
 * through the shared OkHttpClient. The reply comes back as a JsonObject, or null on any failure,
 * and the caller maps it with the shared Gson instance. That Gson writes Calendar values as
 * "yyyy-MM-dd HH:mm:ss", renames issueDateTime, and skips Bitmap and Key fields. ErrorMessage is
 * static and shared by all instances and threads, so it reflects whichever call wrote it last.
 */
package android.taxi.fiscal;

import android.graphics.Bitmap;
import android.taxi.model.Model;
import android.taxi.util.NetCabSettings;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.security.Key;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the company's fiscal register server at NetCabSettings.getFiscalRegisterHost(): each
 * call posts JSON to host + method name and blocks, so it must run off the UI thread. Objects
 * travel under their own field names, the invoice as OfflineFiscalHandler stores it. A failure is
 * logged, kept in ErrorMessage and answered with false or null.
 */
public class FiscalRegisterService {

    private static final Logger log = LoggerFactory.getLogger(FiscalRegisterService.class);

    /**
     * The server's message for the driver after a register request (";"-separated), or the last
     * failure; null when there is none.
     */
    public static String ErrorMessage;

    /**
     * Connect, read and write each time out after 10 seconds, which bounds how long a blocked call
     * can wait.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * The same instance both writes requests and reads replies, so these rules apply in both
     * directions.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(Calendar.class, new DateTimeAdapter().nullSafe())
            .setFieldNamingStrategy(f -> f.getName().equals("issueDateTime") ? "issueDateTimeString" : f.getName())
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return false;
                }

                @Override
                public boolean shouldSkipClass(Class<?> c) {
                    // Fields declared exactly as Bitmap or Key are never sent, and after fromJson
                    // they keep their default value.
                    return c == Bitmap.class || c == Key.class;
                }
            })
            .create();

    public FiscalRegister sendFRRegisterRequest(String imei, String login) {
        JsonObject req = new JsonObject();
        req.addProperty("imei", imei);
        req.addProperty("login", login);
        JsonObject res = post("Register", req);
        // On failure post has already logged the error and set ErrorMessage.
        if (res == null) return null;
        FiscalRegister fr = gson.fromJson(res, FiscalRegister.class);
        // The IMEI is set before InitializeCertificate is called, and both happen before the
        // register is returned.
        fr.IMEI = imei;
        fr.InitializeCertificate();
        // ServerDateTime is optional; only when it is present is the local clock offset updated.
        if (res.has("ServerDateTime")) Model.setFiscalLocalServerTimeDiffMillis(res.get("ServerDateTime").getAsString());
        // Overwrites any earlier failure text, with null when the server sent no message.
        ErrorMessage = fr.Message;
        return fr;
    }

    public ArrayList<Product> sendFRProductListRequest(String imei) {
        JsonObject req = new JsonObject();
        req.addProperty("imei", imei);
        JsonObject res = post("ProductList", req);
        // Copies the array into a growable ArrayList.
        return res == null ? null : new ArrayList<>(Arrays.asList(gson.fromJson(res.get("Products"), Product[].class)));
    }

    public boolean sendFRBusinessPremiseValidateRequest(FiscalRegister fr) {
        JsonObject req = new JsonObject();
        req.addProperty("imei", fr.IMEI);
        // Only success matters here; the content of the reply is ignored.
        return post("BusinessPremiseValidate", req) != null;
    }

    /**
     * Registers a new invoice or order form; on success the invoice takes the server's id, number,
     * year and issue time.
     */
    public boolean sendFRInvoiceRequest(Invoice invoice, FiscalRegister fr) {
        JsonObject req = new JsonObject();
        req.addProperty("imei", fr.IMEI);
        req.add("Invoice", gson.toJsonTree(invoice));
        JsonObject res = post("Invoice", req);
        if (res == null) return false;
        // Only the four server-assigned fields are copied; the caller's invoice keeps all its
        // other fields.
        Invoice issued = gson.fromJson(res.get("Invoice"), Invoice.class);
        invoice.idInvoice = issued.idInvoice;
        invoice.invoiceNumber = issued.invoiceNumber;
        invoice.invoiceYear = issued.invoiceYear;
        invoice.issueDateTime = issued.issueDateTime;
        return true;
    }

    public boolean sendFRInvoiceDuplicateRequest(Invoice invoice) {
        JsonObject req = new JsonObject();
        req.addProperty("idInvoice", invoice.idInvoice);
        JsonObject res = post("InvoiceDuplicate", req);
        if (res == null) return false;
        // The reply must contain duplicateConsecutiveNumber.
        invoice.duplicateConsecutiveNumber = res.get("duplicateConsecutiveNumber").getAsInt();
        return true;
    }

    /**
     * Stores the EOR, ZOI and QR code string that the invoice got after the register confirmed it.
     */
    public boolean sendFRInvoiceValidation(Invoice invoice) {
        JsonObject req = new JsonObject();
        req.addProperty("idInvoice", invoice.idInvoice);
        req.addProperty("eor", invoice.eor);
        req.addProperty("zoi", invoice.zoi);
        req.addProperty("qrCodeString", invoice.qrCodeString);
        return post("InvoiceValidation", req) != null;
    }

    public FRDailyStatisticsResponse sendFRDailyStatisticsRequest(FiscalRegister fr, int hours) {
        JsonObject req = new JsonObject();
        req.addProperty("imei", fr.IMEI);
        req.addProperty("hours", hours);
        JsonObject res = post("DailyStatistics", req);
        return res == null ? null : gson.fromJson(res, FRDailyStatisticsResponse.class);
    }

    public boolean sendFRDailyStatisticsResetRequest(FiscalRegister fr) {
        JsonObject req = new JsonObject();
        req.addProperty("imei", fr.IMEI);
        return post("DailyStatisticsReset", req) != null;
    }

    /**
     * Reads the reply's errorCode before using its invoice.
     */
    public FRSelectedInvoiceDuplicateDataResponse sendFRSelectedInvoiceDuplicateDataRequest(FiscalRegister fr, String invoiceNumber, int documentType, int year) {
        JsonObject req = new JsonObject();
        req.addProperty("imei", fr.IMEI);
        req.addProperty("invoiceNumber", invoiceNumber);
        req.addProperty("documentType", documentType);
        req.addProperty("invoiceYear", year);
        JsonObject res = post("SelectedInvoiceDuplicateData", req);
        return res == null ? null : gson.fromJson(res, FRSelectedInvoiceDuplicateDataResponse.class);
    }

    public FRLastInvoiceAndOrderFormResponse sendFRLastInvoiceAndOrderFormRequest(String imei) {
        JsonObject req = new JsonObject();
        req.addProperty("imei", imei);
        JsonObject res = post("LastInvoiceAndOrderForm", req);
        return res == null ? null : gson.fromJson(res, FRLastInvoiceAndOrderFormResponse.class);
    }

    /**
     * Hands on an invoice that was numbered and printed while the server could not be reached,
     * with the register ids it was issued under.
     */
    public boolean sendFROfflineInvoice(Invoice invoice, int legalEntityId, int businessPremiseId, int registerId, String operatorVATNumber) {
        // The register ids are added inside the invoice object itself, and the request carries no
        // imei.
        JsonObject inv = gson.toJsonTree(invoice).getAsJsonObject();
        inv.addProperty("IDLegalEntity", legalEntityId);
        inv.addProperty("IDBusinessPremise", businessPremiseId);
        inv.addProperty("IDRegister", registerId);
        inv.addProperty("OperatorVATNumber", operatorVATNumber);
        JsonObject req = new JsonObject();
        req.add("Invoice", inv);
        return post("OfflineInvoice", req) != null;
    }

    /* Posts the request to the register server; returns the JSON reply, or null on any failure */
    private JsonObject post(String method, JsonObject request) {
        try {
            Request req = new Request.Builder()
                    .url(NetCabSettings.getFiscalRegisterHost() + method)
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gson.toJson(request)))
                    .build();
            try (Response res = client.newCall(req).execute()) {
                // The body is read before the status check so the server's error text becomes the
                // exception message; a 500 with an empty body gives "HTTP 500".
                String body = res.body() != null ? res.body().string() : "";
                if (!res.isSuccessful()) throw new IOException(body.isEmpty() ? "HTTP " + res.code() : body);
                // A reply that is not a JSON object throws and ends in the catch, which returns
                // null.
                return JsonParser.parseString(body).getAsJsonObject();
            }
        } catch (Exception e) {
            // Catching Exception covers a malformed URL, timeouts, HTTP errors and unparsable
            // replies alike.
            log.error("FiscalRegisterService " + method + ": " + e.getMessage(), e);
            ErrorMessage = e.getMessage();
            return null;
        }
    }

    /* Date and time as OfflineFiscalHandler writes them */
    private static class DateTimeAdapter extends TypeAdapter<Calendar> {
        @Override
        public void write(JsonWriter out, Calendar value) throws IOException {
            // A new SimpleDateFormat is made on each call because the class is not thread-safe;
            // the time is formatted in the device's default time zone.
            out.value(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(value.getTime()));
        }

        @Override
        public Calendar read(JsonReader in) throws IOException {
            // The parsed time is taken in the device's default time zone, the same zone write
            // uses.
            Calendar c = Calendar.getInstance();
            try {
                c.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).parse(in.nextString()));
            } catch (ParseException e) {
                // Wrapped so the parse failure fits TypeAdapter's IOException signature.
                throw new IOException(e);
            }
            return c;
        }
    }

    public static class FRDailyStatisticsResponse {
        public ArrayList<Invoice> invoices;
        public int dailyReportConsecutiveNumber;
    }

    public static class FRSelectedInvoiceDuplicateDataResponse {
        /**
         * 0 when found; 2 when the number can't be read, 3 when no such document exists.
         */
        public int errorCode;
        public Invoice invoice;
    }

    /**
     * Field names match the reply's keys exactly, because the naming strategy keeps names as they
     * stand.
     */
    public static class FRLastInvoiceAndOrderFormResponse {
        public ArrayList<Invoice> InvoiceList;
        public int IDLegalEntity;
        public int IDBusinessPremise;
        public int IDRegister;
    }
}
