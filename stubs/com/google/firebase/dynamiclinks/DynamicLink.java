// Stand-in for Firebase Dynamic Links, not the real library: only the link itself is kept.
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {
    private DynamicLink() {}

    public static final class Builder {
        private Uri link;

        Builder() {}

        public Builder setLink(Uri link) { this.link = link; return this; }
        /**
         * Ignored here; real links are made under this domain prefix.
         */
        public Builder setDomainUriPrefix(String domainUriPrefix) { return this; }
        public Builder setIosParameters(IosParameters iosParameters) { return this; }
        public Builder setAndroidParameters(AndroidParameters androidParameters) { return this; }
        public Builder setSocialMetaTagParameters(SocialMetaTagParameters socialMetaTagParameters) { return this; }

        /**
         * The suffix option is ignored and the short link is the long link itself, not a short URL
         * from the service.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            Uri shortLink = link;
            return Tasks.forResult(() -> shortLink);
        }
    }

    public static final class AndroidParameters {
        public static final class Builder {
            public Builder(String packageName) {}
            public Builder setMinimumVersion(int minimumVersion) { return this; }
            public AndroidParameters build() { return new AndroidParameters(); }
        }
    }

    public static final class IosParameters {
        public static final class Builder {
            public Builder(String bundleId) {}
            public IosParameters build() { return new IosParameters(); }
        }
    }

    public static final class SocialMetaTagParameters {
        public static final class Builder {
            public Builder() {}
            public Builder setTitle(String title) { return this; }
            public Builder setDescription(String description) { return this; }
            public Builder setImageUrl(Uri imageUrl) { return this; }
            public SocialMetaTagParameters build() { return new SocialMetaTagParameters(); }
        }
    }
}
