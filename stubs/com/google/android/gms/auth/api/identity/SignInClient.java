/* Stand-in for SignInClient (see Identity); the app only keeps it. */
package com.google.android.gms.auth.api.identity;

public interface SignInClient {
}
