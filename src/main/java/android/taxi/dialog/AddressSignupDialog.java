/*
 * A dialog for entering an address: typing at least three characters while online fetches matching
 * streets from the NetCab service host in the background and shows them as tappable rows, and the
 * confirm button hands the choice on. Each search task captures a shared request counter, so only
 * the newest reply fills the list. Tapping a row sets a flag so that the text it writes into the
 * field neither clears the selection nor starts a new search. Confirm then either passes the
 * tapped street text to HandlePhonecall (fragment 1) or sends the selected suggestion to the
 * service through a Messenger.
 */
package android.taxi.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.http.HttpRequest;
import android.taxi.model.AddressSuggestion;
import android.taxi.model.Model;
import android.taxi.uifragments.HandlePhonecall;
import android.taxi.util.ConnectionDetector;
import android.taxi.util.GetNearestAddressByName;
import android.taxi.util.NetCabSettings;
import android.taxi.service.NetCabService;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressSignupDialog extends TaxiDialog {

	private static final String TAG = "AddressSignupDialog";
	private ArrayList<AddressSuggestion> resultList;
	private AddressSuggestion selectedSuggestion;
	private ScrollView scrollView1;

	private PlacesTaskNet placesTaskNet;
	/**
	 * Set true by a row tap so that the setText it performs keeps selectedSuggestion and starts no
	 * search; afterTextChanged clears it once that edit finishes.
	 */
	private boolean isUserClick = false;
	/**
	 * Incremented before each search; a task whose captured value no longer matches is ignored.
	 */
	private int currentRequest = 0;
	private Target _target = null;
	
	private Messenger mService;
	private Messenger mServiceResponse;
	private Context ctx;
	private String address = "";
	/**
	 * Value 1 selects the HandlePhonecall path in the confirm handler; any other value messages
	 * the service.
	 */
	private int fragment;
	
	LayoutInflater inflater;
	private AutoCompleteTextView autoCompView;
	private ViewGroup listView;
	private ProgressBar loading;
	
	public AddressSignupDialog(Context ctx, int style, boolean cancelable, Messenger mServiceRequest, Messenger mServiceResponse, int f) {
		super(ctx, style, R.layout.dialog_address_signup, cancelable, TaxiDialogType.AddressSignup);
		this.ctx = ctx;
		this.mService = mServiceRequest;
		this.mServiceResponse = mServiceResponse;
		this.fragment = f;
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Log.d(TAG, "AddressSignupDialog...ctor");
	}
	
	/**
	 * With a target, confirm sets that target's destination instead of the job at position 0.
	 */
	public AddressSignupDialog(Context ctx, int style, boolean cancelable, Messenger mServiceRequest, Messenger mServiceResponse, Target target, int fragment) {
		this(ctx, style, cancelable, mServiceRequest, mServiceResponse, fragment);
		_target = target;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		autoCompView = (AutoCompleteTextView) findViewById(R.id.actvAddress);
		autoCompView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any typed edit drops the earlier selection, so confirm cannot send a suggestion
				// that no longer matches the text.
				if (!isUserClick) selectedSuggestion = null;
				// For example, "Ma" does nothing, while "Mai" starts a search.
				if (s.length() < 3 || isUserClick){ 
				return;}
				
				if (new ConnectionDetector(ctx).isConnectingToInternet()){
					// Incremented before the task is built, because the constructor copies the
					// current value.
					currentRequest++;
					placesTaskNet = new PlacesTaskNet();
					placesTaskNet.execute(s.toString());
					isUserClick = false;
					loading.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				isUserClick = false;
			}
		});
		listView = (ViewGroup) findViewById(R.id.listView1);
		scrollView1 = (ScrollView) findViewById(R.id.scrollView1);
		loading = (ProgressBar) findViewById(R.id.loading);
		loading.setVisibility(View.GONE);
		
		Button b = (Button) findViewById(R.id.btnConfirm);
		b.setOnClickListener(v -> {
			try{
				if (fragment == 1){
					
					HandlePhonecall.receive_text(address);
					AddressSignupDialog.this.dismiss();
					
				}else{
				// With no row selected, confirm does nothing and the dialog stays open.
				if (selectedSuggestion==null) return;
				if (_target==null){ // no target given: update own job
				Message msg = Message.obtain(null, NetCabService.MSG_SEND_ADDRESS_SIGNUP);
				msg.replyTo = mServiceResponse;
				Bundle b1 = new Bundle();
				b1.putParcelable("AddressSuggestion", selectedSuggestion);
				// The first own job gets the suggestion title as its destination and is stored
				// back at position 0 before the message goes out.
				Target t = Model.getMyJobsAtPosition(0);
				if (t!=null)
					t.setDestination(selectedSuggestion.title);
				Model.addMyJob(t, 0);
					msg.setData(b1);
					mService.send(msg);
					AddressSignupDialog.this.dismiss();
					}else{// update the given target
					// The target id travels as the message's obj, and the suggestion travels in
					// the data bundle.
					Message msg = Message.obtain(null, NetCabService.MSG_MULTIPLE_CUSTOMER_SET_DESTINATION, _target.getIdTarget());
					msg.replyTo = mServiceResponse;
					Bundle b1 = new Bundle();
					b1.putParcelable("AddressSuggestion", selectedSuggestion);
					_target.setDestination(selectedSuggestion.title);
					msg.setData(b1);
					mService.send(msg);
					AddressSignupDialog.this.dismiss();
				}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
		});
		
		autoCompView.requestFocus();
		  // Show keyboard
		 autoCompView.postDelayed(() -> {
		 InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		 imm.showSoftInput(autoCompView, InputMethodManager.SHOW_IMPLICIT);	
		                                 } , 200);
		 
		
	}
		
	/**
	 * Calls the NetCab address lookup for the typed text, then rebuilds the suggestion rows on the
	 * UI thread.
	 */
	private class PlacesTaskNet extends AsyncTask<String, Void, JSONArray>{
		
		int thisRequest = 0;
		public PlacesTaskNet() {
			thisRequest = currentRequest;
		}
				
		@Override
		protected JSONArray doInBackground(String... place) {

			JSONArray ja = new JSONArray();

			try {
				// The request type from GetNearestAddressByName is appended to this base URL, and
				// its JSON is sent as the body.
				String url = "http://" + NetCabSettings.getServiceHost() + "/NetCabAppServer.asmx/";
				Log.d("MobileCustomerRevGeo", "GetLocationByName: NETCAB Service");
				GetNearestAddressByName netCabAddress = new GetNearestAddressByName();
				netCabAddress.setAddress(place[0]);
				HttpRequest req = new HttpRequest(url+netCabAddress.getType(), netCabAddress.toJson());
				Log.d("MobileCustomerRevGeo", "Received results: NETCAB Service");
				JSONObject jObject; // json object
				jObject = new JSONObject(req.execute());
				// Matches are read from the "d" array; any failure returns null, so onPostExecute
				// leaves the current rows as they are.
				ja = jObject.getJSONArray("d");
			} catch (Exception e) {
				e.printStackTrace();
				ja = null;
			}
			return ja;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			super.onPostExecute(result);
			// ignore results of outdated requests
			if (thisRequest != currentRequest) return; 
			loading.setVisibility(View.GONE);
			if (result != null){
				resultList = new ArrayList<AddressSuggestion>(result.length());
				listView.removeAllViews();
				scrollView1.setVisibility(View.VISIBLE);
				for (int i=0; i<result.length(); i++){
					try {
						// Each entry needs Id, Street, Lat and Lon; an entry missing one is
						// skipped before anything is added, so list indexes and row ids stay
						// aligned.
						AddressSuggestion as = new AddressSuggestion(result.getJSONObject(i).getString("Id"), result.getJSONObject(i).getString("Street"), 
								result.getJSONObject(i).getDouble("Lat"), result.getJSONObject(i).getDouble("Lon"));
						resultList.add(as);
						inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View  convertView = inflater.inflate(R.layout.suggestion_list_item, null);
						
						listView.addView(convertView);
						
						// Earlier rows already had their ids changed, so this lookup finds the row
						// that was just added.
						TextView tvAddress = (TextView) findViewById(R.id.tvAddress);
						tvAddress.setText(result.getJSONObject(i).getString("Street"));
						// The id encodes the list index: the third row gets 1002, and a tap maps
						// it back to resultList.get(2).
						tvAddress.setId(1000+resultList.size()-1);
						tvAddress.setOnClickListener(v -> {
								isUserClick = true;
								TextView tv = (TextView) findViewById(v.getId());
								autoCompView.setText(tv.getText().toString());
								selectedSuggestion = resultList.get(v.getId()-1000);
								address = tv.getText().toString();
								scrollView1.setVisibility(View.GONE);
								// The keyboard is hidden after a short delay on the field's queue;
								// the window can be null, so it is checked first.
								autoCompView.postDelayed(() -> {
								 InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
								 imm.hideSoftInputFromWindow(autoCompView.getWindowToken(), 0);
								 if (AddressSignupDialog.this.getWindow()!=null)
									 AddressSignupDialog.this.getWindow().setSoftInputMode(
							                  WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
								                                 } , 20);
							      });
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}
			
		}
	}
	
	
	
	
}
