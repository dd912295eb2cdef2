/*
 * Offers two audio actions and a back link on one page. A tap on the default entry turns echo
 * cancellation off in the shared UserSession and shows a toast, while the echo entry turns it on
 * and starts echo calibration in the core; the back link and the back key both return to the
 * previous screen.
 */
package org.lanvolia.settings_new;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import session.UserSession;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

public class AudioTuningFragment extends Fragment implements View.OnClickListener {

     public TextView backToContactView, defaultAudioView, echoAudioView;
    UserSession audioSettings;

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Goes back, as the back key does.
        if (id == R.id.backToContact) {
            LinphoneActivity.instance().goBack();

        } else if (id == R.id.defaultAudioSetting) {
            // The reset consists of turning echo cancellation off; the toast is shown right away,
            // without waiting for anything.
            audioSettings.setEchoCancellationEnabled(false);
            Toast.makeText(getActivity(), "Factory audio reset completed", Toast.LENGTH_LONG).show();

        } else if (id == R.id.echoAudioSetting) {
            audioSettings.setEchoCancellationEnabled(true);
            org.lanvolia.CoreHolder.getInstance().startEchoCalibration();
            audioSettings.setEchoCancellationEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio_tuning, container, false);
        // The session singleton is fetched here, so onClick relies on onCreateView having run
        // first.
        audioSettings = UserSession.getInstance();
        backToContactView = (TextView) view.findViewById(R.id.backToContact);
        backToContactView.setOnClickListener(this);

        defaultAudioView = (TextView) view.findViewById(R.id.defaultAudioSetting);
        defaultAudioView.setOnClickListener(this);

        echoAudioView = (TextView) view.findViewById(R.id.echoAudioSetting);
        echoAudioView.setOnClickListener(this);

        // Focus on the root view is needed for the key listener to receive the back key; the
        // navigation state is refreshed before going back.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        LinphoneActivity.instance().updateNavigationState();
                        LinphoneActivity.instance().goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes navigation only when the activity singleton exists.
        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().updateNavigationState();
        }
    }
}
