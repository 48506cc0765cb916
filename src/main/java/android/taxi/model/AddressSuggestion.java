/*
 * Holds one address search result (an id, a display title and optional coordinates) and lets it
 * pass between Android components as a Parcelable. writeToParcel and the private Parcel
 * constructor must handle the fields in the same order (resultId, title, latitude, longitude);
 * changing one without the other mixes up the fields. toString returns the title, so list adapters
 * can display it directly.
 */
package android.taxi.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AddressSuggestion implements Parcelable {

    /**
     * Coordinates stay at 0.0 with this constructor and are still written to the parcel.
     */
    public AddressSuggestion (String resultId, String title) {
        this.title = title;
        this.resultId = resultId;
    }

    public AddressSuggestion (String resultId, String title, double latitude, double longitude) {
        this.title = title;
        this.resultId = resultId;
        this.latitude = latitude;
        this.longitude = longitude;

    }

    public String title;
    public String resultId;
    public double latitude;
    public double longitude;

    @Override
    public String toString() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(resultId);
        out.writeString(title);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    public static final Parcelable.Creator<AddressSuggestion> CREATOR = new Parcelable.Creator<AddressSuggestion>() {
        public AddressSuggestion createFromParcel(Parcel in) {
            return new AddressSuggestion(in);
        }

        public AddressSuggestion[] newArray(int size) {
            return new AddressSuggestion[size];
        }
    };

    private AddressSuggestion (Parcel in) {
        resultId = in.readString();
        title = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }
}
