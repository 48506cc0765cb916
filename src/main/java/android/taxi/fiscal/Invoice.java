/*
 * Holds one fiscal invoice (numbering, issue time, customer data, monetary totals, line items, tax
 * breakdown and fiscal codes) and moves it between Android components as a Parcelable. The public
 * constructor fills the register and premise codes from Model's fiscal register, and
 * setPaymentType also derives documentType. writeToParcel and the private Parcel constructor must
 * keep the same field order. The nested InvoiceItem and InvoiceTaxItem lists go through their own
 * CREATOR objects.
 */
package android.taxi.fiscal;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.taxi.model.Model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

public class Invoice implements Parcelable {

    public int idInvoice;
    int calculatedInvoiceNumber;
    public int invoiceNumber;
    public int invoiceYear;
    public Calendar issueDateTime; //datum izdavanja računa
    public String customerVATNumber;
    public String customerTitle;
    public String customerAddress;
    public String customerPost;
    public BigDecimal value;
    BigDecimal returnsAmount;
    public BigDecimal amount;

    public ArrayList<InvoiceItem> items;
    public String qrCodeString; //string koji se enkodira kao qr kod
    public Bitmap qrCode;
    public ArrayList<InvoiceTaxItem> taxItems;

    public int documentType;
    public int paymentType; //vid naplate
    public String eor;
    public String businessPremiseCode = "";
    public String registerCode = "";
    public String zoi;

    public boolean manualInsert;

    public int duplicateConsecutiveNumber;

    public String orderFormRemark;
    public boolean isDuplicateRequest = false;



    /**
     * Starts with the current time as the issue time, empty item and tax lists, and the fiscal
     * register's device and premise IDs when a register exists. If reading the IDs throws, the
     * exception is printed and any code not yet assigned keeps its field default.
     */
    public Invoice(){
        issueDateTime = Calendar.getInstance();
        items = new ArrayList<InvoiceItem>();
        taxItems = new ArrayList<InvoiceTaxItem>();
        manualInsert = false;
        if(Model.getFiscalRegister() != null){
            try {
                registerCode = Model.getFiscalRegister().ElectronicDeviceID;
                businessPremiseCode = Model.getFiscalRegister().BusinessPremiseID;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them, so any reordering shifts every
     * later value. Fields absent from the parcel, such as issueDateTime and the customer fields,
     * come back null. isDuplicateRequest comes back false, and registerCode and
     * businessPremiseCode come back as their initialiser value.
     */
    private Invoice(Parcel in){
        idInvoice = in.readInt();
        calculatedInvoiceNumber = in.readInt();
        invoiceNumber = in.readInt();
        invoiceYear = in.readInt();
        amount = new BigDecimal(in.readString());
        returnsAmount = new BigDecimal(in.readString());
        value = new BigDecimal(in.readString());
        items = new ArrayList<InvoiceItem>();
        in.readTypedList(items, InvoiceItem.CREATOR);
        zoi = in.readString();
        qrCodeString = in.readString();
        eor = in.readString();
        taxItems = new ArrayList<InvoiceTaxItem>();
        in.readTypedList(taxItems, InvoiceTaxItem.CREATOR);
        duplicateConsecutiveNumber = in.readInt();
        paymentType = in.readInt();
        documentType = in.readInt();
        // manualInsert travels as the text "true" or "false", so Boolean.valueOf restores it.
        manualInsert = Boolean.valueOf(in.readString());
        qrCode = in.readParcelable(getClass().getClassLoader());
        orderFormRemark = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(idInvoice);
        dest.writeInt(calculatedInvoiceNumber);
        dest.writeInt(invoiceNumber);
        dest.writeInt(invoiceYear);
        // amount, returnsAmount and value must be non-null here because toString is called on
        // them. The decimal text keeps their scale when they are read back.
        dest.writeString(amount.toString());
        dest.writeString(returnsAmount.toString());
        dest.writeString(value.toString());
        dest.writeTypedList(items);
        dest.writeString(zoi);
        dest.writeString(qrCodeString);
        dest.writeString(eor);
        dest.writeTypedList(taxItems);
        dest.writeInt(duplicateConsecutiveNumber);
        dest.writeInt(paymentType);
        dest.writeInt(documentType);
        dest.writeString(String.valueOf(manualInsert));
        dest.writeParcelable(qrCode, 0);
        dest.writeString(orderFormRemark);
    }

    public static final Creator<Invoice> CREATOR = new Creator<Invoice>() {
        @Override
        public Invoice createFromParcel(Parcel in) {
            return new Invoice(in);
        }

        @Override
        public Invoice[] newArray(int size) {
            return new Invoice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public int getPaymentType() {
        return paymentType;
    }

    /**
     * Also sets documentType from the payment type: 1 and 5 give 2, 2 and 4 give 1, and 3 gives 3.
     * Any other value leaves documentType unchanged.
     */
    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
        switch(paymentType){
            case 1:
                documentType = 2;
                break;
            case 2:
                documentType = 1;
                break;
            case 3:
                documentType = 3;
                break;
            case 4:
                documentType = 1;
                break;
            case 5:
                documentType = 2;
                break;
        }
    }

    int getDocumentType(){
        return documentType;
    }
}
