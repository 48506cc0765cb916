/*
 * Lays out fiscal receipts as text lines for a HALE printer, builds each one as a PrintJob and
 * sends the jobs to the printer in order. Each Print method appends header, customer, item, tax,
 * total and signature lines, at most 28 characters wide, through PrintLine and the padding
 * helpers. It then adds the job to pendingJobs and calls printJobs, which sends queued jobs from
 * the head. The invoice receipt ends with a QR image that PrintBitmap turns into packed one-bit
 * rows. The printer and the job counter are static and shared by all instances, so Initialize must
 * run before any Print method.
 */
package android.taxi.printing;

import android.content.Context;
import android.graphics.Bitmap;
import android.taxi.R;
import android.taxi.fiscal.FiscalRegister;
import android.taxi.fiscal.Invoice;
import android.taxi.fiscal.InvoiceItem;
import android.taxi.fiscal.InvoiceTaxItem;
import android.taxi.meterinterface.ShiftRecord;
import android.taxi.util.NetCabSettings;

import at.hale.toolkit.HaleDevice;
import at.hale.toolkit.PrintJob;
import at.hale.toolkit.Printer;
import at.hale.toolkit.exceptions.NotYetConnectedException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as the printer's finish listener, so each finished job drains the queue again.
 */
public class PrintServiceHaleMCT06 implements Printer.OnFinishedListener {
	final private static Logger log = LoggerFactory
			.getLogger(PrintService.TAG_PRINTSERVICE);

	/*
	 * Printer
	 */
	public static Printer printer = null;
	/**
	 * Post-incremented by every Print method, so the first job id is "0"; onFinished logs the id
	 * back.
	 */
	private static int printerJobId = 0;
	/**
	 * Receipt width in characters; the one-argument padding helpers and the daily total line use
	 * it.
	 */
	private static int LINE_CHAR_COUNT = 28;
	/**
	 * FIFO of built jobs; a job leaves the head only after printer.print returns for it.
	 */
	private ArrayList<PrintJob> pendingJobs = new ArrayList<PrintJob>();

	// Init printer
	public void Initialize(Printer printer) {
		PrintServiceHaleMCT06.printer = printer;
		PrintServiceHaleMCT06.printer.addOnFinishedListener(this);
		// A new list drops any jobs still queued from before.
		pendingJobs = new ArrayList<PrintJob>();
	}

	// Print invoice
	public void PrintInvoice(Context context, Invoice invoice,
			FiscalRegister fiscalRegister) {

		// Starts from spacing 0; the QR block is the only place in this method that changes it.
		PrintJob job = new PrintJob(String.valueOf(printerJobId++));
		job.setSpacingLines(0);

		// Header
		if (fiscalRegister.UseHALEPrintingHeader) {
			// The library header replaces the whole title, address, post, tax and phone block
			// below.
			job.append(PrintJob.HEADER);
		} else {
			job.append(PrintLine(fiscalRegister.LegalEntityTitle));
			job.append(PrintLine(fiscalRegister.LegalEntityAddress));
			job.append(PrintLine(fiscalRegister.LegalEntityPost));
			String taxPayer = context
					.getResources()
					.getString(
							R.string.printing_invoice_issuer_tax_number_prepend);
			// Taxable entities get "SI" joined straight onto the VAT number with no space;
			// non-taxable ones swap the resource prefix for the fixed "DS:".
			String taxPayerStatus = fiscalRegister.LegalEntityTaxableEntity ? "SI"
					: "";
			if (!fiscalRegister.LegalEntityTaxableEntity) {
				taxPayer = "DS:";
			}
			job.append(PrintLine(taxPayer + " " + taxPayerStatus
					+ fiscalRegister.LegalEntityVATNumber));

			if (fiscalRegister.PhoneNumber != null
					&& fiscalRegister.PhoneNumber.length() > 0) {
				job.append(PrintLine(fiscalRegister.PhoneNumber));
			}
		}

		job.append(PrintLine(" "));

		// Customer data, if present
		if (invoice.customerAddress != null
				&& "".compareTo(invoice.customerAddress) != 0
				&& invoice.customerTitle != null
				&& "".compareTo(invoice.customerTitle) != 0
				&& invoice.customerPost != null
				&& "".compareTo(invoice.customerPost) != 0
				&& invoice.customerVATNumber != null
				&& "".compareTo(invoice.customerVATNumber) != 0) {
			// Printed only when title, address, post and VAT number are all non-null and
			// non-empty; one missing field hides the whole block.
			job.append(PrintLine(context.getResources().getString(
					R.string.printing_invoice_issued_to)));
			job.append(PrintLine(invoice.customerTitle));
			job.append(PrintLine(invoice.customerAddress));
			job.append(PrintLine(invoice.customerPost));
			job.append(PrintLine(context
					.getResources()
					.getString(
							R.string.printing_invoice_issuer_tax_number_prepend)
					+ " " + invoice.customerVATNumber));
			job.append(PrintLine(" "));
		}

		// Invoice data
		job.setSpacingLines(0);
		// A first print uses the register's current premise and device IDs, while a duplicate uses
		// the codes stored on the invoice, so a reprint shows the numbers it was first issued
		// with.
		if (!invoice.isDuplicateRequest) {
			// Invoice number
			job.append(PrintLine(context
					.getResources()
					.getString(
							R.string.printing_invoice_invoice_number_prepend)
					+ (fiscalRegister.BusinessPremiseID) + "-"
					+ (fiscalRegister.ElectronicDeviceID) + "-"
					+ (invoice.invoiceNumber)));
		} else {
			job.append(PrintLine(context
					.getResources()
					.getString(
							R.string.printing_invoice_invoice_number_prepend)
					+ (invoice.businessPremiseCode) + "-"
					+ (invoice.registerCode) + "-"
					+ (invoice.invoiceNumber)));
		}

		// Duplicate number
		if (invoice.duplicateConsecutiveNumber > 0) {
			job.append(PrintLine(context
					.getResources()
					.getString(
							R.string.printing_invoice_duplicate_number_prepend)
					+ " " + invoice.duplicateConsecutiveNumber));
		}

		// Date
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		String prependPlace = "Ljubljana, ";

		// Company id 460 changes only the place prefix before the date.
		if (NetCabSettings.getCompanyId() == 460) {
			prependPlace = "Maribor, ";
		}

		job.append(PrintLine(prependPlace
				+ (format.format(invoice.issueDateTime.getTime()))));

		// Items
		job.setSpacingLines(0);
		// Header columns are 10+6+6+6 = 28 characters.
		job.append(PrintLine(AlignLeftWithPadding("Naziv", 10)
				+ AlignRightWithPadding("Cena", 6)
				+ AlignRightWithPadding("Kol.", 6)
				+ AlignRightWithPadding("Vred.", 6)));

		job.append(PrintLine("----------------------------"));

		// Item layout depends on invoiceItemType: 1 prints a whole amount, 2 prints the amount to
		// three decimals, 4 and 5 drop the price column, and any other type prints the amount as
		// hours:minutes.
		for (InvoiceItem item : invoice.items) {

			String valueString = "";
			String amountString = "";
			String priceString = "";
			String titleString = item.title;

			// Titles are cut to 10 characters by AlignLeftWithPadding, e.g. "Taksi prevoz" prints
			// as "Taksi prev".
			if (item.invoiceItemType == 1) {

				priceString = item.price.setScale(2, RoundingMode.HALF_UP)
						.toPlainString();
				amountString = item.amount.setScale(0, RoundingMode.HALF_UP)
						.toPlainString();
				valueString = item.value.setScale(2, RoundingMode.HALF_UP)
						.toPlainString();

				// Item columns are 10+1+5+1+5+1+5 = 28 characters, one full line; a value wider
				// than 5, e.g. 1234.56, is printed whole and widens the line.
				job.append(PrintLine(AlignLeftWithPadding(titleString, 10)
						+ " " + AlignRightWithPadding(priceString, 5) + " "
						+ AlignRightWithPadding(amountString, 5) + " "
						+ AlignRightWithPadding(valueString, 5)));
			} else if (item.invoiceItemType == 2) {

				priceString = item.price.setScale(2, RoundingMode.HALF_UP)
						.toPlainString();
				amountString = item.amount.setScale(3, RoundingMode.HALF_UP)
						.toPlainString();
				valueString = item.value.setScale(2, RoundingMode.HALF_UP)
						.toPlainString();

				job.append(PrintLine(AlignLeftWithPadding(titleString, 10)
						+ " " + AlignRightWithPadding(priceString, 5) + " "
						+ AlignRightWithPadding(amountString, 5) + " "
						+ AlignRightWithPadding(valueString, 5)));
			} else if (item.invoiceItemType != 4
					&& item.invoiceItemType != 5) {

				// Amount in minutes, printed as hours:minutes
				amountString = item.amount.setScale(0, RoundingMode.HALF_UP)
						.remainder(new BigDecimal("60")).toPlainString();
				// Pads one-digit minutes, e.g. 5 becomes "05".
				amountString = (amountString.length() < 2 ? "0" : "") + amountString;
				// divide(divisor, 3) keeps the dividend's scale 0 and rounds with
				// BigDecimal.ROUND_FLOOR, giving whole hours; for 125 minutes that is 2, and with
				// the remainder 5 padded above the column reads "2:05".
				String hourString = item.amount
						.setScale(0, RoundingMode.HALF_UP)
						.divide(new BigDecimal("60"), 3).toPlainString();

				priceString = item.price.setScale(2, RoundingMode.HALF_UP)
						.toPlainString();
				valueString = item.value.setScale(2, RoundingMode.HALF_UP)
						.toPlainString();

				job.append(PrintLine(AlignLeftWithPadding(titleString, 10)
						+ " " + AlignRightWithPadding(priceString, 5) + " "
						+ AlignRightWithPadding(hourString + ":" + amountString, 5)
						+ " " + AlignRightWithPadding(valueString, 5)));
			} else {

				// Types 4 and 5 use a 15-character title plus amount and value, 15+1+5+1+5 = 27
				// characters, with no price column.
				amountString = item.amount.setScale(0, RoundingMode.HALF_UP)
						.toPlainString();
				valueString = item.value.setScale(2, RoundingMode.HALF_UP)
						.toPlainString();

				job.append(PrintLine(AlignLeftWithPadding(titleString, 15)
						+ " " + AlignRightWithPadding(amountString, 5) + " "
						+ AlignRightWithPadding(valueString, 5)));

			}
		}

		job.append(PrintLine("----------------------------"));

		job.append(PrintLine(" "));

		// Taxes
		job.setSpacingLines(0);
		job.append(PrintLine(AlignLeftWithPadding("DDV %", 10)
				+ AlignRightWithPadding("Osnova", 9)
				+ AlignRightWithPadding("Zn. DDV", 9)));

		String taxRateString = "";
		String taxableAmountString = "";
		String taxAmountString = "";

		// One row per tax rate: a 10-character rate and two 9-character amounts, 28 characters in
		// all.
		for (InvoiceTaxItem item : invoice.taxItems) {

			taxRateString = item.taxRate;
			taxableAmountString = item.taxableAmount.setScale(2,
					RoundingMode.HALF_UP).toPlainString();
			taxAmountString = item.taxAmount.setScale(2, RoundingMode.HALF_UP)
					.toPlainString();

			job.append(PrintLine(AlignLeftWithPadding(taxRateString, 10)
					+ AlignRightWithPadding(taxableAmountString, 9)
					+ AlignRightWithPadding(taxAmountString, 9)));
		}

		// The resource text is padded or cut to exactly the line width.
		if (!fiscalRegister.LegalEntityTaxableEntity) {
			job.append(PrintLine(AlignLeftWithPadding(context.getResources()
					.getString(
							R.string.printing_invoice_non_taxable_entity_text),
					28)));
		}

		job.append(PrintLine(" "));

		// Total
		job.append(PrintLine(AlignLeftWithPadding(
				context.getResources().getString(
						R.string.printing_invoice_value_prepend), 18)
				+ AlignRightWithPadding(
						invoice.value.setScale(2, RoundingMode.HALF_UP)
								.toPlainString(), 10)));

		// The total row is an 18-character label plus a 10-character right-aligned value.
		job.append(PrintLine(" "));

		// Payment type is only printed for document types 1 and 3
		if (invoice.documentType == 1
				|| invoice.documentType == 3) {
			String paymentType = "";
			// Only payment types 2, 3 and 4 have a text; any other value leaves the field blank
			// after the label.
			if (invoice.paymentType == 2) {
				paymentType = context
						.getResources()
						.getString(
								R.string.printing_invoice_payment_type_2);
			} else if (invoice.paymentType == 3) {
				paymentType = context
						.getResources()
						.getString(
								R.string.printing_invoice_payment_type_3);
			} else if (invoice.paymentType == 4) {
				paymentType = context
						.getResources()
						.getString(
								R.string.printing_invoice_payment_type_4);
			}

			job.append(PrintLine(AlignLeftWithPadding(context.getResources()
					.getString(
							R.string.printing_invoice_payment_type_prepend), 18)
					+ AlignRightWithPadding(paymentType, 10)));

			job.append(PrintLine(" "));
		}

		// Issuer
		job.append(PrintLine(context
				.getResources()
				.getString(
						R.string.printing_invoice_issued_by_prepend)
				+ " " + fiscalRegister.OperatorTitle));

		job.append(PrintLine(" "));

		// Protected data
		job.setSpacingLines(0);
		// The EOR line is skipped when the value is null or empty, while the ZOI line below is
		// always printed.
		if (invoice.eor != null && !(invoice.eor.equals(""))) {
			job.append(PrintLine(context
					.getResources()
					.getString(R.string.printing_invoice_eor_prepend)
					+ " " + invoice.eor));
		}
		job.append(PrintLine(context
				.getResources()
				.getString(
						R.string.printing_invoice_zoi_prepend)
				+ " " + invoice.zoi));

		// QR code
		job.setSpacingLines(3);
		// The QR image goes last, after the spacing is raised to 3.
		PrintBitmap(invoice.qrCode, job);

		// Add job to pending jobs
		pendingJobs.add(job);
		// Sends this job along with any earlier jobs still waiting at the head of the queue.
		printJobs();
	}

	// Print order form
	public void PrintOrderForm(Context context, Invoice invoice,
			FiscalRegister fiscalRegister) {

		// Shares the job counter with the other Print methods, so ids stay unique across all
		// document kinds.
		PrintJob job = new PrintJob(String.valueOf(printerJobId++));
		job.setSpacingLines(0);

		// Header
		if (fiscalRegister.UseHALEPrintingHeader) {
			job.append(PrintJob.HEADER);
		} else {
			job.append(PrintLine(fiscalRegister.LegalEntityTitle));
			job.append(PrintLine(fiscalRegister.LegalEntityAddress));
			job.append(PrintLine(fiscalRegister.LegalEntityPost));
			String taxPayer = context
					.getResources()
					.getString(
							R.string.printing_invoice_issuer_tax_number_prepend);
			String taxPayerStatus = fiscalRegister.LegalEntityTaxableEntity ? "SI"
					: "";
			if (!fiscalRegister.LegalEntityTaxableEntity) {
				taxPayer = "DS:";
			}
			job.append(PrintLine(taxPayer + " " + taxPayerStatus
					+ fiscalRegister.LegalEntityVATNumber));

			if (fiscalRegister.PhoneNumber != null
					&& fiscalRegister.PhoneNumber.length() > 0) {
				job.append(PrintLine(fiscalRegister.PhoneNumber));
			}
		}

		job.append(PrintLine(" "));

		// Fixed recipient block for company 471
		if (NetCabSettings.getCompanyId() == 471) {
			// For company id 460 this fixed recipient block is printed ahead of, and in addition
			// to, any customer block below.
			job.append(PrintLine("Za"));
			job.append(PrintLine("Example Transport"));
			job.append(PrintLine("Vzorcna cesta 1"));
			job.append(PrintLine("1000 Ljubljana"));
			job.append(PrintLine("ID za DDV: 00000000"));
			job.append(PrintLine(" "));
		}

		// Customer data, if present
		if (invoice.customerAddress != null
				&& "".compareTo(invoice.customerAddress) != 0
				&& invoice.customerTitle != null
				&& "".compareTo(invoice.customerTitle) != 0
				&& invoice.customerPost != null
				&& "".compareTo(invoice.customerPost) != 0
				&& invoice.customerVATNumber != null
				&& "".compareTo(invoice.customerVATNumber) != 0) {
			// Uses the same all-four-fields rule as the invoice customer block.
			job.append(PrintLine(context.getResources().getString(
					R.string.printing_invoice_issued_to)));
			job.append(PrintLine(invoice.customerTitle));
			job.append(PrintLine(invoice.customerAddress));
			job.append(PrintLine(invoice.customerPost));
			job.append(PrintLine(context
					.getResources()
					.getString(
							R.string.printing_invoice_issuer_tax_number_prepend)
					+ " " + invoice.customerVATNumber));
			job.append(PrintLine(" "));
		}

		// Invoice data
		job.setSpacingLines(0);

		// Order form number
		job.append(PrintLine(context
				.getResources()
				.getString(R.string.printing_order_form_number_prepend)
				+ " " + (invoice.invoiceNumber)));

		// Duplicate number
		if (invoice.duplicateConsecutiveNumber > 0) {
			// The order-form number line has no premise or device prefix, unlike the invoice
			// number.
			job.append(PrintLine(context
					.getResources()
					.getString(
							R.string.printing_invoice_duplicate_number_prepend)
					+ " " + invoice.duplicateConsecutiveNumber));
		}

		// Date
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		String prependPlace = "Ljubljana, ";

		if (NetCabSettings.getCompanyId() == 460) {
			prependPlace = "Maribor, ";
		}

		job.append(PrintLine(prependPlace
				+ (format.format(invoice.issueDateTime.getTime()))));
		job.append(PrintLine(" "));

		// Items
		job.setSpacingLines(0);
		job.append(PrintLine(AlignLeftWithPadding("Naziv", 10)
				+ AlignRightWithPadding("Cena", 6)
				+ AlignRightWithPadding("Kol.", 6)
				+ AlignRightWithPadding("Vred.", 6)));

		job.append(PrintLine("----------------------------"));

		for (InvoiceItem item : invoice.items) {

			String valueString = "";
			String amountString = "";
			String priceString = "";
			String titleString = item.title;

			if (item.invoiceItemType == 1) {

				priceString = item.price.setScale(2, RoundingMode.HALF_UP)
						.toPlainString();
				amountString = item.amount.setScale(0, RoundingMode.HALF_UP)
						.toPlainString();
				valueString = item.value.setScale(2, RoundingMode.HALF_UP)
						.toPlainString();

				job.append(PrintLine(AlignLeftWithPadding(titleString, 10)
						+ " " + AlignRightWithPadding(priceString, 5) + " "
						+ AlignRightWithPadding(amountString, 5) + " "
						+ AlignRightWithPadding(valueString, 5)));
			} else if (item.invoiceItemType == 2) {

				priceString = item.price.setScale(2, RoundingMode.HALF_UP)
						.toPlainString();
				amountString = item.amount.setScale(3, RoundingMode.HALF_UP)
						.toPlainString();
				valueString = item.value.setScale(2, RoundingMode.HALF_UP)
						.toPlainString();

				job.append(PrintLine(AlignLeftWithPadding(titleString, 10)
						+ " " + AlignRightWithPadding(priceString, 5) + " "
						+ AlignRightWithPadding(amountString, 5) + " "
						+ AlignRightWithPadding(valueString, 5)));
			} else if (item.invoiceItemType != 4
					&& item.invoiceItemType != 5) {

				// Amount in minutes, printed as hours:minutes
				String hourString = item.amount
						.setScale(0, RoundingMode.HALF_UP)
						.divide(new BigDecimal("60"), 3).toPlainString();
				amountString = item.amount.setScale(0, RoundingMode.HALF_UP)
						.remainder(new BigDecimal("60")).toPlainString();
				amountString = (amountString.length() < 2 ? "0" : "") + amountString;

				priceString = item.price.setScale(2, RoundingMode.HALF_UP)
						.toPlainString();
				valueString = item.value.setScale(2, RoundingMode.HALF_UP)
						.toPlainString();

				job.append(PrintLine(AlignLeftWithPadding(titleString, 10)
						+ " " + AlignRightWithPadding(priceString, 5) + " "
						+ AlignRightWithPadding(hourString + ":" + amountString, 5)
						+ " " + AlignRightWithPadding(valueString, 5)));
			} else {

				amountString = item.amount.setScale(0, RoundingMode.HALF_UP)
						.toPlainString();
				valueString = item.value.setScale(2, RoundingMode.HALF_UP)
						.toPlainString();

				job.append(PrintLine(AlignLeftWithPadding(titleString, 15)
						+ " " + AlignRightWithPadding(amountString, 5) + " "
						+ AlignRightWithPadding(valueString, 5)));

			}
		}

		job.append(PrintLine("----------------------------"));

		// Taxes
		job.setSpacingLines(0);
		job.append(PrintLine(AlignLeftWithPadding("DDV %", 10)
				+ AlignRightWithPadding("Osnova", 9)
				+ AlignRightWithPadding("Zn. DDV", 9)));

		String taxRateString = "";
		String taxableAmountString = "";
		String taxAmountString = "";

		for (InvoiceTaxItem item : invoice.taxItems) {

			taxRateString = item.taxRate;
			taxableAmountString = item.taxableAmount.setScale(2,
					RoundingMode.HALF_UP).toPlainString();
			taxAmountString = item.taxAmount.setScale(2, RoundingMode.HALF_UP)
					.toPlainString();

			job.append(PrintLine(AlignLeftWithPadding(taxRateString, 10)
					+ AlignRightWithPadding(taxableAmountString, 9)
					+ AlignRightWithPadding(taxAmountString, 9)));
		}

		if (!fiscalRegister.LegalEntityTaxableEntity) {
			job.append(PrintLine(AlignLeftWithPadding(context.getResources()
					.getString(
							R.string.printing_invoice_non_taxable_entity_text),
					28)));
		}

		job.append(PrintLine(" "));

		// Total
		job.append(PrintLine(AlignLeftWithPadding(
				context.getResources().getString(
						R.string.printing_invoice_value_prepend), 18)
				+ AlignRightWithPadding(
						invoice.value.setScale(2, RoundingMode.HALF_UP)
								.toPlainString(), 10)));

		job.append(PrintLine(" "));

		// Issuer
		job.append(PrintLine(context
				.getResources()
				.getString(
						R.string.printing_invoice_issued_by_prepend)

				+ " " + fiscalRegister.OperatorTitle));

		// Remark
		if (invoice.orderFormRemark != null) {
			// The remark is printed as a single line with no padding or cutting, so a long remark
			// is not trimmed to 28 characters.
			job.append(PrintLine(invoice.orderFormRemark));
		}

		// Three blank lines close the form in place of the QR block and the protected data.
		job.append(PrintLine(" "));
		job.append(PrintLine(" "));
		job.append(PrintLine(" "));

		// Add job to pending jobs
		pendingJobs.add(job);
		printJobs();

	}

	// Print daily
	public void PrintDailyStatistics(Context context,
			ArrayList<Invoice> dayInvoices, FiscalRegister fiscalRegister,
			int balanceNumber) {

		PrintJob job = new PrintJob(String.valueOf(printerJobId++));
		// Begins at spacing 1 for the header; each invoice section below switches to 0.
		job.setSpacingLines(1);

		DecimalFormat numberFormat = new DecimalFormat("0.00");

		// Header
		if (fiscalRegister.UseHALEPrintingHeader) {
			job.append(PrintJob.HEADER);
		} else {
			job.append(PrintLine(fiscalRegister.LegalEntityTitle));
			job.append(PrintLine(fiscalRegister.LegalEntityAddress));
			job.append(PrintLine(fiscalRegister.LegalEntityPost));
			String taxPayer = context
					.getResources()
					.getString(
							R.string.printing_invoice_issuer_tax_number_prepend);
			String taxPayerStatus = "";
			if (fiscalRegister.LegalEntityTaxableEntity) {
				taxPayerStatus = "SI";
			} else {
				// Non-taxable registers replace each "ID" in the resource text with "DS", whereas
				// the invoice and order-form headers use a fixed "DS:".
				taxPayer = taxPayer.replaceAll("ID", "DS");
			}

			job.append(PrintLine(taxPayer + " " + taxPayerStatus
					+ fiscalRegister.LegalEntityVATNumber));

			if (fiscalRegister.PhoneNumber != null
					&& fiscalRegister.PhoneNumber.length() > 0) {
				job.append(PrintLine(fiscalRegister.PhoneNumber));
			}
		}

		job.append(PrintLine(" "));

		job.append(PrintLine(context.getResources().getString(
				R.string.printing_daily_statistics_title)
				+ " " + balanceNumber));

		// Collects each invoice value rounded to two places, e.g. 10.005 adds 10.01, so the sum
		// matches the printed per-invoice values.
		BigDecimal dailyTotal = BigDecimal.ZERO;

		for (Invoice invoice : dayInvoices) {

			job.setSpacingLines(0);
			job.append(PrintLine("----------------------------"));

			// Document types 1, 2 and 3 each get their own number prefix; any other type prints no
			// number line.
			if (invoice.documentType == 1) {
				job.append(PrintLine(context
						.getResources()
						.getString(
								R.string.printing_invoice_invoice_number_prepend)
						+ (fiscalRegister.BusinessPremiseID)
						+ "-"
						+ (fiscalRegister.ElectronicDeviceID)
						+ "-"
						+ (invoice.invoiceNumber)));
			} else if (invoice.documentType == 2) {
				job.append(PrintLine(context
						.getResources()
						.getString(
								R.string.printing_order_form_number_prepend)
						+ (fiscalRegister.BusinessPremiseID)
						+ "-"
						+ (fiscalRegister.ElectronicDeviceID)
						+ "-"
						+ (invoice.invoiceNumber)));
			} else if (invoice.documentType == 3) {
				// Uses the fixed "Moneta:" label in place of a resource string.
				job.append(PrintLine("Moneta:"
						+ (fiscalRegister.BusinessPremiseID) + "-"
						+ (fiscalRegister.ElectronicDeviceID) + "-"
						+ (invoice.invoiceNumber)));
			}

			// Date
			SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			String prependPlace = "Ljubljana, ";

			if (NetCabSettings.getCompanyId() == 460) {
				prependPlace = "Maribor, ";
			}

			job.append(PrintLine(prependPlace
					+ (format.format(invoice.issueDateTime.getTime()))));

			job.append(PrintLine(AlignLeftWithPadding("Naziv", 10)
					+ AlignRightWithPadding("Cena", 6)
					+ AlignRightWithPadding("Kol.", 6)
					+ AlignRightWithPadding("Vred.", 6)));

			for (InvoiceItem infoItem : invoice.items) {

				String valueString = "";
				String amountString = "";
				String priceString = "";
				String titleString = infoItem.title;

				if (infoItem.invoiceItemType == 1) {

					priceString = infoItem.price.setScale(2,
							RoundingMode.HALF_UP).toPlainString();
					amountString = infoItem.amount.setScale(0,
							RoundingMode.HALF_UP).toPlainString();
					valueString = infoItem.value.setScale(2,
							RoundingMode.HALF_UP).toPlainString();

					job.append(PrintLine(AlignLeftWithPadding(titleString, 10)
							+ " " + AlignRightWithPadding(priceString, 5) + " "
							+ AlignRightWithPadding(amountString, 5) + " "
							+ AlignRightWithPadding(valueString, 5)));
				} else if (infoItem.invoiceItemType == 2) {

					priceString = infoItem.price.setScale(2,
							RoundingMode.HALF_UP).toPlainString();
					amountString = infoItem.amount.setScale(3,
							RoundingMode.HALF_UP).toPlainString();
					valueString = infoItem.value.setScale(2,
							RoundingMode.HALF_UP).toPlainString();

					job.append(PrintLine(AlignLeftWithPadding(titleString, 10)
							+ " " + AlignRightWithPadding(priceString, 5) + " "
							+ AlignRightWithPadding(amountString, 5) + " "
							+ AlignRightWithPadding(valueString, 5)));
				} else if (infoItem.invoiceItemType == 4
						|| infoItem.invoiceItemType == 5) {

					amountString = infoItem.amount.setScale(0,
							RoundingMode.HALF_UP).toPlainString();
					valueString = infoItem.value.setScale(2,
							RoundingMode.HALF_UP).toPlainString();

					// Types 4 and 5 get the no-price layout; any type other than 1, 2, 4 and 5 is
					// printed as hours:minutes.
					job.append(PrintLine(AlignLeftWithPadding(titleString, 15)
							+ " " + AlignRightWithPadding(amountString, 5) + " "
							+ AlignRightWithPadding(valueString, 5)));
				} else {

					// Amount in minutes, printed as hours:minutes
					String hourString = infoItem.amount.setScale(0,
							RoundingMode.HALF_UP).divide(new BigDecimal("60"), 3).toPlainString();
					amountString = infoItem.amount.setScale(0,
							RoundingMode.HALF_UP).remainder(new BigDecimal("60")).toPlainString();
					amountString = (amountString.length() < 2 ? "0" : "") + amountString;
					priceString = infoItem.price.setScale(2,
							RoundingMode.HALF_UP).toPlainString();
					valueString = infoItem.value.setScale(2,
							RoundingMode.HALF_UP).toPlainString();

                    job.append(PrintLine(AlignLeftWithPadding(titleString, 10)
                            + " " + AlignRightWithPadding(priceString, 5) + " "
                            + AlignRightWithPadding(hourString + ":" + amountString, 5)
                            + " " + AlignRightWithPadding(valueString, 5)));

				}

			}
			// The per-invoice total is a 20-character label plus an 8-character value; the same
			// rounded value is then added to dailyTotal.
			job.append(PrintLine(AlignLeftWithPadding(context.getResources()
					.getString(
							R.string.printing_invoice_value_prepend), 20)
					+ AlignRightWithPadding(invoice.value.setScale(2,
							RoundingMode.HALF_UP).toPlainString(), 8)));

			// Save to daily summary
			dailyTotal = dailyTotal.add(invoice.value.setScale(2, RoundingMode.HALF_UP));

		}

		job.setSpacingLines(0);
		job.append(PrintLine("----------------------------"));

		job.append(PrintLine(" "));
		job.append(PrintLine(" "));

		job.append(PrintLine("----------------------------"));
		// 22 + 6 = 28; a daily total wider than 6 characters, e.g. 1234.50, takes its width from
		// the label.
		String dailyValueString = numberFormat.format(dailyTotal);
		int dailyValueWidth = Math.max(6, dailyValueString.length());
		job.append(PrintLine(AlignLeftWithPadding(
				context.getResources().getString(
						R.string.printing_invoice_value_prepend_all),
				LINE_CHAR_COUNT - dailyValueWidth)
				+ AlignRightWithPadding(dailyValueString, dailyValueWidth)));
		job.append(PrintLine("----------------------------"));

		job.append(PrintLine(" "));
		job.append(PrintLine(" "));
		job.append(PrintLine(" "));

		// Add job to pending jobs
		pendingJobs.add(job);
		printJobs();

	}

	// Print test note
	public void TestPrint(Context context) {
		// Prints a single "Test" line through the same queue as the receipts.
		PrintJob job = new PrintJob(String.valueOf(printerJobId++));
		job.setSpacingLines(0);
		job.append(PrintLine("Test"));
		// Add job to pending jobs
		pendingJobs.add(job);
		printJobs();
	}

	/**
	 * No lines are built or queued for a shift report.
	 */
	public void PrintShiftReport(Context context, ShiftRecord shiftRecord,
			FiscalRegister fiscalRegister) {

	}

	/*
	 * HELPERS
	 */

	private String PrintLine(String s) {
		// Each line appended to a job passes through here and ends with a carriage return.
		return s + "\r";
	}

	private void PrintBitmap(Bitmap bitMap, PrintJob printJob) {

		// Convert bitmap to monochrome binary format
		int byteCount = bitMap.getRowBytes() * bitMap.getHeight();
		// Holds rowBytes*height bytes, so copyPixelsToBuffer fills it with the raw pixel rows.
		ByteBuffer byteBuffer = ByteBuffer.allocate(byteCount);
		bitMap.copyPixelsToBuffer(byteBuffer); // Read bitmap to byte buffer
		byte[] bitMapByteArray = byteBuffer.array();
		// Four bytes are read per pixel, so this holds one entry per pixel.
		byte[] bitMapBinaryArray = new byte[byteCount / 4];

		// A pixel is dark only when red, green and blue are all at most 50; the fourth byte of
		// each pixel is not read.
		int threshold = 50;
		int red, green, blue;
		for (int i = 0; i < byteCount; i = i + 4) {
			red = bitMapByteArray[i] & 0xff;
			green = bitMapByteArray[i + 1] & 0xff;
			blue = bitMapByteArray[i + 2] & 0xff;

			// Light pixels become 0 and dark ones become 127; packing below maps any nonzero entry
			// to a set bit.
			if (red > threshold || green > threshold || blue > threshold) {
				bitMapBinaryArray[i / 4] = 0;
			} else {
				bitMapBinaryArray[i / 4] = 127;
			}
		}
		// Pack binary values into byte
		byte[] packedBinaryArray = new byte[bitMapBinaryArray.length / 8];
		// Eight pixels go into each byte with the leftmost pixel in bit 7; e.g. dark, light, then
		// six dark pixels give 0b10111111.
		int bit = 0;
		for (int i = 0; i < bitMapBinaryArray.length; i = i + 8) {
			bit = 0x0;
			bit = bit + ((bitMapBinaryArray[i] == 0 ? 0 : 1) << 7);
			bit = bit + ((bitMapBinaryArray[i + 1] == 0 ? 0 : 1) << 6);
			bit = bit + ((bitMapBinaryArray[i + 2] == 0 ? 0 : 1) << 5);
			bit = bit + ((bitMapBinaryArray[i + 3] == 0 ? 0 : 1) << 4);
			bit = bit + ((bitMapBinaryArray[i + 4] == 0 ? 0 : 1) << 3);
			bit = bit + ((bitMapBinaryArray[i + 5] == 0 ? 0 : 1) << 2);
			bit = bit + ((bitMapBinaryArray[i + 6] == 0 ? 0 : 1) << 1);
			bit = bit + ((bitMapBinaryArray[i + 7] == 0 ? 0 : 1) << 0);

			packedBinaryArray[i / 8] = (byte) bit;
		}

		// Compress and print bitmap data
		for (int i = 0; i < bitMap.getHeight();) {
			// Each row is width/8 packed bytes taken from offset i*(width/8), so rows must follow
			// each other with no padding.
			byte[] array1 = new byte[bitMap.getWidth() / 8];
			System.arraycopy(packedBinaryArray, i * (bitMap.getWidth() / 8),
					array1, 0, bitMap.getWidth() / 8);

			// Find out how many times this line is repeated
			int n = 1;
			// Counts how many rows after row i are byte-for-byte equal to it, stopping at the
			// first row that differs.
			for (int j = i + n; j < bitMap.getHeight(); j++) {
				byte[] array2 = new byte[bitMap.getWidth() / 8];
				System.arraycopy(packedBinaryArray, j * (bitMap.getWidth() / 8),
						array2, 0, bitMap.getWidth() / 8);
				if (Arrays.equals(array1, array2)) {
					n++;
				} else {
					break;
				}
			}
			// The repeated rows are sent once: e.g. rows 0 to 3 equal and row 4 different give n =
			// 4, a y multiplier of 8, and the next loop starts at row 4.
			int compType = 2; // Compression type
			int graphicXSize = 1; // Graphics x size multiplier
			int graphicYSize = n * 2; // Graphics y size multiplier

			// Write graphics to printer
			printJob.appendGfx(array1, compType, graphicXSize, graphicYSize);

			// Move line pointer to after repeating lines
			i += n;
		}
	}

	private static String AlignCenterWithPadding(String text) {
		return AlignCenterWithPadding(text, LINE_CHAR_COUNT);
	}
	
	private static String AlignCenterWithPadding(String text, int lineCharCount) {
		// With the default width, "Test" leaves 24 spaces, left is 12, and the loop adds 12 on
		// each side for 28 characters.
		int spaceRemaining = lineCharCount - text.length();
		if (spaceRemaining > 0) {
			int left = spaceRemaining / 2;
			int right = PrintServiceHaleMCT06.LINE_CHAR_COUNT - text.length() - left;

			for (int i = 0; i < right; i++) {
				text = text + " ";
				if (i < left) {
					text = " " + text;
				}

			}
		}

		// Text longer than lineCharCount is cut to its first lineCharCount characters.
		return text.substring(0, lineCharCount);
	}

	private static String AlignRightWithPadding(String text) {

		return AlignRightWithPadding(text, LINE_CHAR_COUNT);
	}
	
	private static String AlignRightWithPadding(String text, int lineCharCount) {
		// A null text throws here before any padding.
		int spaceRemaining = lineCharCount - text.length();

		if (spaceRemaining > 0) {
			for (int i = 0; i < spaceRemaining; i++) {
				text = " " + text;
			}
		}

		// Pads on the left to lineCharCount characters; longer text is kept whole, so a
		// right-aligned number widens the line instead of losing its last digits. A null text
		// throws.
		return text;
	}

	private static String AlignLeftWithPadding(String text) {
		return AlignLeftWithPadding(text, LINE_CHAR_COUNT);
	}

	private static String AlignLeftWithPadding(String text, int lineCharCount) {
		// Pads on the right; e.g. "Cena" at width 6 becomes "Cena  ".
		int spaceRemaining = lineCharCount - text.length();

		if (spaceRemaining > 0) {
			for (int i = 0; i < spaceRemaining; i++) {
				text = text + " ";
			}
		}

		// Unlike the right-align helper, this one cuts longer text, so left-aligned labels and
		// titles never widen the line.
		return text.substring(0, lineCharCount);
	}

	/*
	 * PRINTING
	 */

	// Check printer
	private void printJobFromQueue() {
		// Sends just the head job, leaving the rest queued.
		if (pendingJobs.size() > 0) {
			try {
				PrintJob job = pendingJobs.get(0);
				log.debug("HALE starting print");
				printer.print(job);
				// Removal happens only after print returns, so a NotYetConnectedException leaves
				// the job at the head.
				pendingJobs.remove(0);
			} catch (NotYetConnectedException e) {
				e.printStackTrace();
			}
		}
	}

	private void printJobs() {
		// Keeps sending head jobs until the queue is empty or the printer throws.
		if (pendingJobs.size() > 0) {
			try {
				PrintJob job = pendingJobs.get(0);
				log.debug("HALE starting print");
				printer.print(job);
				// The job is removed only after printer.print returns, so a failed job stays first
				// in line.
				pendingJobs.remove(0);
				// Recursion moves on to the next queued job right away, one stack frame per job.
				printJobs();
			} catch (NotYetConnectedException e) {
				// A NotYetConnectedException stops draining, and the waiting jobs stay queued
				// until the next Print call or finish event runs printJobs.
				e.printStackTrace();
			}
		}
	}

	// Finished printing
	@Override
	public void onFinished(HaleDevice device, String jobId) {
		log.debug("HALE printer finished: " + jobId);
		// Each finished job triggers another pass over anything still queued.
		printJobs();
	}

}
