/*
 * Binds a list of notification entries to RecyclerView rows and opens the full notification dialog
 * when a row is tapped. onBindViewHolder writes the date, the texts, a read or unread marker and
 * an icon into the views that NotificationViewHolder looked up once. The row click listener, set
 * in onCreateViewHolder, calls customDialogMsg and then buttonClick on a new
 * Display_full_noti_Dialog, and then asks for that row to be rebound.
 */
package org.lanvolia.firebase_notications;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

@Keep
public class FirestoreNotificationListAdapter extends RecyclerView.Adapter<FirestoreNotificationListAdapter.NotificationViewHolder> {

    /**
     * The adapter uses this list as given. Positions and the count come straight from it, so
     * changes to it must be followed by the matching notify calls.
     */
    ArrayList<NotificationIndex> notificationList;
    Context context;

    public FirestoreNotificationListAdapter(Context context,ArrayList<NotificationIndex> notificationList) {
        this.context = context;
        this.notificationList = notificationList;
    }

    @Override
    public void onBindViewHolder(final NotificationViewHolder holder, final int position) {

        // Any exception thrown while binding is caught and dropped, so the row keeps whatever was
        // already set on it.
        try {
            final NotificationIndex items = notificationList.get(position);
            // The weekday is written in full, the month is short, the hour uses two-digit 12-hour
            // form, and a dot separates hour and minute. For example, 15:05 shows as "03.05 PM".
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE MMM d - hh.mm aa", new Locale("en"));

            holder.dateTimeView.setText(Html.fromHtml(sdf.format(items.getTimeStamp())));
            holder.titleView.setText(Html.fromHtml(items.getTitle()));
            holder.subTitleView.setText(Html.fromHtml(items.getSubTitle()));
            // Unread ("no") shows the status icon with a green dot. Every other value hides the
            // icon and uses an orange dot.
            if (items.getReadStatus().equals("no")) {
                holder.readStatusView.setVisibility(View.VISIBLE);
                holder.dotView.setBackgroundResource(R.drawable.green_dot_icon);
            } else {
                holder.readStatusView.setVisibility(View.GONE);
                holder.dotView.setBackgroundResource(R.drawable.orange_dot_icon);
            }

            // Loads image from url's
            if (items.getIconURL().contains("http")) {
                // Icons are requested at 500 by 500. A value without "http" gets the bundled
                // image.
                Glide.with(context).load(items.getIconURL())
                        .thumbnail(Glide.with(context).load(R.drawable.noti_img_01))
                        .override(500, 500)
                        .into(holder.iconView);
            } else {
                Glide.with(context).load(R.drawable.noti_img_01)
                        .thumbnail(Glide.with(context).load(R.drawable.noti_img_01))
                        .override(500, 500)
                        .into(holder.iconView);
            }
        }catch(Exception e){
        }
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fb_notification_list, parent, false);
        final FirestoreNotificationListAdapter.NotificationViewHolder holder = new FirestoreNotificationListAdapter.NotificationViewHolder(view);

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // getAdapterPosition is read at click time, not captured at creation, because rows
                // are reused. NO_POSITION appears while the item is being removed or a layout is
                // pending.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    Display_full_noti_Dialog displayFullNotiDialog = new Display_full_noti_Dialog();
                    // The order of the arguments must match customDialogMsg. "from_noti_list" is
                    // the click location sent to the server.
                    displayFullNotiDialog.customDialogMsg(LinphoneActivity.instance(),
                            notificationList.get(position).getSubTitle(),
                            notificationList.get(position).getBody(),
                            notificationList.get(position).getImageURL(),
                            notificationList.get(position).getButtonAction(),
                            notificationList.get(position).getNotificationId(),
                            notificationList.get(position).getReadStatus(),"from_noti_list",true);

                    // Must follow customDialogMsg, because buttonClick needs the fields and the
                    // dialog that it sets up.
                    displayFullNotiDialog.buttonClick();
                    // Rebinds only this row from its list entry, so the read marker reflects
                    // whatever that entry now holds.
                    notifyItemChanged(position);
                }

            }
        });
        return holder;
    }

    @Override
    public int getItemCount() {
        // An empty list gives zero rows.
        return notificationList.size();
    }

    /**
     * Looks up the row's views once, from fb_notification_list, so that binding reuses them
     * instead of searching again.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView,readStatusView;
        TextView dateTimeView,titleView,subTitleView,dotView;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.notification_icon);
            readStatusView = (ImageView) itemView.findViewById(R.id.notiReadStatus);
            dateTimeView = (TextView) itemView.findViewById(R.id.messageDateAndTime);
            titleView = (TextView) itemView.findViewById(R.id.notification_title);
            subTitleView = (TextView) itemView.findViewById(R.id.message_subtitle);
            dotView = (TextView) itemView.findViewById(R.id.txt_notify_dot);
        }
    }
}
