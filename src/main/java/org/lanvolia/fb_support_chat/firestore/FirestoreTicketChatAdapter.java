/*
 * Binds Firestore chat message documents, mapped to TicketChatList, into RecyclerView rows. A
 * message whose type is "user" is drawn as a right-aligned blue bubble, and any other type as a
 * left-aligned pink bubble with a sender name and picture. Each row shows its time, and shows a
 * date header only when its day differs from the previous snapshot's day, which is read straight
 * from getSnapshots(). Attachment images load through Glide with a loading placeholder and open
 * Attachment_Zoom with the image URL when tapped. A row tap is passed as the row's
 * DocumentSnapshot and position to the listener set with setOnItemClickListener, if one is set.
 */
package org.lanvolia.fb_support_chat.firestore;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.firestore.DocumentSnapshot;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.lanvolia.R;
import org.lanvolia.fb_support_chat.Attachment_Zoom;
import org.lanvolia.fb_support_chat.models_fb.TicketChatList;

@Keep
public class FirestoreTicketChatAdapter extends
        FirestoreRecyclerAdapter<TicketChatList, FirestoreTicketChatAdapter.ChatViewHolder> {

    /**
     * Receives whole-row taps; it stays null until setOnItemClickListener is called, and taps are
     * ignored while it is null.
     */
    private OnItemClickListener listener;
    /**
     * Used for every Glide request and to start Attachment_Zoom, so it must be able to start
     * activities.
     */
    Context context;
    RecyclerView recyclerViewChatList;

    /**
     * The options carry the query and how each document is parsed into TicketChatList; as with any
     * FirestoreRecyclerAdapter, rows appear only after the caller starts listening.
     */
    public FirestoreTicketChatAdapter(@NonNull FirestoreRecyclerOptions<TicketChatList> options,
            Context context, RecyclerView recyclerViewChatList) {
        super(options);
        this.context = context;
        this.recyclerViewChatList = recyclerViewChatList;
    }

    @Override
    protected void onBindViewHolder(@NonNull ChatViewHolder holder, int position, @NonNull TicketChatList model) {
        // The pattern gives text such as "Monday Jan 5 - 03.07 PM"; no Locale is passed, so day
        // and month names follow the device default.
        Date timeStamp = model.getTimeStamp();
        String pattern = "EEEE MMM d - hh.mm aa";
        DateFormat df = new SimpleDateFormat(pattern);
        String date = df.format(timeStamp);
        // Split the formatted text into the day part and the "hh.mm aa" part
        String dateOnly = date.substring(0, date.lastIndexOf(" - "));
        // The pattern always ends in " - hh.mm aa", so the text after the last " - " is the time, e.g.
        // "Monday Jan 5 - 03.07 PM" gives "03.07 PM".
        String timeOnly = date.substring(date.lastIndexOf(" - ") + 3);
        // Consecutive messages on the same day share one header, e.g. previous "Monday Jan 5" and
        // current "Monday Jan 5" hide it, while a current "Tuesday Jan 6" shows "Date: Tuesday Jan
        // 6".
        if (position != 0) {
            int previousItemPosition = position -1;
            // The neighbour comes from the live snapshot list and its "timeStamp" field is
            // formatted with the same df, so both day parts are built the same way and compare
            // equal when they match.
            DocumentSnapshot previousItemSnapshot = getSnapshots().getSnapshot(previousItemPosition);
            Date previousTimeStamp = previousItemSnapshot.getTimestamp("timeStamp").toDate();
            String previousDate = df.format(previousTimeStamp);
            String previousDateOnly = previousDate.substring(0, previousDate.lastIndexOf(" - "));
            if(previousDateOnly.equals(dateOnly)) {
                // Both branches set visibility because holders are recycled; a header hidden for
                // one row would otherwise stay hidden when the holder shows another row.
                holder.dateText.setVisibility(View.GONE);
            } else {
                holder.dateText.setVisibility(View.VISIBLE);
                holder.dateText.setText("Date: "+dateOnly);
            }
        } else {
            // The first row has no predecessor, so its header is shown.
            holder.dateText.setVisibility(View.VISIBLE);
            holder.dateText.setText("Date: "+dateOnly);
        }
        holder.timeText.setText(timeOnly);
        // Only the exact type "user" takes this branch; every other value is drawn as a reply.
        if(model.getType().equals("user")) {
            holder.adminPic.setVisibility(View.GONE);
            holder.userPic.setVisibility(View.GONE);
            holder.adminNameText.setVisibility(View.GONE);
            // An attachment is shown only when the URL contains "http"; otherwise the image view
            // is hidden.
            if(model.getImageURL() != null &&
                    model.getImageURL().contains("http")) {
                holder.attachmentImage.setVisibility(View.VISIBLE);

                // Glide shows the loading animation until the image arrives and requests it sized
                // to 500 by 500 pixels.
                Glide.with(context)
                        .load(model.getImageURL())
                        .thumbnail(Glide.with(context).load(R.drawable.loading_gif))
                        .override(500, 500)
                        .into(holder.attachmentImage);

                // Each bind sets a new listener that captures this bind's model, so a reused
                // holder opens the image of the message it now shows.
                holder.attachmentImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.startActivity(new Intent(context, Attachment_Zoom.class)
                                .putExtra("imageUrl",model.getImageURL()));
                    }
                });
            } else {
                holder.attachmentImage.setVisibility(View.GONE);
            }

            // The blue background marks the user's own messages.
            holder.textMessageLayout.setBackgroundResource(R.drawable.round_coners_blue);

            // One LayoutParams object is given to both layouts: right gravity plus a 70-pixel left
            // margin keeps user bubbles off the left edge.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lp.gravity = Gravity.RIGHT;
            lp.bottomMargin = 13;
            lp.leftMargin =  70;
            lp.rightMargin =  5;
            holder.textMessageLayout.setLayoutParams(lp);
            holder.messageLayout.setLayoutParams(lp);
            holder.messageText.setGravity(66);

            // With no text the bubble is hidden, leaving only the attachment, if any.
            if(model.getMessage() != null &&
                    !model.getMessage().isEmpty() &&
                    !model.getMessage().equals("")) {
                holder.messageText.setText(model.getMessage());
                holder.messageText.requestLayout();
                holder.textMessageLayout.setVisibility(View.VISIBLE);
            } else {
                holder.textMessageLayout.setVisibility(View.GONE);
            }
        } else {
            // Replies show the sender picture and a "Replied by:- " name line; the user picture
            // stays hidden in both branches.
            holder.adminPic.setVisibility(View.VISIBLE);
            holder.userPic.setVisibility(View.GONE);
            holder.adminNameText.setVisibility(View.VISIBLE);
            holder.adminNameText.setText("Replied by:- "+model.getName());

            // The sender picture is loaded only for a URL containing "http"; otherwise the view is
            // left as it is.
            if(model.getAdminImage() != null &&
                    model.getAdminImage().contains("http")) {

                // The bundled admin image is shown as a thumbnail until the remote picture
                // arrives.
                Glide.with(context)
                        .load(model.getAdminImage())
                        .thumbnail(Glide.with(context).load(R.drawable.lanvolia_admin_img))
                        .into(holder.adminPic);
            }
            if(model.getImageURL() != null &&
                    model.getImageURL().contains("http")) {
                holder.attachmentImage.setVisibility(View.VISIBLE);
                // Reply attachments get a bordered background that the user branch does not set.
                holder.attachmentImage.setBackgroundResource(R.drawable.custom_border_fb_admin_img);
                Glide.with(context)
                        .load(model.getImageURL())
                        .thumbnail(Glide.with(context).load(R.drawable.loading_gif))
                        .override(500, 500)
                        .into(holder.attachmentImage);
                holder.attachmentImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.startActivity(new Intent(context, Attachment_Zoom.class)
                                .putExtra("imageUrl",model.getImageURL()));
                    }
                });

            } else {
                holder.attachmentImage.setVisibility(View.GONE);
            }
            // Pink background, left gravity and a 70-pixel right margin mirror the user layout; no
            // left margin is set here.
            holder.textMessageLayout.setBackgroundResource(R.drawable.round_coners_pink);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lp.gravity = Gravity.LEFT;
            lp.bottomMargin = 13;
            lp.rightMargin =  70;
            holder.textMessageLayout.setLayoutParams(lp);
            holder.messageLayout.setLayoutParams(lp);
            holder.messageText.setGravity(66);

            if(model.getMessage() != null &&
                    !model.getMessage().isEmpty() &&
                    !model.getMessage().equals("")) {
                holder.messageText.setText(model.getMessage());
                holder.messageText.requestLayout();
                holder.textMessageLayout.setVisibility(View.VISIBLE);
            } else {
                holder.textMessageLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every row inflates chat_firestore_list_item and viewType is not used: both message kinds
     * share one layout and are styled in onBindViewHolder.
     */
    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_firestore_list_item, parent, false);
        return new ChatViewHolder(v);
    }

    /**
     * Looks up the row's views once per holder, so onBindViewHolder only sets their content,
     * visibility and layout.
     */
    class ChatViewHolder extends RecyclerView.ViewHolder {
        TextView messageText;
        TextView dateText;
        TextView timeText;
        ImageView attachmentImage;
        ImageView userPic;
        ImageView adminPic;
        TextView adminNameText;
        LinearLayout messageLayout;
        LinearLayout textMessageLayout;


        public ChatViewHolder(View itemView) {
            super(itemView);

            messageText = itemView.findViewById(R.id.custTxtView);
            dateText = itemView.findViewById(R.id.dateOfMsgs);
            timeText = itemView.findViewById(R.id.timeofMsg);
            attachmentImage = itemView.findViewById(R.id.imgAttch);
            userPic = itemView.findViewById(R.id.user_pic);
            adminPic = itemView.findViewById(R.id.lanvolia_pic);
            adminNameText = itemView.findViewById(R.id.adminReplayName);
            messageLayout = itemView.findViewById(R.id.messageLayout);
            textMessageLayout = itemView.findViewById(R.id.txtMessageLayout);
            // Set once per holder, the listener reads the adapter position at tap time, so it
            // stays correct after rows move; NO_POSITION means the row is being removed or not yet
            // laid out, and it is skipped.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && listener != null) {
                        listener.onItemClick(getSnapshots().getSnapshot(position), position);
                    }
                }
            });
        }
    }

    /**
     * Callback for row taps, given the Firestore snapshot behind the row and its adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(DocumentSnapshot documentSnapshot, int position);
    }

    /**
     * Replaces any earlier listener; passing null stops tap reports.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

}
