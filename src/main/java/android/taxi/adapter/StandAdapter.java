/*
 * Lists stands as selectable rows. Each row is labelled with how many entries of the shared
 * Model.auctions list carry that stand's title, followed by the title. Tapping a row selects it
 * and reports the stand through StandSelectedInterface. Tapping the selected row again clears the
 * selection and reports a new Stand. selectedPos is the only selection state, and the old and new
 * rows are rebound through notifyItemChanged so their highlight follows it.
 */
package android.taxi.adapter;

import android.taxi.R;
import android.taxi.model.Model;
import android.taxi.model.StandSelectedInterface;
import android.taxi.taxilibrary.Stand;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class StandAdapter extends RecyclerView.Adapter<StandViewHolder> {

    /**
     * Position of the highlighted row, or -1 when none is selected.
     */
    private int selectedPos = -1;

    private ArrayList<Stand> mStands;
    private String mEmptyStandText;
    private StandSelectedInterface mInterface;

    public StandAdapter(ArrayList<Stand> tStands,String emptyStandText,StandSelectedInterface mInterface){
        this.mStands = tStands;
        this.mEmptyStandText = emptyStandText;
        this.mInterface = mInterface;
    }

    public void refreshDataSet(){
        notifyDataSetChanged();
    }

    public void refreshStands(ArrayList<Stand> mStands) {
        this.mStands = mStands;
        refreshDataSet();
    }

    @NonNull
    @Override
    public StandViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View viewItem = inflater.inflate(R.layout.item_auction_type,parent,false);
        return new StandViewHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(@NonNull StandViewHolder holder, int position) {
        final Stand stand = mStands.get(position);

        int countAuctions = 0;

        // Counts auctions whose stand name equals this stand's title exactly, so three auctions at
        // a stand titled A give 3.
        for (int i = 0; i < Model.auctions.size(); i++) {
            if (Model.auctions.get(i).getStand().compareTo(stand.Title) == 0) {
                countAuctions++;
            }
        }

        // A stand without a valid id counts all auctions
        if(stand.IdStand <= 0) {
            countAuctions = Model.auctions.size();
        }

        StringBuilder sb = new StringBuilder();

        // A count of 0 is left out, leaving just the title. A count of 3 and a title of A give "3
        // A".
        if(countAuctions > 0) {
            sb.append(countAuctions).append(" ");
        }

        // An empty title shows the caller-supplied mEmptyStandText instead.
        if (stand.Title.length() <= 0) {
            sb.append(mEmptyStandText);
        } else {
            sb.append(stand.Title);
        }

        holder.tvTypeSelect.setText(sb.toString());
        holder.itemView.setOnClickListener(v -> {
            // The old row is refreshed before selectedPos changes and the new row after, so both
            // redraw. position is the value captured when this row was bound.
            notifyItemChanged(selectedPos);
            if (selectedPos != position) {
                selectedPos = position;
                mInterface.onStandSelected(stand);
            } else {
                selectedPos = -1;
                mInterface.onStandSelected(new Stand());
            }
            notifyItemChanged(selectedPos);
        });
        holder.itemView.setSelected(selectedPos == position);

        // Selected rows take the dark primary colour, stands with no auctions stay transparent,
        // and the rest get the available colour.
        holder.itemView.setBackgroundColor(
                selectedPos == position ? holder.itemView.getContext().getResources().getColor(R.color.colorPrimaryDark) :
                countAuctions <= 0 ? holder.itemView.getContext().getResources().getColor(R.color.transparent) :
                        holder.itemView.getContext().getResources().getColor(R.color.color_schedule_job_available)
        );

        // Only the last row hides its divider. The else branch restores it when the holder is
        // recycled into another position.
        if(position == getItemCount() - 1)
            holder.divider.setVisibility(View.GONE);
        else
            holder.divider.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mStands.size();
    }
}
