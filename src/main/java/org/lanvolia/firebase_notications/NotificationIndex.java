/*
 * Holds one notification's content, timestamp, id and read status. Firestore's toObject fills it
 * through the no-arg constructor and getters, and the list screen builds copies with the full
 * constructor to carry a locally resolved date, id and read status.
 */
package org.lanvolia.firebase_notications;

import androidx.annotation.Keep;

import java.util.Date;

@Keep
public class NotificationIndex {

    private String notificationId, iconURL, buttonAction, imageURL, pushId, title, subTitle, body, readStatus;
    private Date timeStamp;

    /**
     * Firestore's toObject needs a public no-argument constructor to create instances.
     */
    public NotificationIndex() {
        //public no-arg constructor needed
    }


    /**
     * Arguments are positional, and nine of them are Strings in an order unlike the field
     * declaration. The compiler cannot catch swapped values, so callers must keep this order
     * exactly.
     */
    public NotificationIndex(String body, String buttonAction, String iconURL, String imageURL, String pushId, String subTitle, String title, Date timeStamp, String notificationId, String readStatus) {
        this.body = body;
        this.buttonAction = buttonAction;
        this.iconURL = iconURL;
        this.imageURL = imageURL;
        this.pushId = pushId;
        this.subTitle = subTitle;
        this.title = title;
        this.timeStamp = timeStamp;
        this.notificationId = notificationId;
        this.readStatus = readStatus;

    }

    public String getBody() {
        return body;
    }

    public String getButtonAction() {
        return buttonAction;
    }

    public String getIconURL() {
        return iconURL;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getPushId() {
        return pushId;
    }

    public String getReadStatus() {
        return readStatus;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public String getTitle() {
        return title;
    }
}
