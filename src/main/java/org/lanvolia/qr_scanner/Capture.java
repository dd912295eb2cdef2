/*
 * ZXing capture screen that the QR login fragment starts for scanning.
 */
package org.lanvolia.qr_scanner;

import androidx.annotation.Keep;

import com.journeyapps.barcodescanner.CaptureActivity;

@Keep
public class Capture extends CaptureActivity {
}
