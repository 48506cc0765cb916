/*
 * Shows a stand's unit queue as cards, each numbered with its StandOrder value and showing its
 * unit id. Cards for units flagged NoCustomerStatus turn orange. All other cards take a light or
 * dark card colour chosen from the brightness of the current theme's background. refreshStandOrder
 * replaces the list and triggers a full rebind.
 */
package android.taxi.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.taxi.R;
import android.taxi.taxilibrary.StandUnitOrder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class StandOrderAdapter extends RecyclerView.Adapter<StandOrderViewHolder> {
    private ArrayList<StandUnitOrder> mStandOrder;

    public StandOrderAdapter(ArrayList<StandUnitOrder> standOrder){
        this.mStandOrder = standOrder;
    }

    public void refreshDataSet(){
        notifyDataSetChanged();
    }

    public void refreshStandOrder(ArrayList<StandUnitOrder> mStandOrder) {
        this.mStandOrder = mStandOrder;
        refreshDataSet();
    }

    @NonNull
    @Override
    public StandOrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View vieWItem = inflater.inflate(R.layout.item_stand_unit_order,parent,false);
        return new StandOrderViewHolder(vieWItem);
    }

    @Override
    public void onBindViewHolder(@NonNull StandOrderViewHolder holder, int position) {
        final Context context = holder.cvStandUnitOrder.getContext();

        StandUnitOrder standUnitOrder = mStandOrder.get(position);
        // StandOrder 3 is shown as "3.)".
        holder.tvStandOrder.setText(String.format("%s.)",String.valueOf(standUnitOrder.StandOrder)));
        holder.tvUnitId.setText(standUnitOrder.UnitId);

        // Both branches set the card colour so a recycled card does not keep the orange of a
        // previous row.
        if(standUnitOrder.NoCustomerStatus) {
            holder.cvStandUnitOrder.setCardBackgroundColor(context.getResources().getColor(R.color.orange));
        }
        else {
            // Reads the theme's colorBackground with 0 as the fallback when the attribute is
            // absent, and a fallback of 0 counts as dark below. The TypedArray is recycled right
            // after reading, as the Android API requires.
            TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
            int color = a.getColor(0, 0);

            a.recycle();

            // Pick the card colour matching a light or dark theme background
            float[] hsv = new float[3];
            // HSV value above 0.5 counts as light: white has value 1.0 and gets light cards, black
            // has 0 and gets dark cards.
            Color.colorToHSV(color, hsv);

            ColorStateList col = ColorStateList.valueOf(hsv[2] > 0.5f ? context.getResources().getColor(R.color.cardview_light_background) : context.getResources().getColor(R.color.cardview_dark_background));
            holder.cvStandUnitOrder.setCardBackgroundColor(col);
        }
    }

    @Override
    public int getItemCount() {
        return mStandOrder.size();
    }
}
