/*
 * Shows the details of one Target in a TaxiDialog built with ride_info_layout. The constructor
 * looks up each label row and text view and wires Close to dismiss. When the matching
 * NetCabSettings flag is on, it also shows and wires the intervention and cancel-in-reservation
 * buttons, which report the target id to the ActivityInterface. fillRideInfoData then fills the
 * texts and hides each optional row whose value is null or empty or whose display setting is off.
 * isPhoneRegex helps split the client field into a name and a phone number.
 */
package android.taxi.dialog;

import android.content.Context;
import android.taxi.ActivityInterface;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.util.NetCabSettings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TargetDetailDialog extends TaxiDialog {

	private final String TAG = "TargetDetailDialog";
	private final Target mTarget;
	private LinearLayout llDOrderCompany;
	private TextView tvDTargetAddress;
	private LinearLayout llDRemark;
	private LinearLayout llDCustomer;
	private TextView tvDOrderCompany;
	private TextView tvDRemark;
	private LinearLayout llDPassenger;
	private TextView tvDPassenger;
	private LinearLayout llDTypeOfPayment;
	private TextView tvDTypeOfPayment;
	private LinearLayout llDPreferredTariff;
	private TextView tvDPreferredTariff;
	private TextView tvDCustomer;
	private LinearLayout llTPComment;
	private TextView tvTPComment;
	private Button btnClose;
	private Button btnIntervention;
	private Button btnCancelCustomerInReservation;
	private ActivityInterface mActivityInterface;
    private LinearLayout llDTripRemark;
    private LinearLayout llDDestinationAddress;
    private TextView tvDDestinationAddress;
    private TextView tvDTripRemark;
    private LinearLayout llDCategory;
    private TextView tvDCategory;
	private LinearLayout llDCompanyOrderNote;
	private TextView tvDCompanyOrderNote;

	public TargetDetailDialog(Context context, int theme, Target target, ActivityInterface iactivity) {
		super(context, theme, R.layout.ride_info_layout, true, TaxiDialog.TaxiDialogType.TargetDetail);
		this.mTarget = target;
		this.mActivityInterface = iactivity;
		
		llDOrderCompany = (LinearLayout) findViewById(R.id.llDOrderCompany);
		llDRemark = (LinearLayout) findViewById(R.id.llDRemark);
        llDTripRemark = (LinearLayout) findViewById(R.id.llDTripRemark);
        llDCategory = (LinearLayout) findViewById(R.id.llDCategory);
        llDDestinationAddress = (LinearLayout) findViewById(R.id.llDDestinationAddress);
		llDCustomer = (LinearLayout) findViewById(R.id.llDCustomer);
		llDPassenger = (LinearLayout) findViewById(R.id.llDPassenger);
		llDTypeOfPayment = (LinearLayout) findViewById(R.id.llDTypeOfPayment);
		llDPreferredTariff = (LinearLayout) findViewById(R.id.llDPreferedTariff);
		llDCompanyOrderNote = (LinearLayout) findViewById(R.id.llDComapnyOrderNote);
		llTPComment = (LinearLayout) findViewById(R.id.llTPComment);
		
		tvDTargetAddress = (TextView) findViewById(R.id.tvDTargetAddress);
		tvDOrderCompany = (TextView) findViewById(R.id.tvDOrderCompany);
		tvDDestinationAddress = (TextView) findViewById(R.id.tvDDestinationAddress);
		tvDRemark = (TextView) findViewById(R.id.tvDRemark);
        tvDTripRemark = (TextView) findViewById(R.id.tvDTripRemark);
		tvDCustomer = (TextView) findViewById(R.id.tvDCustomer);
		tvDPassenger = (TextView) findViewById(R.id.tvDPassenger);
		tvDTypeOfPayment = (TextView) findViewById(R.id.tvDTypeOfPayment);
		tvDPreferredTariff = (TextView) findViewById(R.id.tvDPreferedTariff);
		tvDCompanyOrderNote = (TextView) findViewById(R.id.tvDComapnyOrderNote);
		tvDCategory = (TextView) findViewById(R.id.tvDCategory);
		tvTPComment = (TextView) findViewById(R.id.tvTPComment);

		btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(v -> dismiss());

		btnIntervention = (Button) findViewById(R.id.btnIntervention);
		// When the setting is off, the button is hidden and gets no listener. The listener reads
		// the id through the constructor parameter target, the same object as mTarget.
		if(NetCabSettings.getEnableIntervention()){
			btnIntervention.setVisibility(View.VISIBLE);
			btnIntervention.setOnClickListener(v -> {
						mActivityInterface.onInterventionSelected(target.getIdTargetInt());
			});
		}else{
			btnIntervention.setVisibility(View.GONE);
		}

		btnCancelCustomerInReservation = (Button) findViewById(R.id.btnCancelCustomerInReservation);
		if(NetCabSettings.getEnableCancelCustomerInReservation()){
			btnCancelCustomerInReservation.setVisibility(View.VISIBLE);
			btnCancelCustomerInReservation.setOnClickListener(v -> {
						// This path passes the value of getIdTarget, while the intervention path
						// passes getIdTargetInt.
						mActivityInterface.onCancelCustomerInReservationSelected(mTarget.getIdTarget());
			});
		}else{
			btnCancelCustomerInReservation.setVisibility(View.GONE);
		}
		// Runs last, after every view field is assigned, since it writes to all of them.
		fillRideInfoData(mTarget);
	}

	private void fillRideInfoData(Target target) {
		String address = target.getAddress();
		String orderCompany = target.getOrderCompany();
		String destination = target.getDestination();
		String remark = target.getRemark();
		String client = target.getClient();
		String passenger = target.getPassenger();
		String typeOfPayment = target.getTypeOfPayment();
		String preferedTariff = target.getPreferedTariff();
		String category = target.getCategory();
		String comment = target.getComment();
		String companyOrderNote = target.getComapnyOrderNote();
        String tripRemark = target.getTripRemark();

		// CUSTOMIZATION - ADDRESS/REMARK
		//build targetAddress text
		String targetAddress;
		// With the pan setting on, a non-empty remark is appended straight onto the address with
		// no separator. For example, "Main St 5" and " gate B" give "Main St 5 gate B". The remark
		// row is then hidden further down.
		if (NetCabSettings.getPanCustomAddress() && remark != null && remark.length() > 0) {
			//if taxi company wants to have the remark on pan, append it to the target address
			targetAddress = address + remark;
		} else {
			targetAddress = address;
		}

		tvDTargetAddress.setText(targetAddress);
		
		// Each optional section follows the same rule: its row shows the text only when the value
		// is non-null and non-empty, otherwise the row is set GONE. Some rows also require a
		// NetCabSettings flag.
		if (orderCompany != null && orderCompany.length() > 0) {
			tvDOrderCompany.setText(orderCompany);
			llDOrderCompany.setVisibility(View.VISIBLE);
		} else {
			llDOrderCompany.setVisibility(View.GONE);
		}

		if (destination != null && destination.length() > 0) {
			tvDDestinationAddress.setText(destination);
			llDDestinationAddress.setVisibility(View.VISIBLE);
		} else {
			llDDestinationAddress.setVisibility(View.GONE);
		}

		if (NetCabSettings.getEnableCustomerDisplay() && client != null && client.length() > 0) {
			String customername = "";
			String customernumber = "";
			// Client is phone number and customer name separated by ","
			// In case it could not split (did not find "," in client)
			try {
				// The client is split on commas as number,name, so "0601234567,John" gives name
				// "John" and number "0601234567". With no comma, or only a trailing one, the array
				// has one element and index 1 throws. The catch then decides whether the whole
				// string is a number or a name.
				customername = client.split(",")[1];
				customernumber = client.split(",")[0];
			} catch (Exception e) {
				if (isPhoneRegex(client)) {
					customernumber = client;
				} else {
					customername = client;
				}
			}
			// Without phone display only the name is shown, even when the client was parsed as a
			// number alone.
			if (!NetCabSettings.getEnableCustomerPhoneDisplay()) {
				// without phone
				tvDCustomer.setText(customername);
			} else {
				String phoneString;
				// Numbers longer than three characters are cut to their last three, so
				// "0601234567" becomes "567" and the text reads "John 567". Shorter numbers are
				// shown whole, and the format keeps one space between name and number even when
				// either is empty.
				if(NetCabSettings.getCustomerPhoneDisplayOnlyLastThreeDigits() && customernumber.length() > 3){
					String substr = customernumber.substring(customernumber.length()-3);
					phoneString = (String.format("%s %s", customername, substr));
				}else{
					phoneString = (String.format("%s %s", customername, customernumber));
				}
				tvDCustomer.setText(phoneString);
			}
			llDCustomer.setVisibility(View.VISIBLE);
		} else {
			llDCustomer.setVisibility(View.GONE);
		}

		if (NetCabSettings.getEnablePassengerDisplay() && passenger != null && passenger.length() > 0) {
			tvDPassenger.setText(passenger);
			llDPassenger.setVisibility(View.VISIBLE);
		} else {
			llDPassenger.setVisibility(View.GONE);
		}
		
		if (NetCabSettings.getEnableTypeOfPayment() && typeOfPayment != null && typeOfPayment.length() > 0) {
			tvDTypeOfPayment.setText(typeOfPayment);
			llDTypeOfPayment.setVisibility(View.VISIBLE);
		} else {
			llDTypeOfPayment.setVisibility(View.GONE);
		}
		
		if (NetCabSettings.getEnablePreferedTariff() && preferedTariff != null && preferedTariff.length() > 0) {
			tvDPreferredTariff.setText(preferedTariff);
			llDPreferredTariff.setVisibility(View.VISIBLE);
		} else {
			llDPreferredTariff.setVisibility(View.GONE);
		}

		if (companyOrderNote != null && companyOrderNote.length() > 0) {
			tvDCompanyOrderNote.setText(companyOrderNote);
			llDCompanyOrderNote.setVisibility(View.VISIBLE);
		} else {
			llDCompanyOrderNote.setVisibility(View.GONE);
		}

		// CUSTOMIZATION - ADDRESS/REMARK
		// if taxi company wants to have the remark on pan, don't set tvDRemark.text,
		// else it would make no difference if its on pan or under popup
		if(!NetCabSettings.getPanCustomAddress()) {
			if (remark != null && remark.length() > 0) {
				tvDRemark.setText(remark);
				llDRemark.setVisibility(View.VISIBLE);
			} else {
				llDRemark.setVisibility(View.GONE);
			}
		}else{
			llDRemark.setVisibility(View.GONE);
		}

		if (category != null && category.length() > 0) {
			tvDCategory.setText(category);
			llDCategory.setVisibility(View.VISIBLE);
		} else {
			llDCategory.setVisibility(View.GONE);
		}



		if (comment != null && comment.length() > 0) {
			tvTPComment.setText(comment);
			llTPComment.setVisibility(View.VISIBLE);
		} else {
			llTPComment.setVisibility(View.GONE);
		}	
		
		if (tripRemark != null && tripRemark.length() > 0) {
			tvDTripRemark.setText(tripRemark);
			llDTripRemark.setVisibility(View.VISIBLE);
		} else {
			llDTripRemark.setVisibility(View.GONE);
		}
	}
	

	// Check if the given string is a phone or not
	private static boolean isPhoneRegex(String phone) {
		// Accepts optional leading plus signs, an optional opening bracket, one to four digits, an
		// optional closing bracket, then any further digits. For example, "+(386)41234567" and
		// "0601234567" match and "John" does not; matches requires the whole string to fit.
		return phone.matches("^[+]*[(]{0,1}[0-9]{1,4}[)]{0,1}[0-9]*$");
	} 
}
