/*
 * Runs the end-of-trip billing dialog. It turns a fare, a distance and a tariff into priced
 * invoice items, checks optional customer details, and sends the invoice to the fiscal register
 * server, falling back to an offline invoice when the settings allow. onCreate binds views and
 * listeners, and onAttachedToWindow fills the spinners from the job and the taximeter trip record.
 * ReCalculateInvoiceItems builds the invoice that RefreshUI previews and onBtnConfirm sends.
 * Network work runs in AsyncTask subclasses, printing goes by Message to the service Messenger,
 * and the same dialog also shows daily statistics, reprints fiscal duplicates and resets the daily
 * count.
 */
package android.taxi.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.fiscal.FURS;
import android.taxi.fiscal.FiscalRegister;
import android.taxi.fiscal.FiscalRegisterService;
import android.taxi.fiscal.Invoice;
import android.taxi.fiscal.InvoiceItem;
import android.taxi.fiscal.InvoiceTaxItem;
import android.taxi.fiscal.OfflineFiscalHandler;
import android.taxi.fiscal.Product;
import android.taxi.fiscal.Tax;
import android.taxi.fiscal.TaxRate;
import android.taxi.fiscal.Zoi;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.model.Model;
import android.taxi.printing.PrintService;
import android.taxi.service.NetCabService;
import android.taxi.util.NetCabSettings;
import android.taxi.util.QRCodeGenerator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The dialog fills the whole window and switches between several overlay layouts by toggling their
 * visibility, without opening new dialogs: invoice, customer details, daily report, confirm popup,
 * ride info and duplicate search.
 */
public class InvoiceDialog extends TaxiDialog {

    private static final String TAG = "InvoiceDialog";
    /**
     * Tariff spinner entries. The text of positions 0 to 3 selects a product group. Position 4
     * ("Dogovor") produces the single agreed-price item and hides the distance field.
     */
    private String[] tariff = {"1", "2", "3", "4", "Dogovor"};
    /**
     * Document type spinner for the duplicate search. requestDuplicateWithId sends position + 1,
     * so these map to types 1, 2 and 3, the same documentType codes used when duplicates are
     * formatted.
     */
    private String[] docType = {"Racun", "Narocilnica", "Moneta"};
    private boolean isLastViewCustomerDetail = false;
    /**
     * Static, so the guard holds across every dialog instance in the process. It is read and
     * written only inside synchronized (InvoiceDialog.class) in SendInvoiceData.
     */
    private static boolean isRequestSent;

    public int connect = 1;

    public boolean manual = false;
    /**
     * Tariff number parsed from the taximeter trip record's trip type, or 0 when that text is not
     * a number.
     */
    private int detectedTariff;

    private Button btnCancel;
    private Button btnConfirm;
    private Button btnAddManual;

    private EditText etValue;
    private EditText etDistance;
    private EditText etTitle;
    private EditText etAddress;
    private EditText etPost;
    private EditText etVatNumber;
    private EditText etVoucher;

    private TextView tvTitle;
    private TextView tvCustomerDetail;
    private TextView tvPreviewItemsTag;
    private TextView tvPreviewCustomerTitle;
    private TextView tvPreviewCustomerAddress;
    private TextView tvPreviewCustomerPost;
    private TextView tvPreviewCustomerVATNumber;

    private Spinner spPaymentType;
    private Spinner spTariff;
    private Spinner spDocumentType;
    private Spinner spInvoiceYear;

    private ScrollView llDisplay;
    private RelativeLayout rlCustomerDetailPreview;
    private RelativeLayout rlCustomerDetail;

    private Context ctx;

    /**
     * Job at position 0 of the model, looked up again in onCreate and ShowCustomerDetails. It
     * supplies the ride info and the voucher price.
     */
    private Target target;
    /**
     * Invoice being previewed and sent. It is null until passed in or built by
     * ReCalculateInvoiceItems, which replaces it only after a successful calculation.
     */
    private Invoice gInvoice;
    /**
     * Job handed in by the caller. Only its payment type, default tax rate and tariff are read, in
     * onAttachedToWindow.
     */
    private Target gTarget;
    private Messenger mService;
    private Messenger mServiceResponse;
    /**
     * Record which layouts were visible when the confirm popup opened, so hideConfirmPopup
     * restores exactly those.
     */
    private boolean invoiceVisible = false;
    private boolean reportVisible = false;


    private ProgressBar progressBar1;
    private RelativeLayout invoice_layout;
    private RelativeLayout confirmDialog;
    private RelativeLayout showDailyReportLayout;
    private RelativeLayout showCustomerDetailLayout;
    private ScrollView voucher_layout_main;

    private RelativeLayout allFiscalDuplicatesLayout;
    private LinearLayout llCloseAllDuplicates;
    private LinearLayout llConfirmDuplicate;

    private RelativeLayout rideInfoLayout;

    private ImageButton ivDailyStatistics;
    private ImageButton ivDailyStatisticsTaximeter;
    private ImageButton ivShowRideDetails;
    private ImageButton ivShowAllFiscalDuplicates;

    private Button showDailyReportEnd;
    private Button showDailyReportConfirm;
    private Button showDailyReportCancel;
    private Button btnConfirmDialog;
    private Button btnCancelDialog;
    private Button llTestPrint;
    private Button llCloseRideInfo;


    /**
     * Stores the caller's invoice, job and Messengers. mService receives print and finish
     * requests, and mServiceResponse is set as replyTo on each of them. manual is copied into each
     * built invoice's manualInsert and decides whether closing sets the meter to ForHireManual.
     */
    public InvoiceDialog(Context context, int theme, boolean cancelable, Invoice invoice, Target target, Messenger mService, Messenger mServiceResponse, boolean manual) {
        super(context, theme, R.layout.dialog_invoice, cancelable, TaxiDialogType.Invoice);
        this.ctx = context;
        this.gInvoice = invoice;
        this.gTarget = target;
        this.mService = mService;
        this.mServiceResponse = mServiceResponse;
        this.manual = manual;
        // Copying the current attributes before changing width and height keeps the theme's other
        // window settings while making the dialog full screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(this.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(lp);
        // item type 4 is an agreed (fixed) price
        if (invoice != null && invoice.items.get(0).invoiceItemType == 4)
            isFixedPrice = true;
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Spinner adapters are set here, after onCreate has bound the views, so the selections
        // chosen below land on spinners that already have their entries.
        ArrayAdapter<String> adapterTariff = new ArrayAdapter<>(ctx, R.layout.netcab_spinner_item_small, R.id.tvSpinnerItemTitle, tariff);
        spTariff.setAdapter(adapterTariff);
        String[] payments = ctx.getResources().getStringArray(R.array.invoice_payment_type_array);
        // Position 4 of the payment list is payment type 5. It stays disabled in the dropdown
        // unless the job's own payment type is 5, so voucher mode cannot be picked by hand for
        // other jobs.
        ArrayAdapter<String> adapterPayment = new ArrayAdapter<String>(ctx, R.layout.netcab_spinner_item_small, R.id.tvSpinnerItemTitle, payments) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 4 && paymentTypeForAdapterDisabling != 5) {
                    return false;
                } else return true;
            }
        };
        spPaymentType.setAdapter(adapterPayment);

        ArrayAdapter<String> adapterDocType = new ArrayAdapter<>(ctx, R.layout.netcab_spinner_item_small, R.id.tvSpinnerItemTitle, docType);
        spDocumentType.setAdapter(adapterDocType);

        // The year list for the duplicate search starts on 1 January 2015 and adds one entry per
        // pass while that date is still before now. In a run during year Y the last entry is
        // therefore Y.
        String date = "2015";
        String currentDateString = "2015";
        List<String> years = new ArrayList<>();
        SimpleDateFormat formatterDate = new SimpleDateFormat("yyyy", Locale.UK);
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        try {
            startDate.setTime(formatterDate.parse(date));
            Date currentDate = endDate.getTime();
            currentDateString = formatterDate.format(currentDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        while (startDate.before(endDate)) {
            years.add(formatterDate.format(startDate.getTime()));
            startDate.add(Calendar.YEAR, 1);
        }

        ArrayAdapter<String> adapterYears = new ArrayAdapter<>(ctx, R.layout.netcab_spinner_item_small, R.id.tvSpinnerItemTitle, years);
        spInvoiceYear.setAdapter(adapterYears);

        // Selects the current year. currentDateString stays "2015" if parsing failed, which still
        // matches the first entry.
        spInvoiceYear.setSelection(adapterYears.getPosition(currentDateString));

        // Payment type is 1-based. It defaults to 2 when there is no job or the job reports 0 or
        // less.
        int paymentType = 2;

        if (gTarget != null) {
            if(gTarget.getTypeOfPaymentNumber() > 0)
                paymentType = gTarget.getTypeOfPaymentNumber();
            else
                paymentType = 2;
            // A type above 5 has no spinner entry. When the job carries a default tax rate, such a
            // type is mapped to type 1.
            if(paymentType > 5 && gTarget.getDefaultTaxRate() != null)
            {
                paymentType = 1;
            }
            // Remembered so the payment adapter's isEnabled can decide whether the voucher entry
            // is selectable.
            paymentTypeForAdapterDisabling = paymentType;
            idTariff = gTarget.getIdTariff();
        }
        if (paymentType > 0) {
            // Spinner positions are type - 1. A type beyond the list, such as 7 without a default
            // tax rate, falls back to position 0.
            spPaymentType.setSelection(paymentType - 1 >= spPaymentType.getCount() ? 0 : paymentType - 1);
            // Types 1 and 5 lock the payment spinner. onBtnConfirm later reads the type from its
            // position, so a locked spinner keeps the job's type.
            if(paymentType == 1 || paymentType == 5)
            {
                spPaymentType.setEnabled(false);
                spPaymentType.setClickable(false);
            }
            if (paymentType == 5)
                voucherSelected();
        }

        // The shared taximeter trip record, when present, takes the chosen payment type as text
        // and supplies the tariff the meter used.
        if (NetCabService.currentTaximeterTripRecord != null) {
            NetCabService.currentTaximeterTripRecord.setPaymentMethod(String.valueOf(paymentType));

            if (NetCabService.currentTaximeterTripRecord.getTripType() != null && NetCabService.currentTaximeterTripRecord.getTripType().length() > 0) {
                try {
                    detectedTariff = Integer.valueOf(NetCabService.currentTaximeterTripRecord.getTripType());
                    // Clearing recalculate makes the tariff listener skip this selection and leave
                    // a passed-in invoice as it is. Trip type "2", for example, selects position
                    // 1.
                    recalculate = false;
                    spTariff.setSelection(detectedTariff - 1);
                } catch (NumberFormatException ignored) {
                    detectedTariff = 0;
                }

            }

        }

        // The later setSelection call wins. Fixed-price invoices force position 4. Otherwise the
        // job's tariff replaces the meter's, and recalculate is set so the listener rebuilds the
        // items for that tariff.
        if (isFixedPrice)
            spTariff.setSelection(4);
        else if (idTariff != 0) {
            spTariff.setSelection(idTariff - 1);
            recalculate = true;
        }


        // With an invoice already present, payment types other than 5 go straight to the preview.
        // Type 5 keeps the manual input visible and clears invoiceOK, so the first confirm
        // recomputes the invoice instead of sending it.
        RelativeLayout rlManualInsertLayout = (RelativeLayout) findViewById(R.id.rlManualInsert);
        LinearLayout llManualConfirm = (LinearLayout) findViewById(R.id.llManualConfirm);
        if (gInvoice!= null) {
            if (paymentType != 5) {
                rlManualInsertLayout.setVisibility(View.GONE);
                llManualConfirm.setVisibility(View.GONE);
                RefreshUI();
            } else {
                rlManualInsertLayout.setVisibility(View.VISIBLE);
                invoiceOK = false;
            }
        } else {
            rlManualInsertLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches the input area to voucher entry. The value field becomes read-only because
     * addVoucher and removeVoucher write it from the voucher count, distance is set to 0, and the
     * counter restarts at 0.
     */
    private void voucherSelected() {
        etValue.setFocusable(false);
        etDistance.setText("0");
        voucher_layout_main.setVisibility(View.VISIBLE);
        voucher_layout = (LinearLayout) findViewById(R.id.voucher_layout);
        vouchers = 0;
        etVoucher = (EditText) findViewById(R.id.voucher);
        etVoucher.requestFocus();
        ImageButton addSpace = (ImageButton) findViewById(R.id.add_voucher);
        addSpace.setOnClickListener(v -> addVoucher());
    }

    private View childLayout;

    LayoutInflater inflater;

    /**
     * Adds the typed code as a new row at the top of the voucher list and sets the value field to
     * voucher price times count; an empty code only shows the error text. Each new row is inflated
     * with the layout's fixed ids, so they are renamed at once to keep the next findViewById from
     * matching an older row.
     */
    private void addVoucher() {

        TextView tvErrorMessage = (TextView) findViewById(R.id.tvErrorMessage);
        tvErrorMessage.setVisibility(View.GONE);

        if (etVoucher.getText().toString().compareTo("") == 0) {
            tvErrorMessage.setVisibility(View.VISIBLE);
            return;
        }

        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        childLayout = (View) inflater.inflate(R.layout.voucher_item, null);

        // Index 0 puts the newest voucher first, so voucher n sits at index vouchers - n.
        // removeVoucher relies on this layout.
        voucher_layout.addView(childLayout, 0);

        vouchers++;

        // voucher text views get ids 101..n, remove buttons 301..n
        TextView old_textv = (TextView) findViewById(R.id.voucherText);
        // findViewById returns the freshly inflated text view because every earlier one was
        // already renamed. For the third voucher it becomes id 103.
        old_textv.setId(vouchers + 100);
        old_textv.setText(etVoucher.getText().toString());
        etVoucher.setText("");

        // Without a job the price falls back to the literal 4.6.
        float voucherPriceOrDefaultIfTargetIsNull = (target != null ? target.getVoucherPrice() : 4.6f);

        // When the job's voucher price is NaN the value field is made editable again. Math.round
        // of the NaN product below returns 0, so the text written is 0.0.
        if (target != null && Float.isNaN(target.getVoucherPrice()))
            etValue.setFocusable(true);

        // Rounds to cents. With a price of 2.5 and 3 vouchers, 7.5 × 100 rounds to 750 and the
        // field shows 7.5.
        etValue.setText(String.valueOf(Math.round(voucherPriceOrDefaultIfTargetIsNull * vouchers * 100) / 100f));

        // The remove button follows the same renaming scheme: its id becomes 300 + n, and the
        // click handler passes that id so removeVoucher can find the row.
        remove_voucher = (ImageButton) findViewById(R.id.remove_voucher);
        remove_voucher.setId(vouchers + 300);
        remove_voucher.setOnClickListener(view -> removeVoucher(view.getId()));
    }

    private ImageButton remove_voucher;
    private LinearLayout voucher_layout;

    /**
     * Number of voucher rows, which equals the highest id in use minus 100 for texts and minus 300
     * for remove buttons.
     */
    private int vouchers = 0;
    /**
     * False means the next confirm must recompute the invoice before anything is sent.
     */
    private boolean invoiceOK = true;
    /**
     * Read by the tariff listener. When false, that listener skips one recalculation and then sets
     * the flag back to true.
     */
    private boolean recalculate = false;
    /**
     * Set by SendInvoiceData once an invoice has gone out online or offline. It keeps the spinners
     * locked afterwards.
     */
    private boolean hasAlreadyBeenPrinted = false;
    /**
     * Set when a duplicate is reprinted from the report or the search. hideReport then decides
     * whether to unlock the spinners.
     */
    private boolean isDuplicatePrint = false;
    /**
     * Set in the constructor for an invoice whose first item is the agreed-price type. It forces
     * the "Dogovor" tariff.
     */
    private boolean isFixedPrice = false;
    /**
     * Removes voucher row number id - 300, then shifts the ids of every later voucher down by one
     * so ids stay 101..vouchers and 301..vouchers without gaps. onBtnConfirm needs this when it
     * reads the codes back. Example: with 3 vouchers, removing button 302 removes the view at
     * index 3 - 2 = 1, then renames 103 and 303 to 102 and 302.
     */
    private void removeVoucher(int id) {
        voucher_layout.removeViewAt(vouchers - id + 300);

        TextView old_textv;
        // Only rows numbered above the removed one move. The removed row's ids left with its view,
        // so its number is free for the row after it.
        for (int i = 1; i <= vouchers; i++) {
            if (i > id - 300) {
                old_textv = (TextView) findViewById(i + 100);
                old_textv.setId(i - 1 + 100);
                remove_voucher = (ImageButton) findViewById(i + 300);
                remove_voucher.setId(i - 1 + 300);
            }
        }
        // The count drops after renumbering because the loop above still needs the old upper
        // bound.
        vouchers--;
        float voucherPrice = (target != null ? target.getVoucherPrice() : 4.6f);
        etValue.setText(String.valueOf(Math.round(voucherPrice * vouchers * 100) / 100f));
    }

    /**
     * Counts getView calls on the preview adapter across every refresh. The first three calls show
     * the register's default rate, and later calls read a stored item rate.
     */
    private int firstLoadCount = 0;
    /**
     * Payment type from the job, read by the payment adapter's isEnabled. Only 5 unlocks the
     * voucher entry.
     */
    private int paymentTypeForAdapterDisabling = 0;
    /**
     * Tariff number from the job, 1-based. 0 means none and leaves the tariff spinner alone.
     */
    private int idTariff = 0;


    /**
     * Binds every view and listener and hides all overlay layouts. Spinner contents and initial
     * selections come later, in onAttachedToWindow. The statistics, report, duplicate and echo
     * buttons each start an AsyncTask on the thread pool, and most show the loading state first so
     * the task can hide it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLog("onCreate");
        spPaymentType = (Spinner) findViewById(R.id.spPaymentType);
        spTariff = (Spinner) findViewById(R.id.spTariff);
        etDistance = (EditText) findViewById(R.id.etDistance);
        etValue = (EditText) findViewById(R.id.etValue);
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        invoice_layout = (RelativeLayout) findViewById(R.id.invoice_layout);
        tvPreviewItemsTag = (TextView) findViewById(R.id.tvPreviewItemsTag);
        progressBar1.setVisibility(View.GONE);
        tvPreviewItemsTag.setVisibility(View.GONE);
        llDisplay = (ScrollView) findViewById(R.id.llDisplay);
        llDisplay.setVisibility(View.INVISIBLE);
        voucher_layout_main = (ScrollView) findViewById(R.id.voucher_layout_main);
        voucher_layout_main.setVisibility(View.GONE);
        rlCustomerDetailPreview = (RelativeLayout) findViewById(R.id.rlCustomerDetailPreview);
        rlCustomerDetailPreview.setVisibility(View.INVISIBLE);
        rlCustomerDetail = (RelativeLayout) findViewById(R.id.rlCustomerDetail);
        llCloseRideInfo = (Button) findViewById(R.id.btnClose);

        llCloseAllDuplicates = (LinearLayout) findViewById(R.id.llCloseAllDuplicates);
        llCloseAllDuplicates.setOnClickListener(v -> {
            hideAllFiscalDuplicatesPrint();
        });
        llConfirmDuplicate = (LinearLayout) findViewById(R.id.llConfirmDuplicate);
        llConfirmDuplicate.setOnClickListener(v -> {
            requestDuplicateWithId();
        });

        rideInfoLayout = (RelativeLayout) findViewById(R.id.rideInfoLayout);
        rideInfoLayout.setVisibility(View.GONE);
        allFiscalDuplicatesLayout = (RelativeLayout) findViewById(R.id.allFiscalDuplicatesLayout);
        allFiscalDuplicatesLayout.setVisibility(View.GONE);


        ivDailyStatistics = (ImageButton) findViewById(R.id.ivDailyStatistics);
        ivShowRideDetails = (ImageButton) findViewById(R.id.ivShowRideDetails);
        ivDailyStatisticsTaximeter = (ImageButton) findViewById(R.id.ivDailyStatisticsTaximeter);
        ivDailyStatisticsTaximeter.setVisibility(View.GONE);
        ivShowAllFiscalDuplicates = (ImageButton) findViewById(R.id.ivShowAllFiscalDuplicates);



        // The all-duplicates search appears only when the setting allows it and the dialog was
        // opened with a password. onBtnCancel clears that password flag again.
        if (NetCabSettings.getEnableAllFiscalDuplicatesPrinting() == false || Model.invoiceDialogOpenedWithPassword == false)
            ivShowAllFiscalDuplicates.setVisibility(View.GONE);
        else {
            ivShowAllFiscalDuplicates.setVisibility(View.VISIBLE);
            ivShowAllFiscalDuplicates.setOnClickListener(v -> showAllFiscalDuplicatesPrint());
        }

        confirmDialog = (RelativeLayout) findViewById(R.id.confirmDialog);
        confirmDialog.setVisibility(View.GONE);
        showDailyReportLayout = (RelativeLayout) findViewById(R.id.showDailyReportLayout);
        showDailyReportLayout.setVisibility(View.GONE);
        showCustomerDetailLayout = (RelativeLayout) findViewById(R.id.showCustomerDetailLayout);
        showCustomerDetailLayout.setVisibility(View.GONE);

        spDocumentType = (Spinner) findViewById(R.id.spDocumentType);
        spInvoiceYear = (Spinner) findViewById(R.id.spInvoiceYear);
        hasAlreadyBeenPrinted = false;
        isDuplicatePrint = false;


        // Ride info is filled only for jobs not picked up by hand, and idTariff is taken only from
        // such a job. Otherwise the ride-details button is hidden.
        target = Model.getMyJobsAtPosition(0);
        if (target != null && target.getManualPickup() == false) {
            fillRideInfoData();
            idTariff = target.getIdTariff();
        } else {
            ivShowRideDetails.setVisibility(View.GONE);
            if (target == null)
                addLog("target == null");
            else if (target.getManualPickup())
                addLog("ManualPickup");
        }

        btnAddManual = (Button) findViewById(R.id.btnManualConfirm);
        btnAddManual.setOnClickListener(v -> {
            addLog("UserInteraction: btnAddManual clicked, triggered ReCalculateInvoiceItems()");
            ReCalculateInvoiceItems();
        });
        btnAddManual.setVisibility(View.GONE);


        btnConfirm = (Button) findViewById(R.id.btnInvoiceConfirm);
        btnConfirm.setOnClickListener(v -> onBtnConfirm());

        btnCancel = (Button) findViewById(R.id.btnInvoiceCancel);
        btnCancel.setOnClickListener(v -> onBtnCancel());
        // The cancel button can be disabled in the settings
        if (NetCabSettings.getEnableCancelInvoiceButton() == false) {
            // INVISIBLE keeps the button's space, so the confirm container is re-anchored to the
            // right edge explicitly. ALIGN_PARENT_END exists from API 17 on.
            btnCancel.setVisibility(View.INVISIBLE);
            btnCancel.setClickable(false);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.llInvoiceConfirm).getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
            findViewById(R.id.llInvoiceConfirm).setLayoutParams(params); //causes layout update
        }
        showDailyReportEnd = (Button) findViewById(R.id.btnShowDailyReportEnd);
        showDailyReportEnd.setOnClickListener(v -> {
            addLog("UserInteraction: showDailyReportEnd clicked");
            showConfirmPopup();
        });
        showDailyReportConfirm = (Button) findViewById(R.id.btnShowDailyReportConfirm);
        showDailyReportConfirm.setOnClickListener(v -> {
            addLog("UserInteraction: showDailyReportConfirm clicked");
            showLoading();
            addLog("SendDailyReport FURS");
            FURS furs = new FURS(ctx);
            // PrintDailyStatistics sends the day's invoices to the print service and hides the
            // loading state when done.
            new PrintDailyStatistics().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, furs, ctx, Model.getFiscalRegister());
        });
        showDailyReportCancel = (Button) findViewById(R.id.btnShowDailyReportCancel);
        showDailyReportCancel.setOnClickListener(v -> {
            addLog("UserInteraction: showDailyReportCancel clicked");
            hideReport();
        });

        btnConfirmDialog = (Button) findViewById(R.id.btnConfirmDialogConfirm);
        btnConfirmDialog.setOnClickListener(v -> {
            addLog("UserInteraction: btnConfirmDialog clicked");
            hideConfirmPopup();
            addLog("SendDailyReport FURS");
            showLoading();
            FURS furs = new FURS(ctx);
            // ResetDailyStatistcs asks the fiscal register to reset the daily statistics, then
            // closes the report.
            new ResetDailyStatistcs().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, furs, ctx, Model.getFiscalRegister());
        });
        btnCancelDialog = (Button) findViewById(R.id.btnConfirmDialogCancel);
        btnCancelDialog.setOnClickListener(v -> {
            addLog("UserInteraction: btnCancelDialog clicked");
            hideConfirmPopup();
        });

        ivDailyStatistics.setOnClickListener(v -> {
            addLog("UserInteraction: ivDailyStatistics clicked");
            addLog("DailyStatistics FURS request");
            showLoading();
            FURS furs = new FURS(ctx);
            // Without a fiscal register no request is sent, and the loading state is undone at
            // once.
            if (Model.getFiscalRegister() != null)
                new ShowDailyStatistics().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, furs, ctx, Model.getFiscalRegister());
            else
                hideLoading();
        });

        ivShowRideDetails.setOnClickListener(v -> {
            showRideInfo();
        });

        ivDailyStatisticsTaximeter.setOnClickListener(v -> {
            addLog("UserInteraction: ivDailyStatisticsTaximeter clicked");
            // Taximeter statistics are requested from the service as a plain message. Any answer
            // arrives through mServiceResponse, not in this dialog.
            Message msg2 = Message.obtain(null, NetCabService.MSG_DAILY_STATISTICS_TAXIMETER_REQUEST);
            msg2.replyTo = mServiceResponse;
            try {
                mService.send(msg2);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        });

        spPaymentType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spPaymentType, View item,
                                       int pos, long id) {
                addLog("UserInteraction: spPaymentType itemSelected");
                if (pos >= 0) {
                    // Spinner position 0 is payment type 1. pos + 1 is therefore the type written
                    // to the trip record and compared with 5 for vouchers.
                    pos = pos + 1;
                    if (NetCabService.currentTaximeterTripRecord != null) {
                        NetCabService.currentTaximeterTripRecord.setPaymentMethod(String.valueOf(pos));
                    }
                    // Leaving voucher mode makes the value field editable again and hides the
                    // voucher panel, but keeps the voucher counter and rows.
                    if (pos == 5) {
                        voucherSelected();
                    } else {
                        etValue.setFocusable(true);
                        voucher_layout_main.setVisibility(View.GONE);
                    }
                    addLog("PaymentType " + pos);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg) {
                addLog("PaymentType cancel");
            }
        });

        spTariff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spTariff, View item,
                                       int pos, long id) {
                RelativeLayout.LayoutParams params;
                addLog("UserInteraction: spTariff itemSelected");
                TextView etDistanceTag = (TextView) findViewById(R.id.etDistanceTag);
                // Position 4 ("Dogovor") has no distance. The voucher panel is anchored to the
                // right of the value field instead of the hidden distance field.
                if (pos > 3) {
                    etDistance.setVisibility(View.GONE);
                    etDistanceTag.setVisibility(View.GONE);
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.RIGHT_OF, R.id.etValue);
                    voucher_layout_main.setLayoutParams(params);
                } else {
                    etDistance.setVisibility(View.VISIBLE);
                    etDistanceTag.setVisibility(View.VISIBLE);
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.RIGHT_OF, R.id.etDistance);
                    voucher_layout_main.setLayoutParams(params);

                }
                // The first callback after recalculate is cleared is skipped, and every later one
                // rebuilds the invoice for the new tariff. This is why onAttachedToWindow clears
                // or sets the flag before calling setSelection.
                if (recalculate)
                    ReCalculateInvoiceItems();
                recalculate = true;
                addLog("Tariff " + pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg) {
                addLog("Tariff cancel");
            }
        });

        // Early selection from the job's tariff. The adapter is set only in onAttachedToWindow,
        // which selects again.
        if (idTariff != 0)
            spTariff.setSelection(idTariff - 1);

        tvCustomerDetail = (TextView) findViewById(R.id.tvCustomerDetail);
        tvCustomerDetail.setOnClickListener(v -> {
            addLog("UserInteraction: tvCustomerDetail clicked");
            // ShowCustomerDetails does no background work. It only switches to the customer layout
            // on the UI thread.
            new ShowCustomerDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ctx, Model.getFiscalRegister());
        });
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setOnClickListener(v -> {
            addLog("UserInteraction: tvTitle clicked");
            hideCustomer();
        });

        llCloseRideInfo.setOnClickListener(view -> {
            addLog("UserInteraction: llCloseRideInfo clicked");
            hideRideInfo();
        });

        etTitle = (EditText) findViewById(R.id.etTitle);
        etAddress = (EditText) findViewById(R.id.etAddress);
        etPost = (EditText) findViewById(R.id.etPost);
        etVatNumber = (EditText) findViewById(R.id.etVatNumber);

        tvPreviewCustomerTitle = (TextView) findViewById(R.id.tvPreviewCustomerTitle);
        tvPreviewCustomerAddress = (TextView) findViewById(R.id.tvPreviewCustomerAddress);
        tvPreviewCustomerPost = (TextView) findViewById(R.id.tvPreviewCustomerPost);
        tvPreviewCustomerVATNumber = (TextView) findViewById(R.id.tvPreviewCustomerVATNumber);



        // A tap sends a test print request. A long press instead sends an echo through FURS and
        // shows the reply in a toast.
        llTestPrint = (Button) findViewById(R.id.btnTestPrint);
        llTestPrint.setOnClickListener(view -> {
            addLog("llTestPrint clicked");
            new TestPrint().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
        llTestPrint.setOnLongClickListener(view -> {
            addLog("llTestPrint on long press");
            new SendEcho().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        });
    }
    /**
     * Every dialog event goes to the taximeter interface log with a common prefix.
     */
    private void addLog(String message) {
        TaxiMeterInterface.log("InvoiceDialog; " + message);
    }
    /**
     * Blocks the main buttons and dims the layouts while a task runs, and hideLoading undoes each
     * change. Both act on whichever views btnConfirm, btnCancel, ivDailyStatistics and tvTitle
     * point to at that moment, and ShowCustomerDetails repoints those fields.
     */
    private void showLoading() {
        addLog("showLoading()");
        progressBar1.setVisibility(View.VISIBLE);
        btnConfirm.setClickable(false);
        btnCancel.setClickable(false);
        ivDailyStatistics.setClickable(false);
        ivDailyStatisticsTaximeter.setClickable(false);
        btnAddManual.setClickable(false);
        invoice_layout.setAlpha(0.4f);
        confirmDialog.setAlpha(0.4f);
        showDailyReportLayout.setAlpha(0.4f);
        tvCustomerDetail.setEnabled(false);
        tvTitle.setEnabled(false);
    }
    private void hideLoading() {
        addLog("hideLoading()");
        progressBar1.setVisibility(View.GONE);
        btnConfirm.setClickable(true);
        btnCancel.setClickable(true);
        ivDailyStatistics.setClickable(true);
        ivDailyStatisticsTaximeter.setClickable(true);
        btnAddManual.setClickable(true);
        invoice_layout.setAlpha(1);
        confirmDialog.setAlpha(1);
        showDailyReportLayout.setAlpha(1);
        tvCustomerDetail.setEnabled(true);
        tvTitle.setEnabled(true);
    }
    private void showRideInfo() {
        addLog("showRideInfo clicked");
        rideInfoLayout.setVisibility(View.VISIBLE);
    }
    private void hideRideInfo() {
        addLog("hideRideInfo clicked");
        rideInfoLayout.setVisibility(View.GONE);
    }

    private void showAllFiscalDuplicatesPrint() {
        addLog("showAllFiscalDuplicatesPrint clicked");
        allFiscalDuplicatesLayout.setVisibility(View.VISIBLE);
    }

    private void hideAllFiscalDuplicatesPrint() {
        addLog("hideAllFiscalDuplicatesPrint clicked");
        allFiscalDuplicatesLayout.setVisibility(View.GONE);
    }

    /**
     * Reads the document number, type and year from the duplicate search and hands them to
     * ShowSelectedFiscalDuplicate. The number is only trimmed, so an empty number is still sent.
     */
    private void requestDuplicateWithId () {

        EditText etDocId = (EditText) findViewById(R.id.etInvoiceId);

        String docId = etDocId.getText().toString().trim();

        // Spinner position 0 is document type 1.
        int invoiceType = spDocumentType.getSelectedItemPosition()+1;

        // 2016 is used only when no year is selected. A year that fails to parse falls back to the
        // current year.
        int invoiceYear = 2016;
        if (spInvoiceYear.getSelectedItem() != null)
            try {
                invoiceYear = Integer.parseInt(spInvoiceYear.getSelectedItem().toString());
            } catch (Exception e) {
                e.printStackTrace();

                DateFormat formatterYear = new SimpleDateFormat("yyyy", Locale.UK);
                Date currentDate = Calendar.getInstance().getTime();
                invoiceYear = Integer.parseInt(formatterYear.format(currentDate));
            }



        new ShowSelectedFiscalDuplicate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, docId, ctx, invoiceType, invoiceYear);
    }

    /**
     * Hides the invoice and report layouts behind the confirm popup, after recording which of them
     * were visible.
     */
    private void showConfirmPopup() {
        addLog("showConfirmPopup()");
        confirmDialog.setVisibility(View.VISIBLE);
        invoiceVisible = invoice_layout.getVisibility() != View.GONE ? true : false;
        reportVisible = showDailyReportLayout.getVisibility() != View.GONE ? true : false;
        invoice_layout.setVisibility(View.GONE);
        showDailyReportLayout.setVisibility(View.GONE);
    }

    private void hideConfirmPopup() {
        addLog("hideConfirmPopup()");
        confirmDialog.setVisibility(View.GONE);
        if (invoiceVisible)
            invoice_layout.setVisibility(View.VISIBLE);
        if (reportVisible)
            showDailyReportLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The report replaces whichever of the invoice or customer layout was shown last. hideReport
     * uses isLastViewCustomerDetail to bring that one back.
     */
    private void showReport() {
        addLog("showReport()");
        invoice_layout.setVisibility(View.GONE);
        if (isLastViewCustomerDetail)
            showCustomerDetailLayout.setVisibility(View.GONE);
        showDailyReportLayout.setVisibility(View.VISIBLE);
    }

    private void hideReport() {
        addLog("hideReport()");
        if (!isLastViewCustomerDetail)
            invoice_layout.setVisibility(View.VISIBLE);
        else
            showCustomerDetailLayout.setVisibility(View.VISIBLE);
        showDailyReportLayout.setVisibility(View.GONE);
        // After a duplicate print from the report, the spinners are unlocked again if the current
        // invoice has not yet been sent.
        if (isDuplicatePrint && !hasAlreadyBeenPrinted) {
            spTariff.setEnabled(true);
            spPaymentType.setEnabled(true);
        }
    }

    /**
     * isLastViewCustomerDetail is set here and cleared in hideCustomer. It tells showReport and
     * hideReport which layout to hide and restore.
     */
    private void showCustomer() {
        addLog("showCustomer()");
        invoice_layout.setVisibility(View.GONE);
        showCustomerDetailLayout.setVisibility(View.VISIBLE);
        isLastViewCustomerDetail = true;
    }

    private void hideCustomer() {
        addLog("hideCustomer()");
        invoice_layout.setVisibility(View.VISIBLE);
        showCustomerDetailLayout.setVisibility(View.GONE);
        isLastViewCustomerDetail = false;
    }



    /**
     * Builds a new invoice from the value field, the distance field and the tariff spinner, then
     * checks the customer fields before previewing it. Any exception, such as a bad number, a
     * missing product or a negative waiting amount, lands in the catch, which shows the error and
     * the input area and clears invoiceOK. gInvoice is replaced only after every check on the
     * numbers passes.
     */
    private void ReCalculateInvoiceItems() {
        try {
            TextView tvErrorMessage = (TextView) findViewById(R.id.tvErrorMessage);
            tvErrorMessage.setVisibility(View.GONE);
            TextView etCustomerDetailError = (TextView) findViewById(R.id.etCustomerDetailError);
            etCustomerDetailError.setVisibility(View.GONE);

            llDisplay.setVisibility(View.VISIBLE);
            rlCustomerDetail.setVisibility(View.GONE);
            rlCustomerDetailPreview.setVisibility(View.VISIBLE);
            BigDecimal amount = new BigDecimal("0");
            // Comma decimals are accepted, so "12,50" parses as 12.50. An empty field throws
            // NumberFormatException.
            BigDecimal total = new BigDecimal(etValue.getText().toString().replace(",", "."));

            // A negative total is rejected by jumping to the catch.
            if (amount.compareTo(total) > 0) {
                throw new Exception();
            }
            // Only the numbered tariffs (positions 0 to 3) read a distance. "Dogovor" uses 0 km.
            if (spTariff.getSelectedItemPosition() < 4)
                amount = new BigDecimal(etDistance.getText().toString().replace(",", "."));
            else
                amount = new BigDecimal("0");

            Product p0, p1, p2;
            FiscalRegister fr = Model.getFiscalRegister();
            // Products come in groups of three per tariff: a fixed item, a per-km item and a
            // per-minute item. Tariff 1 uses indices 0-2, tariff 2 uses 3-5, tariff 3 uses 6-8 and
            // tariff 4 uses 9-11.
            p0 = (Product) Model.getProductList().get(0);// Dnevna cena
            p1 = (Product) Model.getProductList().get(1);// Gibalna cena
            p2 = (Product) Model.getProductList().get(2);// Cakalna cena
            // Tariffs 3 and 4 fall back to the tariff 1 products when the list is too short for
            // their group. Tariff 2 has no such check and needs at least six products.
            if (String.valueOf(spTariff.getSelectedItem()).equals("2")) {
                p0 = (Product) Model.getProductList().get(3);// Dnevna cena
                p1 = (Product) Model.getProductList().get(4);// Gibalna cena
                p2 = (Product) Model.getProductList().get(5);// Cakalna cena
            } else if (String.valueOf(spTariff.getSelectedItem()).equals("3") && Model.getProductList().size() > 6) {
                p0 = (Product) Model.getProductList().get(6);// Dnevna cena
                p1 = (Product) Model.getProductList().get(7);// Gibalna cena
                p2 = (Product) Model.getProductList().get(8);// Cakalna cena
            } else if (String.valueOf(spTariff.getSelectedItem()).equals("4") && Model.getProductList().size() > 9) {
                p0 = (Product) Model.getProductList().get(9);// Dnevna cena
                p1 = (Product) Model.getProductList().get(10);// Gibalna cena
                p2 = (Product) Model.getProductList().get(11);// Cakalna cena
            } else if (String.valueOf(spTariff.getSelectedItem()).equals("Dogovor")) {
                p0 = p1 = p2 = null;
            }
            Invoice invoice = new Invoice();
            // Tax rate for new items is the register's default, replaced by the first job's
            // default tax rate when it has one.
            BigDecimal invTaxRate = fr.LegalEntityTaxableEntityTaxRate;
            if (Model.getMyJobsCount() > 0 && Model.getMyJobsAtPosition(0) != null && Model.getMyJobsAtPosition(0).getDefaultTaxRate() != null) {
                invTaxRate = Model.getMyJobsAtPosition(0).getDefaultTaxRate();
            }

            BigDecimal cal_Price1;
            BigDecimal cal_Price2;
            BigDecimal cal_Price3;
            // The distance item is per-km price × km. What the total leaves after that and the
            // fixed item becomes the third item's value, and its amount is that value divided by
            // the third price, times 60. Example: total 20, 5 km at 1.20, fixed 3.00, third price
            // 30 gives a distance value of 6, a remainder of 20 - 6 - 3 = 11, and an amount of 11
            // / 30 = 0.366667 × 60 = 22.00002.
            if (p0 != null && p1 != null && p2 != null) {
                cal_Price1 = p1.price.multiply(amount);
                cal_Price3 = total.subtract(cal_Price1).subtract(p0.price);
                // Six decimals with HALF_UP keep the division from throwing on a non-terminating
                // result. A third price of 0 still throws and ends in the catch.
                cal_Price2 = cal_Price3.divide(p2.price, 6, RoundingMode.HALF_UP);
                cal_Price2 = cal_Price2.multiply(new BigDecimal("60"));
                invoice.manualInsert = true;
                // When an invoice already exists, each new item takes the tax rate of the old item
                // at the same position, or the default rate where the old invoice has no such item.
                // A rate changed in the preview therefore survives a tariff change.
                if (gInvoice == null) {
                    invoice.items.add(new InvoiceItem(1, p0.productTitle, new BigDecimal(1), " ", p0.price, " ", p0.price, invTaxRate));
                    invoice.items.add(new InvoiceItem(2, p1.productTitle, amount, " ", p1.price, "EUR/km", cal_Price1, invTaxRate));
                    invoice.items.add(new InvoiceItem(3, p2.productTitle, cal_Price2, " ", p2.price, "EUR/min", cal_Price3, invTaxRate));
                } else {
                    invoice.items.add(new InvoiceItem(1, p0.productTitle, new BigDecimal(1), " ", p0.price, " ", p0.price, gInvoice.items.get(0).taxRate));
                    invoice.items.add(new InvoiceItem(2, p1.productTitle, amount, " ", p1.price, "EUR/km", cal_Price1, gInvoice.items.size() > 1 ? gInvoice.items.get(1).taxRate : invTaxRate));
                    invoice.items.add(new InvoiceItem(3, p2.productTitle, cal_Price2, " ", p2.price, "EUR/min", cal_Price3, gInvoice.items.size() > 2 ? gInvoice.items.get(2).taxRate : invTaxRate));
                }
            } else {
                // The agreed price is one type 4 item worth the whole total. The 0 set here passes
                // the negative check below.
                cal_Price2 = new BigDecimal("0");
                if(gInvoice == null)
                    invoice.items.add(new InvoiceItem(4, "Dogovorjena tarifa", new BigDecimal(1), " ", total, " ", total, invTaxRate));
                else
                    invoice.items.add(new InvoiceItem(4, "Dogovorjena tarifa", new BigDecimal(1), " ", total, " ", total, gInvoice.items.get(0).taxRate));
            }
            invoice.amount = total;
            invoice.value = total;
            invoice.manualInsert = this.manual;

            // The tax summary is built before the negative check, but the check still runs before
            // gInvoice is replaced. A failed calculation therefore leaves the previous invoice in
            // place.
            invoice = ReCalculateTaxItems(invoice, fr);
            // A negative amount means the total was smaller than the fixed and distance parts. For
            // example, total 8 with 5 km at 1.20 and fixed 3 leaves -1.
            if (cal_Price2.compareTo(new BigDecimal("0")) < 0) {
                throw new Exception("Invalid calculation");
            }
            gInvoice = invoice;
            RelativeLayout rlManualInsertLayout = (RelativeLayout) findViewById(R.id.rlManualInsert);
            LinearLayout llManualConfirm = (LinearLayout) findViewById(R.id.llManualConfirm);
            rlManualInsertLayout.setVisibility(View.GONE);
            llManualConfirm.setVisibility(View.GONE);

            // When the customer check fails, the preview is hidden and invoiceOK cleared, so the
            // next confirm recomputes instead of sending.
            if (CheckCustomerDetails(invoice)) {
                rlCustomerDetail.setVisibility(View.GONE);
                rlCustomerDetailPreview.setVisibility(View.VISIBLE);
                invoiceOK = true;
                RefreshUI();
            } else {
                etCustomerDetailError.setVisibility(View.VISIBLE);
                tvErrorMessage.setVisibility(View.VISIBLE);
                llDisplay.setVisibility(View.GONE);
                rlCustomerDetailPreview.setVisibility(View.GONE);
                rlCustomerDetail.setVisibility(View.VISIBLE);
                rlManualInsertLayout.setVisibility(View.VISIBLE);
                invoiceOK = false;
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.invoice_customer_error), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            // Views are looked up again because the try block's locals are out of scope here.
            TextView tvErrorMessage = (TextView) findViewById(R.id.tvErrorMessage);
            tvErrorMessage.setVisibility(View.VISIBLE);
            llDisplay.setVisibility(View.GONE);
            rlCustomerDetailPreview.setVisibility(View.GONE);
            rlCustomerDetail.setVisibility(View.VISIBLE);
            RelativeLayout rlManualInsertLayout = (RelativeLayout) findViewById(R.id.rlManualInsert);
            rlManualInsertLayout.setVisibility(View.VISIBLE);
            invoiceOK = false;
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.invoice_error_message), Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Groups items by tax rate and stores per-rate net and tax totals in invoice.taxItems,
     * replacing any earlier list. It returns the same invoice object, unchanged when either
     * argument is null.
     */
    private Invoice ReCalculateTaxItems(Invoice invoice, FiscalRegister fr) {
        Tax tax;
        if (invoice != null && fr != null) {
            Map<BigDecimal, Tax> fakeTaxItems = new HashMap<>();
            // For a taxable entity, each item's value is gross and is split into net and tax by
            // its own rate. Otherwise a single 0.00 entry carries invoice.amount as the taxable
            // amount with no tax.
            if (fr.LegalEntityTaxableEntity) {
                for (InvoiceItem item : invoice.items) {
                    // Rates are scaled to two decimals because BigDecimal.equals and hashCode
                    // include the scale. Without this, 22 and 22.00 would become separate map
                    // entries.
                    item.taxRate = item.taxRate.setScale(2, RoundingMode.HALF_UP);
                    fr.LegalEntityTaxableEntityTaxRate = fr.LegalEntityTaxableEntityTaxRate.setScale(2, RoundingMode.HALF_UP);
                    if (!fakeTaxItems.containsKey(item.taxRate == null ? fr.LegalEntityTaxableEntityTaxRate : item.taxRate)) {
                        tax = new Tax();
                    } else {
                        tax = fakeTaxItems.get(item.taxRate == null ? fr.LegalEntityTaxableEntityTaxRate : item.taxRate);
                    }
                    // Net = gross / (1 + rate/100) and tax = gross - net, so a value of 12.20 at
                    // 22.00 gives 12.20 / 1.22 = 10.00 net and 2.20 tax. MathContext(100) keeps
                    // 100 significant digits, so non-terminating quotients such as 10 / 1.22 do
                    // not throw.
                    BigDecimal taxCoef = item.taxRate.add(new BigDecimal("100.00")).divide(new BigDecimal("100.00"), new MathContext(100));
                    BigDecimal amount = item.value.divide(taxCoef, new MathContext(100));
                    BigDecimal taxableAmout = item.value.subtract(amount);
                    tax.TaxableAmount = tax.TaxableAmount.add(amount);
                    tax.TaxAmount = tax.TaxAmount.add(taxableAmout);
                    fakeTaxItems.put(item.taxRate == null ? fr.LegalEntityTaxableEntityTaxRate : item.taxRate, tax);
                }
            } else {
                // The map was just created, so this branch always builds a fresh Tax.
                if (!fakeTaxItems.containsKey(new BigDecimal("0.00"))) {
                    tax = new Tax();
                } else {
                    tax = fakeTaxItems.get(new BigDecimal("0.00"));
                }
                tax.TaxableAmount = tax.TaxableAmount.add(invoice.amount);
                fakeTaxItems.put(new BigDecimal("0.00"), tax);
            }
            // HashMap iteration order is unspecified, so taxItems may list the rates in any order.
            invoice.taxItems = new ArrayList<>();
            InvoiceTaxItem invoiceTaxItem;
            for (Map.Entry<BigDecimal, Tax> fakeTax : fakeTaxItems.entrySet()) {
                invoiceTaxItem = new InvoiceTaxItem();
                invoiceTaxItem.taxRate = fakeTax.getKey().toPlainString();
                invoiceTaxItem.taxableAmount = fakeTax.getValue().TaxableAmount;
                invoiceTaxItem.taxAmount = fakeTax.getValue().TaxAmount;
                invoice.taxItems.add(invoiceTaxItem);
            }
        }
        return invoice;
    }

    /**
     * Copies the four customer fields into the invoice and the preview and returns whether they
     * are acceptable. Acceptable means all four are empty, or all four are filled with a VAT
     * number of 8 characters not starting with "SI" or 10 characters starting with "SI". Any other
     * combination clears all four invoice fields and returns false.
     */
    private boolean CheckCustomerDetails(Invoice invoice) {
        List<Pattern> regexp = new ArrayList<>();

        // One pattern per country, each with an optional two-letter prefix. A match decides only
        // whether the number is stored, not whether the method returns true.
        regexp.add(Pattern.compile("^((AT)?U[0-9]{8}$)"));
        regexp.add(Pattern.compile("^((BE)?0[0-9]{9}$)"));
        regexp.add(Pattern.compile("^((BG)?[0-9]{9,10}$)"));
        regexp.add(Pattern.compile("^((CY)?[0-9]{8}L$)"));
        regexp.add(Pattern.compile("^((CZ)?[0-9]{8,10}$)"));
        regexp.add(Pattern.compile("^((DE)?[0-9]{9}$)"));
        regexp.add(Pattern.compile("^((DK)?[0-9]{8}$)"));
        regexp.add(Pattern.compile("^((EE)?[0-9]{9}$)"));
        regexp.add(Pattern.compile("^((EL|GR)?[0-9]{9}$)"));
        regexp.add(Pattern.compile("^((ES)?[0-9A-Z][0-9]{7}[0-9A-Z]$)"));
        regexp.add(Pattern.compile("^((FI)?[0-9]{8}$)"));
        regexp.add(Pattern.compile("^((FR)?[0-9A-Z]{2}[0-9]{9}$)"));
        regexp.add(Pattern.compile("^((GB)?([0-9]{9}([0-9]{3})?|[A-Z]{2}[0-9]{3})$)"));
        regexp.add(Pattern.compile("^((HU)?[0-9]{8}$)"));
        regexp.add(Pattern.compile("^((IE)?[0-9]S[0-9]{5}L$)"));
        regexp.add(Pattern.compile("^((IT)?[0-9]{11}$)"));
        regexp.add(Pattern.compile("^((LT)?([0-9]{9}|[0-9]{12})$)"));
        regexp.add(Pattern.compile("^((LU)?[0-9]{8}$)"));
        regexp.add(Pattern.compile("^((LV)?[0-9]{11}$)"));
        regexp.add(Pattern.compile("^((MT)?[0-9]{8}$)"));
        regexp.add(Pattern.compile("^((NL)?[0-9]{9}B[0-9]{2}$)"));
        regexp.add(Pattern.compile("^((PL)?[0-9]{10}$)"));
        regexp.add(Pattern.compile("^((PT)?[0-9]{9}$)"));
        regexp.add(Pattern.compile("^((RO)?[0-9]{2,10}$)"));
        regexp.add(Pattern.compile("^((SE)?[0-9]{12}$)"));
        regexp.add(Pattern.compile("^((SI)?[0-9]{8}$)"));
        regexp.add(Pattern.compile("^((SK)?[0-9]{10}$)"));

        // The VAT number is upper-cased before matching, so "si12345678" is tested as
        // "SI12345678".
        String customerVATNumber = etVatNumber.getText().toString().trim().toUpperCase();
        String customerPost = etPost.getText().toString().trim();
        // Each listed two-character sequence is replaced by a single ASCII letter in the post,
        // address and title fields. The VAT number is not changed this way.
        customerPost = customerPost.replace("\u0414\u040C", "c").replace("\u0414\u040A", "C").replace("\u0415\u040E", "s").replace("\u0415\u00A0", "S").replace("\u0415\u0455", "z").replace("\u0415\u0405", "Z").replace("\u0414\u2021" , "c").replace("\u0414\u2020" , "C");
        String customerAddress = etAddress.getText().toString().trim();
        customerAddress = customerAddress.replace("\u0414\u040C", "c").replace("\u0414\u040A", "C").replace("\u0415\u040E", "s").replace("\u0415\u00A0", "S").replace("\u0415\u0455", "z").replace("\u0415\u0405", "Z").replace("\u0414\u2021" , "c").replace("\u0414\u2020" , "C");
        String customerTitle = etTitle.getText().toString().trim();
        customerTitle = customerTitle.replace("\u0414\u040C", "c").replace("\u0414\u040A", "C").replace("\u0415\u040E", "s").replace("\u0415\u00A0", "S").replace("\u0415\u0455", "z").replace("\u0415\u0405", "Z").replace("\u0414\u2021" , "c").replace("\u0414\u2020" , "C");

        boolean vatFound = false;

        for (Pattern p : regexp) {
            if (p.matcher(customerVATNumber).matches()) {
                vatFound = true;
                break;
            }
        }

        // An empty or non-matching VAT number is stored as null, even when the method then returns
        // true.
        if ("".compareTo(customerVATNumber) == 0 || !vatFound)
            invoice.customerVATNumber = null;
        else
            invoice.customerVATNumber = customerVATNumber;

        if ("".compareTo(customerPost) == 0)
            invoice.customerPost = null;
        else
            invoice.customerPost = customerPost;

        if ("".compareTo(customerAddress) == 0)
            invoice.customerAddress = null;
        else
            invoice.customerAddress = customerAddress;

        if ("".compareTo(customerTitle) == 0)
            invoice.customerTitle = null;
        else
            invoice.customerTitle = customerTitle;
        // The preview labels show the cleaned text whatever the outcome.
        tvPreviewCustomerTitle.setText(customerTitle);
        tvPreviewCustomerAddress.setText(customerAddress);
        tvPreviewCustomerPost.setText(customerPost);
        tvPreviewCustomerVATNumber.setText(customerVATNumber);

        // Length check examples: "12345678" and "SI12345678" pass. "DE123456789" matches its
        // country pattern but fails here because it has 11 characters.
        if ("".compareTo(customerVATNumber) == 0 && "".compareTo(customerPost) == 0 && "".compareTo(customerAddress) == 0 && "".compareTo(customerTitle) == 0)
            return true;
        else if ("".compareTo(customerVATNumber) != 0 && "".compareTo(customerPost) != 0 && "".compareTo(customerAddress) != 0 && "".compareTo(customerTitle) != 0)
            if ((customerVATNumber.length() == 8 && !customerVATNumber.startsWith("SI")) || (customerVATNumber.length() == 10 && customerVATNumber.startsWith("SI")))
                return true;

        // Clearing keeps a rejected set of details out of the invoice.
        invoice.customerAddress = null;
        invoice.customerPost = null;
        invoice.customerTitle = null;
        invoice.customerVATNumber = null;
        return false;
    }

    /**
     * Shows gInvoice's value rounded to cents in both the preview and the value field, then
     * rebuilds the item list; gInvoice must not be null. A new adapter is made each time, and its
     * getView calls keep raising firstLoadCount.
     */
    private void RefreshUI() {
        TextView tvPreviewValue = (TextView) findViewById(R.id.tvPreviewValue);
        tvPreviewValue.setText(gInvoice.value.setScale(2, RoundingMode.HALF_UP).toPlainString());
        etValue.setText(gInvoice.value.setScale(2, RoundingMode.HALF_UP).toPlainString());
        llDisplay.setVisibility(View.VISIBLE);
        ListView lvPreviewItems = (ListView) findViewById(R.id.lvPreviewItems);
        InvoiceItemsArrayAdapter adapter = new InvoiceItemsArrayAdapter(ctx,
                gInvoice.items);
        lvPreviewItems.setAdapter(adapter);
    }

    /**
     * Sends one invoice, new or duplicate, then has the service print it. Arguments are [0] FURS,
     * [1] Context and [3] the Invoice; [2] is passed, but the register is read from Model. An
     * instance that finds another send already running does nothing except hide the loading state.
     */
    private class SendInvoiceData extends AsyncTask<Object, Void, Integer> {

        /**
         * Result flags are written in doInBackground and read in onPostExecute, which AsyncTask
         * runs afterwards on the UI thread.
         */
        private boolean FRConfirmed = false;
        private boolean offlineInvoiceGenerated = false;
        private boolean isOfflineDuplicatePrint = false;
        private boolean requestOwner = false;
        OfflineFiscalHandler ofh = new OfflineFiscalHandler();

        @Override
        protected Integer doInBackground(Object... objects) {
            InvoiceDialog.this.addLog("SendInvoiceData() doInBackground() started");
            Invoice invoice1;
            // Test and set happen under one lock, so of two tasks started together only the first
            // becomes the owner. The owner clears the flag in onPostExecute.
            synchronized (InvoiceDialog.class) {
                requestOwner = !isRequestSent;
                isRequestSent = true;
            }
            if (requestOwner) {

                FURS furs = (FURS) objects[0];
                Context ctx = (Context) objects[1];
                FiscalRegister fr = Model.getFiscalRegister();
                invoice1 = (Invoice) objects[3];
                // Tax items are rebuilt from the current item rates, which may have changed in the
                // preview since the invoice was built.
                invoice1 = ReCalculateTaxItems(invoice1, fr);
                FiscalRegisterService frs = new FiscalRegisterService();
                //duplicate
                if (invoice1.idInvoice > 0) {
                    // A positive idInvoice marks an invoice the server already holds, so only a
                    // duplicate is requested.
                    InvoiceDialog.this.addLog("idInvoice > 0, print duplicate");
                    FRConfirmed = frs.sendFRInvoiceDuplicateRequest(invoice1);
                    if (FRConfirmed == false) {
                        if (NetCabSettings.getEnableFiscalOfflineMode()) {
                            offlineInvoiceGenerated = true;
                            isOfflineDuplicatePrint = true;
                            // In offline mode a failed duplicate request is printed offline with
                            // its duplicate number raised by one, and it is not saved to offline
                            // storage further down.
                            invoice1.duplicateConsecutiveNumber++;
                        }
                    }
                }
                //new invoice
                else {
                    InvoiceDialog.this.addLog("idInvoice == 0, send data to FiscalRegister");
                    // Payment types 1 and 5 print an order form. With the extended setting and a
                    // current job, a remark with company, passenger, from and to is added, wrapped
                    // to the printer width.
                    if (invoice1.getPaymentType() == 1 || invoice1.getPaymentType() == 5) {
                        int chars;
                        // Line width in characters is 28 on the HaleMCT06 printer type and 32
                        // otherwise.
                        if (PrintService._activePrinterType == PrintService.PrinterType.HaleMCT06)
                            chars = 28;
                        else
                            chars = 32;
                        if (NetCabSettings.getExtendedOrderFormPrintEnabled() && Model.getMyJobsCount() > 0) {
                            String divider = Truncate("--------------------------------", chars, chars);
                            // The company may wrap over three lines and from and to over two each,
                            // while the passenger is kept to one line.
                            String company = Truncate(ctx.getResources().getString(R.string.printing_invoice_company) + ReplaceBadText(Model.getMyJobsAtPosition(0).getOrderCompany()), chars * 3, chars);
                            String passenger = Truncate(ctx.getResources().getString(R.string.printing_invoice_passenger) + ReplaceBadText(Model.getMyJobsAtPosition(0).getPassenger()), chars, chars);
                            String from = ReplaceBadText(Model.getMyJobsAtPosition(0).getAddress());
                            from = Truncate(ctx.getResources().getString(R.string.printing_invoice_from) + from, chars * 2, chars);
                            String to = ReplaceBadText(Model.getMyJobsAtPosition(0).getDestination());
                            to = Truncate(ctx.getResources().getString(R.string.printing_invoice_to) + to, chars * 2, chars);
                            // Remark layout: divider, blank line, then company, passenger, from
                            // and to, each separated by a newline.
                            invoice1.orderFormRemark = divider + "\n" +
                                    "\n" + company + "\n" +
                                    passenger + "\n" +
                                    from + "\n" +
                                    to;
                            if (Model.getMyJobsAtPosition(0).getSignatureInvoice()) {
                                String signature = Truncate(ctx.getResources().getString(R.string.printing_invoice_signature), chars * 2, chars);
                                invoice1.orderFormRemark += "\n" + "\n" + signature + "\n";
                            }
                        }
                    }
                    InvoiceDialog.this.addLog("SendInvoiceData sendFRInvoiceRequest to FiscalRegister server");
                    // On success the invoice is saved as the last server invoice and the spinners
                    // are locked, so a sent invoice is not re-priced.
                    FRConfirmed = frs.sendFRInvoiceRequest(invoice1, fr);
                    if (FRConfirmed) {
                        ofh.saveLastServerInvoiceToStorage(invoice1);
                        hasAlreadyBeenPrinted = true;
                        // Views may be touched only on the main thread, so the spinner changes are
                        // posted to its Looper from this background thread.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> {
                            spPaymentType.setEnabled(false);
                            spTariff.setEnabled(false);
                        });

                    } else {
                        if (NetCabSettings.getEnableFiscalOfflineMode()) {
                            // In offline mode a locally generated invoice also counts as printed.
                            // If generation fails the flag stays false and onPostExecute shows the
                            // error.
                            if (ofh.generateOfflineInvoice(invoice1)) {
                                offlineInvoiceGenerated = true;
                                hasAlreadyBeenPrinted = true;
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(() -> {
                                    spPaymentType.setEnabled(false);
                                    spTariff.setEnabled(false);
                                });
                            } else
                                offlineInvoiceGenerated = false;
                        }
                    }
                }

                // Printing happens only when the server confirmed the invoice or an offline
                // invoice was generated.
                if (FRConfirmed) {
                    InvoiceDialog.this.addLog("SendInvoiceData FRConfirmed, generating ZOI");
                    // zoi text shorter than 32 characters is regenerated. The QR code is always
                    // rebuilt from it at 160 × 160.
                    if (invoice1.zoi == null || invoice1.zoi.length() < 32)
                        invoice1.zoi = Zoi.zoiString(invoice1, ctx, fr);
                    invoice1.qrCodeString = Zoi.generateQRcodeString(invoice1.zoi, fr, invoice1);
                    invoice1.qrCode = QRCodeGenerator.GenerateQRCode(invoice1.qrCodeString, 160, 160);

                    // Dispatch by payment type. Types 1 and 5 print an order form, types 2, 3 and
                    // 4 are first validated when no eor is set, and every other type prints
                    // directly.
                    if (invoice1.getPaymentType() == 1 || invoice1.getPaymentType() == 5) {
                        InvoiceDialog.this.addLog("MSG_ORDER_FORM_PRINT");
                        Message msg = Message.obtain(null, NetCabService.MSG_ORDER_FORM_PRINT);
                        msg.replyTo = mServiceResponse;
                        Bundle b = new Bundle();
                        b.putParcelable("Invoice", invoice1);
                        msg.setData(b);
                        try {
                            mService.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                    } else if (invoice1.getPaymentType() == 2 || invoice1.getPaymentType() == 3 || invoice1.getPaymentType() == 4) {
                        if (invoice1.eor == null || invoice1.eor.equals("")) {
                            InvoiceDialog.this.addLog("SendInvoiceData validate invoice at FURS");
                            // Type 3 skips the FURS request but still sends the validation to the
                            // fiscal register server. A null FURS response leaves eor unset.
                            if (invoice1.getPaymentType() != 3) {
                                FURS.FURSInvoiceResponse resp = furs.SendInvoiceRequest(ctx, furs.new FURSInvoiceRequest(invoice1, fr), fr);
                                if (resp != null)
                                    invoice1.eor = resp.uniqueInvoiceID;
                            }
                            frs.sendFRInvoiceValidation(invoice1);
                        }
                        InvoiceDialog.this.addLog("MSG_INVOICING_PRINT, paymentType: " + invoice1.getPaymentType());
                        Message msg = Message.obtain(null, NetCabService.MSG_INVOICING_PRINT);
                        msg.replyTo = mServiceResponse;
                        Bundle b = new Bundle();
                        b.putParcelable("Invoice", invoice1);
                        msg.setData(b);
                        try {
                            mService.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                    } else {
                        InvoiceDialog.this.addLog("MSG_INVOICING_PRINT, paymentType: " + invoice1.getPaymentType());
                        Message msg = Message.obtain(null, NetCabService.MSG_INVOICING_PRINT);
                        msg.replyTo = mServiceResponse;
                        Bundle b = new Bundle();
                        b.putParcelable("Invoice", invoice1);
                        msg.setData(b);
                        try {
                            mService.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    // The offline path uses the same zoi, QR code and print dispatch, except that
                    // types 2 to 4 are not validated and everything but types 1 and 5 prints as an
                    // invoice.
                    if (NetCabSettings.getEnableFiscalOfflineMode() && offlineInvoiceGenerated) {
                        if (invoice1.zoi == null || invoice1.zoi.length() < 32)
                            invoice1.zoi = Zoi.zoiString(invoice1, ctx, fr);
                        invoice1.qrCodeString = Zoi.generateQRcodeString(invoice1.zoi, fr, invoice1);
                        invoice1.qrCode = QRCodeGenerator.GenerateQRCode(invoice1.qrCodeString, 160, 160);

                        if (invoice1.getPaymentType() == 1 || invoice1.getPaymentType() == 5) {
                            Message msg = Message.obtain(null, NetCabService.MSG_ORDER_FORM_PRINT);
                            msg.replyTo = mServiceResponse;
                            Bundle b = new Bundle();
                            b.putParcelable("Invoice", invoice1);
                            msg.setData(b);
                            try {
                                mService.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                        } else {
                            Message msg = Message.obtain(null, NetCabService.MSG_INVOICING_PRINT);
                            msg.replyTo = mServiceResponse;
                            Bundle b = new Bundle();
                            b.putParcelable("Invoice", invoice1);
                            msg.setData(b);
                            try {
                                mService.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                        }

                        if (isOfflineDuplicatePrint == false) {
                            ofh.saveInvoiceToStorage(invoice1, fr);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Every instance hides the loading state, including one that did not own the request
            // while the owner may still be running.
            hideLoading();
            if (!requestOwner)
                return;
            // Releases the single-send guard so the next confirm or duplicate print can go ahead.
            synchronized (InvoiceDialog.class) {
                isRequestSent = false;
            }
            InvoiceDialog.this.addLog("SendInvoiceData invoice has been printed, FRConfirmed: " + FRConfirmed);
            // Spinners are unlocked only when nothing has been sent from this dialog. The toast
            // tells a plain failure apart from a successful offline print.
            if (FRConfirmed == false) {
                if (hasAlreadyBeenPrinted == false) {
                    spTariff.setEnabled(true);
                    spPaymentType.setEnabled(true);
                }
                if (!NetCabSettings.getEnableFiscalOfflineMode()) {
                    Toast.makeText(getContext(), ctx.getResources().getString(R.string.invoice_error), Toast.LENGTH_LONG).show();
                } else {
                    if (offlineInvoiceGenerated)
                        Toast.makeText(getContext(), ctx.getResources().getString(R.string.invoice_offline_printed), Toast.LENGTH_LONG).show();
                    else {
                        Toast.makeText(getContext(), ctx.getResources().getString(R.string.invoice_error), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * With no valid invoice, the first tap only computes one, and the next tap sends it. The
     * customer fields are checked again because they may have changed since the preview.
     */
    private void onBtnConfirm() {
        addLog("UserInteraction: btnConfirm clicked");
        if (gInvoice == null || invoiceOK == false) {
            ReCalculateInvoiceItems();
            return;
        }

        TextView etCustomerDetailError = (TextView) findViewById(R.id.etCustomerDetailError);
        etCustomerDetailError.setVisibility(View.GONE);

        // Loading is shown before the check so the buttons are blocked while the task starts.
        // hideLoading is then called either by the failure branch here or by SendInvoiceData when
        // it finishes.
        showLoading();
        if (!CheckCustomerDetails(gInvoice)) {
            rlCustomerDetail.setVisibility(View.VISIBLE);
            rlCustomerDetailPreview.setVisibility(View.GONE);
            etCustomerDetailError.setVisibility(View.VISIBLE);
            hideLoading();
        } else {
            rlCustomerDetail.setVisibility(View.GONE);
            rlCustomerDetailPreview.setVisibility(View.VISIBLE);
            etCustomerDetailError.setVisibility(View.GONE);

            // The payment type is read from the spinner at send time, replacing any value set when
            // the invoice was built.
            gInvoice.setPaymentType((spPaymentType.getSelectedItemPosition()) + 1);
            if (gInvoice.getPaymentType() == 5)
                gInvoice.manualInsert = true;

            // Manual invoices replace the shared taximeter trip record with one built from the
            // dialog. It holds the fare, the payment type, the tariff number (position + 1), the
            // first job's id or "-", and the voucher codes.
            if (gInvoice.manualInsert) {

                TripRecord taximeterTripRecord = new TripRecord();
                taximeterTripRecord.setFare(gInvoice.value.toPlainString());
                taximeterTripRecord.setPaymentMethod(String.valueOf(spPaymentType.getSelectedItemPosition() + 1));
                taximeterTripRecord.setTripType(String.valueOf(spTariff.getSelectedItemPosition() + 1));
                if (Model.getMyJobsCount() > 0)
                    taximeterTripRecord.setIdTarget(Model.getMyJobsAtPosition(0).getIdTarget());
                else
                    taximeterTripRecord.setIdTarget("-");
                // Codes are read by their renamed ids 101..vouchers and joined with "&&". Cutting
                // the last two characters drops the trailing separator, so codes A and B give
                // "A&&B".
                if (vouchers > 0) {
                    String voucherData = "";
                    TextView voucherName;
                    for (int i = 1; i <= vouchers; i++) {
                        voucherName = (TextView) findViewById(i + 100);
                        if (voucherName != null)
                            voucherData += voucherName.getText().toString() + "&&";
                    }
                    taximeterTripRecord.setCoupon(voucherData.substring(0, voucherData.length() - 2));
                }
                NetCabService.currentTaximeterTripRecord = taximeterTripRecord;
            }

            FURS furs = new FURS(ctx);
            new SendInvoiceData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, furs, ctx, Model.getFiscalRegister(), gInvoice);
        }

        // Runs whether or not the send started, so with the cancel button disabled a failed
        // customer check also closes the dialog.
        if (!NetCabSettings.getEnableCancelInvoiceButton()) {
            // Without a cancel button, confirming also closes the dialog
            onBtnCancel();
        }

    }
    /**
     * Tells the service invoicing is finished and returns the meter to ForHireManual for manual
     * trips. It then clears the password flag that unlocks the duplicate search and dismisses the
     * dialog.
     */
    private void onBtnCancel() {
        addLog("UserInteraction: btnCancel clicked");
        Message msg2 = Message.obtain(null, NetCabService.MSG_INVOICING_FINISH);
        msg2.replyTo = mServiceResponse;
        try {
            mService.send(msg2);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (manual)
            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);

        Model.invoiceDialogOpenedWithPassword = false;
        InvoiceDialog.this.dismiss();
    }


    /**
     * Preview rows for invoice items, each with an editable tax rate. A changed rate is written
     * into its item, and gInvoice's tax summary is recomputed.
     */
    private class InvoiceItemsArrayAdapter extends ArrayAdapter<InvoiceItem> {
        private final Context context;
        private final ArrayList<InvoiceItem> values;

        InvoiceItemsArrayAdapter(Context context, ArrayList<InvoiceItem> values) {
            // Resource -1 is passed because getView inflates each row itself.
            super(context, -1, values);
            this.context = context;
            this.values = values;

        }

        @NonNull
        @Override
        public View getView(final int position,View convertView, @NonNull ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.dialog_invoice_invoice_preview_item, parent, false);
            TextView tvItemTitle = (TextView) rowView.findViewById(R.id.tvItemTitle);
            TextView tvItemAmount = (TextView) rowView.findViewById(R.id.tvItemAmount);
            TextView tvItemValue = (TextView) rowView.findViewById(R.id.tvItemValue);
            final AutoCompleteTextView tvItemTaxRate = (AutoCompleteTextView) rowView.findViewById(R.id.tvItemTaxRate);
            List<String> taxList = new ArrayList<>();
            if (Model.getTaxRateList() != null) {
                for (TaxRate taxRate : Model.getTaxRateList()) {
                    taxList.add(taxRate.TaxRateValue.setScale(2, RoundingMode.HALF_UP).toString());
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.netcab_spinner_item_xs, R.id.tvSpinnerItemTitle, taxList);
            tvItemTaxRate.setAdapter(adapter);
            // Locale.UK forces a dot as the decimal separator, so the text parses back with new
            // BigDecimal.
            String taxRateDefaultValue = String.format(Locale.UK, "%.2f", Model.getFiscalRegister().LegalEntityTaxableEntityTaxRate);

            // The rate shown depends on the call count, not the row position. Calls 0-2 show the
            // register default, call 3 shows item 0, call 4 shows item 1, and so on modulo 3. With
            // a single-item invoice, index 1 or 2 throws and item 0 is used.
            if (firstLoadCount < 3)
                tvItemTaxRate.setText(taxRateDefaultValue);
            else {
                try {
                    tvItemTaxRate.setText(String.format(Locale.UK, "%.2f", values.get(firstLoadCount % 3).taxRate));
                } catch (Exception e) {
                    NetCabService.getClassLogger(InvoiceDialog.class).error("Next item not found, setting to first item", e);
                    tvItemTaxRate.setText(String.format(Locale.UK, "%.2f", values.get(0).taxRate));
                }
            }
            firstLoadCount++;
            // Threshold 0 lets the dropdown open before any text is typed.
            tvItemTaxRate.setThreshold(0);
            tvItemTaxRate.setOnTouchListener((view, motionEvent) -> {
                tvItemTaxRate.showDropDown();
                return false;
            });
            // The tag holds whether the field had focus. Only a loss of focus after having it
            // writes the typed rate into this row's item and recomputes the tax items. Text that
            // is not a number throws from new BigDecimal.
            tvItemTaxRate.setOnFocusChangeListener((view, b) -> {
                if (tvItemTaxRate.getTag() != null && (boolean) tvItemTaxRate.getTag() && b == false) {
                    InvoiceItem item = values.get(position);
                    item.taxRate = new BigDecimal(tvItemTaxRate.getText().toString());
                    gInvoice = ReCalculateTaxItems(gInvoice, Model.getFiscalRegister());
                }
                tvItemTaxRate.setTag(b);
            });

            // Every text change reopens the dropdown, so the list of rates stays visible while
            // typing.
            tvItemTaxRate.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    tvItemTaxRate.showDropDown();
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    tvItemTaxRate.showDropDown();
                }

                public void afterTextChanged(Editable s) {
                    tvItemTaxRate.showDropDown();
                }
            });
            // Picking a rate from the list applies it at once, without waiting for focus loss.
            tvItemTaxRate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    InvoiceItem item = values.get(position);
                    item.taxRate = new BigDecimal(tvItemTaxRate.getText().toString());
                    gInvoice = ReCalculateTaxItems(gInvoice, Model.getFiscalRegister());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            // The rate field appears only when the first job has a default tax rate. It then shows
            // that rate read-only, overriding the text set above.
            if (Model.getMyJobsCount() > 0 && Model.getMyJobsAtPosition(0) != null && Model.getMyJobsAtPosition(0).getDefaultTaxRate() != null) {
                tvItemTaxRate.setVisibility(View.VISIBLE);
                tvItemTaxRate.setText(String.format(Locale.UK, "%.2f", Model.getMyJobsAtPosition(0).getDefaultTaxRate().setScale(2, RoundingMode.HALF_UP)));
                tvItemTaxRate.setEnabled(false);
            } else
                tvItemTaxRate.setVisibility(View.GONE);
            InvoiceItem item = values.get(position);
            tvItemTitle.setText(item.title);
            tvItemAmount.setText(item.amount.setScale(2, RoundingMode.HALF_UP).toPlainString());
            tvItemValue.setText(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString());
            // Items whose title contains "ilom" write their amount, with three decimals, back into
            // the distance field, so a later recalculation starts from it.
            if (item.title.contains("ilom"))
                etDistance.setText(item.amount.setScale(3, RoundingMode.HALF_UP).toPlainString());

            return rowView;
        }
    }

    /**
     * Sends a test print request to the service; any answer goes to mServiceResponse.
     */
    private class TestPrint extends AsyncTask<Object, Void, Integer> {

        @Override
        protected Integer doInBackground(Object... args) {

            addLog("MSG_TEST_PRINT");
            Message msg2 = Message.obtain(null, NetCabService.MSG_TEST_PRINT);
            msg2.replyTo = mServiceResponse;
            try {
                mService.send(msg2);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            hideLoading();
        }
    }

    /**
     * Requests the daily statistics reset. The result is not checked, so the success toast shows
     * regardless.
     */
    private class ResetDailyStatistcs extends AsyncTask<Object, Void, Integer> {

        @Override
        protected Integer doInBackground(Object... objects) {
            FiscalRegister fr = Model.getFiscalRegister();
            FiscalRegisterService frs = new FiscalRegisterService();
            frs.sendFRDailyStatisticsResetRequest(fr);
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            hideLoading();
            InvoiceDialog.this.hideReport();
            Toast.makeText(getContext(), ctx.getResources().getString(R.string.invoice_reset_daily_statistics), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the invoices from the fiscal register and lists them in the report, each with a
     * reprint button, followed by one total row.
     */
    private class ShowDailyStatistics extends AsyncTask<Object, Void, ArrayList<Invoice>> {

        /**
         * This fr is read from Model when the task object is created, and the row formatting uses
         * it. doInBackground uses a local register taken from its arguments instead.
         */
        FiscalRegisterService.FRDailyStatisticsResponse res;
        private boolean FRSuccess = false;
        FiscalRegister fr = Model.getFiscalRegister();
        BigDecimal dailyTotal = BigDecimal.ZERO;
        DecimalFormat df = new DecimalFormat("0.00");

        @SuppressLint("NewApi")
        @Override
        protected ArrayList<Invoice> doInBackground(Object... objects) {
            FRSuccess = false;
            FiscalRegister fr = (FiscalRegister) objects[2];
            FiscalRegisterService frs = new FiscalRegisterService();
            addLog("ShowDailyStatistics, sendFRDailyStatisticsRequest");
            res = frs.sendFRDailyStatisticsRequest(fr, 24);

            if (res != null) {
                // dailyTotal is a field of this task, and each click creates a new task, so the
                // sum starts at zero every time.
                for (Invoice invoice : res.invoices) {
                    // Sums each value rounded to cents.
                    dailyTotal = dailyTotal.add(invoice.value.setScale(2, RoundingMode.HALF_UP));
                }
                FRSuccess = true;
                return res.invoices;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final ArrayList<Invoice> invoices) {
            hideLoading();
            // The report is shown even on failure; only the list is skipped, and a toast is shown
            // instead.
            InvoiceDialog.this.showReport();

            if (FRSuccess) {
                RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvDuplicates);
                recyclerView.setLayoutManager(new LinearLayoutManager(ctx));
                if (invoices.size() > 0) {
                    findViewById(R.id.tvEmptyList).setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // One row per invoice plus a last row for totals, hence invoices.size() + 1.
                    recyclerView.setAdapter(new RecyclerView.Adapter() {
                        @NonNull
                        @Override
                        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_invoice_print, parent, false);
                            return new RecyclerView.ViewHolder(view) {
                                @Override
                                public String toString() {
                                    return super.toString();
                                }
                            };
                        }

                        @Override
                        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                            ImageButton ibPrint = (ImageButton) holder.itemView.findViewById(R.id.ibPrint);
                            TextView tvInvoiceText = (TextView) holder.itemView.findViewById(R.id.tvInvoiceText);
                            String invoiceText = "";
                            // Rows below invoices.size() describe one invoice each, and the extra
                            // last row shows the totals.
                            if (position < invoices.size()) {
                                ibPrint.setVisibility(View.VISIBLE);
                                Invoice invoice = invoices.get(position);
                                // Document types 1 and 2 use string prefixes and type 3 the fixed
                                // prefix "Moneta:". The number joins premise id, device id and
                                // invoice number with "-".
                                if (invoice.documentType == 1)
                                    invoiceText += "" + "\n" + ctx.getResources().getString(R.string.printing_invoice_invoice_number_prepend) + fr.BusinessPremiseID + "-" + fr.ElectronicDeviceID + "-" + invoice.invoiceNumber;
                                else if (invoice.documentType == 2)
                                    invoiceText += "" + "\n" + ctx.getResources().getString(R.string.printing_order_form_number_prepend) + fr.BusinessPremiseID + "-" + fr.ElectronicDeviceID + "-" + invoice.invoiceNumber;
                                else if (invoice.documentType == 3)
                                    invoiceText += "" + "\n" + "Moneta:" + fr.BusinessPremiseID + "-" + fr.ElectronicDeviceID + "-" + invoice.invoiceNumber;
                                SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.UK);
                                invoiceText += "\n";
                                if (NetCabSettings.getCompanyId() == 460)
                                    invoiceText += "Maribor, ";
                                else
                                    invoiceText += "Ljubljana, ";
                                invoiceText += formatter.format(invoice.issueDateTime.getTime());
                                invoiceText += "\n";
                                // Header widths are 11 + 7 + 7 + 7 = 32 characters, and item lines
                                // are 11 + 3 × (1 + 6) = 32 as well.
                                invoiceText += AlignLeftWithPadding("Naziv", 11) + AlignRightWithPadding("Cena", 7) + AlignRightWithPadding("Kol.", 7) + AlignRightWithPadding("Vred.", 7);
                                for (InvoiceItem item : invoice.items) {
                                    // Type 1 shows a whole-number amount and type 2 three
                                    // decimals. Types 4 and 5 get an 18-character title and no
                                    // price column, and any other type shows minutes as
                                    // hours:minutes.
                                    if (item.invoiceItemType == 1) {
                                        invoiceText += "\n" + AlignLeftWithPadding(item.title, 11) +
                                                " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) +
                                                " " + AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) +
                                                " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                                    } else if (item.invoiceItemType == 2) {
                                        invoiceText += "\n" + AlignLeftWithPadding(item.title, 11) +
                                                " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) +
                                                " " + AlignRightWithPadding(item.amount.divide(new BigDecimal("1"), RoundingMode.HALF_UP).setScale(3, RoundingMode.HALF_UP).toPlainString(), 6) +
                                                " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                                    } else if (item.invoiceItemType == 4 || item.invoiceItemType == 5) {
                                        invoiceText += "\n" + AlignLeftWithPadding(item.title, 18) +
                                                " " + AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) +
                                                " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                                    } else {
                                        // divide(…, 3) uses rounding mode 3,
                                        // BigDecimal.ROUND_FLOOR, at the dividend's scale 0. For
                                        // 125 minutes this gives 2 with a remainder of 5, shown as
                                        // "2:05".
                                        String strHours = item.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal("60"), 3).toPlainString();
                                        String strMinutes = String.format(Locale.UK, "%02d", item.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal("60")).intValue());
                                        invoiceText += "\n" + AlignLeftWithPadding(item.title, 11) +
                                                " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) +
                                                " " + AlignRightWithPadding(strHours + ":" + strMinutes, 6) +
                                                " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                                    }
                                }
                                invoiceText += "\n";
                                invoiceText += AlignLeftWithPadding(ctx.getResources().getString(R.string.printing_invoice_value_prepend), 20) + AlignRightWithPadding(invoice.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 12);
                                tvInvoiceText.setText(invoiceText);
                                // The reprint goes through SendInvoiceData with the listed
                                // invoice, and isDuplicatePrint lets hideReport unlock the
                                // spinners afterwards.
                                ibPrint.setOnClickListener(view -> {
                                    showLoading();
                                    FURS furs = new FURS(ctx);
                                    isDuplicatePrint = true;
                                    new SendInvoiceData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, furs, ctx, Model.getFiscalRegister(), invoices.get(position));
                                });
                            } else {
                                ibPrint.setVisibility(View.GONE);
                                if (fr.LegalEntityTaxableEntity) {
                                    // Tax in the total row is computed in float with the
                                    // register's default rate. A total of 122.00 at 22 gives 122 -
                                    // 122 / 1.22 = 22.00. Only taxable entities show this line.
                                    invoiceText = AlignLeftWithPadding(ctx.getResources().getString(R.string.printing_invoice_tax_amount), 22) + AlignRightWithPadding(String.valueOf(df.format(dailyTotal.floatValue() - dailyTotal.floatValue() / (1 + fr.LegalEntityTaxableEntityTaxRate.floatValue() / 100))), 10) + "\n";
                                }
                                invoiceText += AlignLeftWithPadding(ctx.getResources().getString(R.string.printing_invoice_value_prepend_all), 22) + AlignRightWithPadding(String.valueOf(df.format(dailyTotal)), 10);
                                tvInvoiceText.setText(invoiceText);
                            }
                        }

                        @Override
                        public int getItemCount() {
                            return invoices.size() + 1;
                        }
                    });
                } else {
                    // With no invoices, the report end and print buttons are disabled.
                    findViewById(R.id.tvEmptyList).setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    showDailyReportEnd.setEnabled(false);
                    showDailyReportConfirm.setEnabled(false);
                }

            } else {
                Toast.makeText(getContext(), ctx.getResources().getString(R.string.invoice_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Looks up one document by number, type and year and shows its text with a button that
     * reprints it as a duplicate.
     */
    private class ShowSelectedFiscalDuplicate extends AsyncTask<Object, Void, Integer> {

        FiscalRegisterService.FRSelectedInvoiceDuplicateDataResponse res;
        private boolean FRSuccess = false;
        String txt;

        /**
         * onPreExecute runs on the UI thread, so loading starts before the request.
         */
        @Override
        protected void onPreExecute() {
            showLoading();
            super.onPreExecute();
        }

        @SuppressLint("NewApi")
        @Override
        protected Integer doInBackground(Object... objects) {
            // 1 is the result when the server gives no response. A response carries its own
            // errorCode, and 0 means success.
            int errorCode = 1;
            FRSuccess = false;

            String requestInvoiceID = (String) objects[0];
            Context ctx = (Context) objects[1];
            int invoiceType = (Integer) objects[2];
            int invoiceYear = (Integer) objects[3];
            FiscalRegister fr = Model.getFiscalRegister();
            FiscalRegisterService frs = new FiscalRegisterService();
            addLog("ShowSelectedFiscalDuplicate, requestInvoice: " + requestInvoiceID);


            res = frs.sendFRSelectedInvoiceDuplicateDataRequest(fr, requestInvoiceID, invoiceType,invoiceYear);

            if (res != null) {
                // Any positive error code returns at once without building the text.
                if (res.errorCode > 0)
                    return res.errorCode;

                Invoice invoice = res.invoice;
                txt = "";
                txt += "--------------------------------";
                if (invoice.documentType == 1)
                    txt += "\n" + ctx.getResources().getString(R.string.printing_invoice_invoice_number_prepend) + invoice.businessPremiseCode + "-" + invoice.registerCode + "-" + invoice.invoiceNumber;
                else if (invoice.documentType == 2)
                    txt += "\n" + ctx.getResources().getString(R.string.printing_order_form_number_prepend) + invoice.businessPremiseCode + "-" + invoice.registerCode + "-" + invoice.invoiceNumber;
                else if (invoice.documentType == 3)
                    txt += "\n" + "Moneta:" + invoice.businessPremiseCode + "-" + invoice.registerCode + "-" + invoice.invoiceNumber;
                SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.UK);
                txt += "\n";
                if (NetCabSettings.getCompanyId() == 460)
                    txt += "Maribor, ";
                else
                    txt += "Ljubljana, ";
                txt += formatter.format(invoice.issueDateTime.getTime());
                txt += "\n";
                txt += AlignLeftWithPadding("Naziv", 11) + AlignRightWithPadding("Cena", 7) + AlignRightWithPadding("Kol.", 7) + AlignRightWithPadding("Vred.", 7);

                // Same column layout as the daily report rows, including the hours:minutes form
                // for unlisted item types.
                for (InvoiceItem item : invoice.items) {
                    if (item.invoiceItemType == 1) {
                        txt += "\n" + AlignLeftWithPadding(item.title, 11) +
                                " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) +
                                " " + AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) +
                                " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                    } else if (item.invoiceItemType == 2) {
                        txt += "\n" + AlignLeftWithPadding(item.title, 11) +
                                " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) +
                                " " + AlignRightWithPadding(item.amount.divide(new BigDecimal("1"), RoundingMode.HALF_UP).setScale(3, RoundingMode.HALF_UP).toPlainString(), 6) +
                                " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                    } else if (item.invoiceItemType == 4 || item.invoiceItemType == 5) {
                        txt += "\n" + AlignLeftWithPadding(item.title, 18) +
                                " " + AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) +
                                " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                    } else {
                        String strHours = item.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal("60"), 3).toPlainString();
                        String strMinutes = String.format(Locale.UK, "%02d", item.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal("60")).intValue());
                        txt += "\n" + AlignLeftWithPadding(item.title, 11) +
                                " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) +
                                " " + AlignRightWithPadding(strHours + ":" + strMinutes, 6) +
                                " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                    }
                }
                txt += "\n";
                txt += "--------------------------------\n";
                // A null value prints as "0".
                txt += AlignLeftWithPadding(ctx.getResources().getString(R.string.printing_invoice_value_prepend), 20) + AlignRightWithPadding(invoice.value != null ? invoice.value.setScale(2, RoundingMode.HALF_UP).toPlainString() : "0", 12);

                FRSuccess = true;
                errorCode = 1;
            }

            if (res != null)
                return res.errorCode;
            else
                return errorCode;
        }

        @Override
        protected void onPostExecute(final Integer errorCode) {

            // Codes 1, 2 and 3 each have their own toast, and any other positive code just clears
            // the result area. Loading is hidden on every path.
            if (errorCode > 0) {

                switch (errorCode) {
                    case 1: {
                        Toast.makeText(ctx, ctx.getResources().getString(R.string.alert_fiscal_message), Toast.LENGTH_LONG).show();
                        break;
                    }
                    case 2: {
                        Toast.makeText(ctx, "Napaka pri branju podatkov, preverite vnos.", Toast.LENGTH_LONG).show();
                        break;
                    }
                    case 3: {
                        Toast.makeText(ctx, "Izbrani dokument ne obstaja.", Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                ViewGroup lyoT4 = (ViewGroup) findViewById(R.id.llDuplicateData);
                lyoT4.removeAllViews();
                hideLoading();
                return;
            }

            hideLoading();

            if (FRSuccess) {

                ViewGroup lyoT4 = (ViewGroup) findViewById(R.id.llDuplicateData);
                lyoT4.removeAllViews();

                LinearLayout ll = new LinearLayout(ctx);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                TextView tv1 = new TextView(ctx);
                tv1.setText(txt);

                // The dimension is in pixels; dividing by scaledDensity turns it into the sp value
                // that setTextSize expects.
                int yourPixels = (int) ctx.getResources().getDimension(R.dimen.textsize20);
                tv1.setTextSize((float) yourPixels / ctx.getResources().getDisplayMetrics().scaledDensity);
                // Weights 5 and 1 give the text five sixths of the row and the reprint image one
                // sixth.
                tv1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 5f));
                tv1.setGravity(Gravity.CENTER);
                tv1.setTypeface(Typeface.MONOSPACE);

                ImageView bt = new ImageView(ctx);
                bt.setScaleType(ImageView.ScaleType.FIT_CENTER);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                params.setMargins(0, yourPixels, 0, 0);

                bt.setLayoutParams(params);
                // Reprints the fetched invoice through SendInvoiceData. An invoice with idInvoice
                // above 0 takes the duplicate path there.
                bt.setOnClickListener(view -> {
                    showLoading();
                    FURS furs = new FURS(ctx);
                    isDuplicatePrint = true;
                    new SendInvoiceData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, furs, ctx, Model.getFiscalRegister(), res.invoice);
                });

                ll.addView(tv1);
                ll.addView(bt);
                lyoT4.addView(ll);

            } else {
                Toast.makeText(getContext(), ctx.getResources().getString(R.string.invoice_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches the day's statistics and sends them, with the report consecutive number, to the
     * service for printing. A missing response shows an error toast.
     */
    private class PrintDailyStatistics extends AsyncTask<Object, Void, Integer> {

        private boolean FRSuccess = false;

        @Override
        protected Integer doInBackground(Object... objects) {
            FRSuccess = false;
            FiscalRegister fr = Model.getFiscalRegister();
            FiscalRegisterService.FRDailyStatisticsResponse res = new FiscalRegisterService().sendFRDailyStatisticsRequest(fr, 24);
            if (res != null) {
                addLog("MSG_DAILY_STATISTICS_PRINT");
                Message msg2 = Message.obtain(null, NetCabService.MSG_DAILY_STATISTICS_PRINT);
                msg2.replyTo = mServiceResponse;
                Bundle b = new Bundle();
                b.putInt("ConsecutiveNumber", res.dailyReportConsecutiveNumber);
                b.putParcelableArrayList("Invoices", res.invoices);
                msg2.setData(b);
                try {
                    mService.send(msg2);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                FRSuccess = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            hideLoading();
            if (!FRSuccess) {
                Toast.makeText(getContext(), ctx.getResources().getString(R.string.invoice_error), Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Does no background work. onPostExecute switches to the customer layout and rebinds the
     * title, statistics, ride details, close, cancel and confirm fields to that layout's views.
     */
    private class ShowCustomerDetails extends AsyncTask<Object, Void, Integer> {

        @SuppressLint("NewApi")
        @Override
        protected Integer doInBackground(Object... objects) {
            return 0;
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            showCustomer();
            // From here on, showLoading and hideLoading act on the customer layout's buttons,
            // because they read these same fields.
            tvTitle = (TextView) findViewById(R.id.tvTitleCustomer);
            tvTitle.setOnClickListener(v -> hideCustomer());
            ivDailyStatistics = (ImageButton) findViewById(R.id.ivDailyStatisticsCustomer);
            ivDailyStatistics.setOnClickListener(v -> {
                addLog("UserInteraction: ivDailyStatistics clicked");
                showLoading();
                FURS furs = new FURS(ctx);
                if (Model.getFiscalRegister() != null)
                    new ShowDailyStatistics().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, furs, ctx, Model.getFiscalRegister());
                else
                    hideLoading();
            });
            ivShowRideDetails = (ImageButton) findViewById(R.id.ivShowRideDetailsCustomer);

            // Ride info is refreshed from the current first job each time the customer layout
            // opens.
            target = Model.getMyJobsAtPosition(0);
            if (target != null && target.getManualPickup() == false)
                fillRideInfoData();
            else
                ivShowRideDetails.setVisibility(View.GONE);

            ivShowRideDetails.setOnClickListener(v -> {
                addLog("UserInteraction: ivShowRideDetails clicked");
                showRideInfo();
            });

            llCloseRideInfo = (Button) findViewById(R.id.btnClose);
            llCloseRideInfo.setOnClickListener(v -> {
                addLog("UserInteraction: llCloseRideInfo clicked");
                hideRideInfo();
            });

            // Cancel in the customer layout only returns to the invoice, while confirm runs the
            // same send as the main confirm button.
            btnCancel = (Button) findViewById(R.id.btnCustomerCancel);
            btnCancel.setOnClickListener(v -> hideCustomer());
            btnConfirm = (Button) findViewById(R.id.btnCustomerConfirm);
            btnConfirm.setOnClickListener(v -> onBtnConfirm());
        }
    }

    /**
     * Long-press check that sends an echo with "test1" through FURS and shows the returned text in
     * a toast.
     */
    private class SendEcho extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... objects) {
            FURS furs = new FURS(getContext());
            return furs.SendEcho("test1", Model.getFiscalRegister());
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Toast.makeText(getContext(), s, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pads on the left up to length; longer text is kept whole. ("12.5", 6) gives "  12.5";
     * ("1234.56", 6) gives "1234.56". text must not be null.
     */
    private static String AlignRightWithPadding(String text, int length) {
        int diff = length - text.length();
        if (diff > 0) {
            for (int i = 0; i < diff; i++) {
                text = " " + text;
            }
        }
        return text;
    }

    /**
     * Pads on the right and always cuts to exactly length. ("Naziv", 11) gives "Naziv" plus six
     * spaces, and "Start price extra" at 11 gives "Start price". text must not be null.
     */
    private static String AlignLeftWithPadding(String text, int length) {
        int diff = length - text.length();
        if (diff > 0) {
            for (int i = 0; i < diff; i++) {
                text = text + " ";
            }
        }
        return text.substring(0, length);
    }

    /**
     * Copies the current job's address, company, destination, remark and similar fields into the
     * ride-info panel. Each row is shown only when its text is non-empty; customer, passenger,
     * payment type and preferred tariff also need their setting on. target must not be null.
     */
    private void fillRideInfoData () {
        LinearLayout lyoDCustomer = (LinearLayout) findViewById(R.id.llDCustomer);
        LinearLayout lyoDPassenger = (LinearLayout) findViewById(R.id.llDPassenger);
        LinearLayout lyoDTypeOfPayment = (LinearLayout) findViewById(R.id.llDTypeOfPayment);
        LinearLayout lyoDPreferedTariff = (LinearLayout) findViewById(R.id.llDPreferedTariff);
        LinearLayout lyoDDestinationAddress = (LinearLayout) findViewById(R.id.llDDestinationAddress);
        LinearLayout lyoDComapnyOrderNote = (LinearLayout) findViewById(R.id.llDComapnyOrderNote);
        LinearLayout lyoDCategory = (LinearLayout) findViewById(R.id.llDCategory);
        LinearLayout lyoDRemark = (LinearLayout) findViewById(R.id.llDRemark);
        LinearLayout lyoDTripRemark = (LinearLayout) findViewById(R.id.llDTripRemark);
        LinearLayout lyoDOrderCompany = (LinearLayout) findViewById(R.id.llDOrderCompany);

        TextView txtDData = (TextView) findViewById(R.id.tvDTargetAddress);
        TextView txtDOrderCompany = (TextView) findViewById(R.id.tvDOrderCompany);
        TextView txtDDestinationAddress = (TextView) findViewById(R.id.tvDDestinationAddress);
        TextView txtDRemark = (TextView) findViewById(R.id.tvDRemark);
        TextView txtDTripRemark = (TextView) findViewById(R.id.tvDTripRemark);
        TextView txtDCustomer = (TextView) findViewById(R.id.tvDCustomer);
        TextView txtDPassenger = (TextView) findViewById(R.id.tvDPassenger);
        TextView txtDTypeOfPayment = (TextView) findViewById(R.id.tvDTypeOfPayment);
        TextView txtDPreferedTariff = (TextView) findViewById(R.id.tvDPreferedTariff);
        TextView txtDComapnyOrderNote = (TextView) findViewById(R.id.tvDComapnyOrderNote);
        TextView txtDCategory = (TextView) findViewById(R.id.tvDCategory);
        TextView txtDComment = (TextView) findViewById(R.id.tvTPComment);
        LinearLayout lyoDComment = (LinearLayout) findViewById(R.id.llTPComment);


        addLog("get taximeter data");

        String sData = target.getAddress();
        String sDOrderCompany = target.getOrderCompany();
        String sDestinationAddress = target.getDestination();
        String sDRemark = target.getRemark();

        String sDCustomer = target.getClient();
        String sDPassenger = target.getPassenger();
        String sDTypeOfPayment = target.getTypeOfPayment();
        String sDPreferedTariff = target.getPreferedTariff();
        String sDCategory = target.getCategory();
        String sDComment = target.getComment();
        String sDComapnyOrderNote = target.getComapnyOrderNote();
        String sDTripRemark = target.getTripRemark();

        // Every field, nulls included, is logged as a tagged pair before display.
        StringBuilder bDData = new StringBuilder();
        bDData.append("<address:" + sData + ">");
        bDData.append("<company:" + sDOrderCompany + ">");
        bDData.append("<destination:" + sDestinationAddress + ">");
        bDData.append("<remark:" + sDRemark + ">");

        bDData.append("<customer:" + sDCustomer + ">");
        bDData.append("<passenger:" + sDPassenger + ">");
        bDData.append("<typeOfPayment:" + sDTypeOfPayment + ">");
        bDData.append("<preferedTariff:" + sDPreferedTariff + ">");
        bDData.append("<category:" + sDCategory + ">");
        bDData.append("<comment:" + sDComment + ">");
        bDData.append("<comapnyOrderNote:" + sDComapnyOrderNote + ">");
        bDData.append("<tripRemark:" + sDTripRemark + ">");


        addLog(bDData.toString());


        // With the custom-address setting, a non-empty remark is appended to the address and its
        // own row stays hidden. Without that setting the remark gets a separate row.
        if(NetCabSettings.getPanCustomAddress() && sDRemark!=null && sDRemark.length()>0)
            txtDData.setText(sData+sDRemark);
        else
            txtDData.setText(sData);


        if(sDOrderCompany!=null&&sDOrderCompany.length()>0) {
            txtDOrderCompany.setText(sDOrderCompany);
            lyoDOrderCompany.setVisibility(View.VISIBLE);

        } else
            lyoDOrderCompany.setVisibility(View.GONE);

        if(sDestinationAddress!=null&&sDestinationAddress.length()>0) {
            txtDDestinationAddress.setText(sDestinationAddress);
            lyoDDestinationAddress.setVisibility(View.VISIBLE);
        } else
            lyoDDestinationAddress.setVisibility(View.GONE);

        if(NetCabSettings.getEnableCustomerDisplay()&&sDCustomer!=null&&sDCustomer.length()>0) {
            txtDCustomer.setText(sDCustomer);
            lyoDCustomer.setVisibility(View.VISIBLE);
        } else
            lyoDCustomer.setVisibility(View.GONE);

        if(NetCabSettings.getEnablePassengerDisplay()&&sDPassenger!=null&&sDPassenger.length()>0) {
            txtDPassenger.setText(sDPassenger);
            lyoDPassenger.setVisibility(View.VISIBLE);
        } else
            lyoDPassenger.setVisibility(View.GONE);

        if(NetCabSettings.getEnableTypeOfPayment()&&sDTypeOfPayment!=null&&sDTypeOfPayment.length()>0) {
            txtDTypeOfPayment.setText(sDTypeOfPayment);
            lyoDTypeOfPayment.setVisibility(View.VISIBLE);
        } else
            lyoDTypeOfPayment.setVisibility(View.GONE);

        if(NetCabSettings.getEnablePreferedTariff()&&sDPreferedTariff!=null&&sDPreferedTariff.length()>0) {
            txtDPreferedTariff.setText(sDPreferedTariff);
            lyoDPreferedTariff.setVisibility(View.VISIBLE);
        } else
            lyoDPreferedTariff.setVisibility(View.GONE);

        if(sDComapnyOrderNote!=null&&sDComapnyOrderNote.length()>0) {
            txtDComapnyOrderNote.setText(sDComapnyOrderNote);
            lyoDComapnyOrderNote.setVisibility(View.VISIBLE);
        } else
            lyoDComapnyOrderNote.setVisibility(View.GONE);

        if(!NetCabSettings.getPanCustomAddress() && sDRemark!=null&&sDRemark.length()>0) {
            txtDRemark.setText(sDRemark);
            lyoDRemark.setVisibility(View.VISIBLE);

        } else
            lyoDRemark.setVisibility(View.GONE);


        if(sDCategory!=null&&sDCategory.length()>0) {
            txtDCategory.setText(sDCategory);
            lyoDCategory.setVisibility(View.VISIBLE);

        } else
            lyoDCategory.setVisibility(View.GONE);


        if(sDComment!=null&&sDComment.length()>0) {
            txtDComment.setText(sDComment);
            lyoDComment.setVisibility(View.VISIBLE);
            Log.d("InvoiceDialog", "comment VISIBLE " + sDComment);
        } else {
            lyoDComment.setVisibility(View.GONE);
            Log.d("InvoiceDialog", "comment GONE");
        }

        if(sDTripRemark!=null&&sDTripRemark.length()>0) {
            txtDTripRemark.setText(sDTripRemark);
            lyoDTripRemark.setVisibility(View.VISIBLE);
            Log.d("InvoiceDialog", "tripRemark VISIBLE " + sDTripRemark);
        } else {
            lyoDTripRemark.setVisibility(View.GONE);
            Log.d("InvoiceDialog", "tripRemark GONE ");
        }
    }

    /**
     * NFD splits an accented letter into its base letter and a combining mark. The regex then
     * drops every non-ASCII character, so "č" becomes "c". The country suffix is removed as well.
     * A null text gives an empty string.
     */
    private static String ReplaceBadText(String text) {
        if (text == null)
            return "";
        text = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("[^\\x00-\\x7F]", "");
        text = text.replace(", SLOVENIJA", "").replace(", SLOVENIA", "");
        return text;
    }

    /**
     * Word-wraps text at lineWidth by breaking on spaces, then cuts the result to maxLength
     * characters, newlines included; text no longer than lineWidth is only cut. Example: ("aaa bbb
     * ccc", 20, 7) gives "aaa\nbbb\nccc ", because each word plus its space needs 4 characters and
     * two never fit in 7.
     */
    private static String Truncate(String text, int maxLength, int lineWidth) {
        if (lineWidth < text.length()) {
            String[] lines = text.split(" ");
            String resultText = "";
            String lineText = "";
            for (String line : lines) {
                // The +1 counts the space appended after the word. A word longer than lineWidth
                // still goes on its own line uncut, and if it comes first an empty line is emitted
                // before it.
                if (lineText.length() + line.length() + 1 <= lineWidth) {
                    lineText += line + " ";
                } else {
                    resultText += lineText.trim() + "\n";
                    lineText = line + " ";
                }
            }
            if (lineText.length() > 0)
                resultText += lineText;
            if (resultText.endsWith("\n")) {
                int pos = resultText.lastIndexOf("\n");
                if (pos >= 0) {
                    resultText = new StringBuilder(resultText).replace(pos, pos + 1, "").toString();
                }
            }
            text = resultText;
        }

        // The cut can fall mid-word or mid-line, and the kept text may end with the space the wrap
        // appended.
        if (text.length() > maxLength)
            text = text.substring(0, maxLength);
        return text;
    }

}
