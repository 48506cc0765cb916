/*
 * Supplies a RecyclerView with recent-order rows. The constructor and updateOrders both replace
 * the list and run filterOrders, which drops status-8 orders unless the show-deleted setting is on
 * and then signals a full refresh. onBindViewHolder fills one row from its order. It switches
 * between the normal and deleted time views by status and hides each optional field whose text is
 * empty. mOrders is either the list the caller passed in or a filtered copy of it.
 */
package android.taxi.adapter;

import android.taxi.R;
import android.taxi.model.LastOrder;
import android.taxi.util.NetCabSettings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LastOrderAdapter extends RecyclerView.Adapter<LastOrderViewHolder> {
    /**
     * Row source: getItemCount and onBindViewHolder both index into it, so replacing it without a
     * notify call would leave the RecyclerView's count stale.
     */
    private List<LastOrder> mOrders;

    public LastOrderAdapter(List<LastOrder> data) {
        mOrders = data;
        filterOrders();
    }

    public void updateOrders(List<LastOrder> orders) {
        mOrders = orders;
        filterOrders();
    }

    /**
     * When the setting is off, builds a new list of orders whose status is not 8, so statuses 3,
     * 8, 5 leave 3, 5. When it is on, mOrders stays the given list. The notify runs in both cases,
     * so a plain replacement also redraws.
     */
    private void filterOrders() {
        if (!NetCabSettings.getOrdersListShowDeletedOrders()){
            List<LastOrder> filteredOrders = new ArrayList<>();

            for(LastOrder order : mOrders){
                if (order.getStatus() != 8) {   //Show deleted orders option is disabled, filter those orders out
                    filteredOrders.add(order);
                }
            }

            mOrders = filteredOrders;
        }

        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public LastOrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater;
        final View itemView;
        
        inflater = LayoutInflater.from(parent.getContext());
        itemView = inflater.inflate(R.layout.last_orders_list_item, parent, false);

        return new LastOrderViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull LastOrderViewHolder holder, int position) {
        LastOrder order = mOrders.get(position);
        // Keeps only the clock part of the order time in 24-hour form, for example 14:05:09, and
        // drops the date.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.UK);

        // Both time views get the dispatch time. The status check below decides which one is
        // visible, so a recycled row never shows both.
        holder.tvLastOrdersTime.setText(order.getDispatchTime());
        holder.tvDeletedOrdersTime.setText(order.getDispatchTime());

        // Every field below sets its visibility in both branches because holders are recycled, and
        // a branch that only showed views would leave a previous row's state in place.
        if (order.getStatus() == 8) {   //Deleted order
            holder.tvLastOrdersTime.setVisibility(View.GONE);
            holder.tvDeletedOrdersTime.setVisibility(View.VISIBLE);
            holder.ivDelete.setVisibility(View.VISIBLE);
        }
        else {
            holder.tvLastOrdersTime.setVisibility(View.VISIBLE);
            holder.tvDeletedOrdersTime.setVisibility(View.GONE);
            holder.ivDelete.setVisibility(View.GONE);
        }

        // A missing order time shows -- instead of a formatted value.
        if(order.getOrderTime() != null)
            holder.tvLastOrdersOrderedTime.setText(sdf.format(order.getOrderTime()));
        else
            holder.tvLastOrdersOrderedTime.setText("--");

        holder.tvLastOrdersIdUnit.setText(order.getId());
        holder.tvLastOrdersIdDispatcher.setText(order.getDispatcher());
        holder.tvLastOrdersAddress.setText(order.getAddress());

        // The remark needs at least two characters to show. A one-character remark is hidden like
        // an empty one, while the fields below show at any non-empty length.
        if(order.getRemark().length() > 1) {
            holder.tvLastOrdersRemark.setText(order.getRemark());
            holder.tvLastOrdersRemark.setVisibility(View.VISIBLE);
        }
        else
            holder.tvLastOrdersRemark.setVisibility(View.GONE);

        if(order.getArrivingIn().length() > 0){
            holder.tvArrivingIn.setText(order.getArrivingIn());
            holder.tvArrivingIn.setVisibility(View.VISIBLE);
        } else {
            holder.tvArrivingIn.setVisibility(View.GONE);
        }

        holder.tvLastOrdersStatus.setText(order.getStatusString());

        // The status text is set for every row, but its visibility depends only on the global
        // setting, not on the order.
        if(NetCabSettings.getShowLastOrdersStatusText())
            holder.tvLastOrdersStatus.setVisibility(View.VISIBLE);
        else
            holder.tvLastOrdersStatus.setVisibility(View.GONE);

        // The customer number and its label tag are shown or hidden together.
        if (order.getCustomerNum().length() > 0) {
            holder.tvLastOrderCustomerNum.setText(order.getCustomerNum());
            holder.tvLastOrderCustomerNum.setVisibility(View.VISIBLE);
            holder.tvLastOrderCustomerNumTag.setVisibility(View.VISIBLE);
        } else {
            holder.tvLastOrderCustomerNum.setVisibility(View.GONE);
            holder.tvLastOrderCustomerNumTag.setVisibility(View.GONE);
        }

        if (order.getPurchaseOrder().length() > 0) {
            holder.tvLastOrderPurchaseOrder.setText(order.getPurchaseOrder());
            holder.tvLastOrderPurchaseOrder.setVisibility(View.VISIBLE);
        }
        else {
            holder.tvLastOrderPurchaseOrder.setVisibility(View.GONE);
        }

        if (order.getDispatchType().length() > 0) {
            holder.tvLastOrdersDispatchType.setText(order.getDispatchType());
            holder.tvLastOrdersDispatchType.setVisibility(View.VISIBLE);
        }
        else {
            holder.tvLastOrdersDispatchType.setVisibility(View.GONE);
        }

        if (order.getTypes().length() > 0) {
            holder.tvLastOrdersCategories.setText(order.getTypes());
            holder.tvLastOrdersCategories.setVisibility(View.VISIBLE);
        }
        else {
            holder.tvLastOrdersCategories.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return mOrders.size();
    }
}
