/*
 * Binds a list of support tickets to rows showing subject, last-update time, status with a colour
 * swatch, and an unread badge. The list given to the constructor is held by reference, so the
 * owner changes it and then notifies the adapter. Row clicks go through TicketViewHolder to the
 * listener set with setOnItemClickListener, which receives the ticket at the clicked position.
 */
package org.lanvolia.fb_support_chat.realtime;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.lanvolia.R;
import org.lanvolia.fb_support_chat.models_fb.UserTicketsModel;

@Keep
public class AdapterAllTickets extends RecyclerView.Adapter<AdapterAllTickets.TicketViewHolder> {
    Context context;
    ArrayList<UserTicketsModel> userTicketsArrayList;
    /**
     * Stays null until setOnItemClickListener is called; clicks are ignored while it is null.
     */
    private OnItemClickListener listener;

    public AdapterAllTickets(Context context, ArrayList<UserTicketsModel> userTicketsArrayList) {
        this.context = context;
        this.userTicketsArrayList = userTicketsArrayList;
    }

    @Override
    public TicketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_tiket_index_item, parent, false);
        return new TicketViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TicketViewHolder holder, int position) {
        holder.titleText.setText(userTicketsArrayList.get(position).getSubject());
        // Uses English day and month names and a 12-hour clock, so a ticket updated on a Monday
        // afternoon shows as "Monday Jan 5 - 03.45 PM".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE MMM d - hh.mm aa", new Locale("en"));
        String date = simpleDateFormat.format(userTicketsArrayList.get(position).getLastUpdateTime());
        holder.dateText.setText(date);
        holder.statusText.setText(userTicketsArrayList.get(position).getStatus());


        // Only the exact lowercase status "open" gets the first colour; any other status,
        // including "Open", gets the second. Both branches set a colour so a recycled row never
        // keeps the previous ticket's colour.
        if (userTicketsArrayList.get(position).getStatus().equals("open")) {

            holder.statusColorView.setBackgroundColor(Color.parseColor("#FFC107"));
        } else {

            holder.statusColorView.setBackgroundColor(Color.parseColor("#696969"));

        }
        // A user count of zero hides the badge, and any other value is shown as its number. Both
        // branches set visibility for the same recycling reason.
        if(userTicketsArrayList.get(position).getUserCount() == 0 ){

            holder.newMsgCount.setVisibility(View.GONE);
        }else{
            holder.newMsgCount.setVisibility(View.VISIBLE);
            holder.newMsgCount.setText(String.valueOf(userTicketsArrayList.get(position).getUserCount()));

        }

    }

    @Override
    public int getItemCount() {
        return userTicketsArrayList.size();
    }

    public interface OnItemClickListener{
        void onItemClick(UserTicketsModel userTicketsModelClicked);
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }


    public class TicketViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private TextView dateText;
        private TextView statusText;
        private TextView statusColorView;
        private TextView newMsgCount;

        public TicketViewHolder(View itemView) {
            super(itemView);

            titleText = (TextView) itemView.findViewById(R.id.ticket_title);
            dateText = (TextView) itemView.findViewById(R.id.messageDateandTime);
            statusText = (TextView) itemView.findViewById(R.id.tic_status);
            statusColorView = (TextView) itemView.findViewById(R.id.status_color);
            newMsgCount = (TextView)itemView.findViewById(R.id.new_msg_count);



            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION (-1) when the row is being removed or
                    // the data changed since the last layout. The check skips such clicks instead
                    // of indexing the list with -1.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && listener != null) {
                        listener.onItemClick(userTicketsArrayList.get(position));
                    }
                }
            });


        }
    }
}
