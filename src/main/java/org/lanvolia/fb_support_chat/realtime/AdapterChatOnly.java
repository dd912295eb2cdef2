/*
 * Binds chat messages to rows drawn as bubbles. Messages of type "user" sit on the right in a blue
 * bubble; all others sit on the left in a pink bubble with the replier's name and avatar. A date
 * header appears on the first row and wherever a message's day differs from the row above, so
 * consecutive same-day messages share one header. Image attachments load through Glide and open in
 * Attachment_Zoom when tapped. Every visibility is set on each bind because rows are recycled.
 */
package org.lanvolia.fb_support_chat.realtime;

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
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.lanvolia.R;
import org.lanvolia.fb_support_chat.Attachment_Zoom;
import org.lanvolia.fb_support_chat.models_fb.ChatOnlyModel;

@Keep
public class AdapterChatOnly extends RecyclerView.Adapter<AdapterChatOnly.ChatViewHolder> {
    Context context;
    ArrayList<ChatOnlyModel> chatOnlyModelArrayList;

    public AdapterChatOnly(Context context, ArrayList<ChatOnlyModel> chatOnlyModelArrayList) {
        this.context = context;
        this.chatOnlyModelArrayList = chatOnlyModelArrayList;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_firestore_list_item, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ChatViewHolder holder, int position) {
        final ChatOnlyModel chat = chatOnlyModelArrayList.get(position);


        // With this pattern and an English locale, the last 11 characters are always " - hh.mm
        // aa". For example, "Monday Jan 5 - 03.45 PM" gives the day part "Monday Jan 5" and, from
        // the last 8 characters, the time "03.45 PM".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE MMM d - hh.mm aa", new Locale("en"));
        String date0 = simpleDateFormat.format(chat.getTimestamp());

        String date0Substring = date0.substring(0, date0.length() - 11);
        String time = date0.substring(date0.length() - 8);

        // Compares this message's day string with that of the message just above; equal strings
        // hide the header.
        if(position!=0) {
            simpleDateFormat = new SimpleDateFormat("EEEE MMM d - hh.mm aa", new Locale("en"));
            String date1 = simpleDateFormat.format(chatOnlyModelArrayList.get(position - 1).getTimestamp());
            String date1Substring = date1.substring(0, date1.length() - 11);
            if (date1Substring.equals(date0Substring)) {

                holder.dateText.setVisibility(View.GONE);
            } else {

                holder.dateText.setVisibility(View.VISIBLE);
                holder.dateText.setText("Date: " + date0Substring);
            }
        }else{

            holder.dateText.setVisibility(View.VISIBLE);
            holder.dateText.setText("Date: " + date0Substring);
        }
        holder.timeText.setText(time);

        // Only the exact string "user" takes the right-side branch; any other type renders as a
        // left-side reply.
        if (chat.getType().equals("user")) {
            holder.adminPic.setVisibility(View.GONE);
            holder.userPic.setVisibility(View.GONE);
            holder.adminNameText.setVisibility(View.GONE);

            // An attachment is shown only when its URL is non-null and contains "http"; otherwise
            // the image view is hidden so a recycled row drops an earlier image.
            if (chat.getImageURL() != null && chat.getImageURL().contains("http")) {
                holder.imageAttachment.setVisibility(View.VISIBLE);

                // The loading animation serves as thumbnail until the full image arrives, and
                // override makes Glide decode at 500 by 500 pixels instead of the view's size.
                Glide.with(context)
                        .load(chat.getImageURL())
                        .thumbnail(Glide.with(context).load(R.drawable.loading_gif))
                        .override(500, 500)

                        .into(holder.imageAttachment);
                holder.imageAttachment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.startActivity(new Intent(context, Attachment_Zoom.class).putExtra("imageUrl", chat.getImageURL()));

                    }
                });

            } else {
                holder.imageAttachment.setVisibility(View.GONE);
            }

            holder.textMessageLayout.setBackgroundResource(R.drawable.round_coners_blue);
            // One LayoutParams object is applied to both the bubble and the outer layout. Right
            // gravity with a wide left margin pushes user messages toward the right edge.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.RIGHT;
            lp.bottomMargin = 13;
            lp.leftMargin = 70;
            lp.rightMargin = 5;
            holder.textMessageLayout.setLayoutParams(lp);
            holder.messageLayout.setLayoutParams(lp);
        } else {

            holder.adminPic.setVisibility(View.VISIBLE);
            holder.userPic.setVisibility(View.GONE);
            holder.adminNameText.setVisibility(View.VISIBLE);
            holder.adminNameText.setText("Replied by:- " + chat.getName());

            // The avatar is loaded only for a non-null URL containing "http", with the default
            // admin image as its thumbnail.
            if (chat.getAvatarURL() != null && chat.getAvatarURL().contains("http")) {

                Glide.with(context)
                        .load(chat.getAvatarURL())
                        .thumbnail(Glide.with(context).load(R.drawable.lanvolia_admin_img))
                        .into(holder.adminPic);
            }
            if (chat.getImageURL() != null && chat.getImageURL().contains("http")) {
                holder.imageAttachment.setVisibility(View.VISIBLE);
                holder.imageAttachment.setBackgroundResource(R.drawable.custom_border_fb_admin_img);
                Glide.with(context)
                        .load(chat.getImageURL())
                        .thumbnail(Glide.with(context).load(R.drawable.loading_gif))

                        .override(500, 500)

                        .into(holder.imageAttachment);
                holder.imageAttachment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.startActivity(new Intent(context, Attachment_Zoom.class).putExtra("imageUrl", chat.getImageURL()));

                    }
                });

            } else {
                holder.imageAttachment.setVisibility(View.GONE);
            }
            holder.textMessageLayout.setBackgroundResource(R.drawable.round_coners_pink);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Mirrors the user layout: left gravity with the wide margin on the right instead.
            lp.gravity = Gravity.LEFT;
            lp.bottomMargin = 13;
            lp.rightMargin = 70;
            holder.textMessageLayout.setLayoutParams(lp);
            holder.messageLayout.setLayoutParams(lp);

        }
        holder.messageText.setGravity(66);



        // A null or empty text hides the bubble, leaving the attachment, date and time visible.
        if (chat.getText()==null || chat.getText().isEmpty() || chat.getText().equals("")) {
            holder.textMessageLayout.setVisibility(View.GONE);

        } else {
            holder.messageText.setText(chat.getText());
            // requestLayout has the bubble measured again for the new text after its LayoutParams
            // were replaced above.
            holder.messageText.requestLayout();

            holder.textMessageLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return chatOnlyModelArrayList.size();
    }


    public class ChatViewHolder extends RecyclerView.ViewHolder {
        /**
         * userPic is hidden in both branches of onBindViewHolder.
         */
        TextView messageText, dateText, timeText, adminNameText;
        ImageView imageAttachment, userPic, adminPic;
        LinearLayout messageLayout, textMessageLayout;

        public ChatViewHolder(View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(R.id.custTxtView);
            dateText = (TextView) itemView.findViewById(R.id.dateOfMsgs);
            timeText = (TextView) itemView.findViewById(R.id.timeofMsg);
            imageAttachment = (ImageView) itemView.findViewById(R.id.imgAttch);
            userPic = (ImageView) itemView.findViewById(R.id.user_pic);
            adminPic = (ImageView) itemView.findViewById(R.id.lanvolia_pic);
            adminNameText = (TextView) itemView.findViewById(R.id.adminReplayName);
            messageLayout = (LinearLayout) itemView.findViewById(R.id.messageLayout);
            textMessageLayout = (LinearLayout) itemView.findViewById(R.id.txtMessageLayout);
        }
    }
}
