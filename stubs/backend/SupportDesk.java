/*
 * Stand-in for the support desk, the agents' side of the support chat, which cannot be had. It
 * works on the Realtime Database stand-in as the desk's server does: a new ticket (tickets/{key})
 * gets its ticket id and an entry in its customer's list (user-tickets/{user}/{ticketId}), each
 * message updates that entry, and a ticket's status follows into it. The agents are played by
 * the caller: reply() answers in a ticket's chat and close() closes it. It starts with the
 * database stand-in.
 */
package backend;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class SupportDesk {
    private static SupportDesk running;

    private final DatabaseReference root;
    private int lastTicketId = 1000;
    /** The tickets key and the customer of each ticket id. */
    private final Map<String, String[]> tickets = new HashMap<>();
    /** How many messages of each ticket the desk has seen. */
    private final Map<String, Integer> seen = new HashMap<>();

    public static synchronized void start(FirebaseDatabase database) {
        if (running == null) {
            running = new SupportDesk(database.getReference());
        }
    }

    public static synchronized SupportDesk get() {
        return running;
    }

    private SupportDesk(DatabaseReference root) {
        this.root = root;
        root.child("tickets").addValueEventListener(new Listener() {
            @Override
            public void onDataChange(DataSnapshot all) {
                for (DataSnapshot ticket : all.getChildren()) {
                    onTicket(ticket);
                }
            }
        });
        root.child("messages").addValueEventListener(new Listener() {
            @Override
            public void onDataChange(DataSnapshot all) {
                for (DataSnapshot messages : all.getChildren()) {
                    onMessages(messages);
                }
            }
        });
    }

    /** A new ticket gets its id and its list entry; a known one passes its status on to the entry. */
    private synchronized void onTicket(DataSnapshot ticket) {
        String user = String.valueOf(ticket.child("username").getValue());
        Object id = ticket.child("ticketId").getValue();
        if (id == null) {
            String ticketId = String.valueOf(++lastTicketId);
            tickets.put(ticketId, new String[] {ticket.getKey(), user});
            Map<String, Object> entry = new HashMap<>();
            entry.put("ticketId", ticketId);
            entry.put("subject", ticket.child("subject").getValue());
            entry.put("status", ticket.child("status").getValue());
            entry.put("lastMessage", ticket.child("lastMessage").getValue());
            entry.put("lastUpdateTime", ticket.child("timeStamp").getValue());
            entry.put("adminCount", 0);
            entry.put("userCount", 0);
            root.child("user-tickets").child(user).child(ticketId).setValue(entry);
            root.child("tickets").child(ticket.getKey()).child("ticketId").setValue(ticketId);
        } else if (tickets.containsKey(String.valueOf(id))) {
            DatabaseReference entry = root.child("user-tickets").child(user).child(String.valueOf(id)).child("status");
            entry.setValue(ticket.child("status").getValue());
        }
    }

    /** Each new message becomes the entry's last message, and counts as unread for the other side. */
    private synchronized void onMessages(DataSnapshot messages) {
        String[] ticket = tickets.get(messages.getKey());
        if (ticket == null) {
            return;
        }
        int index = 0;
        int already = seen.getOrDefault(messages.getKey(), 0);
        for (DataSnapshot message : messages.getChildren()) {
            if (index++ < already) {
                continue;
            }
            DatabaseReference entry = root.child("user-tickets").child(ticket[1]).child(messages.getKey());
            Map<String, Object> update = new HashMap<>();
            update.put("lastMessage", message.child("text").getValue());
            update.put("lastUpdateTime", message.child("timestamp").getValue());
            entry.updateChildren(update);
            String count = "user".equals(message.child("type").getValue()) ? "adminCount" : "userCount";
            entry.child(count).addListenerForSingleValueEvent(new Listener() {
                @Override
                public void onDataChange(DataSnapshot value) {
                    Object old = value.getValue();
                    entry.child(count).setValue(old == null ? 1 : Integer.parseInt(old.toString()) + 1);
                }
            });
        }
        seen.put(messages.getKey(), index);
    }

    /** An agent's answer in a ticket's chat. */
    public synchronized void reply(String ticketId, String agent, String text) {
        Map<String, Object> message = new HashMap<>();
        message.put("adminCount", 0);
        message.put("imageURL", "");
        message.put("name", agent);
        message.put("text", text);
        message.put("timestamp", System.currentTimeMillis());
        message.put("type", "admin");
        message.put("ticketKey", tickets.get(ticketId)[0]);
        message.put("username", agent);
        root.child("messages").child(ticketId).push().setValue(message);
    }

    /** An agent closes a ticket when its matter is done. */
    public synchronized void close(String ticketId) {
        root.child("tickets").child(tickets.get(ticketId)[0]).child("status").setValue("closed");
    }

    /** The last ticket id that the desk gave. */
    public synchronized String lastTicketId() {
        return String.valueOf(lastTicketId);
    }

    private abstract static class Listener implements ValueEventListener {
        @Override
        public void onCancelled(DatabaseError error) {
        }
    }
}
