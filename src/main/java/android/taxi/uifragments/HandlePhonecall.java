/*
 * Turns a phone call into a job record built from the address, date, time, remark and phone
 * number. The fields are joined with "||", ended with "*", and handed to the host activity through
 * HandlePhonecallInterface. In normal mode the dispatch, schedule and no-job buttons are shown;
 * setJobId switches to edit mode, where the form is filled from the matching scheduled job in
 * Model and save and cancel buttons are shown. setFragment picks which button row is visible and
 * runs from onCreateView and onResume. Every button ends with Model.stopDispatching and
 * resetFragment, which clears the form and leaves edit mode.
 */
package android.taxi.uifragments;

import android.app.Activity;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.model.Model;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class HandlePhonecall extends Fragment implements AdapterView.OnItemClickListener, DatePicker.OnDateChangedListener {

	private Button btnJobDispatched, btnJobScheduled, btnNoJob;
	private Button btnJobEdited, btnJobEditCancel;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private EditText etRemark;
	private String phoneNumber = "";
	private TextView tvPhoneNumber;
	private ArrayList<String> resultListId = null;

	/**
	 * Sent only in the schedule record, where an empty value is written as "-".
	 */
	private String lat = "";
	private String lng = "";
	/**
	 * Chooses which button row setFragment shows; cleared by resetFragment and setPhoneNumber.
	 */
	private boolean editMode = false;
	private String jobId;
	/**
	 * True from setJobId until the next setFragment that finds scheduled jobs, so the job's values
	 * are copied into the form only once.
	 */
	private boolean jobPending = false;
	private LinearLayout llHandleCallOptions;
	private LinearLayout llHandleCallEditList;

	/**
	 * Static so receive_text can reach it without an instance. It holds the view inflated most
	 * recently until that view is destroyed.
	 */
	private static AutoCompleteTextView autoCompView;
	
	protected static final String TAG = "HandlePhonecall";
	private static final String LOG_TAG = "ExampleApp";

	/**
	 * Assigned in onAttach and used by every button and by the address field's click handler.
	 */
	private HandlePhonecallInterface _callback;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		final View view = inflater.inflate(R.layout.fragment_handle_call_manual, container, false);

		llHandleCallOptions = (LinearLayout) view.findViewById(R.id.llHandleCallOptions);
		llHandleCallEditList = (LinearLayout) view.findViewById(R.id.llHandleCallEditList);
		
		btnJobEdited = (Button) view.findViewById(R.id.btnJobEdited);
		// Builds the edit record jobId||address||date time||-||-||remark||1*. It is sent only when
		// the address is non-empty; an empty address discards the edit but still stops dispatching
		// and resets the form.
		btnJobEdited.setOnClickListener(v -> {
			String serverString = "";

			// jobId comes from setJobId, which must have been called before this button is
			// reachable.
			serverString = jobId.trim()+"||";

			if (autoCompView.getText().toString().trim().replace("\n", " ").length() > 0) {
				serverString += autoCompView.getText().toString().trim().replace("\n", " ");
				Date date = null;

				serverString += "||";
				// Locale.UK keeps digits and separators fixed whatever the device locale. Seconds
				// always come out as 00, because the calendar is built from minutes only.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
				// DatePicker months are zero-based, as GregorianCalendar expects, so the month
				// passes through unchanged.
				date = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(),
						datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
						timePicker.getCurrentMinute()).getTime();
				serverString += df.format(date);

				serverString += "||";
				serverString += "-";
				serverString += "||";
				serverString += "-";

				// Newlines become spaces so the field cannot break the one-line record; a blank
				// remark is sent as "-".
				if (etRemark.getText().toString().trim().replace("\n", " ").length() > 0) {
					serverString += "||";
					serverString += etRemark.getText().toString().trim().replace("\n", " ");
				} else
					serverString += "||-";

				serverString += "||";
				serverString += "1";

				// "*" marks the end of the record.
				serverString += "*";


				_callback.onDispatchEditFinished(serverString);

				Model.stopDispatching();
				resetFragment();
			} else {
				Model.stopDispatching();
				resetFragment();
			}

		});
		btnJobEditCancel = (Button) view.findViewById(R.id.btnJobEditCancel);
		btnJobEditCancel.setOnClickListener(v -> {
			Model.stopDispatching();
			resetFragment();
		});		
		

		// Tapping the address field asks the host for an address with type 1.
		autoCompView = view.findViewById(R.id.autoCompleteTv);
		autoCompView.setOnClickListener(v -> {
			_callback.onAddressSignupSelected(1);
		});

		etRemark = (EditText) view.findViewById(R.id.etRemark);
		Calendar now = Calendar.getInstance();
		datePicker = (DatePicker) view.findViewById(R.id.datePicker);
		// Starts at today's date; this fragment is registered as the date listener, but its
		// onDateChanged does nothing.
		datePicker.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH), this);
		timePicker = (TimePicker) view.findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		tvPhoneNumber = (TextView) view.findViewById(R.id.tvPhoneNumber);
		
		// A number passed to setPhoneNumber before this view existed is copied into the label
		// here.
		if(phoneNumber != null && phoneNumber.length() > 0)
			tvPhoneNumber.setText(phoneNumber);

		btnJobDispatched = (Button) view.findViewById(R.id.btnJobDispatched);
		btnJobScheduled = (Button) view.findViewById(R.id.btnJobScheduled);
		btnNoJob = (Button) view.findViewById(R.id.btnNoJob);
		
		
		// Builds the immediate record address||date time||-||-||remark||phone||1||false*. Unlike
		// schedule, an empty address does not block sending; it becomes "-".
		btnJobDispatched.setOnClickListener(v -> {
			// Example: "A\nB " is trimmed and has its newline replaced, giving "A B", then "||" is
			// appended.
			String serverString = autoCompView.getText().toString().trim().replace("\n", " ");

			if (serverString.length() > 0)
				serverString += "||";
			else
				serverString = "-||";

			Date date = null;

			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
			date = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(),
					datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
					timePicker.getCurrentMinute()).getTime();
			serverString += df.format(date);

			serverString += "||";
			serverString += "-";
			serverString += "||";
			serverString += "-";

			if (etRemark.getText().toString().trim().replace("\n", " ").length() > 0) {
				serverString += "||";
				serverString += etRemark.getText().toString().trim().replace("\n", " ");
			} else
				serverString += "||-";

			// An empty phone number is sent as "-" so the field count stays fixed.
			if (phoneNumber.length() < 1)
				serverString += "||-";
			else {
				serverString += "||";
				serverString += phoneNumber;
			}

			serverString += "||";
			serverString += "1";

			serverString += "||";
			// The final flag is "false" here and "true" in the schedule record, which tells the
			// two records apart.
			serverString += "false";

			serverString += "*";

			_callback.onDispatchFinished(serverString);

			Model.stopDispatching();
			resetFragment();
		});
		// Builds the scheduled record address||date time||lat||lng||remark||phone||1||true*. It is
		// sent only with a non-empty address; otherwise nothing is sent but the form is still
		// reset.
		btnJobScheduled.setOnClickListener(v -> {
			String serverString = "";

			if (autoCompView.getText().toString().trim().replace("\n", " ").length() > 0) {
				serverString += autoCompView.getText().toString().trim().replace("\n", " ");

				Date date = null;

				serverString += "||";
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
				date = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(),
						datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
						timePicker.getCurrentMinute()).getTime();
				serverString += df.format(date);

				if (lat.length() > 0) {
					serverString += "||";
					serverString += lat;
				} else {
					serverString += "||-";
				}

				if (lng.length() > 0) {
					serverString += "||";
					serverString += lng;
				} else {
					serverString += "||-";
				}

				if (etRemark.getText().toString().trim().replace("\n", " ").length() > 0) {
					serverString += "||";
					serverString += etRemark.getText().toString().trim().replace("\n", " ");
				} else
					serverString += "||-";

				if (phoneNumber.length() < 1)
					serverString += "||-";
				else {
					serverString += "||";
					serverString += phoneNumber;
				}

				serverString += "||";
				serverString += "1";

				serverString += "||";
				serverString += "true";
				serverString += "*";

				_callback.onDispatchFinished(serverString);

				Model.stopDispatching();
				resetFragment();
			} else {
				Model.stopDispatching();
				resetFragment();				
			}
			
		});
		btnNoJob.setOnClickListener(v -> {
			Model.stopDispatching();
			resetFragment();
		});


		// Applies the current mode once the views exist, so a setJobId call made before the view
		// was created loads its job here.
		setFragment();

		return view;	
	}

	@Override
	public void onDestroyView() {
		// Clears the static field only if it still points at this fragment's own view, so a view
		// from a newer instance is left in place.
		if (getView() != null && getView().findViewById(R.id.autoCompleteTv) == autoCompView)
			autoCompView = null;
		super.onDestroyView();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			_callback = (HandlePhonecallInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement HandlePhonecallInterface");
		}
	}

	public interface HandlePhonecallInterface {
		void onStartPause();

		void onLogoutSelected();

		void onAddressSignupSelected(int fragmentType);

		void showStandRegisterPopup(boolean show);
		void onOrderNewCab();

		void onDispatchFinished(String result);
		void onDispatchEditFinished(String result);

	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Reapplies the mode; in normal mode this also moves the time picker to the current time
		// on every resume.
		setFragment();
		
		setDatePickerTextColor(datePicker);
		setTimePickerTextColor(timePicker);
	}

	// Walks the picker's internal layouts and colours the NumberPicker text fields black
	private void setDatePickerTextColor(DatePicker datePicker) {
	    // Expects the nesting LinearLayout, LinearLayout, NumberPicker, EditText; a picker laid
	    // out any other way is left uncoloured with no error.
	    int days = datePicker.getChildCount();
	    for (int i = 0; i < days; i++) {
	        View days_both_month = datePicker.getChildAt(i);
	        if (days_both_month instanceof LinearLayout) {
	            LinearLayout days_month = (LinearLayout) days_both_month;
	            int months = days_month.getChildCount();

	            for (int j = 0; j < months; j++) {
	                View month = days_month.getChildAt(j);
	                if (month instanceof LinearLayout) {
	                	LinearLayout daysLayout = (LinearLayout) month;
		                int dd = daysLayout.getChildCount();

		                for (int d = 0; d < dd; d++) {
		                	View container = daysLayout.getChildAt(d);

			                if (container instanceof NumberPicker) {
			                	ViewGroup v = (ViewGroup)container;
			                    int c = v.getChildCount();

			                    for (int k = 0; k < c; k++) {
			                        View elem = v.getChildAt(k);
			                        if (elem instanceof EditText) {
			                        	try {
				                            ((EditText) elem).setTextColor(getResources().getColor(R.color.black));
				                            datePicker.invalidate();
			        					} catch (IllegalArgumentException e) {
			        						e.printStackTrace();
			        					}
			                        }
			                    }
			                }
			            }
	                }
	            }
	        }
	    }
	}

	// Walks the picker's internal layouts and colours the NumberPicker text fields black
	private void setTimePickerTextColor(TimePicker timePicker) {
	    int days = timePicker.getChildCount();
	    for (int i = 0; i < days; i++) {
	        View days_both_month = timePicker.getChildAt(i);
	        if (days_both_month instanceof LinearLayout) {
	            LinearLayout days_month = (LinearLayout) days_both_month;
	            int months = days_month.getChildCount();

	            for (int j = 0; j < months; j++) {
	                View month = days_month.getChildAt(j);
	                if (month instanceof LinearLayout) {
	                	LinearLayout daysLayout = (LinearLayout) month;
		                int dd = daysLayout.getChildCount();

		                for (int d = 0; d < dd; d++) {
		                	View container = daysLayout.getChildAt(d);

			                if (container instanceof NumberPicker) {
			                	ViewGroup v = (ViewGroup)container;
			                    int c = v.getChildCount();

			                    for (int k = 0; k < c; k++) {
			                        View elem = v.getChildAt(k);
			                        if (elem instanceof EditText) {
			                        	try {
				                            ((EditText) elem).setTextColor(getResources().getColor(R.color.black));
				                            timePicker.invalidate();
			        					} catch (IllegalArgumentException e) {
			        						e.printStackTrace();
			        					}
			                        }
			                    }
			                }
			            }
	                }
	            }
	        }
	    }
	}

	/**
	 * Leaves edit mode even when the views are missing. The null check lets this run before
	 * onCreateView or after the view is destroyed without touching any widget.
	 */
	public void resetFragment() {
		editMode = false;
		
		if (etRemark == null || autoCompView == null || datePicker == null || timePicker == null) 
			return;
		
		etRemark.setText("");
		autoCompView.setText("");

		Calendar now = Calendar.getInstance();
		datePicker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(now.get(Calendar.MINUTE));
	}

	/**
	 * A new phone number always returns the fragment to normal mode. The label is updated only if
	 * the view exists; otherwise onCreateView applies the number later.
	 */
	public void setPhoneNumber(String phoneNumber) {

		editMode = false;

		this.phoneNumber = phoneNumber;
		if(tvPhoneNumber != null)
			tvPhoneNumber.setText(this.phoneNumber);
	}
	
	/**
	 * Enters edit mode. The next setFragment loads this job once; edit mode stays until
	 * resetFragment or setPhoneNumber.
	 */
	public void setJobId(String idJob) {

		editMode = true;
		jobPending = true;

		this.jobId = idJob;
	}
	/**
	 * Switches between the edit and normal layouts, loading the pending job first when in edit
	 * mode.
	 */
	public void setFragment() {

		try {
			  if (editMode) {

				  // With no scheduled jobs this returns before switching rows or clearing
				  // jobPending, so a later call can still load the job.
				  if (Model.getScheduledJobsCount() == 0)
					return;

				for (Target t : Model.getScheduledJobs()) {

					// Only a job whose id equals jobId fills the form; the loop still visits the
					// remaining jobs.
					if (jobPending && t.getIdTarget().equals(jobId)) {
					autoCompView.setText(t.getAddress());
					
					etRemark.setText(t.getRemark());
					
					final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
					Date dt = null;
					try {
						// The preorder text must match the same pattern used when sending. On
						// ParseException, address and remark are already filled, but both pickers
						// keep their earlier values.
						dt = sdf.parse(t.getPreorder());
				

						Calendar calNow = Calendar.getInstance();
						calNow.setTime(dt);

						final int nowYear = calNow.get(Calendar.YEAR);
						final int nowMonth = calNow.get(Calendar.MONTH);
						final int nowDay = calNow.get(Calendar.DAY_OF_MONTH);

						final int nowHour = calNow.get(Calendar.HOUR_OF_DAY);
						final int nowMin = calNow.get(Calendar.MINUTE);

						datePicker.updateDate(nowYear, nowMonth, nowDay);
						timePicker.setCurrentHour(nowHour);
						timePicker.setCurrentMinute(nowMin);					  
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
				  }
				}

				
				// The edit row is shown even if no scheduled job matched jobId.
				llHandleCallOptions.setVisibility(View.GONE);
				llHandleCallEditList.setVisibility(View.VISIBLE);
				
			  } else {
					llHandleCallOptions.setVisibility(View.VISIBLE);
					llHandleCallEditList.setVisibility(View.GONE);
					
					// Normal mode sets only the time to now; the date picker keeps whatever date
					// it already had.
					Calendar now = Calendar.getInstance();
					int hour = now.get(Calendar.HOUR_OF_DAY);
					int minute = now.get(Calendar.MINUTE);
					timePicker.setCurrentHour(hour);
					timePicker.setCurrentMinute(minute);
				  
			  }

			  // The job is loaded only once, so a later setFragment, such as the one from onResume,
			  // keeps the edit list and the current field contents.
			  jobPending=false;
			  
		} catch (Exception e) {
			 // Any exception, including one from views not yet inflated, is printed and ignored,
			 // so callers of setFragment are never interrupted.
			 e.printStackTrace();
		}		
	}
	
	/**
	 * Writes into the last inflated autocomplete view, if that view still exists.
	 */
	public static void receive_text(String text) {

		// Before any view has been created, or after it is destroyed, the text is dropped.
		if (autoCompView != null)
			autoCompView.setText(text);
	}
}
