/*
 * Binds Firestore ticket index documents to list rows and reports a tapped row as its document
 * snapshot. FirestoreRecyclerAdapter supplies the live snapshot list. Each row shows the subject,
 * the last-update time, the status with a colour bar, and an unread count. The listener set
 * through setOnItemClickListener is read at tap time, so it can be set after the adapter is built.
 */
package org.lanvolia.fb_support_chat.firestore;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.firestore.DocumentSnapshot;

import java.text.SimpleDateFormat;

import org.lanvolia.R;
import org.lanvolia.fb_support_chat.models_fb.TicketIndex;

@Keep
public class FirestoreAllTicketsAdapter extends FirestoreRecyclerAdapter<TicketIndex, FirestoreAllTicketsAdapter.TicketViewHolder> {

    private OnItemClickListener listener;

    public FirestoreAllTicketsAdapter(FirestoreRecyclerOptions<TicketIndex> options) {
        super(options);
    }

    @Override
    protected void onBindViewHolder(TicketViewHolder holder, int position, TicketIndex model) {
        // Any exception during binding is swallowed, leaving the row with whatever was set before
        // it occurred.
        try {
            holder.titleView.setText(model.getSubject());

            // Formats in the device's default locale: full weekday name, short month and day, then
            // the 12-hour hour and minute joined by a dot, and an AM/PM marker.
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE MMM d - hh.mm aa");
            String currentDateandTime = sdf.format(model.getLastUpdateTime());
            holder.dateView.setText(currentDateandTime);
            holder.statusView.setText(model.getStatus());

            // Only the exact status "open" gets the amber bar. Every other status, for example
            // "close", gets grey.
            if (model.getStatus().equals("open")) {

                holder.statusColorView.setBackgroundColor(Color.parseColor("#FFC107"));
            } else {
                holder.statusColorView.setBackgroundColor(Color.parseColor("#696969"));
            }

            // A userCount of zero hides the badge. Otherwise the count is shown as text, so 3
            // shows "3".
            if (model.getUserCount() == 0) {
                holder.newMsgCountView.setVisibility(View.GONE);
            } else {
                holder.newMsgCountView.setVisibility(View.VISIBLE);
                holder.newMsgCountView.setText(String.valueOf(model.getUserCount()));
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public TicketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_tiket_index_item, parent, false);
        return new TicketViewHolder(view);
    }

    class TicketViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView dateView;
        TextView statusView;
        TextView statusColorView;
        TextView newMsgCountView;

        public TicketViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.ticket_title);
            dateView = itemView.findViewById(R.id.messageDateandTime);
            statusView = itemView.findViewById(R.id.tic_status);
            statusColorView = itemView.findViewById(R.id.status_color);
            newMsgCountView = itemView.findViewById(R.id.new_msg_count);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time. NO_POSITION means the row is no longer
                    // bound to an item, so the tap is ignored, as it is when no listener is set.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && listener != null) {
                        listener.onItemClick(getSnapshots().getSnapshot(position), position);
                    }
                }
            });

        }
    }

    public interface OnItemClickListener {
        void onItemClick(DocumentSnapshot documentSnapshot, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
