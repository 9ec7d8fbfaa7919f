// Stand-in for the Singular SDK: told the deep link and passthrough of the Singular link the app was opened with.
package com.singular.sdk;

public interface SingularLinkHandler {
    void onResolved(SingularLinkParams params);
}
