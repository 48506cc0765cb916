/*
 * Holds one zone signup row. When the estimated-time setting is on and the layout has
 * llZoneAnnounceTime, it shows the announce-time controls and looks up their views. Otherwise
 * those views stay null, which ZoneSignupAdapter checks before wiring listeners.
 * zoneAnnounceTimeInt is the row's minutes value, which the adapter's buttons change and display
 * through changeAnnounceTime.
 */
package android.taxi.adapter;

import android.taxi.R;
import android.taxi.util.NetCabSettings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

class ViewHolder extends RecyclerView.ViewHolder {

    RelativeLayout rlViewIndex;
    TextView tvHolder;
    LinearLayout llZoneAnnounceTime;
    TextView tvZoneAnnounceTime;
    LinearLayout zoneAnnounceTime;
    LinearLayout increaseZoneAnnounceTime;
    LinearLayout decreaseZoneAnnounceTime;
    /**
     * Starts at 5 minutes and lives on the holder. A recycled row therefore carries its value over
     * to the next zone bound into it.
     */
    int zoneAnnounceTimeInt = 5;

    public ViewHolder(@NonNull View itemView) {
        super(itemView);

        rlViewIndex = itemView.findViewById(R.id.rrZoneSignupLayout);
        tvHolder = itemView.findViewById(R.id.tvZoneSignupId);

        llZoneAnnounceTime = itemView.findViewById(R.id.llZoneAnnounceTime);
        if (NetCabSettings.getExtendZoneAnnounceWithEstimatedTime()) {
            if (llZoneAnnounceTime != null) {
                tvZoneAnnounceTime = itemView.findViewById(R.id.tvZoneAnnounceTime);
                llZoneAnnounceTime.setVisibility(View.VISIBLE);
                zoneAnnounceTime = itemView.findViewById(R.id.zoneAnnounceTime);
                increaseZoneAnnounceTime = itemView.findViewById(R.id.increaseZoneAnnounceTime);
                decreaseZoneAnnounceTime = itemView.findViewById(R.id.decreaseZoneAnnounceTime);
            }
        }
    }

    /**
     * Writes the given minutes, so 7 becomes "7 min". The null check skips rows whose controls
     * were never looked up.
     */
    void changeAnnounceTime(int zoneAnnounceTimeInt) {
        if (zoneAnnounceTime != null) {
            tvZoneAnnounceTime.setText(String.format(Locale.UK, "%d min", zoneAnnounceTimeInt));
        }
    }
}
