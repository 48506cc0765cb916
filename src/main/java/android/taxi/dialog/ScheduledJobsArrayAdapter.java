/*
 * Binds the Model's scheduled jobs to list rows, one Target per position, and passes row taps and
 * action-icon taps to a ScheduledJobsArrayInterface supplied by the host. The count and the items
 * come straight from Model's static accessors, not from the ArrayAdapter's own storage, so the
 * list shows Model's state whenever the adapter redraws. getView parses each job's preorder time
 * and colours pending rows that start within 30 or 15 minutes. It raises an alarm event once the
 * start time has passed and writes the colour state into Model's job time event slots. It then
 * picks which action icons show from the driver state, the unit's role and whether this unit
 * dispatched the job.
 */
package android.taxi.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.model.Model;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("unused")
public class ScheduledJobsArrayAdapter extends ArrayAdapter<Target> {

  private static final String TAG = "AuctionArrayAdapter";
  private Context context;
  /**
   * Green window in milliseconds: 30 * 60 * 1000 = 1,800,000. A pending job starting sooner than
   * this gets a coloured row and may be finished.
   */
  public static final long GREEN_NOTIFICATION_DELAY = 30 /*min*/ * 60 * 1000;
  /**
   * Red window in milliseconds: 15 * 60 * 1000 = 900,000. It must stay below the green window,
   * because the red check is nested inside the green one.
   */
  public static final long RED_NOTIFICATION_DELAY = 15 /*min*/ * 60 * 1000;
  private ScheduledJobsArrayInterface _listener;
  /**
   * While true, the finished icon calls onScheduledJobAccept with id, dispatcher and address; when
   * false it calls onScheduledJobDispatched with id and dispatcher only.
   */
  private boolean confirm_job_accept_dialog = true;


  public ScheduledJobsArrayAdapter(Context context, int textViewResourceId, ScheduledJobsArrayInterface listener) {
    super(context, textViewResourceId);
    this.context = context;
    _listener = listener;
  }

  @Override
  public int getCount() {
    // Reads Model on every call, so the count follows Model even though nothing is ever added to
    // the adapter itself.
    int count = Model.getScheduledJobsCount();
    Log.d(TAG, "" + count);
    return count;
  }

  @Override
  public Target getItem(int position) {
    return Model.getScheduledJobsAtPosition(position);
  }

  @Override
  public long getItemId(int position) {
    // Every row reports id 0, so list code cannot tell rows apart by id.
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View root;

    // A new row is inflated on every call and convertView is not reused, so each row gets fresh
    // listeners bound to its own holder.
    root = inflater.inflate(R.layout.scheduled_jobs_list_item, parent, false);
    ViewHolder holder = new ViewHolder();

    holder.target = Model.getScheduledJobsAtPosition(position);
    holder.deletedControls = root.findViewById(R.id.ll_deleted_information_display);
    holder.topLayout = root.findViewById(R.id.rlSchedJobHolder);
    // The whole row, the address and the remark all open the job detail for the same Target.
    holder.topLayout.setOnClickListener(v -> {
      if (holder.target != null) {
        _listener.onScheduledJobDetail(holder.target);
      }
    });
    holder.progressBar = root.findViewById(R.id.action_progress);
    holder.address = root.findViewById(R.id.tvSchedJobsAddress);
    holder.address.setOnClickListener(v -> {
      if (holder.target != null) {
        _listener.onScheduledJobDetail(holder.target);
      }
    });
    holder.remark = root.findViewById(R.id.tvSchedJobsRemark);
    holder.remark.setOnClickListener(v -> {
      if (holder.target != null) {
        _listener.onScheduledJobDetail(holder.target);
      }
    });
    // The target is read directly here and below, so Model must return a non-null Target for every
    // position below getCount().
    holder.remark.setText(holder.target.getRemark());

    holder.dispatchAtTime = root.findViewById(R.id.tvSchedJobsDispatchAtTime);
    holder.dispatchAtDate = root.findViewById(R.id.tvSchedJobsDispatchAtDate);
    holder.deletedBy = root.findViewById(R.id.tv_deleted_by);
    holder.actionJobFinished = root.findViewById(R.id.action_job_finished);
    holder.actionJobFinished.setOnClickListener(v -> {
      if (holder.target != null) {
        if (confirm_job_accept_dialog) {
          _listener.onScheduledJobAccept(holder.target.getIdTarget(), holder.target.getDispatcher(), holder.target.getAddress());
        } else {
          _listener.onScheduledJobDispatched(holder.target.getIdTarget(), holder.target.getDispatcher());
        }
      }
    });
    holder.actionJobCancelled = root.findViewById(R.id.action_job_cancelled);
    holder.actionJobCancelled.setOnClickListener(v -> {
      if (holder.target != null) {
        _listener.onScheduledJobCancelled(holder.target.getIdTarget());
      }
    });

    holder.actionJobEdit = root.findViewById(R.id.action_job_edit);
    holder.actionJobEdit.setOnClickListener(v -> {
      if (holder.target != null) {
        _listener.onScheduledJobEdit(holder.target.getIdTarget());
      }
    });
    root.setTag(holder);

    holder.address.setText(holder.target.getAddress());
    holder.deletedBy.setText(holder.target.getUnitId());
    String preorder = holder.target.getPreorder();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
    boolean isGreen = false;
    boolean isRed = false;
    long currentTime = System.currentTimeMillis();
    try {
      // The preorder text must match "yyyy-MM-dd HH:mm:ss", for example "2020-01-01 14:30:00". On
      // a ParseException the colours and date texts are left as inflated, both flags stay false,
      // and the finished icon is hidden.
      Date date = sdf.parse(preorder);
      long startTime = date.getTime();
      // Colouring and alarms apply only to jobs with status 0. Other jobs keep the default
      // background but still show their date and time.
      if ((holder.target.getStatus() == 0)) {
        // Example: a start 20 minutes away gives leftTime 1,200,000, which is under green but not
        // red, so the row is green. At 10 minutes it gives 600,000, so the row is red. At 5
        // minutes late it gives -300,000, which is red and can also trigger the alarm.
        long leftTime = startTime - currentTime;
        if (leftTime < GREEN_NOTIFICATION_DELAY) {
          if (leftTime < RED_NOTIFICATION_DELAY) {
            holder.topLayout.setBackgroundColor(getContext().getResources().getColor(R.color.color_schedule_job_warning));
            isRed = true;
            if (leftTime < 0) {
              // The alarm fires only while getPlayedAlarms() is below 3, and each firing calls
              // increasePlayedAlarms(). Because it runs from getView, it repeats only when the row
              // is redrawn.
              if (holder.target.getPlayedAlarms() < 3) {
                _listener.onJobTimeEvent(2);
                holder.target.increasePlayedAlarms();
              }
            }
          } else {
            holder.topLayout.setBackgroundColor(getContext().getResources().getColor(R.color.color_schedule_job_available));
            isGreen = true;
          }
          // 0 = green notification event, 1 = red notification event
          if (!isGreen || Model.hasJobTimeEventHappened(0)) {
            // Slot 0 receives this row's isGreen and slot 1 receives its isRed, whichever branch
            // runs. Model holds one value per slot, so the last row drawn inside the 30-minute
            // window sets them.
            Model.setJobsTimeEvent(0, isGreen);
          } else {
            Model.setJobsTimeEvent(0, isGreen);
          }
          if (!isRed || Model.hasJobTimeEventHappened(1)) {
            Model.setJobsTimeEvent(1, isRed);
          } else {
            Model.setJobsTimeEvent(1, isRed);
          }
        } else {
          // A background value of 0 clears the colour for pending jobs more than 30 minutes away.
          holder.topLayout.setBackgroundColor(0);
        }
      }

      // The parsed date is shown split into "HH:mm" and "dd.MM.yyyy" texts, using the same UK
      // locale as the parse.
      @SuppressLint("SimpleDateFormat") SimpleDateFormat outputTime = new SimpleDateFormat("HH:mm", Locale.UK);
      String dispatchAtTime = outputTime.format(date);
      holder.dispatchAtTime.setText(dispatchAtTime);
      @SuppressLint("SimpleDateFormat") SimpleDateFormat outputDate = new SimpleDateFormat("dd.MM.yyyy", Locale.UK);
      String dispatchAtDate = outputDate.format(date);
      holder.dispatchAtDate.setText(dispatchAtDate);

      if (isRed) {
        holder.dispatchAtDate.setTextColor(getContext().getResources().getColor(R.color.black));
        holder.dispatchAtTime.setTextColor(getContext().getResources().getColor(R.color.black));
        holder.remark.setTextColor(getContext().getResources().getColor(R.color.black));
        holder.address.setTextColor(getContext().getResources().getColor(R.color.black));
      } else if (isGreen) {
        holder.dispatchAtDate.setTextColor(getContext().getResources().getColor(R.color.black));
        holder.dispatchAtTime.setTextColor(getContext().getResources().getColor(R.color.black));
        holder.remark.setTextColor(getContext().getResources().getColor(R.color.black));
        holder.address.setTextColor(getContext().getResources().getColor(R.color.black));
      }
    } catch (ParseException e) {
      e.printStackTrace();
    }
    holder.address.setText(holder.target.getAddress());
    // The finished icon is offered only inside the green or red window, which needs a parsable
    // preorder.
    boolean mayBeFinished = isRed || isGreen;
    // When the driver is Unavailable, every row shows only the progress bar and is not clickable.
    if (Model.getDriverState() != Model.DriverState.Unavailable) {
      if (Model.getUnitState() == Model.UnitState.Slave) {

        updateControlsSlave(holder, mayBeFinished);
      } else {
        updateControlsMaster(holder, mayBeFinished);
      }
      // When this unit is the job's dispatcher, the master controls are applied after the slave or
      // master call and override it, so cancel and edit appear even on a slave unit.
      if (Model.getUnitId().equals(holder.target.getDispatcher())) {
        updateControlsMaster(holder, mayBeFinished);
      }
    } else {
      updateControlsJobCleared(holder);
    }

    return root;
  }

  /**
   * For a pending job it shows cancel and edit, and shows finished only when mayBeFinished is
   * true. Any other status hides all actions and shows the deleted-information block.
   */
  protected void updateControlsMaster(final ViewHolder holder, boolean mayBeFinished) {
    holder.address.setClickable(true);
    holder.topLayout.setClickable(true);

    if (holder.target.getStatus() == 0) {
      if (mayBeFinished) {
        holder.actionJobFinished.setVisibility(View.VISIBLE);
      } else {
        holder.actionJobFinished.setVisibility(View.GONE);
      }
      holder.actionJobCancelled.setVisibility(View.VISIBLE);
      holder.actionJobEdit.setVisibility(View.VISIBLE);
      holder.progressBar.setVisibility(View.GONE);
      holder.deletedControls.setVisibility(View.GONE);
    } else {
      holder.actionJobEdit.setVisibility(View.GONE);
      holder.actionJobCancelled.setVisibility(View.GONE);
      holder.actionJobFinished.setVisibility(View.GONE);
      holder.progressBar.setVisibility(View.GONE);
      holder.deletedControls.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Same as the master layout, except that cancel and edit stay hidden for pending jobs.
   */
  protected void updateControlsSlave(final ViewHolder holder, boolean mayBeFinished) {
    holder.address.setClickable(true);
    holder.topLayout.setClickable(true);

    if (holder.target.getStatus() == 0) {
      if (mayBeFinished) {
        holder.actionJobFinished.setVisibility(View.VISIBLE);
      } else {
        holder.actionJobFinished.setVisibility(View.GONE);
      }
      holder.actionJobCancelled.setVisibility(View.GONE);
      holder.actionJobEdit.setVisibility(View.GONE);
      holder.progressBar.setVisibility(View.GONE);
      holder.deletedControls.setVisibility(View.GONE);
    } else {
      holder.actionJobEdit.setVisibility(View.GONE);
      holder.actionJobCancelled.setVisibility(View.GONE);
      holder.actionJobFinished.setVisibility(View.GONE);
      holder.progressBar.setVisibility(View.GONE);
      holder.deletedControls.setVisibility(View.VISIBLE);
    }
  }

  /**
   * It hides the action icons and shows the progress bar. The deleted-information block is left as
   * it was inflated.
   */
  protected void updateControlsJobCleared(final ViewHolder holder) {
    holder.address.setClickable(false);
    holder.topLayout.setClickable(false);
    holder.actionJobFinished.setVisibility(View.GONE);
    holder.actionJobCancelled.setVisibility(View.GONE);
    holder.actionJobEdit.setVisibility(View.GONE);
    holder.progressBar.setVisibility(View.VISIBLE);
  }

  /**
   * Holds one row's views and its Target. Click listeners capture it, so each tap acts on the job
   * the row was built for.
   */
  private static class ViewHolder {
    public Target target;
    public TextView remark;
    public TextView address;
    public TextView dispatchAtTime;
    public TextView dispatchAtDate;
    public ProgressBar progressBar;
    public ImageView actionJobFinished;
    public ImageView actionJobEdit;
    public ImageView actionJobCancelled;
    public TextView deletedBy;
    public LinearLayout deletedControls;
    public RelativeLayout topLayout;
  }

  public interface ScheduledJobsArrayInterface {
    void onScheduledJobDetail(Target target);

    void onScheduledJobAccept(String id, String dispatcher, String address);

    void onScheduledJobDispatched(String id, String dispatcher);

    void onScheduledJobEdit(String id);

    void onScheduledJobCancelled(String id);

    /**
     * This adapter calls it with 2 when a pending job's start time has passed.
     */
    void onJobTimeEvent(int time);
  }
}
