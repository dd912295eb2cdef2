/* Stand-in for org.linphone.core.CallLog (see Factory): the record of one call. */
package org.linphone.core;

public class CallLog {
    final Address from;
    final Address to;
    final Call.Dir dir;
    final long startDate;
    Call.Status status;
    int duration;

    CallLog(Address from, Address to, Call.Dir dir, long startDate) {
        this.from = from;
        this.to = to;
        this.dir = dir;
        this.startDate = startDate;
    }

    public Address getFromAddress() {
        return from;
    }

    public Address getToAddress() {
        return to;
    }

    public Call.Dir getDir() {
        return dir;
    }

    public Call.Status getStatus() {
        return status;
    }

    /** In seconds. */
    public int getDuration() {
        return duration;
    }

    /** In seconds since the epoch. */
    public long getStartDate() {
        return startDate;
    }
}
