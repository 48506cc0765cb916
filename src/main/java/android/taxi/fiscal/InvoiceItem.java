/*
 * One line of an invoice (item type, title, quantity and price with their units, line value and
 * tax rate), parcelled inside Invoice's item list. Items are built either with an explicit tax
 * rate or with the rate taken from Model's fiscal register. writeToParcel and the private Parcel
 * constructor must keep the same field order.
 */
package android.taxi.fiscal;

import android.os.Parcel;
import android.os.Parcelable;
import android.taxi.model.Model;

import java.math.BigDecimal;

public class InvoiceItem implements Parcelable {

    public int invoiceItemType;
    public String title;
    public BigDecimal amount;
    String amountUnitOfMeasure;
    public BigDecimal price;
    String priceUnitOfMeasure;
    public BigDecimal value;
    public BigDecimal taxRate;

    public InvoiceItem(){

    }

    /**
     * Takes the tax rate from the fiscal register's taxable-entity rate. When no register exists,
     * taxRate stays null.
     */
    public InvoiceItem(int _typeProduct, String _title, BigDecimal _amount, String _amountUoM, BigDecimal _price, String _priceUoM, BigDecimal _value){
        this.invoiceItemType = _typeProduct;
        this.title = _title;
        this.amount = _amount;
        this.amountUnitOfMeasure = _amountUoM;
        this.price = _price;
        this.priceUnitOfMeasure = _priceUoM;
        this.value = _value;
        if(Model.getFiscalRegister() != null){
            taxRate = Model.getFiscalRegister().LegalEntityTaxableEntityTaxRate;
        }
    }

    public InvoiceItem(int _typeProduct, String _title, BigDecimal _amount, String _amountUoM, BigDecimal _price, String _priceUoM, BigDecimal _value, BigDecimal _taxRate){
        this.invoiceItemType = _typeProduct;
        this.title = _title;
        this.amount = _amount;
        this.amountUnitOfMeasure = _amountUoM;
        this.price = _price;
        this.priceUnitOfMeasure = _priceUoM;
        this.value = _value;
        this.taxRate = _taxRate;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(invoiceItemType);
        dest.writeString(title);
        dest.writeString(amount.toString());
        dest.writeString(amountUnitOfMeasure);
        dest.writeString(price.toString());
        dest.writeString(priceUnitOfMeasure);
        dest.writeString(value.toString());
        dest.writeString(taxRate.toString());
    }

    /**
     * Reads back in the write order, rebuilding each decimal from its text so that a scale such as
     * 2.50 is kept.
     */
    private InvoiceItem(Parcel in) {
        this.invoiceItemType = in.readInt();
        this.title = in.readString();
        this.amount = new BigDecimal(in.readString());
        this.amountUnitOfMeasure = in.readString();
        this.price = new BigDecimal(in.readString());
        this.priceUnitOfMeasure = in.readString();
        this.value = new BigDecimal(in.readString());
        this.taxRate = new BigDecimal(in.readString());
    }

    public static final Parcelable.Creator<InvoiceItem> CREATOR = new Parcelable.Creator<InvoiceItem>() {
        public InvoiceItem createFromParcel(Parcel in) {
            return new InvoiceItem(in);
        }
        public InvoiceItem[] newArray(int size) {
            return new InvoiceItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
