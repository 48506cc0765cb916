/*
 * Shows drivers as list rows labelled with their unit id and tinted by state. The list is given to
 * the ArrayAdapter base and also kept in drivers, and count and rows read drivers directly. Each
 * row's views are looked up once and cached in a ViewHolder stored as the row's tag.
 */
package android.taxi.dialog;

import android.content.Context;
import android.graphics.Color;
import android.taxi.R;
import android.taxi.model.Driver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DriverArrayAdapter extends ArrayAdapter<Driver> {
    private static final String TAG = "DriverArrayAdapter";
    private List<Driver> drivers = new ArrayList<>();
    private Context context;


    /**
     * Set from the constructor; setAlarmHandled takes a row position.
     */
    DriverArrayAdapterInterface _listener;

    public interface DriverArrayAdapterInterface {
        void setAlarmHandled(int position);
    }

    public DriverArrayAdapter(Context context, int textViewResourceId, List<Driver> u, DriverArrayAdapterInterface daai) {
        super(context, textViewResourceId, u);

        this.context = context;

        this.drivers = u;
        _listener = daai;
    }


    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are shown instead of failing.
        return (drivers != null) ? drivers.size() : 0;
    }

    @Override
    public Driver getItem(int position) {
        return drivers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.driver_list_item, parent, false);

            holder = new ViewHolder();
            holder.unitId = convertView.findViewById(R.id.tvDriverListUnitId);
            holder.driverContainer = convertView.findViewById(R.id.rlDriverListContainer);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Concatenating with "" turns the unit id into a String, so setText shows it as text.
        holder.unitId.setText("" + drivers.get(position).getUnitId());

        // Checks run in order, so alarm wins over master, and master over a negative status. For
        // example, alarm and master both true gives red, and status -1 with neither gives gray.
        // The transparent branch resets the colour a recycled row may still carry.
        if (drivers.get(position).getAlarm()) {
            holder.driverContainer.setBackgroundColor(Color.RED);
        } else if (drivers.get(position).getMaster()) {
            holder.driverContainer.setBackgroundColor(Color.GREEN);
        } else if (drivers.get(position).getStatus() < 0) {
            holder.driverContainer.setBackgroundColor(Color.GRAY);
        } else {
            holder.driverContainer.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;

    }

    /**
     * Holds the two views looked up when a row is first inflated.
     */
    private static class ViewHolder {
        public TextView unitId;
        public RelativeLayout driverContainer;
    }

}
