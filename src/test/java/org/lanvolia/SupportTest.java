package org.lanvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;
import backend.SupportDesk;

import com.google.firebase.messaging.RemoteMessage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import app.account.FragmentType;
import org.lanvolia.fb_support_chat.Attachment_Zoom;
import org.lanvolia.firebase.MyFirebaseMessagingService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The support chat of a registered account: tickets, the desk's answers, ratings, presence and pushes. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    private final AppHost host = new AppHost(null);
    private final Backend backend = host.backend;

    @Before
    public void setUp() {
        backend.supportPosts.clear();
    }

    @After
    public void tearDown() {
        host.close();
        backend.supportPresence = "Online";
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** From the support tab, a new chat on the first subject, with its first message sent. */
    private String newChat(String message) {
        host.click(R.id.chat);
        host.click(R.id.createnewChat);
        host.click(R.id.send_now);
        ((EditText) host.view(R.id.customerMessage)).setText(message);
        host.click(R.id.send_message);
        return SupportDesk.get().lastTicketId();
    }

    /** A row of a list as its adapter binds it. */
    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void newTicketGetsItsIdFromTheDeskShowsTheAgentsReplyAndSendsAPicture() throws Exception {
        host.signUp("7700900601");
        String ticketId = newChat("My calls drop after a minute");

        Map<String, String> post = backend.supportPosts.get(0);
        assertEquals(ticketId, post.get("tid"));
        assertEquals("Calling issue", post.get("sub"));
        assertEquals("My calls drop after a minute", post.get("text"));
        SupportDesk.get().reply(ticketId, "Maya", "Sorry about that, we are looking into it");
        host.settle();
        RecyclerView chat = (RecyclerView) host.view(R.id.ticketCharListNew);
        assertEquals(2, chat.getAdapter().getItemCount());
        assertEquals("Replied by:- Maya", ((TextView) row(chat, 1).findViewById(R.id.adminReplayName)).getText().toString());

        // A picture from the phone's gallery goes up to Storage and into the chat.
        File picture = File.createTempFile("picture", ".jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        host.click(R.id.attachment);
        host.answerOutside(new Intent().setData(Uri.fromFile(picture)));
        assertEquals(3, chat.getAdapter().getItemCount());
        String url = backend.supportPosts.get(1).get("att");
        assertTrue(url.startsWith("https://" + host.backendHost + "/storage/"));
        try (InputStream in = new java.net.URL(url).openStream()) {
            assertTrue("the server serves the uploaded bytes", in.readAllBytes().length > 0);
        }
        View attachment = row(chat, 2).findViewById(R.id.imgAttch);
        assertEquals(View.VISIBLE, attachment.getVisibility());
        attachment.performClick();
        host.settle();
        assertEquals(Attachment_Zoom.class, host.top().getClass());
        assertEquals(url, host.top().getIntent().getStringExtra("imageUrl"));
        host.click(R.id.close_icon);

        // Back from the chat: the ticket list, with the status that the chat showed.
        host.click(R.id.back_to_dialer);
        LinphoneActivity main = (LinphoneActivity) host.top();
        assertEquals(FragmentType.CHAT_LIST, main.getCurrentFragment());
        assertEquals("Online", text(R.id.statusTxt));
        RecyclerView tickets = (RecyclerView) host.view(R.id.ticketListNew);
        assertEquals(1, tickets.getAdapter().getItemCount());
        assertEquals("Calling issue", ((TextView) row(tickets, 0).findViewById(R.id.ticket_title)).getText().toString());
        assertEquals("read in the chat", View.GONE, row(tickets, 0).findViewById(R.id.new_msg_count).getVisibility());
        SupportDesk.get().reply(ticketId, "Maya", "Fixed, please try again");
        host.settle();
        assertEquals("1", ((TextView) row(tickets, 0).findViewById(R.id.new_msg_count)).getText().toString());
    }

    @Test
    public void closedTicketHidesTheInputAsksForARatingAndListsTheNewestTicketFirst() {
        host.signUp("7700900602");
        String first = newChat("Payment did not arrive");

        SupportDesk.get().close(first);
        host.settle();
        assertEquals(View.GONE, host.view(R.id.message_enter_layout).getVisibility());
        ((RatingBar) host.view(R.id.ratingBar)).setRating(4);
        host.click(R.id.submitBtn);
        assertEquals(View.VISIBLE, host.view(R.id.ratingLayout).getVisibility());
        assertEquals("Chat Rating 4/5", text(R.id.ratingTxt));

        host.click(R.id.back_to_dialer);
        newChat("And a second question");
        host.click(R.id.back_to_dialer);
        RecyclerView tickets = (RecyclerView) host.view(R.id.ticketListNew);
        assertEquals(2, tickets.getAdapter().getItemCount());
        assertEquals("open", ((TextView) row(tickets, 0).findViewById(R.id.tic_status)).getText().toString());
        assertEquals("closed", ((TextView) row(tickets, 1).findViewById(R.id.tic_status)).getText().toString());
        assertEquals("an open ticket leaves no new chat", View.GONE, host.view(R.id.createnewChat).getVisibility());
    }

    @Test
    public void supportTabShowsTheDesksPresence() {
        host.signUp("7700900603");
        backend.supportPresence = "Away";
        host.click(R.id.chat);
        assertEquals("Away", text(R.id.statusTxt));
        assertEquals(R.drawable.orange_dot_icon, shadowOf(((android.widget.ImageView) host.view(R.id.adminStatusIcon)).getDrawable())
                .getCreatedFromResId());

        backend.supportPresence = "Offline";
        host.click(R.id.dialer);
        host.click(R.id.chat);
        assertEquals("Offline", text(R.id.statusTxt));
        assertEquals(R.drawable.chat_offline, shadowOf(((android.widget.ImageView) host.view(R.id.adminStatusIcon)).getDrawable())
                .getCreatedFromResId());
    }

    @Test
    public void supportPushOpensTheChatListOfTheRunningMainScreen() {
        host.signUp("7700900604");
        Bundle push = new Bundle();
        push.putString("gcm.notification.title", "Telora Support");
        push.putString("gcm.notification.body", "Maya answered your chat");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));

        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        android.app.Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Maya answered your chat", notification.extras.getString(android.app.Notification.EXTRA_TEXT));
        // The user taps the notification.
        RuntimeEnvironment.getApplication().startActivity(shadowOf(notification.contentIntent).getSavedIntent()
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();

        assertEquals(FragmentType.CHAT_LIST, ((LinphoneActivity) host.top()).getCurrentFragment());
    }
}
