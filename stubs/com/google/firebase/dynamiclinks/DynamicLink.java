/* Stand-in for com.google.firebase.dynamiclinks.DynamicLink (see FirebaseDynamicLinks). */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DynamicLink {
    public static class Builder {
        private Uri longLink;

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        /** A short link on the long link's host that stands for it, as the link service would give. */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            if (longLink == null || longLink.getHost() == null) {
                return Tasks.forException(new IllegalArgumentException("No long link to shorten"));
            }
            return Tasks.forResult(new ShortDynamicLink(FirebaseDynamicLinks.shorten(longLink)));
        }
    }
}
