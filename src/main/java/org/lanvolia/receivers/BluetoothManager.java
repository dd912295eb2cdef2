package org.lanvolia.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import org.lanvolia.LinphoneService;

/**
 * Knows whether a Bluetooth headset is connected, and sends the call's audio to it.
 */
public class BluetoothManager {
    private static final BluetoothManager instance = new BluetoothManager();

    public static BluetoothManager getInstance() {
        return instance;
    }

    public boolean isBluetoothHeadsetAvailable() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            return false;
        }
    }

    public void routeAudioToBluetooth() {
        LinphoneService service = LinphoneService.getInstance();
        if (service != null && isBluetoothHeadsetAvailable()) {
            AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }
    }
}
