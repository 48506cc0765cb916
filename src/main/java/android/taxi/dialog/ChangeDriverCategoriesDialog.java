/*
 * Lets the user tick driver categories for one unit in a two-column checkbox grid, then sends the
 * whole list on accept. Each checkbox writes its state straight into the matching DriverCategory's
 * IsCategoryChecked, so the list given to the constructor is edited in place. Accept builds an
 * UpdateDriversCategories request from the unit id and that list, runs it through a
 * SendMessageTask on the thread-pool executor, and dismisses once the task reports back.
 */
package android.taxi.dialog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.model.DriverCategory;
import android.taxi.service.webservice.SendMessageTask;
import android.taxi.service.webservice.request.UpdateDriversCategories;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ChangeDriverCategoriesDialog extends TaxiDialog {

	private RecyclerView rvDriverCategories;
	private ImageButton btnClose;
	private Button btnAccept;
	private ArrayList<DriverCategory> mDriverCategories;
	private String unitId;

	public ChangeDriverCategoriesDialog(Context context, int dialogThemeId, ArrayList<DriverCategory> driverCategories, String unitId) {
		super(context, dialogThemeId, R.layout.dialog_change_driver_categories, true ,TaxiDialogType.ChangeDriverCategories);
		this.mDriverCategories = driverCategories;
		this.unitId = unitId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rvDriverCategories = (RecyclerView) findViewById(R.id.rvDriverCategories);
		btnClose = (ImageButton) findViewById(R.id.btnClose);
		btnAccept = (Button) findViewById(R.id.btnAccept);
		btnClose.setOnClickListener(v -> dismiss());
		btnAccept.setOnClickListener(v -> {
			// With a null list accept does nothing and the dialog stays open.
			if (mDriverCategories != null) {
				UpdateDriversCategories updateReq = new UpdateDriversCategories();
				updateReq.UnitId = ChangeDriverCategoriesDialog.this.unitId;
				updateReq.Categories = mDriverCategories;
				// The result callback dismisses whatever the status, so a failed send also closes
				// the dialog.
				SendMessageTask task = new SendMessageTask((status, response) -> dismiss(), getContext());
				// THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
				// waiting behind them on the default serial executor.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, updateReq);
			}
		});

		if (rvDriverCategories != null) {
			GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
			rvDriverCategories.setLayoutManager(manager);
			rvDriverCategories.setAdapter(new RecyclerView.Adapter() {

				@NonNull
				@Override
				public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
					return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_driver_category, parent, false)) {
						@Override
						public String toString() {
							return super.toString();
						}
					};
				}

				@Override
				public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
					CheckBox cbxCategory = (CheckBox) holder.itemView.findViewById(R.id.cbxCategory);
					cbxCategory.setText(mDriverCategories.get(position).CategoryName);
					// The old listener is removed first because holders are recycled. Otherwise
					// setChecked would fire the listener bound to a previous position and
					// overwrite that category's flag.
					cbxCategory.setOnCheckedChangeListener(null);
					cbxCategory.setChecked(mDriverCategories.get(position).IsCategoryChecked);
					// The lambda captures this bind's position, so a toggle updates the category
					// currently shown in this row.
					cbxCategory.setOnCheckedChangeListener((_v, isChecked) -> mDriverCategories.get(position).IsCategoryChecked = isChecked);
				}

				@Override
				public int getItemCount() {
					// A null list gives an empty grid instead of failing.
					return mDriverCategories != null ? mDriverCategories.size() : 0;
				}
			});
		}
	}

}
