/* Stand-in for org.linphone.core.Event (see Factory): a SIP subscription event. */
package org.linphone.core;

public class Event {
}
