package smsreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receives Play services' SMS User Consent broadcast: when a code SMS arrived, it hands on the
 * intent that asks the user to share it; when none came in time, it says so.
 */
public class SmsRetrieverReceiver extends BroadcastReceiver {
    public SmsRetrieverListener listener;

    /** What a code screen does with the consent broadcast. */
    public interface SmsRetrieverListener {
        void onConsentIntent(Intent consentIntent);

        void onTimeout();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || listener == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        Status status = extras == null ? null : (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status == null) {
            return;
        }
        if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
            Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
            if (consentIntent != null) {
                listener.onConsentIntent(consentIntent);
            }
        } else if (status.getStatusCode() == CommonStatusCodes.TIMEOUT) {
            listener.onTimeout();
        }
    }
}
