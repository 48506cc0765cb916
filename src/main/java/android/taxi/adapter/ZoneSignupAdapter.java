/*
 * Lists zones by name for signup and highlights the row whose index equals the static
 * AndroidTaxiActivity.counter. Tapping a row stores its position in that counter, toggles the
 * zone's selected flag and rebinds every row. With the estimated-time setting on, each row's plus
 * and minus controls adjust that holder's minutes. Those controls, like tapping the time itself,
 * report the value to ZoneAnnounceListener.
 */
package android.taxi.adapter;

import android.graphics.Color;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.model.ZoneStatus;
import android.taxi.util.NetCabSettings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ZoneSignupAdapter extends RecyclerView.Adapter<ViewHolder> {

    private List<ZoneStatus> zoneStatusList;
    /**
     * Stays null when the setting is off at construction, so the listeners below report nothing
     * even if the setting is turned on later.
     */
    private ZoneAnnounceListener callback = null;

    public ZoneSignupAdapter(List<ZoneStatus> zoneStatusList, ZoneAnnounceListener callback) {
        this.zoneStatusList = zoneStatusList;
        if (NetCabSettings.getExtendZoneAnnounceWithEstimatedTime()) {
            this.callback = callback;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View vieWItem = inflater.inflate(R.layout.zone_signup_list_item, parent, false);
        return new ViewHolder(vieWItem);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Listeners are reset on every bind and replace the earlier ones. They read holder fields
        // rather than position, so they act on whatever row the holder currently shows.
        if (NetCabSettings.getExtendZoneAnnounceWithEstimatedTime()) {
            if (holder.llZoneAnnounceTime != null) {
                holder.zoneAnnounceTime.setOnClickListener(v -> {
                    if (callback != null) {
                        callback.onZoneEstimatedArrivalTimeSelected(holder.zoneAnnounceTimeInt);
                    }
                });
                holder.increaseZoneAnnounceTime.setOnClickListener(v -> {
                    holder.zoneAnnounceTimeInt += 1;
                    holder.changeAnnounceTime(holder.zoneAnnounceTimeInt);
                    if (callback != null) {
                        callback.onZoneEstimatedArrivalTimeSelected(holder.zoneAnnounceTimeInt);
                    }
                });
                // Minus stops at 1: 2 goes to 1, and further taps do nothing. Plus has no upper
                // bound.
                holder.decreaseZoneAnnounceTime.setOnClickListener(v -> {
                    if (holder.zoneAnnounceTimeInt > 1) {
                        holder.zoneAnnounceTimeInt -= 1;
                        holder.changeAnnounceTime(holder.zoneAnnounceTimeInt);
                        if (callback != null) {
                            callback.onZoneEstimatedArrivalTimeSelected(holder.zoneAnnounceTimeInt);
                        }
                    }
                });
            }
        }

        holder.tvHolder.setText(zoneStatusList.get(position).getName());

        // Both branches set the background so a recycled row does not keep an old highlight.
        if (position == AndroidTaxiActivity.counter) {
            holder.rlViewIndex.setBackgroundResource(R.drawable.button_red_pressed);
        } else {
            holder.rlViewIndex.setBackgroundColor(Color.TRANSPARENT);
        }

        holder.rlViewIndex.setOnClickListener(v -> {
            // The full notifyDataSetChanged is needed because the previously highlighted row must
            // also rebind to lose its highlight.
            AndroidTaxiActivity.counter = position;
            zoneStatusList.get(position).setSelected(!zoneStatusList.get(position).isSelected());
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return zoneStatusList.size();
    }

    /**
     * Receives the minutes value whenever the time is tapped or changed.
     */
    public interface ZoneAnnounceListener {
        void onZoneEstimatedArrivalTimeSelected(int estimatedArrivalTime);
    }
}
