/*
 * Summary of a ticket: subject, priority, status, user count, ticket id and the time of its last
 * update as a Date. Values are set only by the full constructor and read back through accessors,
 * and the empty constructor leaves every field at its default.
 */
package org.lanvolia.fb_support_chat.models_fb;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.Date;

@Keep
public class TicketIndex implements Serializable {
    private int getUserCount;
    private String subject;
    private int priority;
    /**
     * Kept as a Date, while UserTicketsModel holds its lastUpdateTime as a long.
     */
    private Date lastUpdateTime;
    private String status;
    private int userCount;
    private String ticketId;

    public TicketIndex() {
    }

    public TicketIndex(String subject, int priority, Date lastUpdateTime,
                       String status, int userCount, String ticketId) {
        this.subject = subject;
        this.priority = priority;
        this.lastUpdateTime = lastUpdateTime;
        this.status = status;
        this.userCount = userCount;
        this.ticketId = ticketId;

    }

    public Date getLastUpdateTime() {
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

    public int priority() {
        return priority;
    }
}
