package app.messaging;

/**
 * This Class Set the Subscribers Presence Status on a TextView
 */

class StatusThread extends Thread {
    final PresenceChecker presenceChecker;
    final String status;
    StatusThread(PresenceChecker presenceChecker, String status) {
        super();
        this.presenceChecker = presenceChecker;
        this.status = status;
    }

    /**
     * This thread does no work itself; it only posts the update to the UI thread. Any failure is
     * silently dropped.
     */
    public void run() {
        try{
        this.presenceChecker.activity.runOnUiThread(new StatusRunnable(this));
    }
    catch (Exception e){}
    }
}
