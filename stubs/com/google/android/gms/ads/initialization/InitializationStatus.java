// Stand-in for Google Mobile Ads (AdMob): the start state of every adapter, keyed by adapter class name.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
