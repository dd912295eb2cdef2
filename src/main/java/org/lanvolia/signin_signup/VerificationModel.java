package org.lanvolia.signin_signup;

import androidx.annotation.Keep;

/**
 * One verification attempt, written to the Realtime Database under LanvoliaUsers/android/<number>:
 * when it happened, which screen asked, how the code is delivered, and the app version.
 */
@Keep
public class VerificationModel {
    public long timeStamp;
    public String page;
    public String verificationType;
    public String appVersion;

    public VerificationModel() {}

    public VerificationModel(long timeStamp, String page, String verificationType, String appVersion) {
        this.timeStamp = timeStamp;
        this.page = page;
        this.verificationType = verificationType;
        this.appVersion = appVersion;
    }
}
