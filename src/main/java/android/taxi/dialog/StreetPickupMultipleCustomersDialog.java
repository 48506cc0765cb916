/*
 * Shows a dialog where the driver picks a passenger count from eight radio buttons and may type an
 * address that is looked up on the NetCab service while typing. Each edit of three or more
 * characters starts a PlacesTaskNet when a connection is available. The task posts the text to the
 * service and, back on the UI thread, fills a scrollable list of suggestion rows. Tapping a row
 * copies its street into the text field and stores that suggestion as the pick. Confirm hands the
 * count and the pick to the listener, and the pick is null if no row was tapped since the last
 * typed edit; Cancel calls onNegativeClick.
 */
package android.taxi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.http.HttpRequest;
import android.taxi.model.AddressSuggestion;
import android.taxi.util.ConnectionDetector;
import android.taxi.util.GetNearestAddressByName;
import android.taxi.util.NetCabSettings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreetPickupMultipleCustomersDialog extends DialogFragment {
    /**
     * Defaults to 1, so confirming without touching a radio button reports one customer.
     */
    private int customerNum = 1;
    private RadioButton rb1, rb2, rb3, rb4, rb5, rb6, rb7, rb8;
    /**
     * Both button handlers call this directly, so setListener has to run before either dialog
     * button is pressed.
     */
    private StreetPickupMultipleCustomersInterface _listener;
    private ViewGroup listView;
    private ScrollView scrollView1;
    private ProgressBar loading;
    private AutoCompleteTextView autoCompView;
    private PlacesTaskNet placesTaskNet;
    /**
     * Set just before a suggestion's text is written into the field, so the text-change callback
     * neither clears the pick nor starts a new search for that write. afterTextChanged resets it.
     */
    private boolean isUserClick = false;
    /**
     * Incremented for each lookup started. A task compares the value it captured with this one to
     * drop responses that a newer lookup has superseded.
     */
    private int currentRequest = 0;
    /**
     * Rebuilt in step with the rows in listView on each accepted response, so a row's index here
     * matches the index encoded in its view id.
     */
    private ArrayList<AddressSuggestion> resultList;
    private AddressSuggestion selectedSuggestion;

    /* The host sets an implementation of this interface via setListener
     * in order to receive event callbacks. */
    public interface StreetPickupMultipleCustomersInterface {
        void onStreetPickupMultipleCustomersNumberSelected(int customerCount, AddressSuggestion selectedSuggestion);
        void onNegativeClick();
    }

    public void setListener(StreetPickupMultipleCustomersInterface listener){
        _listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private void onCustomerNumSelected(int customerNum) {
        this.customerNum = customerNum;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setTitle(R.string.dialogSPMCTitle);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View v = inflater.inflate(R.layout.dialog_street_pickup_multiple_customers, null);
        rb1 = v.findViewById(R.id.rb1);
        rb2 = v.findViewById(R.id.rb2);
        rb3 = v.findViewById(R.id.rb3);
        rb4 = v.findViewById(R.id.rb4);
        rb5 = v.findViewById(R.id.rb5);
        rb6 = v.findViewById(R.id.rb6);
        rb7 = v.findViewById(R.id.rb7);
        rb8 = v.findViewById(R.id.rb8);
        listView = v.findViewById(R.id.listView1);
        scrollView1 = v.findViewById(R.id.scrollView1);
        loading = v.findViewById(R.id.loading);
        loading.setVisibility(View.GONE);
        autoCompView = v.findViewById(R.id.actvDestination);
        autoCompView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A typed edit invalidates an earlier pick, so Confirm would then pass null. Edits
                // made by tapping a suggestion keep it.
                if (!isUserClick) {
                    selectedSuggestion = null;
                }
                // Shorter input starts no request and leaves the current list as it is. With no
                // connection nothing is sent and the spinner stays hidden.
                if (s.length() >= 3) {
                    if (!isUserClick) {
                        if (new ConnectionDetector(StreetPickupMultipleCustomersDialog.this.getContext()).isConnectingToInternet()) {
                            // Bumped before the task is constructed, because the task's field
                            // initialiser captures currentRequest at construction.
                            currentRequest++;
                            placesTaskNet = new PlacesTaskNet();
                            placesTaskNet.execute(s.toString());
                            isUserClick = false;
                            loading.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after onTextChanged for the same edit, so the flag covers exactly one
                // programmatic setText.
                isUserClick = false;
            }
        });
        rb1.setOnClickListener(view -> onCustomerNumSelected(1));
        rb2.setOnClickListener(view -> onCustomerNumSelected(2));
        rb3.setOnClickListener(view -> onCustomerNumSelected(3));
        rb4.setOnClickListener(view -> onCustomerNumSelected(4));
        rb5.setOnClickListener(view -> onCustomerNumSelected(5));
        rb6.setOnClickListener(view -> onCustomerNumSelected(6));
        rb7.setOnClickListener(view -> onCustomerNumSelected(7));
        rb8.setOnClickListener(view -> onCustomerNumSelected(8));
        builder.setView(v);
        // Add action buttons
        builder.setPositiveButton(R.string.dialogConfirmText, (dialog, id) ->
                _listener.onStreetPickupMultipleCustomersNumberSelected(customerNum, selectedSuggestion));
        builder.setNegativeButton(R.string.dialogCancelText, (dialog, id) ->
                _listener.onNegativeClick());

        return builder.create();
    }

    private class PlacesTaskNet extends AsyncTask<String, Void, JSONArray> {
        /**
         * Snapshot of the counter taken when the task is created. For example, typing "abc" then
         * "abcd" creates tasks 1 and 2; if task 1 answers last, its result is ignored because 1 !=
         * 2.
         */
        int thisRequest = currentRequest;


        /**
         * Posts the JSON built by GetNearestAddressByName to the endpoint named by its type and
         * reads the array under key "d". Any failure (network, parsing or a missing key) is
         * printed and an empty array is returned, so onPostExecute then shows an empty list.
         */
        @Override
        protected JSONArray doInBackground(String... strings) {
            JSONArray objResult = new JSONArray();

            try {
                String sMyServiceLocation = "http://" + NetCabSettings.getServiceHost() + "/NetCabAppServer.asmx/";
                Log.d("MobileCustomerRevGeo", "GetLocationByName: NETCAB Service");
                GetNearestAddressByName objCabByNumberRequest = new GetNearestAddressByName();
                String address = strings[0];
                objCabByNumberRequest.setAddress(address);
                String sResult = new HttpRequest(sMyServiceLocation + objCabByNumberRequest.getType(), objCabByNumberRequest.toJson()).execute();
                Log.d("MobileCustomerRevGeo", "Received results: NETCAB Service");
                JSONObject objData = new JSONObject(sResult);
                objResult = (objData.getJSONArray("d"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return objResult;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            super.onPostExecute(result);

            // Only the newest request's result is drawn, and only while the fragment still has a
            // context, which the inflater and the click handler below depend on.
            if(thisRequest == currentRequest && result != null && getContext() != null) {
                resultList = new ArrayList<>(result.length());

                // Old rows are removed before new ones are added, which keeps resultList and the
                // rows aligned.
                listView.removeAllViews();
                scrollView1.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
                for (int i = 0; i < result.length(); i++) {
                    try {
                        // Each element needs Id, Street, Lat and Lon. A missing or mistyped field
                        // throws JSONException, which is printed, and that element is skipped.
                        resultList.add(new AddressSuggestion(result.getJSONObject(i).getString("Id"), result.getJSONObject(i).getString("Street"), result.getJSONObject(i).getDouble("Lat"), result.getJSONObject(i).getDouble("Lon")));
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View myView = inflater.inflate(R.layout.suggestion_list_item, null);
                        listView.addView(myView);
                        TextView tvAddress = myView.findViewById(R.id.tvAddress);
                        tvAddress.setText(result.getJSONObject(i).getString("Street"));
                        // The view id encodes the list index offset by 1000. For example, the
                        // fourth row gets 1003, and the click handler subtracts 1000 to read
                        // resultList index 3.
                        tvAddress.setId(i + 1000);
                        tvAddress.setOnClickListener(view -> {
                            // Set before setText so the text watcher treats this change as a pick
                            // rather than typing.
                            isUserClick = true;
                            TextView clickedTextView = myView.findViewById(view.getId());
                            autoCompView.setText(clickedTextView.getText().toString());
                            selectedSuggestion = resultList.get(view.getId() - 1000);
                            scrollView1.setVisibility(View.GONE);

                            // Hiding the keyboard waits 20 ms, after the setText and list hiding
                            // above. The window's soft input mode is then set so the keyboard
                            // stays hidden.
                            autoCompView.postDelayed(() -> {
                                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(autoCompView.getWindowToken(), 0);
                                if (getDialog().getWindow() != null) {
                                    getDialog().getWindow().setSoftInputMode(
                                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                }
                            }, 20);
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
