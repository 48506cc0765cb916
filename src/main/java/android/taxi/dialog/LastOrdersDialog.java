/*
 * Shows recent orders in a dialog through a RecyclerView adapter, with two tabs that report
 * "ONLY_MINE" or "ALL" to a callback. When multiple customers per vehicle are enabled, it also
 * shows the total of all purchase order amounts. onCreate looks up the views, and the constructor
 * then uses them to attach the adapter, the total and the tab listener.
 */
package android.taxi.dialog;

import android.content.Context;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.adapter.LastOrderAdapter;
import android.taxi.model.LastOrder;
import android.taxi.util.NetCabSettings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.List;
import java.util.Locale;

public class LastOrdersDialog extends TaxiDialog {

    private RecyclerView rvLastOrders;
    private TabLayout tabLayout;

    private TextView tvSumTotal;
    private LinearLayout llSumTotal;

    private List<LastOrder> mOrders;
    private LastOrderAdapter mLastOrdersAdapter;

    private LastOrdersInterface mCallback;

    public LastOrdersDialog(Context context, int theme, List<LastOrder> orders, LastOrdersInterface callback) {
        super(context, theme, R.layout.dialog_last_orders, true, TaxiDialogType.LastOrders);
        mCallback = callback;
        mOrders = orders;

        // rvLastOrders, tabLayout and the total views are assigned only in onCreate, so onCreate
        // must have run before this point.
        rvLastOrders.setLayoutManager(new LinearLayoutManager(rvLastOrders.getContext()));
        mLastOrdersAdapter = new LastOrderAdapter(mOrders);

        rvLastOrders.setAdapter(mLastOrdersAdapter);

        if (NetCabSettings.getEnableMultipleCustomerPerVehicle()) {

           //populate SumTotal

            double sum =0;
            // Orders with a null or empty purchase order are skipped.
            for (LastOrder lo : mOrders){
                if (lo.getPurchaseOrder() != null && !lo.getPurchaseOrder().equals("")){
                        // Commas become dots before parsing, so "12,5" and "3.25" sum to 15.75.
                        sum += Double.valueOf(lo.getPurchaseOrder().replaceAll(",","."));
                }
            }

            // Locale.UK keeps the dot as decimal separator, giving "15.75".
            tvSumTotal.setText( String.format(Locale.UK,"%.2f",sum));
            llSumTotal.setVisibility(View.VISIBLE);

        } else {
            llSumTotal.setVisibility(View.GONE);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 asks for "ONLY_MINE", tab 1 for "ALL"; other positions do nothing, and
                // reselecting a tab sends nothing.
                switch (tab.getPosition()) {
                    case 0:
                        mCallback.onTabChanged("ONLY_MINE");
                        break;
                    case 1:
                        mCallback.onTabChanged("ALL");
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    private ImageButton btnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        btnClose = (ImageButton) findViewById(R.id.btnClose);

        if (btnClose != null)
            btnClose.setOnClickListener((View view) -> dismiss());

        rvLastOrders = (RecyclerView) findViewById(R.id.rvLastOrders);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        tvSumTotal = (TextView)findViewById(R.id.tvSumTotal) ;
        llSumTotal = (LinearLayout) findViewById(R.id.llSumTotal);
    }

    /**
     * Passes the new list to the adapter held since construction.
     */
    public void updateOrders(List<LastOrder> orders) {
        mLastOrdersAdapter.updateOrders(orders);
    }
}
