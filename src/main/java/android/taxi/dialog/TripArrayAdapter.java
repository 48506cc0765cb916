/*
 * List adapter that shows one trip per row from String arrays: element 0 is the end date, element
 * 1 the fare and element 3 the tariff. The currency comes from the app settings. Rows are inflated
 * from the layout id passed to the constructor and reused when the list view recycles them.
 */
package android.taxi.dialog;

import android.content.Context;
import android.taxi.R;
import android.taxi.model.ZoneStatus;
import android.taxi.util.NetCabSettings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TripArrayAdapter extends BaseAdapter {
    private final static String TAG = "TripArrayAdapter";
    private Context context;
    private int numberOfColumns = 3;
    private List<String[]> trips = new ArrayList<>();
    protected int layoutResourceId;
    protected View previousView;
    protected int currentPosition = -1;
    protected ZoneStatus previousZone;






    public TripArrayAdapter(Context context, int layoutResourceId, List<String[]> trip) {

        this.context = context;
        // Keeps the caller's list itself rather than a copy, so changes to it appear once the list
        // view is told the data changed.
        this.trips = trip;
        this.layoutResourceId = layoutResourceId;




    }

    @Override
    public int getCount() {
        return trips.size();
    }

    @Override
    public String[] getItem(int i) {
        return trips.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String[] trip = getItem(position);





        // A recycled row is used as it is; every field below is overwritten, so no values from the
        // previous trip remain.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResourceId, parent, false);


        }
        TextView tvTripEndDate = (TextView) convertView.findViewById(R.id.tvTripEndDate);
        // Each array needs at least four elements, because index 3 is read; index 2 is never
        // shown.
        tvTripEndDate.setText(trip[0]);
        TextView tvTripFare = (TextView) convertView.findViewById(R.id.tvTripFare);
        tvTripFare.setText(""+trip[1]);
        TextView tvTripTariff = (TextView) convertView.findViewById(R.id.tvTripTariff);
        tvTripTariff.setText(""+trip[3]);
        TextView tvTripCurrency = (TextView) convertView.findViewById(R.id.tvTripCurrency);
        tvTripCurrency.setText(NetCabSettings.getCurrency());








        return convertView;
    }

    private class ViewHolder {
        public RelativeLayout rlViewindex;
        public TextView tvHolder;
    }

}
