/*
 * Shows a modal star-rating dialog and writes the chosen rating into one ticket's database node.
 * Outside taps and the back key are blocked, so the dialog ends only through the close icon or
 * once a submitted write completes.
 */
package org.lanvolia.fb_support_chat.realtime;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

import org.lanvolia.R;

public class RatingDialogFragment extends DialogFragment implements View.OnClickListener {

    private RatingBar ratingBar;
    private TextView submitButton;
    private ImageView closeButton;
    private DatabaseReference databaseRef;


    public RatingDialogFragment() {

    }

    /**
     * The reference is held in this field and its ticket key is kept in the saved state, so a
     * fragment recreated through the empty constructor restores it in onCreate.
     */
    public RatingDialogFragment(DatabaseReference databaseRef) {
        super();
        this.databaseRef = databaseRef;

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reference is rebuilt only when none was passed in and a key was saved, and it is
        // always placed under the tickets child of the database root.
        if (databaseRef == null && savedInstanceState != null
                && savedInstanceState.getString("ticket_key") != null) {
            databaseRef = FirebaseDatabase.getInstance("https://support-chat-db.example").getReference()
                    .child("tickets").child(savedInstanceState.getString("ticket_key"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (databaseRef != null) {
            outState.putString("ticket_key", databaseRef.getKey());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.chat_rating_dialog, container, false);
        requireDialog().setCanceledOnTouchOutside(false);

        ratingBar = (RatingBar) rootView.findViewById(R.id.ratingBar);
        submitButton = (TextView) rootView.findViewById(R.id.submitBtn);
        submitButton.setOnClickListener(this);
        closeButton = (ImageView) rootView.findViewById(R.id.closeIcon);
        closeButton.setOnClickListener(this);


        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Back is consumed, with a reminder toast; returning false
                // leaves every other key to normal handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:

                            Toast.makeText(getActivity(), "Please submit your rating", Toast.LENGTH_SHORT).show();

                            return true;

                        default:
                            break;
                    }
                }
                return false;
            }
        });
        return rootView;
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.closeIcon) {
            dismiss();
        } else if (view.getId() == R.id.submitBtn) {
            // The cast truncates fractional ratings, so 3.5 stars is stored as 3. Anything below
            // one star becomes zero and is rejected.
            int selectedStar = (int) ratingBar.getRating();
            if (selectedStar == 0) {
                Toast.makeText(getActivity(), "Please submit your rating", Toast.LENGTH_SHORT).show();
            } else {

                // Disabling the button before the write stops a second tap from sending a
                // duplicate update while the first is pending.
                submitButton.setEnabled(false);
                Map<String, Object> ratingInfo = new HashMap<>();
                ratingInfo.put("rating", selectedStar);
                finally_submitRating(ratingInfo);

            }
        }
    }

    private void finally_submitRating(Map<String, Object> data) {
        // updateChildren writes only the rating key and leaves the ticket's other fields as they
        // are. The complete listener runs on success and failure alike; the failure listener runs
        // in addition when the write fails.
        databaseRef.updateChildren(data)
                .addOnCompleteListener(task -> onRatingSuccess(task))
                .addOnFailureListener(e -> onRatingFailure(e));
    }

    private void onRatingSuccess(Task<Void> task) {
        dismiss();
    }

    private void onRatingFailure(Exception e) {

        Toast.makeText(getActivity(), "Try Again", Toast.LENGTH_SHORT).show();
        dismiss();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
