/*
 * Caches the views of one auction row once per holder. It also carries the per-binding state that
 * AuctionAdapter replaces on every bind: the dispatch times behind the ten radio buttons and the
 * listener they share.
 */
package android.taxi.adapter;

import android.taxi.R;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class AuctionViewHolder extends RecyclerView.ViewHolder {
    public final TextView tvAddress, tvDestination, tvNote, tvNoteTag, tvCategories, tvCategoriesTag;
    public final CheckBox cbApplied;
    public final View divider, dividerCategories, dividerNotes;
    public final RadioGroup rgOne, rgTwo;

    public final RadioButton radio1, radio2, radio3, radio4, radio5, radio6,
            radio7, radio8, radio9, radio10;

    public final ImageButton ibAuctionReject;

    /**
     * Times shown on the radio buttons by index, radio1 being index 0. The shared listener reads
     * it when a button is checked, so it must match the button texts set in the same bind.
     */
    public ArrayList<Integer> dispatchTimes;

    /**
     * One listener set on every visible radio button. It switches on the button id and is rebuilt
     * per bind so that it refers to the auction currently shown.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    /**
     * Each lookup runs once, when the holder is created. An id absent from the inflated layout
     * would leave its field null.
     */
    public AuctionViewHolder(@NonNull View itemView) {
        super(itemView);

        tvAddress = itemView.findViewById(R.id.tvAddress);
        tvDestination = itemView.findViewById(R.id.tvDestination);
        tvNote = itemView.findViewById(R.id.tvNote);
        tvNoteTag = itemView.findViewById(R.id.tvNoteTag);
        tvCategories = itemView.findViewById(R.id.tvCategories);
        tvCategoriesTag = itemView.findViewById(R.id.tvCategoriesTag);
        cbApplied = itemView.findViewById(R.id.cbApplied);
        divider = itemView.findViewById(R.id.divider);
        dividerCategories = itemView.findViewById(R.id.dividerCategories);
        dividerNotes = itemView.findViewById(R.id.dividerNotes);
        ibAuctionReject = itemView.findViewById(R.id.ibAuctionReject);

        rgOne = itemView.findViewById(R.id.rgOne);
        rgTwo = itemView.findViewById(R.id.rgTwo);
        radio1 = itemView.findViewById(R.id.radio1);
        radio2 = itemView.findViewById(R.id.radio2);
        radio3 = itemView.findViewById(R.id.radio3);
        radio4 = itemView.findViewById(R.id.radio4);
        radio5 = itemView.findViewById(R.id.radio5);
        radio6 = itemView.findViewById(R.id.radio6);
        radio7 = itemView.findViewById(R.id.radio7);
        radio8 = itemView.findViewById(R.id.radio8);
        radio9 = itemView.findViewById(R.id.radio9);
        radio10 = itemView.findViewById(R.id.radio10);
    }
}
