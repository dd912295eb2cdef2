/* Stand-in for org.linphone.core.RegistrationState (see Factory). */
package org.linphone.core;

public enum RegistrationState {
    None, Progress, Ok, Cleared, Failed
}
