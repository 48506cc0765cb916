/*
 * Holds the label and divider of one stand row. StandAdapter writes the count and title into
 * tvTypeSelect and hides divider on the last row.
 */
package android.taxi.adapter;

import android.taxi.R;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

class StandViewHolder extends RecyclerView.ViewHolder{
    public final TextView tvTypeSelect;
    public final View divider;
    public StandViewHolder(@NonNull View itemView) {
        super(itemView);
        tvTypeSelect = itemView.findViewById(R.id.tvTypeSelect);
        divider = itemView.findViewById(R.id.divider);
    }
}
