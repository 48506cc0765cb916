/*
 * Supplies rows for a call history list, one per ContactInfo in the given list, each showing the
 * contact info, time and number. Rows are recycled through a ViewHolder kept in the row view's
 * tag. Each row's background color is picked from the contact's numeric status, using colors
 * resolved from the current theme.
 */
package android.taxi.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.taxi.R;
import android.taxi.model.ContactInfo;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class CallHistoryArrayAdapter extends BaseAdapter {

    private static final String TAG = "CallHistoryArrayAdapter";
    /**
     * Kept by reference without copying, so changes the caller makes to this list appear on the
     * next redraw.
     */
    private List<ContactInfo> callHistoryList;
    private Context context;

    public CallHistoryArrayAdapter(Context context, int layoutResourceId, List<ContactInfo> callHistoryList) {
        this.context = context;
        this.callHistoryList = callHistoryList;
    }

    @Override
    public int getCount() {
        return callHistoryList.size();
    }

    @Override
    public ContactInfo getItem(int position) {
        return callHistoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;
        ContactInfo cInfo = getItem(position);

        // Only a new row is inflated and its child views looked up; a recycled convertView brings
        // its holder in the tag, so every field set below must overwrite what a previous contact
        // left there.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.popup_call_history_list_item, parent, false);
            holder = new ViewHolder();
            holder.rlViewindex = (RelativeLayout) convertView.findViewById(R.id.rlCallHistoryMain);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.tvCallHistoryContactInfo);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvCallHistoryTime);
            holder.tvNumber = (TextView) convertView.findViewById(R.id.tvCallHistoryContactNumber);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvInfo.setText(cInfo.getContactInfo());
        holder.tvTime.setText(cInfo.getTime());
        holder.tvNumber.setText(cInfo.getNumber());
        // The three colors are resolved from theme attributes on every call into one shared
        // TypedValue; each data value is read before the next resolveAttribute overwrites it.
        TypedValue tvResultValue = new TypedValue();
        Resources.Theme themeTheme = context.getTheme();
        themeTheme.resolveAttribute(R.attr.color_schedule_job_available, tvResultValue, true);
        int color_schedule_job_Available = tvResultValue.data;
        themeTheme.resolveAttribute(R.attr.color_schedule_job_attention, tvResultValue, true);
        int color_schedule_job_Attention = tvResultValue.data;
        themeTheme.resolveAttribute(R.attr.color_schedule_job_warning, tvResultValue, true);
        int color_schedule_job_Warning = tvResultValue.data;
        // Status comes as a string; a value that is not an integer makes parseInt throw
        // NumberFormatException and the row is not drawn.
        int val = Integer.parseInt(cInfo.getStatus());
        // Statuses 1 and 2 both get the attention color, 3 the warning color and 4 the available
        // color. Any other number sets a transparent background, which also clears the color a
        // recycled row carried. For example, status "3" gives the warning color.
        switch (val){
            case 1:
                holder.rlViewindex.setBackgroundColor(color_schedule_job_Attention);
                break;
            case 2:
                holder.rlViewindex.setBackgroundColor(color_schedule_job_Attention);
                break;
            case 3:
                holder.rlViewindex.setBackgroundColor(color_schedule_job_Warning);
                break;
            case 4:
                holder.rlViewindex.setBackgroundColor(color_schedule_job_Available);
                break;
            default:
                holder.rlViewindex.setBackgroundColor(Color.TRANSPARENT);
                break;
        }

        return convertView;
    }

    /**
     * Caches a row's child views so a reused row needs no new findViewById lookups.
     */
    private class ViewHolder {
        public RelativeLayout rlViewindex;
        public TextView tvInfo;
        public TextView tvTime;
        public TextView tvNumber;
    }

}
