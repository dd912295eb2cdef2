package org.lanvolia.call;

import org.lanvolia.utils.LinphoneGenericActivity;

/**
 * The screen of a call that rings on this phone.
 */
public class CallIncomingActivity extends LinphoneGenericActivity {
}
