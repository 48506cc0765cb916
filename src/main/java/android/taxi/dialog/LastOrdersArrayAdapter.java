/*
 * Adapts a list of recent orders for a list view, turning each order into one row with a time,
 * ids, address and optional fields. getCount filters out status 8 orders when the setting to show
 * them is off, and getItem and getView read that same filtered list. getView reuses a recycled row
 * when one is offered and sets every optional field's visibility on each call, so a reused row
 * never keeps another order's state.
 */
package android.taxi.dialog;

import android.content.Context;
import android.taxi.R;
import android.taxi.model.LastOrder;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LastOrdersArrayAdapter extends BaseAdapter {

    /**
     * Used only to reach the layout inflater service when building rows.
     */
    private Context context;
    /**
     * Backing list; replaced wholesale by updateOrders and, when the setting is off, by getCount's
     * filtered copy.
     */
    private List<LastOrder> orders;
    /**
     * Swaps in a new list without notifying observers; the next getCount call filters it again.
     */
    public void updateOrders(List<LastOrder> orders) {
        this.orders = orders;
    }

    public LastOrdersArrayAdapter(Context context, List<LastOrder> objects ) {
        this.context = context;
        this.orders = objects;
    }

    /**
     * Besides counting, this replaces the stored list with a filtered copy, so positions passed
     * later to getItem index the filtered list. For example, statuses [1, 8, 3] become [1, 3] and
     * the count is 2.
     */
    public int getCount() {
        if (!NetCabSettings.getOrdersListShowDeletedOrders()){
            List<LastOrder> lo = new ArrayList<LastOrder>();

            for (LastOrder o : orders){
                if (o.getStatus() == 8) continue;
                lo.add(o);
            }
            orders = lo;
        }

        return orders.size();
    }

    public LastOrder getItem(int position) {
        return orders.get(position);
    }

    /**
     * Every row reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }

    private static final String TAG = "LastOrdersArrayAdapter";

    /**
     * Binds one order to a row, inflating the row layout only when no recycled view is given.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LastOrder lastOrder = getItem(position);

        View row;

        if (convertView == null) {
            row =
                    inflater.inflate(R.layout.last_orders_list_item, parent, false);

        } else {
            row = convertView;

        }

        // A status 8 order with the setting off is returned unbound; getCount normally keeps such
        // orders out of the list.
        if (lastOrder.getStatus() == 8 && !NetCabSettings.getOrdersListShowDeletedOrders()){
            return row;
        }

        // A recycled row may have been hidden elsewhere, so visibility is reset before binding.
        row.setVisibility(View.VISIBLE);


        // Formats the order time as 24-hour time, for example 14:05:09.
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.UK);
        TextView time = (TextView) row.findViewById(R.id.tvLastOrdersTime);
        TextView deletedTime = (TextView) row.findViewById(R.id.tvDeletedOrdersTime);
        // Both time views get the same dispatch time; the status check below picks which one is
        // visible.
        time.setText(lastOrder.getDispatchTime());
        deletedTime.setText(lastOrder.getDispatchTime());

        // Status 8 rows swap to the alternate time view and show the ivDelete icon; all others
        // hide it.
        if (lastOrder.getStatus() != 8){
            time.setVisibility(View.VISIBLE);
            deletedTime.setVisibility(View.GONE);
            row.findViewById(R.id.ivDelete).setVisibility(View.GONE);

        } else {
            time.setVisibility(View.GONE);
            deletedTime.setVisibility(View.VISIBLE);
            row.findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
        }

        // A missing order time shows "-" instead.
        if (lastOrder.getOrderTime() != null)
            ((TextView) row.findViewById(R.id.tvLastOrdersOrderedTime)).setText(sdf.format(lastOrder.getOrderTime()));
        else
            ((TextView) row.findViewById(R.id.tvLastOrdersOrderedTime)).setText("-");

        ((TextView) row.findViewById(R.id.tvLastOrdersIdUnit)).setText(lastOrder.getId());
        ((TextView) row.findViewById(R.id.tvLastOrdersIdDispatcher)).setText(lastOrder.getDispatcher());

        ((TextView) row.findViewById(R.id.tvLastOrdersAddress)).setText(lastOrder.getAddress());

        // The remark must be longer than one character, so "x" is hidden while "ok" is shown.
        if (lastOrder.getRemark().length() > 1) {
            ((TextView) row.findViewById(R.id.tvLastOrdersRemark)).setText(lastOrder.getRemark());
            row.findViewById(R.id.tvLastOrdersRemark).setVisibility(View.VISIBLE);
        } else {
            row.findViewById(R.id.tvLastOrdersRemark).setVisibility(View.GONE);
        }

        //arrivingIn
        if (lastOrder.getArrivingIn().length() > 0) {
            ((TextView) row.findViewById(R.id.tvArrivingIn)).setText(lastOrder.getArrivingIn());
            row.findViewById(R.id.tvArrivingIn).setVisibility(View.VISIBLE);
        } else {
            row.findViewById(R.id.tvArrivingIn).setVisibility(View.GONE);
        }

        ((TextView) row.findViewById(R.id.tvLastOrdersStatus)).setText(lastOrder.getStatusString());
        // The status text is always set but is only shown when the setting allows it.
        if (NetCabSettings.getShowLastOrdersStatusText()) {
            row.findViewById(R.id.tvLastOrdersStatus).setVisibility(View.VISIBLE);
        } else {
            row.findViewById(R.id.tvLastOrdersStatus).setVisibility(View.GONE);
        }

        // The customer number and its label are shown or hidden together.
        if (lastOrder.getCustomerNum().length() > 0) {
            ((TextView) row.findViewById(R.id.tvLastOrderCustomerNum)).setText(lastOrder.getCustomerNum());
            row.findViewById(R.id.tvLastOrderCustomerNum).setVisibility(View.VISIBLE);
            row.findViewById(R.id.tvLastOrderCustomerNumTag).setVisibility(View.VISIBLE);
        } else {
            row.findViewById(R.id.tvLastOrderCustomerNum).setVisibility(View.GONE);
            row.findViewById(R.id.tvLastOrderCustomerNumTag).setVisibility(View.GONE);
        }

        if (lastOrder.getPurchaseOrder().length() > 0) {
            ((TextView) row.findViewById(R.id.tvLastOrderPurchaseOrder)).setText(lastOrder.getPurchaseOrder());
            row.findViewById(R.id.tvLastOrderPurchaseOrder).setVisibility(View.VISIBLE);
        } else {
            row.findViewById(R.id.tvLastOrderPurchaseOrder).setVisibility(View.GONE);
        }

        if (lastOrder.getDispatchType().length() > 0) {
            ((TextView) row.findViewById(R.id.tvLastOrdersDispatchType)).setText(lastOrder.getDispatchType());
            row.findViewById(R.id.tvLastOrdersDispatchType).setVisibility(View.VISIBLE);
        } else {
            row.findViewById(R.id.tvLastOrdersDispatchType).setVisibility(View.GONE);
        }

        if (lastOrder.getTypes().length() > 0) {
            ((TextView) row.findViewById(R.id.tvLastOrdersCategories)).setText(lastOrder.getTypes());
            row.findViewById(R.id.tvLastOrdersCategories).setVisibility(View.VISIBLE);
        } else {
            row.findViewById(R.id.tvLastOrdersCategories).setVisibility(View.GONE);
        }

        Log.d(TAG, "getView() completed");

        return row;
    }

}
