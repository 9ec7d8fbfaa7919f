// Stand-in for the Singular SDK: what a resolved Singular link carries.
package com.singular.sdk;

public class SingularLinkParams {
    private final String deeplink;
    private final String passthrough;

    SingularLinkParams(String deeplink, String passthrough) {
        this.deeplink = deeplink;
        this.passthrough = passthrough;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public String getPassthrough() {
        return passthrough;
    }
}
