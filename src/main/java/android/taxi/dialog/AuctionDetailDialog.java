/*
 * Shows one auction's details and lets the driver pick a pickup time from up to ten radio buttons,
 * reporting each choice to an AuctionDetailInterface listener. onCreate looks up the views and
 * builds the shared checked-change listener, and bindData fills the texts, computes the list of
 * offered minutes into dispatchTimes and attaches that listener to each shown radio button. A
 * checked button maps by position to an entry of dispatchTimes and goes to changeAuctionStatus,
 * which stores the minutes in shared preferences, marks the auction selected and notifies the
 * listener. Settings from NetCabSettings decide which parts are shown, and whether choosing a time
 * closes the dialog.
 */
package android.taxi.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.model.Auction;
import android.taxi.model.AuctionDetailInterface;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.util.NetCabSettings;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class AuctionDetailDialog extends TaxiDialog {

	private Auction auction;

	private String PREFS_NAME = AndroidTaxiActivity.PREFS_NAME;
	private Context context;

	private AuctionDetailInterface _listener;
	/**
	 * View references are assigned in onCreate and read by bindData and the listeners, so they are
	 * null until onCreate has run.
	 */
	ImageView ivTick, ivCircle, ivAuctionReject;
	TextView address, remark, timeToTarget, company, preorderTime, category;
	LinearLayout remarkLayout, timeToTargetLayout, companyLayout,
			preorderTimeLayout, categoryLayout;

	LinearLayout customerDestinationLayout, customerNumberLayout;
	TextView customerDestination, customerNumber;

	LinearLayout llLicitationTimeContainer;
	RadioGroup rgOne, rgTwo;
	RadioButton radio1, radio2, radio3, radio4, radio5, radio6, radio7, radio8, radio9, radio10;

	private Button btnClose;

	RelativeLayout rlLicitationSelectables;

	/**
	 * Offered pickup minutes, one per radio button in order: index 0 is radio1 and index 9 is
	 * radio10.
	 */
	private ArrayList<Integer> dispatchTimes;

	public AuctionDetailDialog(Context context, Auction auction, AuctionDetailInterface listener) {
		super(context, 0, R.layout.auction_detail, true, TaxiDialogType.AuctionDetail);

		this.auction = auction;
		this.context = context;
		_listener = listener;
		bindData();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ivTick = findViewById(R.id.image_tick);
		ivCircle = findViewById(R.id.image_circle);
		ivAuctionReject = findViewById(R.id.ivAuctionReject);

		address = findViewById(R.id.tvAuctionAddress);
		customerDestination = findViewById(R.id.tvAuctionDestinationAddress);
		customerDestinationLayout = findViewById(R.id.llAuctionDestinationAddress);
		remark = findViewById(R.id.tvAuctionRemark);
		remarkLayout = findViewById(R.id.llAuctionRemark);
		timeToTarget = findViewById(R.id.tvAuctionTimeToTarget);
		timeToTargetLayout = findViewById(R.id.llAuctionTimeToTarget);
		company = findViewById(R.id.tvAuctionOrderCompany);
		companyLayout = findViewById(R.id.llAuctionOrderCompany);
		preorderTime = findViewById(R.id.tvAuctionPreorderTime);
		preorderTimeLayout = findViewById(R.id.llAuctionPreorderTime);
		category = findViewById(R.id.tvAuctionCategory);
		categoryLayout = findViewById(R.id.llAuctionCategory);
		customerNumber = findViewById(R.id.tvCustomerNumber);
		customerNumberLayout = findViewById(R.id.llCustomerNumber);

		llLicitationTimeContainer = (LinearLayout) findViewById(R.id.llLicitationTimeContainer);
		rlLicitationSelectables = findViewById(R.id.rlLicitationSelectables);

		// The whole time-selection block is hidden when either multiple customers per vehicle or
		// the new auction display is enabled.
		if (rlLicitationSelectables != null && (NetCabSettings.getEnableMultipleCustomerPerVehicle() || NetCabSettings.getEnableNewAuctionDisplay()))
			rlLicitationSelectables.setVisibility(View.GONE);

		rgOne = findViewById(R.id.rgOne);
		rgTwo = findViewById(R.id.rgTwo);

		radio1 = findViewById(R.id.radio1);
		radio2 = findViewById(R.id.radio2);
		radio3 = findViewById(R.id.radio3);
		radio4 = findViewById(R.id.radio4);
		radio5 = findViewById(R.id.radio5);
		radio6 = findViewById(R.id.radio6);
		radio7 = findViewById(R.id.radio7);
		radio8 = findViewById(R.id.radio8);
		radio9 = findViewById(R.id.radio9);
		radio10 = findViewById(R.id.radio10);

		// Each button's index into dispatchTimes matches its number minus one. radio1 to radio5
		// clear rgTwo and radio6 to radio10 clear rgOne, so a choice in one group unchecks the
		// other. The unchecked events that clearCheck fires are ignored by the isChecked test, so
		// they never reach changeAuctionStatus.
		onCheckedChangeListener = (buttonView, isChecked) -> {
			if(isChecked) {
				switch (buttonView.getId()) {
					case R.id.radio1:
						changeAuctionStatus(auction, dispatchTimes.get(0), 0);
						rgTwo.clearCheck();
						break;
					case R.id.radio2:
						changeAuctionStatus(auction, dispatchTimes.get(1), 1);
						rgTwo.clearCheck();
						break;
					case R.id.radio3:
						changeAuctionStatus(auction, dispatchTimes.get(2), 2);
						rgTwo.clearCheck();
						break;
					case R.id.radio4:
						changeAuctionStatus(auction, dispatchTimes.get(3), 3);
						rgTwo.clearCheck();
						break;
					case R.id.radio5:
						changeAuctionStatus(auction, dispatchTimes.get(4), 4);
						rgTwo.clearCheck();
						break;
					case R.id.radio6:
						changeAuctionStatus(auction, dispatchTimes.get(5), 5);
						rgOne.clearCheck();
						break;
					case R.id.radio7:
						changeAuctionStatus(auction, dispatchTimes.get(6), 6);
						rgOne.clearCheck();
						break;
					case R.id.radio8:
						changeAuctionStatus(auction, dispatchTimes.get(7), 7);
						rgOne.clearCheck();
						break;
					case R.id.radio9:
						changeAuctionStatus(auction, dispatchTimes.get(8), 8);
						rgOne.clearCheck();
						break;
					case R.id.radio10:
						changeAuctionStatus(auction, dispatchTimes.get(9), 9);
						rgOne.clearCheck();
						break;
				}

				// With the new auction display a single choice is final, so the dialog closes
				// right after reporting it.
				if (NetCabSettings.getEnableNewAuctionDisplay())
					this.dismiss();
			}
		};

		btnClose = findViewById(R.id.btnClose);
		if (btnClose != null) {
			btnClose.setOnClickListener(view -> this.dismiss());
		}

		// Fallback values 0 to 9 apply only while bindData has not yet assigned dispatchTimes, so
		// a button index always has an entry.
		if (dispatchTimes == null) {
			dispatchTimes = new ArrayList<>();
			for (int on = 0; on < 10; on++) {
				dispatchTimes.add(on);
			}
		}
	}

	/**
	 * Binds the data to the view
	 */
	private void bindData() {
		// Reads the view fields assigned in onCreate and the onCheckedChangeListener built there,
		// so it depends on those already being set.
		address.setText(auction.getAddress());

		String destination = auction.getCustomerDestination();

		// A null destination hides the row, and company id 300 hides it regardless of its value.
		if (destination == null || NetCabSettings.getCompanyId() == 300)
			customerDestinationLayout.setVisibility(View.GONE);
		else
			customerDestination.setText(destination);

		// Each optional field follows the same rule: null hides its whole row, otherwise the text
		// is shown.
		String Remark = auction.getRemark();
		if (Remark == null)
			remarkLayout.setVisibility(View.GONE);
		else
			remark.setText(Remark);

		String TimeToTarget = auction.getTimeToTarget();
		if (TimeToTarget == null)
			timeToTargetLayout.setVisibility(View.GONE);
		else
			timeToTarget.setText(TimeToTarget);

		String Company = auction.getCompany();
		if (Company == null)
			companyLayout.setVisibility(View.GONE);
		else
			company.setText(Company);

		String PreorderTime = auction.getPreorderTime();
		if (PreorderTime == null)
			preorderTimeLayout.setVisibility(View.GONE);
		else
			preorderTime.setText(PreorderTime);

		String Category = auction.getCategory();
		if (Category == null)
			categoryLayout.setVisibility(View.GONE);
		else
			category.setText(Category);

		if (!NetCabSettings.getHideAuctionTick()) {
			// INVISIBLE keeps the tick's space in the layout, so selecting later does not shift
			// the row.
			if (auction.isSelected())
				ivTick.setVisibility(View.VISIBLE);
			else
				ivTick.setVisibility(View.INVISIBLE);
		} else {
			ivTick.setVisibility(View.GONE);
			ivCircle.setVisibility(View.GONE);
		}

		if (NetCabSettings.getEnableAuctionRejectable()) {
			ivAuctionReject.setVisibility(View.VISIBLE);
			// Rejecting removes the auction from the shared Model.auctions list and closes this
			// dialog.
			ivAuctionReject.setOnClickListener(view -> {
				Model.auctions.remove(auction);
				dismiss();
			});
		} else
			ivAuctionReject.setVisibility(View.GONE);

		int licMaxPickupTime = auction.getLicMaxPickupTime();

		dispatchTimes = new ArrayList<>();
		// -1 means no pickup limit, giving the default choices 1 to 10 minutes.
		if (licMaxPickupTime == -1)
			for (int on = 0; on < 10; on++) {
				dispatchTimes.add(on + 1);
			}
		else {
			if (Model._allDispatchTimes != null) {
				// Walks the global list from its end, keeping entries no larger than the limit
				// until ten are held, then reverses them back to list order. Example: all [1, 2,
				// 3, 5, 10, 15, 20] with limit 12 collects 10, 5, 3, 2, 1 and reverses to [1, 2,
				// 3, 5, 10].
				for (int n = Model._allDispatchTimes.size() - 1; n > -1; n--) {
					if (Model._allDispatchTimes.get(n) <= licMaxPickupTime && dispatchTimes.size() < 10) {
						dispatchTimes.add(Model._allDispatchTimes.get(n));
					}
				}
				Collections.reverse(dispatchTimes);

				// Pads with consecutive minutes after the last kept value, and these can exceed
				// licMaxPickupTime: [5, 10] becomes [5, 10, 11, ..., 18]. With no kept entry the
				// padding starts at 1, as in the default list.
				if (dispatchTimes.size() < 10) {
					int next = dispatchTimes.isEmpty() ? 1 : dispatchTimes.get(dispatchTimes.size() - 1) + 1;
					while (dispatchTimes.size() < 10) {
						dispatchTimes.add(next);
						next++;
					}
				}
			} else {
				for (int on = 0; on < 10; on++) {
					dispatchTimes.add(on + 1);
				}
			}
		}

		// Times carried by the auction itself replace the computed list entirely, and can make it
		// shorter or longer than ten.
		if (auction.getAuctionTimes().size() > 0) {
			dispatchTimes = auction.getAuctionTimes();
		}

		// The first five buttons are always filled, so dispatchTimes must hold at least five
		// entries here.
		radio1.setText(String.format(Locale.UK, "%d min", dispatchTimes.get(0)));
		radio1.setOnCheckedChangeListener(onCheckedChangeListener);
		radio2.setText(String.format(Locale.UK, "%d min", dispatchTimes.get(1)));
		radio2.setOnCheckedChangeListener(onCheckedChangeListener);
		radio3.setText(String.format(Locale.UK, "%d min", dispatchTimes.get(2)));
		radio3.setOnCheckedChangeListener(onCheckedChangeListener);
		radio4.setText(String.format(Locale.UK, "%d min", dispatchTimes.get(3)));
		radio4.setOnCheckedChangeListener(onCheckedChangeListener);
		radio5.setText(String.format(Locale.UK, "%d min", dispatchTimes.get(4)));
		radio5.setOnCheckedChangeListener(onCheckedChangeListener);

		// From the sixth entry on, each button is shown only if the list reaches its index; rgTwo
		// appears together with radio6.
		if (dispatchTimes.size() >= 6) {
			radio6.setText(String.format(Locale.UK, "%d min", dispatchTimes.get(5)));
			radio6.setOnCheckedChangeListener(onCheckedChangeListener);
			rgTwo.setVisibility(View.VISIBLE);
		} else {
			rgTwo.setVisibility(View.GONE);
			radio6.setVisibility(View.GONE);
		}

		if (dispatchTimes.size() >= 7) {
			radio7.setText(String.format(Locale.UK, "%d min", dispatchTimes.get(6)));
			radio7.setOnCheckedChangeListener(onCheckedChangeListener);
			radio7.setVisibility(View.VISIBLE);
		} else
			radio7.setVisibility(View.GONE);

		if (dispatchTimes.size() >= 8) {
			radio8.setText(String.format(Locale.UK, "%d min", dispatchTimes.get(7)));
			radio8.setOnCheckedChangeListener(onCheckedChangeListener);
			radio8.setVisibility(View.VISIBLE);
		} else
			radio8.setVisibility(View.GONE);

		if (dispatchTimes.size() >= 9) {
			radio9.setText(String.format(Locale.UK, "%d min", dispatchTimes.get(8)));
			radio9.setOnCheckedChangeListener(onCheckedChangeListener);
			radio9.setVisibility(View.VISIBLE);
		} else
			radio9.setVisibility(View.GONE);

		if (dispatchTimes.size() >= 10) {
			radio10.setText(String.format(Locale.UK, "%d min", dispatchTimes.get(9)));
			radio10.setOnCheckedChangeListener(onCheckedChangeListener);
			radio10.setVisibility(View.VISIBLE);
		} else
			radio10.setVisibility(View.GONE);

		if(!NetCabSettings.getAuctionTimeSelectable()) {
			llLicitationTimeContainer.setVisibility(View.GONE);
		}

		// 0 counts as a valid customer number; only negative values hide the row.
		if (auction.getCustomerNumber() > -1) {
			customerNumber.setText(String.valueOf(auction.getCustomerNumber()));
			customerNumberLayout.setVisibility(View.VISIBLE);
		} else
			customerNumberLayout.setVisibility(View.GONE);
	}

	/**
	 * Shared by all ten radio buttons; created in onCreate and attached in bindData.
	 */
	CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

	/**
	 * Returns the id of the auction
	 */
	public long getId() {
		return auction.getId();
	}

	/**
	 * Changes the status of the auction in the taxi, (chosen or not chosen)
	 *
	 * @param auction the auction to change
	 * @param estimatedPickupTime the selected pickup time in minutes
	 * @param itemSelected index of the selected time option
	 */
	private void changeAuctionStatus(Auction auction, int estimatedPickupTime,
									 int itemSelected) {
		// Mode 0 is private to the app. apply updates the in-memory preferences at once and writes
		// to disk in the background.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("estimatedPickupTime", estimatedPickupTime);
		editor.apply();
		// Only the first choice marks the auction selected and arms the tick, so later changes
		// just update the time below.
		if (!auction.isSelected()) {
			auction.setSelected(true);

			if (!NetCabSettings.getHideAuctionTick()) {
				ivTick.setVisibility(View.VISIBLE);

				// Tapping the tick withdraws the choice: it clears both groups, whose resulting
				// unchecked events are ignored, and reports the decline with the time last
				// recorded on the auction.
				ivTick.setOnClickListener(view -> {
					auction.setSelected(false);
					rgOne.clearCheck();
					rgTwo.clearCheck();
					_listener.auctionDeclined(auction.getId(), auction.getTimeSelected());
					ivTick.setVisibility(View.GONE);
				});
			}
		}
		// Records the button index and minutes before notifying, so the listener sees the auction
		// already updated.
		auction.setTimeSelected(itemSelected, estimatedPickupTime);
		_listener.auctionStatusChange(auction.getId(), estimatedPickupTime);
		NetCabService.log.debug("AUCTION -- auctionStatusChange" +  "(" + auction.getId() + ", " + estimatedPickupTime + ")");
	}
}
