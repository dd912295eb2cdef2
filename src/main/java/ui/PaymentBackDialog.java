/*
 * A confirmation popup that, on yes, deletes a Firestore document and then opens the support
 * tickets screen with the caller's message. create builds the Dialog, setMessage can then fill
 * textView1, and showWithDelete wires the yes and cancel buttons around the given database,
 * document path, message and progress bar before showing the popup. The delete runs
 * asynchronously, so its listeners fire after this dialog has already been dismissed.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

public class PaymentBackDialog {
    Context context;
    Dialog dialog;

    /**
     * doc is a path passed to FirebaseFirestore.document. progressBar sits on the caller's screen,
     * so it can still be hidden after this dialog is gone.
     */
    public void showWithDelete(FirebaseFirestore db, String doc, String message, ProgressBar progressBar) {

        TextView yesPaymentBackText =  dialog.findViewById(R.id.updateTxt);
        yesPaymentBackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar is shown before the request starts, so it covers the whole asynchronous
                // delete.
                progressBar.setVisibility(View.VISIBLE);
                db.document(doc)
                        .delete()
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // Success hides the progress bar and shows the message; the
                                // failure listener hides the bar and shows the error.
                                progressBar.setVisibility(View.GONE);
                                LinphoneActivity.instance().displaySupportTickets(message);

                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }
                        });

                // Dismiss runs right after the delete is started, without waiting for the result.
                // The listeners use only the captured context, progress bar and message, not this
                // dialog.
                dialog.dismiss();
            }
        });
        // Cancel closes the popup without touching the document or the progress bar.
        TextView cancelBackPayment =  dialog.findViewById(R.id.canclext);
        cancelBackPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void create(Context context) {
        this.context = context;
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.payment_back_msg);
        setDialog(dialog);
    }

    public Dialog setDialog(Dialog dialog) {
        this.dialog = dialog;
        return dialog;
    }

    /**
     * Must be called after create, since it looks up textView1 on the stored dialog.
     */
    public void setMessage(String message) {
        TextView textMessage =  dialog.findViewById(R.id.textView1);
        textMessage.setText(message);
    }
}
