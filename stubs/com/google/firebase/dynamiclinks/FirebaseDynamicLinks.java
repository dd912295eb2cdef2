/*
 * Stand-in for Firebase Dynamic Links, which no registry serves, and for its link service. It
 * shortens a long link to a short one on the same host, and reads the deep link back from the
 * link that opened the app: the "link" parameter of the (unshortened) URL, or the URL itself.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    private static final Map<String, Uri> longLinks = new HashMap<>();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    static synchronized Uri shorten(Uri longLink) {
        String path = Integer.toString(longLinks.size() + 1, 36) + Integer.toString(Math.abs(longLink.hashCode()) % 1296, 36);
        Uri shortLink = new Uri.Builder().scheme(longLink.getScheme()).authority(longLink.getAuthority()).path(path).build();
        longLinks.put(shortLink.toString(), longLink);
        return shortLink;
    }

    /** The pending link, or null as the result when the intent came from no link. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        synchronized (FirebaseDynamicLinks.class) {
            if (data != null && longLinks.containsKey(data.toString())) {
                data = longLinks.get(data.toString());
            }
        }
        if (data == null) {
            return Tasks.forResult(null);
        }
        String link = data.isHierarchical() ? data.getQueryParameter("link") : null;
        return Tasks.forResult(new PendingDynamicLinkData(link != null ? Uri.parse(link) : data));
    }
}
