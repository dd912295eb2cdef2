/*
 * Data holder for a new support ticket: subject, status, last message, rating, user and admin
 * counts, creation and update times as longs, and the sender's device details (model, os, version,
 * build, isp). The empty constructor and getter and setter pairs let Firestore mapping and Java
 * serialization fill it field by field, and @Keep keeps those members through code shrinking.
 */
package org.lanvolia.fb_support_chat.models_fb;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class NewTicketModel implements Serializable {

    /**
     * The int counts and rating default to 0 when the empty constructor is used and no value is
     * set.
     */
    int adminCount;
    /**
     * ticketId is not a constructor parameter, so it stays null until setTicketId is called.
     */
    String ticketId;
    String subject;
    String isp;
    String build;
    String version;
    String model;
    /**
     * createdTimestamp and timeStamp are separate longs; the constructor takes both and nothing
     * here ties one to the other.
     */
    long createdTimestamp;
    String os;
    String status;
    long timeStamp;
    int userCount;
    String username;
    String lastMessage;
    int rating;

    public NewTicketModel() {
    }

    /**
     * The parameter order differs from the field order (subject comes before adminCount); many
     * parameters are Strings, so callers must keep this order, because a swapped pair still
     * compiles.
     */
    public NewTicketModel(String subject, int adminCount, String isp, String build,
                          String version, String model, long createdTimestamp,
                          String os, String status, long timeStamp,
                          int userCount, String username, String lastMessage,
                          int rating) {
        this.subject = subject;
        this.adminCount = adminCount;
        this.isp = isp;
        this.build = build;
        this.version = version;
        this.model = model;
        this.createdTimestamp = createdTimestamp;
        this.os = os;
        this.status = status;
        this.timeStamp = timeStamp;
        this.userCount = userCount;
        this.username = username;
        this.lastMessage = lastMessage;
        this.rating = rating;
    }

    public int getAdminCount() {
        return adminCount;
    }

    public String getBuild() {
        return build;
    }

    public long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public String getIsp() {
        return isp;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public String getModel() {
        return model;
    }

    public String getOs() {
        return os;
    }

    public int getRating() {
        return rating;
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

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getUserCount() {
        return userCount;
    }

    public String getUsername() {
        return username;
    }

    public String getVersion() {
        return version;
    }

    public void setAdminCount(int adminCount) {
        this.adminCount = adminCount;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public void setCreatedTimestamp(long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setRating(int rating) {
        this.rating = rating;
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

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
