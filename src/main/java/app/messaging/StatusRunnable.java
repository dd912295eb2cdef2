/*
 * Applies a presence status to the views held by a PresenceChecker; StatusThread passes it to
 * runOnUiThread because it changes views.
 */
package app.messaging;

import android.view.View;

import org.lanvolia.R;

/**
 * This Class Set the Subscribers Presence Status on a TextView
 */

class StatusRunnable implements Runnable {
    final StatusThread thread;
    /**
     * The text shows the raw status. Only "online"/"Online" and "away"/"Away" get their own icons;
     * any other value, such as "OFFLINE", gets the offline icon. The icon is made visible in every
     * case.
     */
    public void run()
    {
        try{
        this.thread.presenceChecker.statusText.setText(this.thread.status);

        if (this.thread.status.equals("online")||this.thread.status.equals("Online"))
        {
            this.thread.presenceChecker.statusIcon.setImageResource(R.drawable.chat_online);
            this.thread.presenceChecker.statusIcon.setVisibility(View.VISIBLE);
        }
        else if (this.thread.status.equals("away")||this.thread.status.equals("Away"))
        {
            this.thread.presenceChecker.statusIcon.setImageResource(R.drawable.orange_dot_icon);
            this.thread.presenceChecker.statusIcon.setVisibility(View.VISIBLE);

        }
        else
        {
            this.thread.presenceChecker.statusIcon.setImageResource(R.drawable.chat_offline);
            this.thread.presenceChecker.statusIcon.setVisibility(View.VISIBLE);
        }
    }
    catch (Exception e)
    {
        e.printStackTrace();
    }
    }

    StatusRunnable(StatusThread thread) {
        this.thread = thread;
    }
}
