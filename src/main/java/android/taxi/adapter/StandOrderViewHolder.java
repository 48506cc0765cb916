/*
 * Holds the order number, unit id and card views of one stand-queue row. They are looked up once
 * by id so StandOrderAdapter can set text and the card colour on each bind.
 */
package android.taxi.adapter;

import android.taxi.R;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

class StandOrderViewHolder extends RecyclerView.ViewHolder {
    public final TextView tvStandOrder;
    public final TextView tvUnitId;
    public final CardView cvStandUnitOrder;
    public StandOrderViewHolder(@NonNull View itemView) {
        super(itemView);

        tvStandOrder = itemView.findViewById(R.id.tvStandOrder);
        tvUnitId = itemView.findViewById(R.id.tvUnitId);
        cvStandUnitOrder = itemView.findViewById(R.id.cvStandUnitOrder);
    }
}
