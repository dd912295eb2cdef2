/*
 * Declares an empty final class with no members.
 */
package org.lanvolia.settings_new;

public final class SettingsStub {
}
