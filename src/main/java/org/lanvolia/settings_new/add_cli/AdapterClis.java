/*
 * Lists the user's CLI numbers in a RecyclerView and marks which one is active. Each row shows a
 * 1-based index, the number, and either an active label or a set label, chosen by comparing the
 * row's number with the active number. When the active number is "N/A" or "0", the username counts
 * as the active value. Tapping a row passes that row's number to the ResponseHandler given to the
 * constructor.
 */
package org.lanvolia.settings_new.add_cli;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.lanvolia.R;

@Keep
public class AdapterClis extends RecyclerView.Adapter<AdapterClis.CliViewHolder> {
    Context context;
    ResponseHandler cliIOnItemClickInterface;
    ArrayList<String> getCLIsList;
    ArrayList<String> activeList;
    String activeCliNum;
    String username;
    static final String DEFAULT = "N/A";


    /**
     * The lists are kept as references, so the adapter displays whatever they contain when binding
     * runs.
     */
    public AdapterClis(Context context, String username, String activeCliNum, ArrayList<String> getCLIsList, ArrayList<String> activeList, ResponseHandler cliIOnItemClickInterface) {
        this.context = context;
        this.username = username;
        this.activeCliNum = activeCliNum;
        this.getCLIsList = getCLIsList;
        this.activeList = activeList;
        this.cliIOnItemClickInterface = cliIOnItemClickInterface;
    }

    @Override
    public void onBindViewHolder(AdapterClis.CliViewHolder holder, int position) {
        // Positions start at 0, so the first row shows "1)".
        holder.indexText.setText(holder.getAdapterPosition() + 1 + ")");
        holder.cliIdText.setText(getCLIsList.get(holder.getAdapterPosition()));
        // Without an active CLI number, the username counts as the active one
        if (activeCliNum.equals(DEFAULT) || activeCliNum.equals("0")) {
            if (getCLIsList.get(holder.getAdapterPosition()).equals(username)) {
                // Both visibilities are set in every branch because recycled holders keep the
                // state of the row they showed before.
                holder.activeStatusText.setVisibility(View.VISIBLE);
                holder.setText.setVisibility(View.GONE);
            } else {
                holder.activeStatusText.setVisibility(View.GONE);
                holder.setText.setVisibility(View.VISIBLE);
            }
        } else {
            if (getCLIsList.get(holder.getAdapterPosition()).equals(activeCliNum)) {
                holder.activeStatusText.setVisibility(View.VISIBLE);
                holder.setText.setVisibility(View.GONE);
            } else {
                holder.activeStatusText.setVisibility(View.GONE);
                holder.setText.setVisibility(View.VISIBLE);
            }
        }
        // The position is read again when the click happens, so the number handed to onResult
        // matches the row's current place in the list.
        holder.cardViewRoot.setOnClickListener(view -> {
            cliIOnItemClickInterface.onResult(getCLIsList.get(holder.getAdapterPosition()));
        });
    }

    @Override
    public AdapterClis.CliViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.clis_item, parent, false);
        return new AdapterClis.CliViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // The row count follows getCLIsList only.
        return getCLIsList.size();
    }

    public class CliViewHolder extends RecyclerView.ViewHolder {
        private CardView cardViewRoot;
        private TextView indexText, cliIdText, activeStatusText, setText;

        public CliViewHolder(View itemView) {
            super(itemView);
            cardViewRoot = (CardView) itemView.findViewById(R.id.cardViewRoot);
            // The index text lives in the view with id amountTxt in the item layout.
            indexText = (TextView) itemView.findViewById(R.id.amountTxt);
            cliIdText = (TextView) itemView.findViewById(R.id.cliIdTxt);
            activeStatusText = itemView.findViewById(R.id.activeStatus);
            setText = itemView.findViewById(R.id.setTxt);
        }
    }
}
