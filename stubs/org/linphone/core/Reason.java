/* Stand-in for org.linphone.core.Reason (see Factory). */
package org.linphone.core;

public enum Reason {
    None, Declined, NotFound, NotAcceptable, Busy
}
