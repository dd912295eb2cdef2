/*
 * Builds a full-screen dialog in which the user picks a ticket subject from a fixed list, or types
 * one under "Other", and then opens the support chat as a new ticket. customDialogMsg must run
 * before buttonClick. It stores the context, the status text and, through getDialog, the dialog
 * that buttonClick wires up and shows. The spinner listener keeps selected_val and the free-text
 * field in step, and the send handler reads both.
 */
package org.lanvolia.fb_support_chat;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

/*
Implemented for creating a new ticket from user by filling the required data on their own.
 */
@Keep
public class Create_New_ticket implements AdapterView.OnItemSelectedListener {

    Context context;
    Spinner subject_dropdown;
    EditText other_subject;
    LinearLayout send_now;
    /**
     * Matches the first spinner entry, so a subject is set even before any selection callback
     * arrives.
     */
    String selected_val = "Calling issue";
    Dialog dlg;
    String statusTxt = "";

    public void customDialogMsg(Context context, String statusTxt) {

        this.context = context;
        this.statusTxt = statusTxt;

        // This local dialog is passed to getDialog, which stores it in the dlg field used by
        // buttonClick and the click handlers.
        Dialog dlg = new Dialog(context);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.create_support_ticket);
        dlg.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getDialog(dlg);
    }

    public void buttonClick() {

        send_now = (LinearLayout) dlg.findViewById(R.id.send_now);
        TextView close_icon = (TextView) dlg.findViewById(R.id.close_icon);
        other_subject = (EditText) dlg.findViewById(R.id.other_subject);
        subject_dropdown = (Spinner) dlg.findViewById(R.id.subject_dropdown);

        // Entries are compared by value elsewhere. The text "Other" here must match the checks in
        // the send handler and in onItemSelected.
        List<String> list = new ArrayList<>();
        list.add("Calling issue");
        list.add("Payment issue");
        list.add("Lanvolia app issue");
        list.add("Phone number change");
        list.add("Call rate issue");
        list.add("Other");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, R.layout.spinner_item_credit, list);
        subject_dropdown.setAdapter(dataAdapter);
        subject_dropdown.setOnItemSelectedListener(this);

        send_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With "Other" chosen, an empty text field blocks sending and leaves the dialog
                // open.
                if (selected_val.equals("Other") && other_subject.getText().toString().isEmpty()) {
                    Toast.makeText(context, "Please don't leave subject field empty", Toast.LENGTH_LONG).show();
                } else {

                    if (selected_val.equals("Other")) {
                        // The typed text is appended after a prefix. For example, typing "refund"
                        // sends "Other issue: refund".
                        selected_val = "Other issue: " + other_subject.getText().toString();
                    }

                    dlg.dismiss();
                    // "lanvolia_new_chat" is passed where other callers pass a room id, marking this
                    // as a new ticket.
                    LinphoneActivity.instance().displaySupportChat("lanvolia_new_chat", statusTxt, selected_val, "open");
                }
            }
        });

        close_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });

        dlg.show();

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Choosing any entry other than "Other" hides and clears the free text. Returning to
        // "Other" later therefore starts with an empty field.
        selected_val = subject_dropdown.getSelectedItem().toString();
        if (selected_val.equals("Other")) {
            other_subject.setVisibility(View.VISIBLE);
        } else {
            other_subject.setVisibility(View.GONE);
            other_subject.setText("");
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Stores the dialog in the field that buttonClick relies on, and returns it unchanged.
     */
    public Dialog getDialog(Dialog dlg) {
        this.dlg = dlg;
        return dlg;
    }
}
