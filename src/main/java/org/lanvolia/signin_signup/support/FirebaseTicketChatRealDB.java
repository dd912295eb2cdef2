/*
 * Runs a customer support chat screen on Firebase Realtime Database. On start it looks up the
 * user's "New user chat" ticket under user-tickets, then keeps a value listener on
 * messages/<ticketId> that rebuilds the whole list shown by the RecyclerView. Sending either
 * appends a message to the current ticket or, when the new-chat marker is set, first writes a
 * ticket record, re-reads it until it carries a ticketId, and then sends. Each message is also
 * posted to a support web endpoint on a background task, and picked images are compressed,
 * uploaded to Firebase Storage and sent as a message holding their download URL. The ticketId,
 * ticketKey and ticketCreating fields are state shared by all these callbacks.
 */
package org.lanvolia.signin_signup.support;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.firebase.storage.StorageTask;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import app.messaging.PresenceChecker;
import api.ApiClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.lanvolia.R;
import org.lanvolia.fb_support_chat.models_fb.ChatOnlyModel;
import org.lanvolia.fb_support_chat.models_fb.NewTicketModel;
import org.lanvolia.fb_support_chat.models_fb.UserTicketsModel;
import org.lanvolia.fb_support_chat.realtime.AdapterChatOnly;

/**
 * The lifecycle drives the listeners: onStart loads the ticket and attaches the message listener,
 * onPause detaches it and marks it paused, onResume reattaches that same listener only if onStop
 * did not run in between, and onStop and onDestroy detach it.
 */
public class FirebaseTicketChatRealDB extends Activity implements View.OnClickListener {

    // Firebase
    FirebaseDatabase firebaseDb;
    /**
     * Points at messages/<ticketId> for whichever ticket last called listenForMessages; the
     * lifecycle methods detach and reattach messageListener on this same reference.
     */
    DatabaseReference messagesQuery;
    public ValueEventListener messageListener;
    /**
     * True only from onPause until the next onResume or onStop; onResume reattaches the listener
     * only when it is set, while after onStop the listener comes back through onStart's fresh
     * lookup.
     */
    private boolean messageListenerPaused = false;

    /**
     * Storage folder for this user's attachments, keyed by the phone number read in onCreate.
     */
    private StorageReference attachmentStorageRef;
    /**
     * Latest attachment upload; onClick checks it to refuse a second picker while one is still in
     * progress.
     */
    private StorageTask uploadTask;

    /**
     * Image chosen in the picker, set in onActivityResult just before uploadAttachment reads it.
     */
    Uri selectedFileUri; // Declare selectedFileUri at the class level


    // UI Components
    ImageView sendButton, adminStatusIcon, attachButton;
    EditText messageInput;
    TextView customerNoteText, backButton, statusText, closeMessageText;
    SpinKitView progressSpinner;
    RecyclerView chatList;
    LinearLayout messageEnterLayout, deleteAllChatLayout;

    // Data
    String userNumber;

    // Chat adapter
    ArrayList<ChatOnlyModel> chatMessages;
    /**
     * The adapter is bound to the chatMessages list itself, so handleMessageSnapshot refills that
     * list in place and only notifies; assigning a new list to the field would leave the adapter
     * showing the old one.
     */
    AdapterChatOnly chatAdapter;

    // Admin status
    String autoReplyMessage = "Will be in touch soon..";
    /**
     * Subject sent with every ticket and every web request; loadUserTickets replaces this default
     * with the ticket's subject.
     */
    String subject = "subject";

    /**
     * Database push key of the ticket record, used to reopen a closed ticket; createTicket sets it
     * for new tickets and handleMessageSnapshot overwrites it with the ticketKey of the last
     * message read.
     */
    String ticketKey = "0";
    /**
     * Status of the loaded ticket; sendChatMessage compares it case-insensitively with "closed"
     * and "close" to decide whether to reopen.
     */
    String ticketStatus = "";
    /**
     * The ticketId "lanvolia_new_chat" is a marker for "no ticket exists yet". submitMessage creates
     * a ticket when it sees it, and resetUserCount skips it.
     */
    String ticketId = "";
    /**
     * String flag that is "yes" while a ticket is being created or an attachment uploaded; back
     * navigation is refused while it is "yes".
     */
    String ticketCreating = "no";

    /**
     * Kept in a field so removeKeyboardListener can detach the same instance that
     * addKeyboardListener attached.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cus_firestore_chatlist);
        setLocale("en");
        // userNumber keys the storage folder, the user-tickets lookup and the username sent with
        // each message; it is "DEFAULT" if no number was saved.
        SharedPreferences sharedPreferences = getSharedPreferences("SaveUserDetails", MODE_PRIVATE);
        userNumber = sharedPreferences.getString("mNumber", "DEFAULT");

        // Initialize UI elements
        progressSpinner = findViewById(R.id.progressBar);
        messageInput = findViewById(R.id.customerMessage);


        backButton = findViewById(R.id.back_to_dialer);
        backButton.setOnClickListener(this);

        sendButton = findViewById(R.id.send_message);
        sendButton.setOnClickListener(this);
        // Stays disabled until loadUserTickets has settled which ticket, or the new-chat marker,
        // messages go to.
        sendButton.setEnabled(false);

        deleteAllChatLayout = findViewById(R.id.delete_all_chat);
        deleteAllChatLayout.setOnClickListener(this);

        attachButton = findViewById(R.id.attachment);
        attachButton.setOnClickListener(this);

        statusText = findViewById(R.id.statusTxt);
        adminStatusIcon = findViewById(R.id.adminStatusIcon);
        customerNoteText = findViewById(R.id.customerNote);
        messageEnterLayout = findViewById(R.id.message_enter_layout);
        // Hidden here while "Please wait.." is shown, but showMessageInput at the end of onCreate
        // reverses both before the screen is drawn.
        messageEnterLayout.setVisibility(View.GONE);

        closeMessageText = findViewById(R.id.msg_close_msg);
        closeMessageText.setText("Please wait..");
        closeMessageText.setVisibility(View.VISIBLE);

        chatList = findViewById(R.id.ticketCharListNew);

        // Initialize Firebase
        firebaseDb = FirebaseDatabase.getInstance("https://support-db.example");

        // Initialize the storage reference
        attachmentStorageRef = FirebaseStorage.getInstance().getReference("Support Attachments - By Customers/" + userNumber);

        // Initialize chat variables
        chatMessages = new ArrayList<>();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacks items from the bottom so a short conversation sits next to the input field.
        layoutManager.setStackFromEnd(true);
        chatList.setLayoutManager(layoutManager);
        chatAdapter = new AdapterChatOnly(this, chatMessages);
        chatList.setAdapter(chatAdapter);

        // Show message input and update status UI
        showMessageInput();
        // With a connection and the initial autoReplyMessage text, this starts
        // FetchAdminStatusTask.
        updateStatusUi();
    }

    /**
     * Recomputes the visible window frame and root view height on every global layout pass; it is
     * registered in onResume and removed in onPause.
     */
    private void addKeyboardListener() {
        keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                View decorView = getWindow().getDecorView();
                decorView.getWindowVisibleDisplayFrame(r);
                int screenHeight = decorView.getRootView().getHeight();
            }
        };
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    // Remove keyboard listener when not needed
    private void removeKeyboardListener() {
        getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
    }


    /**
     * Cancels all notifications posted by this app, not just chat ones, sets the new-chat flag in
     * the fireBaseNotification preferences to "no", then resets the unread counter of the current
     * ticket.
     */
    private void resetChatNotification() {
        // Clear the notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        // Update shared preferences
        SharedPreferences pref = getSharedPreferences("fireBaseNotification", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("displayNewChat", "no");
        editor.apply();
        resetUserCount();
    }

    /**
     * Does not call super: leaving goes through resetChatNotification and finish, and is refused
     * while ticketCreating is "yes" so the ticket write and the send that follows it are not cut
     * off.
     */
    @Override
    public void onBackPressed() {
        if (!ticketCreating.equals("yes")) {
            resetChatNotification();
            finish();
        } else {
            Toast.makeText(this, "Please wait ticket is creating", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.back_to_dialer) {
            if (!ticketCreating.equals("yes")) {
                resetChatNotification();
                finish();
            } else {
                Toast.makeText(this, "Please wait ticket is creating", Toast.LENGTH_SHORT).show();
            }
        }

        // This chain is separate from the back-button check above, which causes no double handling
        // because a view has a single id.
        if (v.getId() == R.id.attachment) {
            if (uploadTask != null && uploadTask.isInProgress()) {
                Toast.makeText(this, "Upload in progress", Toast.LENGTH_SHORT).show();
            } else {
                openFilePicker();
            }
        } else if (v.getId() == R.id.send_message) {
            // Only non-empty text is sent; the input is cleared before the asynchronous send so
            // the user can type the next message.
            if (isNetworkAvailable(this) && messageInput.getText().toString().length() > 0) {
                String messageToSend = messageInput.getText().toString();
                messageInput.setText("");
                chatAdapter.notifyDataSetChanged();
                // Passes the ticketId field, which is a real ticket id or the new-chat marker once
                // loadUserTickets has run.
                submitMessage(messageToSend, "", ticketId);
            } else {
                Toast.makeText(this, "Check your connectivity. And make sure message is not empty", Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.delete_all_chat) {
            Toast.makeText(this, "Delete Chat ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Routes a message. With the "lanvolia_new_chat" marker, a ticket is created first and the
     * message is sent once its ticketId exists. Otherwise the message is appended to the current
     * ticket.
     */
    private void submitMessage(String messageToSend, String attachmentUrl, String ticketId) {
        if (ticketId.equals("lanvolia_new_chat")) {
            ticketCreating = "yes";
            progressSpinner.setVisibility(View.VISIBLE);
            // A new ticket carries device details (carrier, OS release, manufacturer and model,
            // app version); replies to an existing ticket leave these fields empty.
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String carrierName = telephonyManager.getNetworkOperatorName();
            String androidOS = Build.VERSION.RELEASE;
            String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL;
            PackageInfo pinfo = null;
            try {
                pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            String versionName = pinfo.versionName;

            // The message text rides in the ticket model as its last message, and sendChatMessage
            // reads it back with getLastMessage.
            NewTicketModel ticketModel = new NewTicketModel(subject, 0, carrierName, versionName, versionName, deviceInfo, new Date().getTime(), androidOS, "open", new Date().getTime(), 1, userNumber, messageToSend, 0);

            // Stays disabled until sendChatMessage's write completes or the ticket write fails, so
            // a second tap cannot start another ticket.
            sendButton.setEnabled(false);
            createTicket(ticketModel, attachmentUrl);
        } else {
            NewTicketModel ticketModel = new NewTicketModel(subject, 0, "", "", "", "", new Date().getTime(), "", "open", new Date().getTime(), 1, userNumber, messageToSend, 0);
            // ticketKey, not ticketId, is what sendChatMessage uses to address the tickets record
            // when reopening.
            sendChatMessage(ticketModel, ticketKey, attachmentUrl, ticketId);
        }
    }

    private void createTicket(NewTicketModel ticketModel, String attachmentUrl) {
        // push().getKey() only creates a new time-ordered key on the client; nothing is written
        // until setValue below.
        DatabaseReference tempKeyRef = firebaseDb.getReference().child("tickets");
        // Generate a new unique key
        String uniqueKey = tempKeyRef.push().getKey();
        // Now use this key to send your data
        ticketKey = uniqueKey;
        firebaseDb.getReference().child("tickets").child(uniqueKey).setValue(ticketModel).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // The wait for the ticketId starts only if setValue succeeded. A failed write
                // releases the creating state so the user can try again.
                if (task.isSuccessful()) {
                    // Wait for the ticketId to be generated
                    waitForTicketAndSend(ticketModel, ticketKey, attachmentUrl);
                } else {
                    ticketCreating = "no";
                    progressSpinner.setVisibility(View.GONE);
                    sendButton.setEnabled(true);
                    Toast.makeText(getApplicationContext(), "Try Again!!", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Reads tickets/<key> once and, while its ticketId field is still null, issues another single
     * read right away. When a ticketId appears it becomes the field used for the message path, the
     * listener is attached and the first message is sent. Example: a first read returns null and a
     * second returns "T1", so the message goes to messages/T1.
     */
    private void waitForTicketAndSend(NewTicketModel ticketModel, String uniqueKey, String attachmentUrl) {
        firebaseDb.getReference().child("tickets").child(uniqueKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing record ends the wait with a toast and nothing is sent.
                if (dataSnapshot.exists()) {
                    NewTicketModel updatedTicketModel = dataSnapshot.getValue(NewTicketModel.class);
                    // The field is assigned before the null check, so a null read clears ticketId
                    // until a later read fills it.
                    ticketId = updatedTicketModel.getTicketId();
                    // Listening starts on messages/<new ticketId> before the first message is
                    // pushed, so that message arrives through the listener.
                    if (ticketId != null) {
                        // Once ticketId is available, proceed to send the message
                        listenForMessages();
                        progressSpinner.setVisibility(View.GONE);
                        sendChatMessage(ticketModel, uniqueKey, attachmentUrl, ticketId);
                    } else {
                        waitForTicketAndSend(ticketModel, uniqueKey, attachmentUrl);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Try Again!!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(getApplicationContext(), "Failed To Fetch", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Pushes the message under messages/<ticketId>. In parallel, whatever that write's outcome, it
     * starts SendTicketMessageTask, which posts the message to the web endpoint with status
     * "open".
     */
    private void sendChatMessage(NewTicketModel ticketModel, String uniqueKey, String attachmentUrl, String ticketId) {
        // Each message stores the ticket's push key, which is how handleMessageSnapshot later
        // restores ticketKey; the sender role is "user".
        ChatOnlyModel model = new ChatOnlyModel(1, attachmentUrl, ticketModel.getUsername(), ticketModel.getLastMessage(), ticketModel.getTimeStamp(), "user", uniqueKey, ticketModel.getUsername());
        firebaseDb.getReference().child("messages").child(ticketId).push().setValue(model).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // isComplete is true for successful and failed writes alike, so the button and the
                // flag are released either way.
                if (task.isComplete()) {
                    sendButton.setEnabled(true);
                    ticketCreating = "no";
                    // Sending into a closed ticket sets tickets/<key>/status to "open" and updates
                    // the local status, so only the first message after closing writes this
                    // update.
                    if (ticketStatus.toLowerCase(Locale.ROOT).equals("closed") || ticketStatus.toLowerCase(Locale.ROOT).equals("close")) {
                        Map<String, Object> statusUpdate = new HashMap<>();
                        statusUpdate.put("status", "open");
                        firebaseDb.getReference().child("tickets").child(uniqueKey).updateChildren(statusUpdate);
                        ticketStatus = "open";
                    }
                }
            }
        });

        // Send the message to the server
        new SendTicketMessageTask(ticketModel.getLastMessage(), attachmentUrl, "open", ticketId).execute();

    }

    /**
     * Decodes the chosen image, recompresses it as JPEG at quality 25 and uploads the bytes to
     * <user folder>/<current millis>.JPEG. On success it requests the download URL and sends it as
     * a message with whatever text is in the input box at that moment.
     */
    private void uploadAttachment() {
        if (selectedFileUri != null) {
            StorageReference fileReference = attachmentStorageRef.child(System.currentTimeMillis() + ".JPEG");
            try {
                Bitmap bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedFileUri);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 25, baos);
                byte[] imageData = baos.toByteArray();

                uploadTask = fileReference.putBytes(imageData).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        Toast.makeText(getApplicationContext(), "Upload Successful", Toast.LENGTH_LONG).show();
                        progressSpinner.setVisibility(View.GONE);
                        taskSnapshot.getMetadata().getReference().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                // The text is read when the URL arrives, and the input is not
                                // cleared here.
                                submitMessage(messageInput.getText().toString(), uri.toString(), ticketId);
                            }
                        });

                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        // Handle unsuccessful uploads
                        ticketCreating = "no";
                    }
                });
            } catch (IOException exception) {
                // When an error occurs
                exception.printStackTrace();
                // A decode failure releases the creating state and hides the spinner, and no
                // upload is started.
                ticketCreating = "no";
                progressSpinner.setVisibility(View.GONE);
            }
        } else {
            Toast.makeText(this, "No file selected", Toast.LENGTH_LONG).show();
        }
    }

    public void openFilePicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 1 is what onActivityResult matches to recognise the picker's result.
        startActivityForResult(intent, 1); // Start the activity with a request code of 1
    }

    // Method to process the result of the file picker activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results without a URI are ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            selectedFileUri = data.getData();
            // Marked as creating before the upload starts, so back navigation is blocked while it
            // runs.
            ticketCreating = "yes";
            progressSpinner.setVisibility(View.VISIBLE);
            uploadAttachment();
        }
    }

    /**
     * Without a connection it shows a toast and the stored autoReplyMessage. With a connection it
     * shows the online icon only when autoReplyMessage is "online", and otherwise hands the lookup
     * to FetchAdminStatusTask.
     */
    private void updateStatusUi() {
        if (!isNetworkAvailable(this) || autoReplyMessage.equals("online")) {
            if (!isNetworkAvailable(this)) {
                Toast.makeText(this, "Check your connectivity. And make sure message is not empty", Toast.LENGTH_LONG).show();
            } else if (autoReplyMessage.equals("online") || autoReplyMessage.equals("Online")) {
                adminStatusIcon.setImageResource(R.drawable.chat_online);
                adminStatusIcon.setVisibility(View.VISIBLE);
            } else if (autoReplyMessage.equals("away") || autoReplyMessage.equals("Away")) {
                adminStatusIcon.setImageResource(R.drawable.orange_dot_icon);
                adminStatusIcon.setVisibility(View.VISIBLE);
            } else {
                adminStatusIcon.setImageResource(R.drawable.chat_offline);
                adminStatusIcon.setVisibility(View.VISIBLE);
            }
            statusText.setText(autoReplyMessage);
        } else {
            new FetchAdminStatusTask().execute();
        }
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        // False when there is no active network or it is not connected.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    private void showMessageInput() {
        messageEnterLayout.setVisibility(View.VISIBLE);
        customerNoteText.setVisibility(View.VISIBLE);
        closeMessageText.setVisibility(View.GONE);
    }

    private void loadUserTickets() {
        SharedPreferences sharedPreferences = getSharedPreferences("SaveUserDetails", MODE_PRIVATE);
        String userNumberN = sharedPreferences.getString("mNumber", "DEFAULT");
        // Without a saved phone number no lookup runs, and the send button stays disabled.
        if (!userNumberN.equals("DEFAULT")) {
            FirebaseDatabase.getInstance("https://support-db.example").getReference().child("user-tickets").child(userNumberN).orderByChild("subject").startAt("New user chat").endAt("New user chat\uf8ff").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            UserTicketsModel ticket = child.getValue(UserTicketsModel.class);
                            // If tickets exist but none has exactly this subject, no field changes
                            // and send stays disabled.
                            if (ticket.getSubject().equals("New user chat")) {
                                // With several exact matches each one attaches a listener, and the
                                // last one's id, subject and status remain in the fields.
                                ticketId = ticket.getTicketId();
                                subject = ticket.getSubject();
                                ticketStatus = ticket.getStatus();

                                listenForMessages();
                                resetUserCount();
                                sendButton.setEnabled(true);
                            }
                        }
                    } else {
                        // No ticket yet: the marker makes the first send create one, and the
                        // subject is set to the one the lookup searches for.
                        ticketId = "lanvolia_new_chat";
                        subject = "New user chat";
                        ticketStatus = "open";

                        listenForMessages();
                        sendButton.setEnabled(true);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Toast.makeText(getApplicationContext(), "Failed Login", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Attaches a value listener, ordered by timestamp, on messages/<current ticketId>; the
     * listener and the reference are kept in fields so the lifecycle methods can detach and
     * reattach them.
     */
    private void listenForMessages() {
        messagesQuery = firebaseDb.getReference().child("messages").child(ticketId);
        messagesQuery.orderByChild("timestamp").addValueEventListener(messageListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An empty node delivers nothing, so the list keeps its previous contents.
                if (dataSnapshot.exists()) {
                    handleMessageSnapshot(dataSnapshot);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(getApplicationContext(), "Failed Login", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Every callback carries the whole node, so the list is cleared and rebuilt rather than
     * appended to.
     */
    private void handleMessageSnapshot(DataSnapshot dataSnapshot) {
        chatMessages.clear();
        for (DataSnapshot child : dataSnapshot.getChildren()) {
            ChatOnlyModel message = child.getValue(ChatOnlyModel.class);
            // Overwritten for each message, so ticketKey ends as the key stored in the last
            // message in timestamp order.
            ticketKey = message.getTicketKey();
            chatMessages.add(message);
        }

        // The scroll is posted so it runs after the adapter has laid out the new items; the
        // snapshot exists, so there is at least one item and the position is not negative.
        chatAdapter.notifyDataSetChanged();
        // Scroll to the bottom for new messages
        chatList.post(new Runnable() {
            @Override
            public void run() {
                chatList.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
            }
        });
    }

    /**
     * Reads the API domain from preferences, falling back to a built-in host, and passes it with
     * this activity and the status views to PresenceChecker off the main thread.
     */
    public class FetchAdminStatusTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            PresenceChecker presenceChecker = new PresenceChecker();
            SharedPreferences sharedPrefs = getSharedPreferences("SaveUserDetails", MODE_PRIVATE);
            String domainName = sharedPrefs.getString("apiDomainName", "service-host.example");
            presenceChecker.checkStatus(domainName, FirebaseTicketChatRealDB.this, statusText, adminStatusIcon);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen repeats the ticket lookup and attaches a
        // new message listener.
        loadUserTickets();
    }

    @Override
    public void onPause() {
        // Remove the message listener
        if (messageListener != null) {
            removeKeyboardListener();
            // Detached on pause so no updates arrive while the screen is not in front; the paused
            // flag lets onResume reattach the same listener.
            messagesQuery.removeEventListener(messageListener);
            messageListenerPaused = true;
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the flag stops onResume from reattaching the old listener, because onStart's
        // lookup attaches a fresh one.
        messageListenerPaused = false;
        if (messageListener != null) {
            messagesQuery.removeEventListener(messageListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (messageListener != null) {
            messagesQuery.removeEventListener(messageListener);
        }
    }

    /**
     * Reads user-tickets/<userNumber> once and, if it exists, sets userCount under the current
     * ticket to 0; ticketId is read when the callback fires, not when the method is called.
     */
    public void resetUserCount() {
        // Only real ticket ids are handled. "0", empty and the "lanvolia_new_chat" marker have no
        // user-tickets entry to reset.
        if(!ticketId.equals("0") && !ticketId.equals("") && !ticketId.equals("lanvolia_new_chat")) {
            try {
                firebaseDb.getReference().child("user-tickets").child(userNumber).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            firebaseDb.getReference().child("user-tickets").child(userNumber).child(ticketId).child("userCount")
                                    .setValue(0);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Holds its own copies of the text, attachment URL, status and id, which shadow the activity
     * fields of the same names; subject and userNumber are still read from the activity.
     */
    public class SendTicketMessageTask extends AsyncTask<Void, Void, Void> {
        String messageText, attachmentUrl, ticketStatus, ticketId;

        public SendTicketMessageTask(String messageText, String attachmentUrl, String ticketStatus, String ticketId) {
            this.messageText = messageText;
            this.attachmentUrl = attachmentUrl;
            this.ticketStatus = ticketStatus;
            this.ticketId = ticketId;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            String numberN = userNumber;
            ApiClient apiClient = new ApiClient();
            try {
                apiClient.sendRequest("https://" + getSharedPreferences("SaveUserDetails", MODE_PRIVATE).getString("apiDomainName", "service-host.example") + "/support/support.cfc?", new HashMap<String, String>() {{
                    put("method", "user");
                    put("returnformat", "json");
                    put("username", numberN);
                    put("uuid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                    put("sub", subject);
                    put("text", messageText);
                    put("status", ticketStatus);
                    put("tid", ticketId);
                    put("att", attachmentUrl);
                }});
            } catch (IOException e) {
                // A request failure is only logged, and nothing is shown to the user.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }



    @Override
    public void onResume() {
        super.onResume();
        // Reattaches only when onPause ran without onStop; after onStop the listener comes back
        // through onStart instead.
        if (messageListenerPaused && messageListener != null) {
            messagesQuery.orderByChild("timestamp").addValueEventListener(messageListener);
            messageListenerPaused = false;
        }
        try {
            // Added on every resume; onPause removes it only when a message listener exists.
            addKeyboardListener();

            // Keep the keyboard hidden and resize the window for it
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        } catch (Exception e) {
        }

    }


    /**
     * Sets the default locale and the base resources' configuration to the given language; any
     * failure is ignored.
     */
    public void setLocale(String lang) {
        try {
            Locale myLocale = new Locale(lang);
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        } catch (Exception e) {
        }
    }
}
