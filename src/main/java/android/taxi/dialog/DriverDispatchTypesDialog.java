/*
 * Lists the driver's dispatch types in a dialog, each with a title and a switch. Turning a switch
 * writes OptedOut into the shared list entry and sends a ChangeDriverDispatchType request on the
 * thread pool. The list is held by reference, so whoever created the dialog sees the changed
 * OptedOut values. The RecyclerView, its divider and an inline adapter are set up in onCreate.
 */
package android.taxi.dialog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.model.DriverDispatchType;
import android.taxi.service.webservice.SendMessageTask;
import android.taxi.service.webservice.request.ChangeDriverDispatchType;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class DriverDispatchTypesDialog extends TaxiDialog {

    private ImageButton btnClose;
    private RecyclerView rvDispatchTypes;
    private ArrayList<DriverDispatchType> _driverDispatchTypes;

    public DriverDispatchTypesDialog(@NonNull Context context, int themeResId, ArrayList<DriverDispatchType> driverDispatchTypes) {
        super(context, themeResId, R.layout.dialog_driver_dispatch_types, true, TaxiDialogType.DriverDispatchTypes);
        // May be null; getItemCount then reports no rows.
        this._driverDispatchTypes = driverDispatchTypes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        btnClose = findViewById(R.id.btnClose);
        // The close button is optional in the layout; without it, no close listener is set.
        if (btnClose != null)
            btnClose.setOnClickListener(view -> dismiss());

        rvDispatchTypes = findViewById(R.id.rvDispatchTypes);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        rvDispatchTypes.setLayoutManager(llm);
        // The divider follows the layout manager's orientation, which is vertical by default.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rvDispatchTypes.getContext(), llm.getOrientation());
        rvDispatchTypes.addItemDecoration(dividerItemDecoration);
        rvDispatchTypes.setAdapter(new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, so an anonymous subclass wraps the inflated
                // row.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_dispatch_type, parent, false)) {
                    @Override
                    public String toString() {
                        return super.toString();
                    }
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                TextView tvDispatchType = holder.itemView.findViewById(R.id.tvDispatchType);
                Switch enabled = holder.itemView.findViewById(R.id.switchDispatchTypeEnabled);
                // A recycled holder still carries the listener from its previous position. Calling
                // setChecked with it attached would fire it and send a request for the wrong
                // entry, so it is cleared first.
                enabled.setOnCheckedChangeListener(null);
                // The switch can only be changed when DriverMayOptOut is true, and it shows
                // checked for an active type. For example, DriverMayOptOut true and OptedOut false
                // gives checked. DriverMayOptOut false gives unchecked and disabled, whatever
                // OptedOut is.
                enabled.setEnabled(_driverDispatchTypes.get(position).DispatchType.DriverMayOptOut);
                enabled.setChecked(_driverDispatchTypes.get(position).DispatchType.DriverMayOptOut && !(_driverDispatchTypes.get(position).OptedOut));
                enabled.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    ChangeDriverDispatchType r = new ChangeDriverDispatchType();
                    r.IdDriverDispatchType = _driverDispatchTypes.get(position).IdDriverDispatchType;
                    r.IdDispatchType = _driverDispatchTypes.get(position).IdDispatchType;
                    // Checked means not opted out, so both the request and the local entry store
                    // the inverse of isChecked.
                    r.OptedOut = !isChecked;
                    _driverDispatchTypes.get(position).OptedOut = !isChecked;
                    // Requests run on the shared thread pool. The callback ignores the response;
                    // _driverDispatchTypes is updated above when the switch changes.
                    new SendMessageTask((taxiMessage, taxiMessageResponses) -> {

                    }, getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, r);


                });
                tvDispatchType.setText(_driverDispatchTypes.get(position).DispatchType.Title);
            }

            @Override
            public int getItemCount() {
                return _driverDispatchTypes != null ? _driverDispatchTypes.size() : 0;
            }
        });
    }
}
