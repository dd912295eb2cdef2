/* Stand-in for org.linphone.core.ConfiguringState (see Factory). */
package org.linphone.core;

public enum ConfiguringState {
    Successful, Failed, Skipped
}
