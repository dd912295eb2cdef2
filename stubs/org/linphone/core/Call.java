/* Stand-in for org.linphone.core.Call (see Factory): one call, moved through its states by the core. */
package org.linphone.core;

public class Call {
    public enum State {
        Idle, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia, Connected, StreamsRunning,
        End, Error, Released
    }

    public enum Dir { Outgoing, Incoming }

    public enum Status { Success, Aborted, Missed, Declined }

    final Core core;
    final Dir dir;
    final Address remoteAddress;
    final CallLog callLog;
    final MediaEncryption mediaEncryption;
    State state = State.Idle;
    ErrorInfo errorInfo = new ErrorInfo(Reason.None, null);
    long connectedAt;
    boolean tokenVerified;
    final String authenticationToken;

    Call(Core core, Dir dir, Address remoteAddress, CallLog callLog, MediaEncryption mediaEncryption) {
        this.core = core;
        this.dir = dir;
        this.remoteAddress = remoteAddress;
        this.callLog = callLog;
        this.mediaEncryption = mediaEncryption;
        this.authenticationToken = mediaEncryption == MediaEncryption.ZRTP
                ? String.format("%04x", remoteAddress.asStringUriOnly().hashCode() & 0xffff) : null;
    }

    public State getState() {
        return state;
    }

    public Dir getDir() {
        return dir;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    public CallLog getCallLog() {
        return callLog;
    }

    /** Seconds since the call connected; once it ended, its length. */
    public int getDuration() {
        if (state == State.End || state == State.Error || state == State.Released) {
            return callLog.duration;
        }
        return connectedAt > 0 ? (int) ((android.os.SystemClock.elapsedRealtime() - connectedAt) / 1000) : 0;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    /** 0 (worst) to 5 (best); a call that is up has good quality here. */
    public float getCurrentQuality() {
        return state == State.StreamsRunning ? 4.5f : 0f;
    }

    public CallParams getCurrentParams() {
        return new CallParams(mediaEncryption);
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public boolean getAuthenticationTokenVerified() {
        return tokenVerified;
    }

    public void setAuthenticationTokenVerified(boolean verified) {
        tokenVerified = verified;
    }
}
