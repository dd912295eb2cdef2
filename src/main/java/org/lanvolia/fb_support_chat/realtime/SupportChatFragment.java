/*
 * Shows one support-chat ticket conversation stored in Firebase Realtime Database and lets the
 * user send text or image attachments, creating the ticket on first send when the ticket id is the
 * new-chat marker. onCreateView reads the ticket id, presence status, subject and ticket status
 * from the arguments. onStart subscribes to the ticket's messages, and the first loaded batch
 * starts a listener on the ticket record that closes the input area and shows or asks for a
 * rating. Sending goes through submitMessage: a new chat writes a ticket, reads it back to learn
 * its ticketId, then posts the message, while an existing ticket posts directly; each post is also
 * sent to an HTTP support endpoint in the background. The ticketCreating flag blocks leaving the
 * screen while a ticket write or upload is pending.
 */
package org.lanvolia.fb_support_chat.realtime;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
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
import com.google.firebase.storage.StorageTask;
import com.google.firebase.storage.UploadTask;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import session.UserSession;

import api.ApiClient;
import app.messaging.PresenceChecker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.fb_support_chat.models_fb.ChatOnlyModel;
import org.lanvolia.fb_support_chat.models_fb.NewTicketModel;

/**
 * Extends the framework android.app.Fragment, yet dialogs are shown through the host activity's
 * support FragmentManager.
 */
public class SupportChatFragment extends Fragment  implements View.OnClickListener {

    /**
     * Replaced by the "onlineStatusTic" argument; exactly "online" skips the background presence
     * request in updateStatusIndicator.
     */
    String onlineStatus = "Will be in touch soon..";
    String subject="subject";
    private StorageReference attachmentRef;
    private StorageTask uploadTask;
    /**
     * Push key of the ticket record under "tickets", separate from ticketId, which names the child
     * under "messages"; set by createTicket and overwritten by each loaded message's stored key.
     */
    String ticketKey="0";
    String ticketId="";
    /**
     * "yes" while a ticket write or image upload is pending, and back navigation is refused while
     * it holds; reset to "no" when the message write completes, the upload fails or the image
     * cannot be read.
     */
    String ticketCreating="no";

    SpinKitView progressBar;

    /**
     * Latch so listenForTicketStatus runs only once, after the first message snapshot has supplied
     * ticketKey.
     */
    private boolean chatLoaded = false;

    /**
     * Kept so detachKeyboardListener removes the same instance that registerKeyboardListener
     * added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Also restores the bottom bar, so a tab bar hidden while the keyboard was up is not left
     * hidden after pause.
     */
    private void detachKeyboardListener() {
        getActivity().getWindow().getDecorView().getViewTreeObserver()
                .removeOnGlobalLayoutListener(layoutListener);
        restoreBottomBar();
    }
    /**
     * Called while the soft keyboard is visible, giving the chat the full window height.
     */
    private void hideMainBars() {
        LinphoneActivity.instance().hideTabBar(Boolean.TRUE);
        LinphoneActivity.instance().hideTopBar();
    }

    /**
     * Content Uri returned by the image picker, read once by uploadSelectedFile.
     */
    Uri selectedFileUri;

    LinearLayout ratingLayout;
    RatingBar ratingBar;
    TextView ratingText;

    RecyclerView chatList;

    TextView statusText;
    ImageView adminStatusIcon;

    ArrayList<ChatOnlyModel> chatMessages;
    EditText messageInput;
    ImageView sendButton;
    AdapterChatOnly adapter;

    LinearLayout messageEnterLayout;
    TextView closedMessageText;

    FirebaseDatabase database;

    /**
     * Each query is kept next to its listener so every lifecycle callback can remove exactly the
     * listener that was added.
     */
    DatabaseReference messagesQuery;
    public ValueEventListener messagesListener;

    DatabaseReference ticketQuery;
    public ValueEventListener ticketListener;
    /**
     * "closed" or "close", in any letter case, hides the input area in updateChatState; starts
     * from the "tickStatus" argument and is set by the ticket listener.
     */
    String tickStatus="";
    DatabaseReference ticketFetchQuery;
    public ValueEventListener ticketFetchListener;

    TextView backButton;
    LinearLayout deleteAllButton;
    ImageView attachmentButton;

    /**
     * One handler for the back, attachment, send and delete buttons, dispatched on view id.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_to_dialer){
            // Leaving mid-creation is refused, so the ticket and first message writes can finish
            // while the fragment is still attached.
            if (!ticketCreating.equals("yes")) {
                clearNotificationState();
                // The displayed status text is handed back to the activity, which receives it on
                // return.
                LinphoneActivity.instance().backFromSupportChat(statusText.getText().toString());
            }else {
                Toast.makeText(getActivity(), "Please wait ticket is creating", Toast.LENGTH_SHORT).show();
            }
        }

        if (v.getId() == R.id.attachment){
            // Only one upload at a time: an in-flight StorageTask blocks opening a second picker.
            if (uploadTask != null && uploadTask.isInProgress() ){
                if (getActivity() != null)
                Toast.makeText(getActivity(), "Upload in progress", Toast.LENGTH_SHORT).show();
            }else {
                openFilePicker();
            }
        }else if (v.getId() == R.id.send_message){
            // Length is checked without trimming, so a message of spaces is accepted; an empty
            // field or no connectivity only shows a toast.
            if (isNetworkAvailable(getActivity()) && messageInput.getText().toString().length()>0 ) {

                String m = messageInput.getText().toString();
                // The text is captured in m before the field is cleared, so the write below uses
                // it.
                messageInput.setText("");
                adapter.notifyDataSetChanged();

                // A plain text message carries an empty attachment URL; ticketId alone decides
                // between creating a ticket and appending to one.
                submitMessage(m,"",ticketId);
            }else {
                Toast.makeText(getActivity(), "Check your connectivity. And make sure message is not empty", Toast.LENGTH_SHORT).show();
            }
        }else if (v.getId() == R.id.delete_all_chat){
            Toast.makeText(getActivity(), "Delete Chat ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 0 until the rating dialog has been opened, then 1, so the dialog opens at most once per
     * fragment instance although the ticket listener fires on every change.
     */
    private int ratingDialogShown = 0;

    /**
     * Watches the ticket record and acts only when its status equals "closed" ignoring case.
     * Without a rating it closes the input and opens the rating dialog once; with a rating it
     * closes the input and either shows it read-only or, for 0 or values above 5, opens the dialog
     * once. For example a stored rating of "4" shows "Chat Rating 4/5" with four stars and the bar
     * disabled.
     */
    private void listenForTicketStatus(String ticketKey) {
        // Stored in the field so onResume can re-add ticketListener to the same record.
        ticketQuery = FirebaseDatabase.getInstance("https://support-chat-db.example").getReference().child("tickets").child(ticketKey);
        ticketListener = new ValueEventListener() {
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // no-op
            }

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists() &&
                        dataSnapshot.child("status").exists() &&
                        dataSnapshot.child("status").getValue().toString().toLowerCase(Locale.ROOT).equals("closed")) {
                    if (!dataSnapshot.child("rating").exists()) {
                        tickStatus = "closed";
                        updateChatState();
                        if (ratingDialogShown == 0) {
                            ratingDialogShown = 1;
                            FragmentManager fm = LinphoneActivity.instance().getSupportFragmentManager();
                            // The dialog receives the reference to this ticket's node.
                            RatingDialogFragment ratingDialogFragment = new RatingDialogFragment(database.getReference().child("tickets").child(ticketKey));
                            ratingDialogFragment.show(fm, "TAG");
                        }
                    } else if (dataSnapshot.child("rating").exists()) {
                        tickStatus = "closed";
                        updateChatState();
                        String stringChatRating = dataSnapshot.child("rating").getValue().toString();
                        // The stored value may be a string or a number, so it goes through
                        // toString before parsing.
                        int chatRating = Integer.parseInt(stringChatRating);
                        if (chatRating <= 5 && chatRating != 0) {
                            ratingLayout.setVisibility(View.VISIBLE);
                            ratingText.setText("Chat Rating " + chatRating + "/5");
                            ratingBar.setRating(chatRating);
                            ratingBar.setEnabled(false);
                        } else if (ratingDialogShown == 0) {
                            ratingDialogShown = 1;
                            FragmentManager fm = LinphoneActivity.instance().getSupportFragmentManager();

                            RatingDialogFragment ratingDialogFragment = new RatingDialogFragment(database.getReference().child("tickets").child(ticketKey));
                            ratingDialogFragment.show(fm, "TAG");
                        }
                    }
                }
            }
        };
        // Stays attached until a pause, stop or destroy callback removes it.
        ticketQuery.addValueEventListener(ticketListener);
    }


    public void resetUserCount(){
        // "0", the empty string and "lanvolia_new_chat" mean no real ticket exists yet, so there is
        // no per-user counter to reset.
        if (!ticketId.equals("0") && !ticketId.equals("") && !ticketId.equals("lanvolia_new_chat")){
            try {
                // Reads the user's "user-tickets" node once and writes 0 to this ticket's
                // userCount only if that node exists, so no node is created for a user without
                // one; any exception is swallowed.
                database.getReference().child("user-tickets").child(UserSession.getInstance().getAccountUsername(0)).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            database.getReference().child("user-tickets").child(UserSession.getInstance().getAccountUsername(0)).child(ticketId).child("userCount").setValue(0);
                        }
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {}
                });
            }catch (Exception ignored){}
        }
    }

    /**
     * Request code 1 is the only one onActivityResult accepts; the picker is limited to images by
     * MIME type.
     */
    public void openFilePicker(){
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(i,1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result leaves all state untouched.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null){
            selectedFileUri = data.getData();
            // Set before the upload starts so back navigation is blocked for its whole duration.
            ticketCreating="yes";
            progressBar.setVisibility(View.VISIBLE);
            uploadSelectedFile();
        }
    }

    /**
     * Decodes the whole image, recompresses it as JPEG and uploads the bytes under the user's
     * attachment folder; after success it fetches the download URL and submits a message carrying
     * that URL. A null Uri only shows a toast.
     */
    private void uploadSelectedFile() {
        if (selectedFileUri != null){
            // Object name is the current time in milliseconds followed by ".JPEG".
            StorageReference attachmentRef2 = attachmentRef.child(System.currentTimeMillis()+".JPEG");
            try {
                if (getActivity() != null) {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedFileUri);
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // Quality 25 out of 100 trades picture detail for a smaller upload.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 25, os);
                    uploadTask = attachmentRef2.putBytes(os.toByteArray())
                            .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), "Upload Successful", Toast.LENGTH_LONG).show();
                                    }
                                    // The spinner is hidden once the bytes are stored, before the
                                    // URL fetch and message write; ticketCreating stays "yes"
                                    // until the message write completes.
                                    progressBar.setVisibility(View.GONE);
                                    Task<Uri> urlTask = taskSnapshot.getMetadata().getReference().getDownloadUrl();
                                    urlTask.addOnSuccessListener(new OnSuccessListener<Uri>() {
                                        @Override
                                        public void onSuccess(Uri uri) {
                                            // The caption is whatever the input field holds when
                                            // the URL arrives, which may be empty.
                                            submitMessage(messageInput.getText().toString(), uri.toString(), ticketId);
                                        }
                                    });
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    ticketCreating="no";
                                }
                            });
                }
            } catch (IOException e) {
                e.printStackTrace();
                ticketCreating="no";
                progressBar.setVisibility(View.GONE);
            }

        }else {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "No file selected", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reads the four arguments, binds views and click handlers, starts with the input hidden
     * behind "Please wait..", creates the database and storage references and the list, then
     * applies the ticket status and presence state.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.cus_firestore_chatlist, container, false);

        // Precondition: the arguments must be present and carry these keys, since tickStatus and
        // onlineStatus are dereferenced further down.
        ticketId=getArguments().getString("chatFireTicketID");
        onlineStatus=getArguments().getString("onlineStatusTic");
        subject=getArguments().getString("chatSubjectFb");
        tickStatus=getArguments().getString("tickStatus");

        progressBar = view.findViewById(R.id.progressBar);

        messageInput = view.findViewById(R.id.customerMessage);
        backButton = view.findViewById(R.id.back_to_dialer);
        backButton.setOnClickListener(this);

        sendButton = view.findViewById(R.id.send_message);
        sendButton.setOnClickListener(this);


        deleteAllButton = view.findViewById(R.id.delete_all_chat);
        deleteAllButton.setOnClickListener(this);


        ratingLayout = view.findViewById(R.id.ratingLayout);
        ratingBar=view.findViewById(R.id.ratingBar2);
        ratingText = view.findViewById(R.id.ratingTxt);

        attachmentButton = view.findViewById(R.id.attachment);
        attachmentButton.setOnClickListener(this);
        statusText = view.findViewById(R.id.statusTxt);
        adminStatusIcon = view.findViewById(R.id.adminStatusIcon);



        messageEnterLayout = view.findViewById(R.id.message_enter_layout);
        // Kept hidden until updateChatState decides from tickStatus whether the chat accepts
        // input.
        messageEnterLayout.setVisibility(View.GONE);
        closedMessageText = view.findViewById(R.id.msg_close_msg);
        closedMessageText.setText("Please wait..");
        closedMessageText.setVisibility(View.VISIBLE);

        chatList = view.findViewById(R.id.ticketCharListNew);

        database = FirebaseDatabase.getInstance("https://support-chat-db.example");
        // Attachments are grouped in one storage folder per account username.
        attachmentRef = FirebaseStorage.getInstance().getReference("Support Attachments - By Customers/"+
                UserSession.getInstance().getAccountUsername(0));

        chatMessages = new ArrayList<>();
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        // Stacking from the end keeps a short conversation at the bottom of the list, as chats
        // usually sit.
        llm.setStackFromEnd(true);
        chatList.setLayoutManager(llm);

        adapter = new AdapterChatOnly(getActivity(), chatMessages);
        chatList.setAdapter(adapter);

        // Must follow view binding, because both methods write to the views found above.
        updateChatState();
        updateStatusIndicator();

        // Focus on the view and set a key listener for the back button
        view.setFocusableInTouchMode(true);
        // The root view needs focus for its key listener to receive the back key.
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    // Handle the back button press here
                    if (!ticketCreating.equals("yes")) {
                        clearNotificationState();
                        LinphoneActivity.instance().backFromSupportChat(statusText.getText().toString());
                    } else {
                        Toast.makeText(getActivity(), "Please wait ticket is creating", Toast.LENGTH_SHORT).show();
                    }
                    return true; // Consume the event to prevent it from propagating
                }
                return false;
            }
        });

        messageInput.setFocusableInTouchMode(true);
        messageInput.requestFocus();
        // The input also takes focus, so it needs its own back-key listener with the same rules;
        // without it the key would bypass the ticketCreating check while typing.
        messageInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    // Handle the back button press here
                    if (!ticketCreating.equals("yes")) {
                        clearNotificationState();
                        LinphoneActivity.instance().backFromSupportChat(statusText.getText().toString());
                    } else {
                        Toast.makeText(getActivity(), "Please wait ticket is creating", Toast.LENGTH_SHORT).show();
                    }
                    return true; // Consume the event to prevent it from propagating
                }
                return false;
            }
        });
        return view;
    }


    /**
     * Re-registers the keyboard listener and switches the window to adjust-resize, which shrinks
     * the visible frame the listener measures. The ticket listener is re-added because onPause
     * removed it.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().updateNavigationState();
            registerKeyboardListener();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (ticketListener != null){
            ticketQuery.addValueEventListener(ticketListener);
        }
    }
    /**
     * Measures keyboard height as the root view height minus the visible frame height. With a root
     * of 2000 px and a visible frame of 1200 px the difference is 800, above the 300 px threshold,
     * so the bars are hidden; a 1900 px frame gives 100 and restores the bottom bar.
     */
    private void registerKeyboardListener() {
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Check if the keyboard is visible
                Rect r = new Rect();
                getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

                int screenHeight = getActivity().getWindow().getDecorView().getRootView().getHeight();
                int keypadHeight = screenHeight - (r.bottom - r.top);
                boolean keyboardVisible = keypadHeight > screenHeight * 0.15; // heuristic threshold

                if (keyboardVisible) {
                    hideMainBars();
                } else {
                    restoreBottomBar();
                }
            }
        };

        getActivity().getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Run before leaving: cancels all of this app's notifications, stores "no" for
     * "displayNewChat" in the "fireBaseNotification" preferences and clears this ticket's unread
     * counter.
     */
    private void clearNotificationState(){
        NotificationManager n =(NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        n.cancelAll();

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("displayNewChat", "no");
        editor.apply();
        resetUserCount();
    }
    /**
     * Subscribes to messages under the current ticketId; for a new chat this is the marker id
     * until resolveTicket re-subscribes with the real one.
     */
    @Override
    public void onStart() {
        super.onStart();

        listenForMessages();
        resetUserCount();
    }

    /**
     * The new-chat marker creates a ticket carrying device details and this text as its first
     * message; any other id appends to the existing ticket using the ticketKey taken from the
     * loaded messages.
     */
    private void submitMessage(String message, String attachmentUrl, String ticketId) {
        if (getActivity() != null) {
            if (ticketId.equals("lanvolia_new_chat")) {
                ticketCreating="yes";
                progressBar.setVisibility(View.VISIBLE);
                // Carrier, OS release, manufacturer, model and app version are recorded on the new
                // ticket.
                TelephonyManager tManager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                String carrierName = tManager.getNetworkOperatorName();


                String androidVersion = Build.VERSION.RELEASE;
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;

                PackageInfo packageInfo = null;
                try {
                    packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                }

                // The text is stored as the ticket's last message and later reused by
                // sendMessageToTicket as the first chat message.
                NewTicketModel newTicketModel = new NewTicketModel(subject, 0,
                        carrierName,
                        packageInfo.versionName,
                        packageInfo.versionName,
                        manufacturer + " " + model, new Date().getTime(),
                        androidVersion, "open", (new Date().getTime()), 1,
                        UserSession.getInstance().getAccountUsername(0),
                        message, 0);
                // Send stays disabled until the first message write completes, so a second tap
                // cannot create a second ticket.
                sendButton.setEnabled(false);
                createTicket(newTicketModel, attachmentUrl);
            } else {
                // For an existing ticket the model only carries the username, text and timestamp
                // that sendMessageToTicket reads; device fields stay empty.
                NewTicketModel newTicketModel = new NewTicketModel(subject,
                        0, "", "", "",
                        "", new Date().getTime(), "", "open", (new Date().getTime()), 1,
                        UserSession.getInstance().getAccountUsername(0), message, 0);
                sendMessageToTicket(newTicketModel, ticketKey, attachmentUrl, ticketId); // Pass ticketId to the method
            }
        }
    }

    /**
     * With connectivity and a status other than exactly "online", presence is fetched in the
     * background and written into the status views. Without connectivity a toast is shown; in the
     * non-background path the status text comes from the argument.
     */
    private void updateStatusIndicator() {
        if (isNetworkAvailable(getActivity()) && !onlineStatus.equals("online")) {
            new OnlineStatusTask().execute();

        } else {

            if (!isNetworkAvailable(getActivity())){
                Toast.makeText(getActivity(), "Check your connectivity. And make sure message is not empty", Toast.LENGTH_LONG).show();
            }else if(onlineStatus.equals("online") || onlineStatus.equals("Online")){
                adminStatusIcon.setImageResource(R.drawable.chat_online);
                adminStatusIcon.setVisibility(View.VISIBLE);
            }else if (onlineStatus.equals("away") || onlineStatus.equals("Away")){
                adminStatusIcon.setImageResource(R.drawable.orange_dot_icon);
                adminStatusIcon.setVisibility(View.VISIBLE);
            }else {
                adminStatusIcon.setImageResource(R.drawable.chat_offline);
                adminStatusIcon.setVisibility(View.VISIBLE);
            }
            statusText.setText(onlineStatus);
        }
    }

    /**
     * Any letter case of "closed" or "close" hides the input and shows the closing notice; every
     * other value, including empty, shows the input.
     */
    private void updateChatState() {
        if (!tickStatus.toLowerCase(Locale.ROOT).equals("closed") && !tickStatus.toLowerCase(Locale.ROOT).equals("close")) {
            messageEnterLayout.setVisibility(View.VISIBLE);
            closedMessageText.setVisibility(View.GONE);
        } else {
            messageEnterLayout.setVisibility(View.GONE);
            String message = "This chat session is now closed.\nPlease go back and create a new chat if you wish to contact us.";
            closedMessageText.setText(message);
            closedMessageText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the new ticket record once to learn its ticketId. If the field is still null it reads
     * the record again, repeating until one appears; then it subscribes to that id's messages,
     * hides the spinner and posts the first message. A missing record or a cancelled read shows a
     * toast.
     */
    private void resolveTicket(NewTicketModel ticket, String ticketKeyPass, String attachmentUrl) {
        ticketFetchQuery = FirebaseDatabase.getInstance("https://support-chat-db.example")
                .getReference().child("tickets").child(ticketKeyPass);
        ticketFetchListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    NewTicketModel newTicketModel = dataSnapshot.getValue(NewTicketModel.class);
                    ticketId = newTicketModel.getTicketId();
                    if (ticketId != null){
                        // Re-points messagesQuery at the real ticket's messages, replacing the
                        // subscription made for the marker id.
                        listenForMessages();
                        progressBar.setVisibility(View.GONE);
                        sendMessageToTicket(ticket, ticketKeyPass, attachmentUrl, ticketId); // Pass ticketId to the method
                    }else {
                        resolveTicket(ticket,ticketKeyPass,attachmentUrl);
                    }
                } else {
                    Toast.makeText(getActivity(), "Try Again!!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(getActivity(), "Failed To Fetch", Toast.LENGTH_SHORT).show();
            }
        };
        ticketFetchQuery.addListenerForSingleValueEvent(ticketFetchListener);
    }


    /**
     * Replaces the messagesQuery field with a persistent listener on this ticket's messages
     * ordered by timestamp; the lifecycle removals rely on that field.
     */
    private void listenForMessages(){
        messagesQuery = database.getReference().child("messages")
                .child(ticketId);

        messagesListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // An empty or missing messages node leaves the current list as it is.
                if (dataSnapshot.exists()) {
                    loadMessages(dataSnapshot);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(getActivity(), "Failed Login", Toast.LENGTH_SHORT).show();
            }
        };
        messagesQuery.orderByChild("timestamp").addValueEventListener(messagesListener);
    }

    /**
     * Rebuilds the whole list from each snapshot instead of merging, so ticketKey ends up as the
     * key stored on the last message.
     */
    private void loadMessages(DataSnapshot dataSnapshot) {
        chatMessages.clear();
        for (DataSnapshot tickSnapshot : dataSnapshot.getChildren()) {
            ChatOnlyModel newTicketModel = tickSnapshot.getValue(ChatOnlyModel.class);
            ticketKey=newTicketModel.getTicketKey();

            chatMessages.add(newTicketModel);
        }
        adapter.notifyDataSetChanged();

        // Posted so the scroll runs after the adapter change has been laid out; the first run also
        // starts the ticket status listener with the ticketKey just read.
        chatList.post(new Runnable() {
            public void run() {
                chatList.smoothScrollToPosition(adapter.getItemCount() - 1);
                if (!chatLoaded) {
                    chatLoaded = true;
                    listenForTicketStatus(ticketKey);
                }
            }
        });
    }

    /**
     * The push key is generated on the device before the write, so ticketKey is usable at once; a
     * failed write restores the button, spinner and flag.
     */
    private void createTicket(NewTicketModel newTicketModel, String attachmentUrl) {
        ticketKey = database.getReference().child("tickets").push().getKey();
        database.getReference().child("tickets").child(ticketKey).setValue(newTicketModel)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Only a successful write is followed by the read-back.
                        if (task.isSuccessful()){
                            resolveTicket(newTicketModel, ticketKey,attachmentUrl);
                        } else {
                            ticketCreating="no";
                            progressBar.setVisibility(View.GONE);
                            sendButton.setEnabled(true);
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "Try Again!!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }


    /**
     * Builds a chat message marked "user" and writes it under a new push key. Completion,
     * successful or not, clears ticketCreating and re-enables send. The HTTP notification starts
     * right away without waiting for the database write.
     */
    private void sendMessageToTicket(NewTicketModel ticket, String ticketKey, String attachmentUrl, String ticketId) {
        ChatOnlyModel ticketModel = new ChatOnlyModel(1,attachmentUrl,ticket.getUsername(),ticket.getLastMessage(),
                ticket.getTimeStamp(),"user",ticketKey,ticket.getUsername());
        database.getReference().child("messages").child(ticketId)
                .push().setValue(ticketModel).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isComplete()){
                    ticketCreating="no";
                    sendButton.setEnabled(true);
                }
            }
        });
        new SendMessageTask(ticket.getLastMessage(), attachmentUrl, "open", ticketId).execute();
    }

    /**
     * The same three removals run in onPause, onStop, onDestroyView, onDestroy and onDetach;
     * messagesQuery is expected to be set by onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (ticketListener != null){
            ticketQuery.removeEventListener(ticketListener);
        }

        if (ticketFetchListener != null){
            ticketFetchQuery.removeEventListener(ticketFetchListener);
        }

        messagesQuery.removeEventListener(messagesListener);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (ticketListener != null){
            ticketQuery.removeEventListener(ticketListener);
        }

        if (ticketFetchListener != null){
            ticketFetchQuery.removeEventListener(ticketFetchListener);
        }

        messagesQuery.removeEventListener(messagesListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ticketListener != null){
            ticketQuery.removeEventListener(ticketListener);
        }

        if (ticketFetchListener != null){
            ticketFetchQuery.removeEventListener(ticketFetchListener);
        }

        messagesQuery.removeEventListener(messagesListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (ticketListener != null){
            ticketQuery.removeEventListener(ticketListener);
        }

        if (ticketFetchListener != null){
            ticketFetchQuery.removeEventListener(ticketFetchListener);
        }

        messagesQuery.removeEventListener(messagesListener);
    }
    /**
     * Runs the presence check off the main thread, giving it the status text and icon to update;
     * skipped once the fragment is detached.
     */
    public class OnlineStatusTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onPostExecute(Void result) {
        }
        @Override
        protected Void doInBackground(Void... voids) {
            PresenceChecker myApi = new PresenceChecker();
            if (getActivity() != null) {
                myApi.checkStatus(LinphoneActivity.instance().getSupportApiUrl(), getActivity(), statusText,adminStatusIcon);
            }
            return null;
        }
    }
    /**
     * Posts the message to the support API's "user" method as form fields; values are captured at
     * construction and an IOException is only printed.
     */
    public class SendMessageTask extends AsyncTask<Void, Void, Void> {
        String messageText;
        String attachmentUrl;
        String ticketStatus;
        String ticketId;

        public SendMessageTask(String messageText, String attachmentUrl, String ticketStatus, String ticketId) {
            this.messageText = messageText;
            this.attachmentUrl = attachmentUrl;
            this.ticketStatus = ticketStatus;
            this.ticketId = ticketId;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void result) {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (getActivity() != null) {
                String username = UserSession.getInstance().getAccountUsername(0);

                ApiClient client = new ApiClient();

                try {
                    if (getActivity() != null) {
                        client.sendRequest("https://" + LinphoneActivity.instance().getSupportApiUrl() + "/support/support.cfc?", new HashMap<String, String>() {{

                            put("method", "user");
                            put("returnformat", "json");
                            put("username", username);
                            // Identifies the device to the support API with the platform
                            // ANDROID_ID.
                            put("uuid", Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
                            put("sub", subject);
                            put("text", messageText);
                            put("status", ticketStatus);
                            put("tid", ticketId);
                            put("att", attachmentUrl);
                        }});
                    }


                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
    /**
     * True only when an active network exists and reports connected; the context must not be null.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }
    /**
     * Whether the tab bar stays hidden on this screen comes from a boolean resource.
     */
    private void restoreBottomBar() {
        LinphoneActivity.instance().hideTabBar(getResources().getBoolean(R.bool.hide_bottom_bar_on_second_level_views));
    }

    /**
     * Removes the keyboard listener first, restoring the bottom bar, then detaches the database
     * listeners before the superclass pause.
     */
    @Override
    public void onPause() {
        detachKeyboardListener();
        if (ticketListener != null){
            ticketQuery.removeEventListener(ticketListener);
        }

        if (ticketFetchListener != null){
            ticketFetchQuery.removeEventListener(ticketFetchListener);
        }

        messagesQuery.removeEventListener(messagesListener);
        super.onPause();
    }
}
