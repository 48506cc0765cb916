/*
 * Keeps fiscal invoices that could not be confirmed online in JSON files on external storage and
 * sends them to the fiscal service later. Invoices with payment type 1 or 5 use the order-form
 * files, and every other type uses the invoice files. Each kind has a list of pending entries and
 * a record of the last server-confirmed document, and a shared register-data file supplies the
 * entity, premise, register and operator VAT values. generateOfflineInvoice numbers a new document
 * from those files and saveInvoiceToStorage appends it. A thread started by the two-argument
 * constructor periodically calls pushOfflineInvoicesToServer, which sends each entry and deletes
 * it from its file once the send succeeds.
 */
package android.taxi.fiscal;

import android.os.AsyncTask;
import android.os.Environment;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfflineFiscalHandler {

    private final static Logger logger = LoggerFactory.getLogger(OfflineFiscalHandler.class);

    /**
     * File names, relative to the AndroidTaxi folder on external storage, for the register data,
     * the two pending lists and the two last-server records. The two list names are public so
     * callers can pass them to pushOfflineInvoicesToServer.
     */
    private static String FISCAL_REGISTER_DATA = "__fr";
    public static String FISCAL_OFFLINE_INVOICE_LIST = "__fr_inv_lst";
    public static  String FISCAL_OFFLINE_ORDER_FORM_LIST = "__fr_ordfrm_lst";
    private static String FISCAL_LAST_SERVER_INVOICE = "__fr_lst_srv_inv";
    private static String FISCAL_LAST_SERVER_ORDER_FORM = "__fr_lst_srv_ordfrm";

    /**
     * Writes and reads issueDateTimeString. It keeps whole seconds only, so the milliseconds of
     * issueDateTime are lost once an invoice goes through a file.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);

    /**
     * Set for the length of one pushOfflineInvoicesToServer call; a call that finds it set returns
     * false without touching the files.
     */
    private boolean isPushingInvoices = false;
    /**
     * Read by the push thread on every pass; volatile so that a stop() from another thread is seen
     * by that loop.
     */
    private volatile boolean isRunning;
    private int refreshInterval;
    private String androidId;

    /**
     * Starts no push thread and leaves androidId null and refreshInterval zero.
     */
    public OfflineFiscalHandler() {
    }

    /**
     * Starts the periodic push thread at once, so refreshInterval, in milliseconds, is the wait
     * before the first push and between later ones.
     */
    public OfflineFiscalHandler(String androidId, int refreshInterval) {
        this.androidId = androidId;
        this.refreshInterval = refreshInterval;
        start();
    }

    private void start() {
        isRunning = true;

        // Each pass sleeps first, then pushes the invoice list and then the order-form list. After
        // stop(), the loop ends only once the current sleep and pushes finish.
        new Thread(() -> {
            while (isRunning) {
                try {
                    logger.debug("Pushing offline invoices to server in " + refreshInterval + "ms");
                    Thread.sleep(refreshInterval);
                    logger.debug("Pushing offline invoices after " + refreshInterval + "ms passed.");
                    pushOfflineInvoicesToServer(OfflineFiscalHandler.FISCAL_OFFLINE_INVOICE_LIST);
                    pushOfflineInvoicesToServer(OfflineFiscalHandler.FISCAL_OFFLINE_ORDER_FORM_LIST);
                } catch (InterruptedException e) {
                    logger.error("Exception occurred while pushing offline invoices periodically every " + refreshInterval + " ms", e);
                }
            }
        }).start();
    }

    public void stop() {
        isRunning = false;
    }

    /**
     * Appends inv to the pending list chosen by its payment type and rewrites that whole file.
     * Returns false if building the JSON fails or the write fails.
     */
    public boolean saveInvoiceToStorage(Invoice inv, FiscalRegister reg) {
        String outputData = "";
        try {
            JSONArray offlineInvoiceList;
            // Payment types 1 and 5 go to the order-form list and every other type to the invoice
            // list. The same test picks the file written at the end, so both tests must stay in
            // step.
            if (inv.paymentType == 1 || inv.paymentType == 5) {
                offlineInvoiceList = parseOfflineInvoiceListFromFile(OfflineFiscalHandler.FISCAL_OFFLINE_ORDER_FORM_LIST);
            } else
                offlineInvoiceList = parseOfflineInvoiceListFromFile(OfflineFiscalHandler.FISCAL_OFFLINE_INVOICE_LIST);
            // parseOfflineInvoiceListFromFile returns null only when the stored text cannot be
            // parsed. The invoice then goes into a fresh list, and that list replaces the file's
            // contents.
            if (offlineInvoiceList == null) offlineInvoiceList = new JSONArray();
            JSONObject jsObjInvoice = new JSONObject();
            JSONObject jsObjTemp = new JSONObject();
            jsObjTemp.put("paymentType", inv.paymentType);
            jsObjTemp.put("invoiceYear", inv.invoiceYear);
            // Stored as text in sdf's format; pushOfflineInvoicesToServer parses it back with the
            // same formatter.
            jsObjTemp.put("issueDateTimeString", sdf.format(inv.issueDateTime.getTime()));
            jsObjTemp.put("invoiceNumber", inv.invoiceNumber);
            jsObjTemp.put("value", inv.value);
            jsObjTemp.put("amount", inv.amount);
            jsObjTemp.put("calculatedInvoiceNumber", inv.calculatedInvoiceNumber);
            jsObjTemp.put("customerAddress", inv.customerAddress);
            jsObjTemp.put("customerPost", inv.customerPost);
            jsObjTemp.put("customerTitle", inv.customerTitle);
            jsObjTemp.put("customerVATNumber", inv.customerVATNumber);
            jsObjTemp.put("documentType", inv.documentType);
            jsObjTemp.put("duplicateConsecutiveNumber", inv.duplicateConsecutiveNumber);
            jsObjTemp.put("eor", inv.eor);
            jsObjTemp.put("idInvoice", inv.idInvoice);
            JSONArray jsArrayTemp = new JSONArray();
            for (int i = 0; i < inv.items.size(); i++) {
                InvoiceItem item = inv.items.get(i);
                // Null items are skipped, so the stored items array can be shorter than inv.items.
                if (item != null) {
                    JSONObject jsObjTempItems = new JSONObject();
                    jsObjTempItems.put("value", item.value);
                    jsObjTempItems.put("amount", item.amount);
                    jsObjTempItems.put("amountUnitOfMeasure", item.amountUnitOfMeasure);
                    jsObjTempItems.put("invoiceItemType", item.invoiceItemType);
                    jsObjTempItems.put("price", item.price);
                    jsObjTempItems.put("priceUnitOfMeasure", item.priceUnitOfMeasure);
                    jsObjTempItems.put("title", item.title);
                    jsArrayTemp.put(jsObjTempItems);
                }
            }
            jsObjTemp.put("items", jsArrayTemp);
            jsObjTemp.put("manualInsert", inv.manualInsert);
            jsObjTemp.put("orderFormRemark", inv.orderFormRemark);
            jsObjTemp.put("qrCodeString", inv.qrCodeString);
            jsObjTemp.put("returnsAmount", inv.returnsAmount);
            jsArrayTemp = new JSONArray();
            for (int i = 0; i < inv.taxItems.size(); i++) {
                InvoiceTaxItem item = inv.taxItems.get(i);
                if (item != null) {
                    JSONObject jsObjTempTaxItems = new JSONObject();
                    jsObjTempTaxItems.put("taxableAmount", item.taxableAmount);
                    jsObjTempTaxItems.put("taxAmount", item.taxAmount);
                    jsObjTempTaxItems.put("taxRate", item.taxRate);
                    jsArrayTemp.put(jsObjTempTaxItems);
                }
            }
            jsObjTemp.put("taxItems", jsArrayTemp);
            jsObjTemp.put("zoi", inv.zoi);
            // If the register file is absent or unreadable, readDataFromFile gives "" and new
            // JSONObject throws a JSONException.
            String regData = readDataFromFile(OfflineFiscalHandler.FISCAL_REGISTER_DATA);
            try {
                JSONObject jsObjRegData = new JSONObject(regData);
                jsObjTemp.put("IDLegalEntity", jsObjRegData.getInt("IDLegalEntity"));
                jsObjTemp.put("IDBusinessPremise", jsObjRegData.getInt("IDBusinessPremise"));
                jsObjTemp.put("IDRegister", jsObjRegData.getInt("IDRegister"));
                jsObjTemp.put("OperatorVATNumber", jsObjRegData.getString("OperatorVATNumber"));
            } catch (JSONException e) {
                logError("Method: saveInvoiceToStorage(Invoice inv, FiscalRegister reg)", e);
            }
            // Each entry is wrapped as {"Invoice": {...}}. generateOfflineInvoice, the push loop
            // and deleteInvoiceFromFile all read it through that key.
            jsObjInvoice.put("Invoice", jsObjTemp);
            offlineInvoiceList.put(jsObjInvoice);
            outputData = offlineInvoiceList.toString();
            logDebug("saveInvoiceToStorage: \toutput " + outputData);
        } catch (Exception e) {
            logError("Method: saveInvoiceToStorage(Invoice inv, FiscalRegister reg)", e);
            return false;
        }
        // The file is rewritten with the full list rather than appended to, because it holds one
        // JSON array.
        if (inv.paymentType == 1 || inv.paymentType == 5)
            return saveDataToFile(outputData, OfflineFiscalHandler.FISCAL_OFFLINE_ORDER_FORM_LIST, false);
        else
            return saveDataToFile(outputData, OfflineFiscalHandler.FISCAL_OFFLINE_INVOICE_LIST, false);
    }

    /**
     * Assigns idInvoice, invoiceNumber, invoiceYear and issueDateTime to inv, continuing from the
     * last server-confirmed document or from higher pending entries of the same kind. Nothing is
     * written to storage here. Returns false if any step throws.
     */
    public boolean generateOfflineInvoice(Invoice inv) {
        try {
            int idInvoice = 0, invoiceNumber = 0;
            JSONArray offlineInvoiceList = new JSONArray();

            String lastServerInvoice, offlineInvoiceListData;
            if (inv.paymentType == 1 || inv.paymentType == 5) {
                lastServerInvoice = readDataFromFile(OfflineFiscalHandler.FISCAL_LAST_SERVER_ORDER_FORM);
                offlineInvoiceListData = readDataFromFile(OfflineFiscalHandler.FISCAL_OFFLINE_ORDER_FORM_LIST);
            } else {
                lastServerInvoice = readDataFromFile(OfflineFiscalHandler.FISCAL_LAST_SERVER_INVOICE);
                offlineInvoiceListData = readDataFromFile(OfflineFiscalHandler.FISCAL_OFFLINE_INVOICE_LIST);
            }
            // The list is parsed only when the file has text; otherwise the empty array created
            // above stays.
            if (offlineInvoiceListData.compareTo("") != 0) {
                if (inv.paymentType == 1 || inv.paymentType == 5) {
                    offlineInvoiceList = parseOfflineInvoiceListFromFile(OfflineFiscalHandler.FISCAL_OFFLINE_ORDER_FORM_LIST);
                } else
                    offlineInvoiceList = parseOfflineInvoiceListFromFile(OfflineFiscalHandler.FISCAL_OFFLINE_INVOICE_LIST);
            }
            logDebug("generateOfflineInvoice -- PARSED: \tlastServerInvoice " + lastServerInvoice + ",\tofflineInvoice " + (offlineInvoiceList != null ? offlineInvoiceList.toString() : "NULL"));
            Calendar gc = Calendar.getInstance();
            // Local time is shifted by the offset from Model.getFiscalLocalServerTimeDiffMillis
            // before the year and the issue time are taken from it.
            gc.setTimeInMillis(gc.getTimeInMillis() + Model.getFiscalLocalServerTimeDiffMillis());
            int invoiceYear = gc.get(Calendar.YEAR);
            // With a server record, its idInvoice and invoiceNumber are the base. They are
            // replaced by the pending entry with the highest idInvoice only if that id is larger.
            // Example: the server record has id 40 and number 40, and pending entry 42 from this
            // year has number 42. The base becomes 42/42 and the new invoice gets 43/43.
            if (lastServerInvoice.compareTo("") != 0) {
                JSONObject lastServerInvoiceData = new JSONObject(lastServerInvoice);
                idInvoice = lastServerInvoiceData.getInt("idInvoice");
                invoiceNumber = lastServerInvoiceData.getInt("invoiceNumber");
                if (offlineInvoiceList != null) {
                    int temp1 = 0;
                    JSONObject tmpOffInv = new JSONObject();
                    for (int i = 0; i < offlineInvoiceList.length(); i++) {
                        JSONObject jsObj = offlineInvoiceList.getJSONObject(i).getJSONObject("Invoice");
                        if (jsObj.getInt("idInvoice") > temp1) {
                            temp1 = jsObj.getInt("idInvoice");
                            tmpOffInv = jsObj;
                        }
                    }
                    // With an empty list, tmpOffInv stays an empty object, optInt gives 0 and the
                    // server values stand.
                    if (tmpOffInv.optInt("idInvoice", 0) > idInvoice) {
                        // If the highest pending entry is from another year, idInvoice restarts
                        // from zero, so the new invoice gets 1. invoiceNumber keeps counting from
                        // that entry.
                        idInvoice = tmpOffInv.getInt("invoiceYear") != invoiceYear ? 0 : tmpOffInv.getInt("idInvoice");
                        invoiceNumber = tmpOffInv.getInt("invoiceNumber");
                    }
                }
            } else {
                // Without a server record, the base is the pending entry with the highest
                // idInvoice, with the same year reset. With no pending entries both counters start
                // at zero and the first document is 1/1.
                if (offlineInvoiceList != null && offlineInvoiceList.length() > 0) {
                    int temp1 = 0;
                    JSONObject tmpo = new JSONObject();
                    for (int i = 0; i < offlineInvoiceList.length(); i++) {
                        JSONObject jsObj = offlineInvoiceList.getJSONObject(i).getJSONObject("Invoice");
                        if (jsObj.getInt("idInvoice") > temp1) {
                            temp1 = jsObj.getInt("idInvoice");
                            tmpo = jsObj;
                        }
                    }
                    if (tmpo.getInt("idInvoice") > 0) {
                        idInvoice = tmpo.getInt("invoiceYear") != invoiceYear ? 0 : tmpo.getInt("idInvoice");
                        invoiceNumber = tmpo.getInt("invoiceNumber");
                    }
                }
            }

            // Both counters are incremented from the chosen base, so the new document follows
            // directly after it.
            ++idInvoice;
            ++invoiceNumber;
            inv.idInvoice = idInvoice;
            inv.invoiceNumber = invoiceNumber;
            inv.invoiceYear = invoiceYear;
            inv.issueDateTime = gc;
            logDebug("generateOfflineInvoice -- GENERATED: \tidInvoice " + idInvoice + ",\tinvoiceNumber " + invoiceNumber + ",\tinvoiceYear " + invoiceYear + ",\tissueDateTime " + sdf.format(inv.issueDateTime.getTime()));
            return true;
        } catch (Exception e) {
            logError("Method: generateOfflineInvoice(Invoice inv)", e);
        }
        return false;
    }

    /**
     * Stores the id, number, issue time and year of a document the server confirmed, overwriting
     * the previous record for its kind. generateOfflineInvoice reads only idInvoice and
     * invoiceNumber from it.
     */
    public boolean saveLastServerInvoiceToStorage(Invoice inv) {
        String outputData = "";
        try {
            JSONObject jsObjInv = new JSONObject();
            jsObjInv.put("idInvoice", inv.idInvoice);
            jsObjInv.put("invoiceNumber", inv.invoiceNumber);
            jsObjInv.put("issueDateTimeString", sdf.format(inv.issueDateTime.getTime()));
            jsObjInv.put("invoiceYear", inv.invoiceYear);
            outputData = jsObjInv.toString();
        } catch (Exception e) {
            logError("Method: saveLastServerInvoiceToStorage(Invoice inv)", e);
            return false;
        }
        logDebug("saveLastServerInvoiceToStorage: \tpaymentType " + inv.paymentType + ",\toutput " + outputData);
        // Same payment-type split as saveInvoiceToStorage, so the record and the pending list of
        // one kind stay paired.
        if (inv.paymentType == 1 || inv.paymentType == 5)
            return saveDataToFile(outputData, OfflineFiscalHandler.FISCAL_LAST_SERVER_ORDER_FORM, false);
        else
            return saveDataToFile(outputData, OfflineFiscalHandler.FISCAL_LAST_SERVER_INVOICE, false);
    }

    /**
     * Sends the entries of the named list one at a time, in file order. Returns true when the loop
     * ends or stops at a failed send, and false if an exception occurs or another push is running.
     * fileName is passed on so the sent entry is deleted from the same file.
     */
    public boolean pushOfflineInvoicesToServer(String fileName) {
        if (isPushingInvoices) return false;

        try {
            isPushingInvoices = true;
            JSONArray offlineInvoiceList = parseOfflineInvoiceListFromFile(fileName);
            FiscalRegisterService service = new FiscalRegisterService();
            int legalEntityId, businessPremiseId, registerId;
            // One Invoice is reused for all entries; each pass overwrites its fields before the
            // send.
            Invoice invoice = new Invoice();
            if (offlineInvoiceList != null) {
                logDebug("PushOfflineInvoiceTask: \tofflineInvoiceList size " + offlineInvoiceList.length());
                for (int i = 0; i < offlineInvoiceList.length(); i++) {
                    JSONObject jsObjOfflineInvoice = offlineInvoiceList.getJSONObject(i);
                    JSONObject jsObj = jsObjOfflineInvoice.getJSONObject("Invoice");
                    invoice.paymentType = jsObj.getInt("paymentType");
                    invoice.invoiceYear = jsObj.getInt("invoiceYear");
                    String tempDate = jsObj.getString("issueDateTimeString");
                    Calendar gc = Calendar.getInstance();
                    // Parsed with the formatter that wrote it. A text that does not match throws
                    // and ends the whole push with false.
                    gc.setTime(sdf.parse(tempDate));
                    invoice.issueDateTime = gc;
                    invoice.invoiceNumber = jsObj.getInt("invoiceNumber");
                    // Amounts are read as strings and turned into BigDecimal, so the decimal text
                    // written by saveInvoiceToStorage is kept.
                    invoice.value = new BigDecimal(jsObj.getString("value"));
                    invoice.amount = new BigDecimal(jsObj.getString("amount"));
                    invoice.calculatedInvoiceNumber = jsObj.getInt("calculatedInvoiceNumber");
                    // Optional fields default to null. org.json leaves a key out when put is given
                    // null, so these keys may be absent.
                    invoice.customerAddress = jsObj.optString("customerAddress", null);
                    invoice.customerPost = jsObj.optString("customerPost", null);
                    invoice.customerTitle = jsObj.optString("customerTitle", null);
                    invoice.customerVATNumber = jsObj.optString("customerVATNumber", null);
                    invoice.documentType = jsObj.getInt("documentType");
                    invoice.duplicateConsecutiveNumber = jsObj.getInt("duplicateConsecutiveNumber");
                    invoice.idInvoice = jsObj.getInt("idInvoice");
                    JSONArray jsArrayTemp = jsObj.getJSONArray("items");
                    JSONObject jsObjTemp;
                    ArrayList<InvoiceItem> tempList = new ArrayList<InvoiceItem>();
                    for (int j = 0; j < jsArrayTemp.length(); j++) {
                        jsObjTemp = jsArrayTemp.getJSONObject(j);
                        if (jsObjTemp != null) {
                            InvoiceItem item = new InvoiceItem();
                            item.value = new BigDecimal(jsObjTemp.getString("value"));
                            item.amount = new BigDecimal(jsObjTemp.getString("amount"));
                            item.amountUnitOfMeasure = jsObjTemp.getString("amountUnitOfMeasure");
                            item.invoiceItemType = jsObjTemp.getInt("invoiceItemType");
                            item.price = new BigDecimal(jsObjTemp.getString("price"));
                            item.priceUnitOfMeasure = jsObjTemp.getString("priceUnitOfMeasure");
                            item.title = jsObjTemp.getString("title");
                            tempList.add(item);
                        }
                    }
                    invoice.items = tempList;
                    invoice.manualInsert = jsObj.getBoolean("manualInsert");
                    invoice.orderFormRemark = jsObj.optString("orderFormRemark", null);
                    invoice.qrCodeString = jsObj.getString("qrCodeString");
                    // A missing returnsAmount becomes zero.
                    invoice.returnsAmount = new BigDecimal(jsObj.optString("returnsAmount", "0"));
                    jsArrayTemp = jsObj.getJSONArray("taxItems");
                    ArrayList<InvoiceTaxItem> tempList1 = new ArrayList<InvoiceTaxItem>();
                    for (int j = 0; j < jsArrayTemp.length(); j++) {
                        jsObjTemp = jsArrayTemp.getJSONObject(j);
                        if (jsObjTemp != null) {
                            InvoiceTaxItem item = new InvoiceTaxItem();
                            item.taxableAmount = new BigDecimal(jsObjTemp.getString("taxableAmount"));
                            item.taxAmount = new BigDecimal(jsObjTemp.getString("taxAmount"));
                            item.taxRate = jsObjTemp.getString("taxRate");
                            tempList1.add(item);
                        }
                    }
                    invoice.taxItems = tempList1;
                    invoice.zoi = jsObj.getString("zoi");
                    // An invoice saved while the register data was missing takes it from the file now.
                    JSONObject jsObjRegData = jsObj.has("OperatorVATNumber") ? jsObj : new JSONObject(readDataFromFile(OfflineFiscalHandler.FISCAL_REGISTER_DATA));
                    legalEntityId = jsObjRegData.getInt("IDLegalEntity");
                    businessPremiseId = jsObjRegData.getInt("IDBusinessPremise");
                    registerId = jsObjRegData.getInt("IDRegister");
                    String operatorVATNumber = jsObjRegData.getString("OperatorVATNumber");
                    logDebug("PushOfflineInvoiceTask: \tIDLegalEntity " + legalEntityId + ",\tIDBusinessPremise " + businessPremiseId + ",\tIDRegister " + registerId + ",\tOperatorVATNumber " + operatorVATNumber + ",\tofflineInvoice " + jsObjOfflineInvoice.toString());
                    // A new task is made per entry, since an AsyncTask runs only once. get()
                    // blocks this thread until doInBackground returns the send result, and the
                    // argument order must match the casts in doInBackground.
                    PushOfflineInvoiceTask task = new PushOfflineInvoiceTask();
                    boolean result = (boolean) task.execute(invoice, legalEntityId, businessPremiseId, registerId, service, jsObjOfflineInvoice, fileName, operatorVATNumber, androidId).get();
                    // After a failed send, the remaining entries stay in the file for the next
                    // pass, and the method still returns true.
                    if (!result) return true;
                }
            }
        } catch (Exception e) {
            logError("Method: pushOfflineInvoicesToServer(String fileName)", e);
            return false;
        } finally {
            // Cleared on every exit path, including exceptions and the early return, so later
            // pushes are not blocked.
            isPushingInvoices = false;
        }
        return true;
    }

    /**
     * Returns the stored list, or an empty array when the file is missing or empty, or null if the
     * text is not a JSON array.
     */
    private JSONArray parseOfflineInvoiceListFromFile(String fileName) {
        try {
            String data = readDataFromFile(fileName);
            JSONArray result;
            if (data.compareTo("") != 0) {
                result = new JSONArray(data);
            } else {
                result = new JSONArray("[]");
            }
            return result;
        } catch (Exception e) {
            logError("Method: parseOfflineInvoiceListFromFile(String fileName)", e);
        }
        return null;
    }

    /**
     * Writes outputData to fileName in the AndroidTaxi folder, replacing it or appending per
     * appendFile. Returns false when external storage is not mounted, the file cannot be created
     * or written, or an exception occurs.
     */
    private boolean saveDataToFile(String outputData, String fileName, boolean appendFile) {
        try {
            String state = Environment.getExternalStorageState();
            String fileNamePath = "";
            if (Environment.MEDIA_MOUNTED.compareTo(state) == 0) fileNamePath = Environment.getExternalStorageDirectory() + "/AndroidTaxi";
            else return false;
            File file = new File(fileNamePath, fileName);
            boolean check = true;
            // A missing file is created first; if creation does not succeed, nothing is written
            // and false is returned.
            if (!file.exists()) check = file.createNewFile();
            if (check)
                if (file.canWrite()) {
                    // Every caller in this class passes false for append, so each file holds a
                    // single JSON value.
                    FileWriter fileWriter = new FileWriter(file, appendFile);
                    fileWriter.write(outputData);
                    fileWriter.flush();
                    fileWriter.close();
                    return true;
                }
            return false;
        } catch (Exception e) {
            logError("Method: saveDataToFile(String outputData, String fileName, boolean appendFile)", e);
        }
        return false;
    }

    /**
     * Returns the whole file as one string with its line breaks dropped. Returns "" when storage
     * is not mounted, the file is missing or unreadable, or reading fails; callers treat "" as no
     * data.
     */
    private String readDataFromFile(String fileName) {
        String dataRead = "";
        try {
            String state = Environment.getExternalStorageState();
            String fileNamePath = "";
            if (Environment.MEDIA_MOUNTED.compareTo(state) == 0) fileNamePath = Environment.getExternalStorageDirectory() + "/AndroidTaxi";
            else return dataRead;
            File file = new File(fileNamePath, fileName);
            if (!file.exists()) return dataRead;
            if (file.canRead()) {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String temp = "";
                StringBuilder sb = new StringBuilder();
                while ((temp = br.readLine()) != null) {
                    sb.append(temp);
                }
                br.close();
                dataRead = sb.toString();
            }
            return dataRead;
        } catch (Exception e) {
            logError("Method: readDataFromFile(String fileName)", e);
        }
        return "";
    }

    /**
     * Removes the first entry whose idInvoice equals that of invoice and rewrites the file. The
     * file is read again here instead of reusing the push loop's list, so entries saved before
     * this read are kept.
     */
    private void deleteInvoiceFromFile(JSONObject invoice, String fileName) {
        try {
            JSONArray offlineInvoiceList = parseOfflineInvoiceListFromFile(fileName);
            if (offlineInvoiceList != null) {
                JSONObject tmpInv;
                for (int i = 0; i < offlineInvoiceList.length(); i++) {
                    tmpInv = offlineInvoiceList.getJSONObject(i);
                    // Matches by idInvoice only; an entry with the same id is removed even if its
                    // other fields differ.
                    if (tmpInv.getJSONObject("Invoice").getInt("idInvoice") == invoice.getJSONObject("Invoice").getInt("idInvoice")) {
                        logDebug("deleteInvoiceFromFile -- INVOICE DELETED: \tinvoice " + invoice.toString() + ",\ttmpInv " + tmpInv.toString());
                        offlineInvoiceList = removeJsonObjectAtJsonArrayIndex(offlineInvoiceList, i);
                        break;
                    }
                }
                String output = offlineInvoiceList.toString();
                logDebug("deleteInvoiceFromFile -- OUTPUT: \toutput " + output);
                // Written even when nothing matched; the text then equals what was read.
                saveDataToFile(output, fileName, false);
            }
        } catch (Exception e) {
            logError("Method: deleteInvoiceFromFile(String fileName, String invoice)", e);
        }
    }

    /**
     * Overwrites the register-data file from which saveInvoiceToStorage and
     * pushOfflineInvoicesToServer read the legal entity, premise, register and operator VAT
     * values.
     */
    public void saveRegisterDataToStorage(int idLegalEntity, int idBusinessPremise, int idRegister, String operatorVatNumber) {
        String outputData = "";
        try {
            JSONObject jsonFiscalRegisterData = new JSONObject();
            jsonFiscalRegisterData.put("IDLegalEntity", idLegalEntity);
            jsonFiscalRegisterData.put("IDBusinessPremise", idBusinessPremise);
            jsonFiscalRegisterData.put("IDRegister", idRegister);
            jsonFiscalRegisterData.put("OperatorVATNumber", operatorVatNumber);
            outputData = jsonFiscalRegisterData.toString();
        } catch (Exception e) {
            logError("Method: saveRegisterDataToStorage(int idLegalEntity, int idBusinessPremise, int idRegister)", e);
        }
        saveDataToFile(outputData, OfflineFiscalHandler.FISCAL_REGISTER_DATA, false);
    }

    /**
     * Copies every element except the one at index into a new array, keeping their order; for
     * example, [a, b, c] with index 1 gives [a, c]. An index outside 0 to length-1 throws
     * IndexOutOfBoundsException.
     */
    private JSONArray removeJsonObjectAtJsonArrayIndex(JSONArray array, int index) throws JSONException {
        if (index < 0 || index > array.length() - 1) throw new IndexOutOfBoundsException();
        JSONArray output = new JSONArray();
        Object obj;
        for (int i = 0, len = array.length(); i < len; i++) {
            obj = array.get(i);
            if (i != index) {
                output.put(obj);
            }
        }
        return output;
    }

    /**
     * Sends one stored invoice in doInBackground and, on success, removes it from its file in
     * onPostExecute, which AsyncTask runs on the main thread. The three fields carry the entry,
     * the file name and the device id from one step to the other.
     */
    private class PushOfflineInvoiceTask extends AsyncTask<Object, Void, Boolean> {

        JSONObject offlineInvoice;
        String fileName;
        String androidId;

        @Override
        protected Boolean doInBackground(Object... arg) {

            // Arguments arrive as Object and are cast by position: invoice, three register ids,
            // service, stored entry, file name, operator VAT number and android id.
            Invoice invoice = (Invoice) arg[0];
            int legalEntityId = (Integer) arg[1];
            int businessPremiseId = (Integer) arg[2];
            int registerId = (Integer) arg[3];
            FiscalRegisterService service = (FiscalRegisterService) arg[4];
            offlineInvoice = (JSONObject) arg[5];
            fileName = (String) arg[6];
            String operatorVATNumber = (String) arg[7];
            androidId = (String) arg[8];
            return service.sendFROfflineInvoice(invoice, legalEntityId, businessPremiseId, registerId, operatorVATNumber);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Nothing happens on failure, so the entry stays in the file and is retried on a later
            // push. After a deletion, NetCabService.requestServerLastInvoices is called with the
            // android id.
            if (result) {
                logDebug("PushOfflineInvoiceTask -- onPostExecute \tofflineInvoice" + offlineInvoice.toString() + ",\tfileName " + fileName);
                deleteInvoiceFromFile(offlineInvoice, fileName);
                NetCabService.requestServerLastInvoices(androidId);
            }
        }
    }

    private void logError(String message, Exception e) {
        logger.error(message, e);
    }

    private void logDebug(String message) {
        logger.debug(message);
    }
}
