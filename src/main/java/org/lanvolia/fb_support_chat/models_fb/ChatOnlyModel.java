/*
 * Data holder for a chat entry: sender name, text, a long timestamp, a type, a ticket key, a
 * username, an image URL, an avatar URL and an admin count. The empty constructor and public
 * getter and setter pairs give the bean shape that Firestore's toObject mapping and Java
 * serialization can use, and @Keep keeps those members from being removed or renamed by code
 * shrinking.
 */
package org.lanvolia.fb_support_chat.models_fb;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class ChatOnlyModel implements Serializable {

    int adminCount;
    String imageURL;
    String name;
    String text;
    /**
     * A plain long, unlike the Date timestamp in TicketChatList; nothing here fixes its unit.
     */
    long timestamp;
    String type;
    String ticketKey;
    String username;
    String avatarURL;

    public ChatOnlyModel() {
    }

    /**
     * avatarURL is not a parameter, so it stays null until setAvatarURL is called.
     */
    public ChatOnlyModel( int adminCount, String imageURL, String name,
                                String text, long timestamp, String type,
                                String ticketKey, String username) {
        this.adminCount = adminCount;
        this.imageURL = imageURL;
        this.name = name;
        this.text = text;
        this.timestamp = timestamp;
        this.type = type;
        this.ticketKey = ticketKey;
        this.username = username;
    }

    public int getAdminCount() {
        return adminCount;
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getTicketKey() {
        return ticketKey;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public void setAdminCount(int adminCount) {
        this.adminCount = adminCount;
    }

    public void setAvatarURL(String avatarURL) {
        this.avatarURL = avatarURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTicketKey(String ticketKey) {
        this.ticketKey = ticketKey;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
