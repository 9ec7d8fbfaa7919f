// Stand-in for the Singular SDK: the settings that Singular.init reads.
package com.singular.sdk;

import android.content.Intent;

public class SingularConfig {
    final String apiKey;
    final String secret;
    String customUserId;
    boolean oaidCollection;
    boolean loggingEnabled;
    int logLevel;
    Intent linkIntent;
    SingularLinkHandler linkHandler;
    long shortLinkResolveTimeout;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public SingularConfig withOAIDCollection() {
        oaidCollection = true;
        return this;
    }

    public SingularConfig withCustomUserId(String customUserId) {
        this.customUserId = customUserId;
        return this;
    }

    /** The link of this intent, if any, is handed to handler once Singular.init runs. */
    public SingularConfig withSingularLink(Intent intent, SingularLinkHandler handler, long shortLinkResolveTimeout) {
        this.linkIntent = intent;
        this.linkHandler = handler;
        this.shortLinkResolveTimeout = shortLinkResolveTimeout;
        return this;
    }

    public SingularConfig withLoggingEnabled() {
        loggingEnabled = true;
        return this;
    }

    public SingularConfig withLogLevel(int level) {
        logLevel = level;
        return this;
    }

    @Override
    public String toString() {
        return "SingularConfig{apiKey=" + apiKey + ", customUserId=" + customUserId + ", oaid=" + oaidCollection
                + ", logging=" + loggingEnabled + ", logLevel=" + logLevel + "}";
    }
}
