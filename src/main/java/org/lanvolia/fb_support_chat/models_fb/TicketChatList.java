/*
 * Model for one message in a ticket chat, read by FirestoreTicketChatAdapter: text, sender name, a
 * type that chooses the user or reply layout, attachment and admin picture URLs, a read status and
 * a Date timestamp. It has getters and an empty constructor but no setters.
 */
package org.lanvolia.fb_support_chat.models_fb;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.Date;

@Keep
public class TicketChatList implements Serializable {

    private String message;
    private String name;
    private int readStatus;
    /**
     * The adapter compares this with "user"; any other value is drawn as a reply.
     */
    private String type;
    private String imageURL;
    private String adminImage;

    public String getAdminImage() {
        return adminImage;
    }

    /**
     * The adapter formats this Date for the row, and for the header check it reads the
     * neighbouring document's "timeStamp" field by that same name.
     */
    private Date timeStamp;

    public String getImageURL() {
        return imageURL;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public String getType() {
        return type;
    }

    public TicketChatList() {
    }

    public TicketChatList(String message, String name, int readStatus,
                          Date timeStamp, String type, String imageURL,
                          String adminImage) {
        this.message = message;
        this.name = name;
        this.timeStamp = timeStamp;
        this.readStatus = readStatus;
        this.type = type;
        this.imageURL = imageURL;
        this.adminImage = adminImage;
    }

}
