/*
 * Data holder for one ticket in a user's ticket list: subject, status, last message, ticket id,
 * user and admin counts, and the time of the last update as a long. The empty constructor and
 * getter and setter pairs give the bean shape used by Firestore mapping and Java serialization,
 * and @Keep keeps those members through code shrinking.
 */
package org.lanvolia.fb_support_chat.models_fb;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class UserTicketsModel implements Serializable {

    int adminCount;
    String lastMessage;
    String subject;
    /**
     * Stored as a long, while TicketIndex keeps its lastUpdateTime as a Date.
     */
    long lastUpdateTime;
    String status;
    String ticketId;
    int userCount;

    public UserTicketsModel() {
    }

    /**
     * Sets every field, so an instance built here needs no setter calls; with the empty
     * constructor the counts and lastUpdateTime start at zero and the Strings at null.
     */
    public UserTicketsModel(int adminCount, String lastMessage, String subject,
                            long lastUpdateTime, String status, String ticketId,
                            int userCount) {
        this.adminCount = adminCount;
        this.lastMessage = lastMessage;
        this.subject = subject;
        this.lastUpdateTime = lastUpdateTime;
        this.status = status;
        this.ticketId = ticketId;
        this.userCount = userCount;
    }

    public int getAdminCount() {
        return adminCount;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public String getStatus() {
        return status;
    }

    public String getSubject() {
        return subject;
    }

    public String getTicketId() {
        return ticketId;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setAdminCount(int adminCount) {
        this.adminCount = adminCount;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }
}
