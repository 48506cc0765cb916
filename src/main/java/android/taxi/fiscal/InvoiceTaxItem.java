/*
 * One row of an invoice's tax breakdown: a tax rate kept as text, plus the taxable base and the
 * tax amount, parcelled within Invoice's taxItems list.
 */
package android.taxi.fiscal;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class InvoiceTaxItem implements Parcelable {

    public String taxRate;
    public BigDecimal taxableAmount;
    public BigDecimal taxAmount;

    public InvoiceTaxItem(){

    }

    public InvoiceTaxItem(String _taxRate, BigDecimal _taxableAmount, BigDecimal _taxAmount){
        taxRate = _taxRate;
        taxableAmount = _taxableAmount;
        taxAmount = _taxAmount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // taxRate is written as a plain string and may be null, but taxableAmount and taxAmount
        // must be non-null because toString is called on them. The Parcel constructor reads the
        // three values back in this same order.
        dest.writeString(taxRate);
        dest.writeString(taxableAmount.toString());
        dest.writeString(taxAmount.toString());
    }

    private InvoiceTaxItem(Parcel in) {
        taxRate = in.readString();
        taxableAmount = new BigDecimal(in.readString());
        taxAmount = new BigDecimal(in.readString());
    }

    public static final Parcelable.Creator<InvoiceTaxItem> CREATOR = new Parcelable.Creator<InvoiceTaxItem>() {
        public InvoiceTaxItem createFromParcel(Parcel in) {
            return new InvoiceTaxItem(in);
        }
        public InvoiceTaxItem[] newArray(int size) {
            return new InvoiceTaxItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
