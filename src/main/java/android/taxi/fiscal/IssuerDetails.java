/*
 * Copies the invoice issuer's identity (VAT number, name, address, post, phone, issuing premise
 * and issuing device) out of a DCPMInvoicingIssuerDetails protocol message. This lets the details
 * be passed between Android components as a Parcelable. Only title, address, post and phone are
 * readable from outside the class.
 */
package android.taxi.fiscal;

import android.os.Parcel;
import android.os.Parcelable;
import android.taxi.protocol.DriverCommunicationProtocolMessage;

public class IssuerDetails implements Parcelable {

    private String VATNumber;
    public String title;
    public String address;
    public String post;
    public String phone;
    private String issuingPremise;
    private String issuingDevice;


    /**
     * Copies each field straight from the message, which must not be null.
     */
    public IssuerDetails(DriverCommunicationProtocolMessage.DCPMInvoicingIssuerDetails issuerDetails){
        VATNumber = issuerDetails.VATNumber;
        title = issuerDetails.title;
        address = issuerDetails.address;
        post = issuerDetails.post;
        phone = issuerDetails.phone;
        issuingPremise = issuerDetails.issuingPremise;
        issuingDevice = issuerDetails.issuingDevice;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All seven values are strings, so null ones pass through the parcel unchanged. The Parcel
        // constructor must read them in this same order.
        dest.writeString(VATNumber);
        dest.writeString(title);
        dest.writeString(address);
        dest.writeString(post);
        dest.writeString(phone);
        dest.writeString(issuingPremise);
        dest.writeString(issuingDevice);
    }

    private IssuerDetails(Parcel in){
        VATNumber = in.readString();
        title = in.readString();
        address = in.readString();
        post = in.readString();
        phone = in.readString();
        issuingPremise = in.readString();
        issuingDevice = in.readString();
    }

    public static final Parcelable.Creator<IssuerDetails> CREATOR = new Parcelable.Creator<IssuerDetails>() {
        public IssuerDetails createFromParcel(Parcel in) {
            return new IssuerDetails(in);
        }
        public IssuerDetails[] newArray(int size) {
            return new IssuerDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
