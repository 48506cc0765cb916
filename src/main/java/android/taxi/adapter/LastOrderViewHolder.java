/*
 * Caches the views of one last-order row so LastOrderAdapter can bind without repeated lookups.
 * Each field is looked up once by id in the constructor and is final. Some views are used as
 * pairs: tvLastOrdersTime and tvDeletedOrdersTime receive the same text with only one visible, and
 * tvLastOrderCustomerNumTag is toggled together with tvLastOrderCustomerNum.
 */
package android.taxi.adapter;

import android.taxi.R;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

class LastOrderViewHolder extends RecyclerView.ViewHolder{
    public final TextView tvLastOrderCustomerNum;

    public final TextView tvLastOrdersTime;
    public final TextView tvDeletedOrdersTime;
    public final TextView tvLastOrdersOrderedTime;
    public final TextView tvLastOrdersIdUnit;
    public final TextView tvLastOrdersIdDispatcher;
    public final TextView tvLastOrdersAddress;
    public final TextView tvLastOrdersRemark;
    public final TextView tvArrivingIn;
    public final TextView tvLastOrdersStatus;
    public final TextView tvLastOrderCustomerNumTag;
    public final TextView tvLastOrderPurchaseOrder;
    public final TextView tvLastOrdersDispatchType;
    public final TextView tvLastOrdersCategories;

    /**
     * Made visible only for status-8 rows, alongside tvDeletedOrdersTime.
     */
    public final ImageView ivDelete;

    /**
     * findViewById returns null for an id that the inflated layout lacks, and the adapter calls
     * setText and setVisibility on every field without checks, so last_orders_list_item must
     * contain each id used here.
     */
    LastOrderViewHolder(@NonNull View view) {
        super(view);
        
        tvLastOrderCustomerNum = view.findViewById(R.id.tvLastOrderCustomerNum);
        tvLastOrdersTime = view.findViewById(R.id.tvLastOrdersTime);
        tvDeletedOrdersTime = view.findViewById(R.id.tvDeletedOrdersTime);
        tvLastOrdersOrderedTime = view.findViewById(R.id.tvLastOrdersOrderedTime);
        tvLastOrdersIdUnit = view.findViewById(R.id.tvLastOrdersIdUnit);
        tvLastOrdersIdDispatcher = view.findViewById(R.id.tvLastOrdersIdDispatcher);
        tvLastOrdersAddress = view.findViewById(R.id.tvLastOrdersAddress);
        tvLastOrdersRemark = view.findViewById(R.id.tvLastOrdersRemark);
        tvArrivingIn = view.findViewById(R.id.tvArrivingIn);
        tvLastOrdersStatus = view.findViewById(R.id.tvLastOrdersStatus);
        tvLastOrderCustomerNumTag = view.findViewById(R.id.tvLastOrderCustomerNumTag);
        tvLastOrderPurchaseOrder = view.findViewById(R.id.tvLastOrderPurchaseOrder);
        tvLastOrdersDispatchType = view.findViewById(R.id.tvLastOrdersDispatchType);
        tvLastOrdersCategories = view.findViewById(R.id.tvLastOrdersCategories);

        ivDelete = view.findViewById(R.id.ivDelete);
    }
}
