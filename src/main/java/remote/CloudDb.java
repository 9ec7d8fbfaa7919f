/*
 * Reads app settings from a Firestore "settings" collection into a static map and writes order
 * records to two other collections. fetchSettings calls loadSettings, whose query result goes to
 * onSettingsFetched and then to resolveSetting, so a listener hears about a setting only after the
 * shared settingsMap has been filled. The enabled flag, set by init from a resource, gates only
 * the two write methods; settings reads run whether or not init was called.
 */
package remote;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.seldalia.nativesdk.R;
import com.seldalia.nativesdk.interfaces.CommonDictCompleteListener;
import com.seldalia.nativesdk.utils.Util;

import java.util.HashMap;
import java.util.Map;

public final class CloudDb {
    /**
     * Maps each document id to that document's data. Entries are added on each successful fetch
     * and never removed, so ids from an earlier fetch remain.
     */
    public static final HashMap settingsMap = new HashMap<>();
    public static boolean enabled = false;

    public static void init(Context context) {
        enabled = Util.isEnable(context, R.string.pp_cloud_db_enable);
    }

    public static void fetchSettings(CommonDictCompleteListener listener) {
        // The map handed to this callback is not used: because a name is passed, resolveSetting
        // answers from settingsMap alone, with a copy of the app_version_android entry or with
        // code 68003.
        loadSettings((code, map) -> resolveSetting("app_version_android", listener, code, map));
    }

    public static void onSettingsFetched(
            CommonDictCompleteListener listener,
            Task<QuerySnapshot> task) {
        if (task.isSuccessful()) {
            for (QueryDocumentSnapshot document : task.getResult()) {
                settingsMap.put(document.getId(), document.getData());
            }
            Util.log("settingsMap: " + settingsMap);
            // Success passes the shared settingsMap itself with code 0; a failed query passes
            // 68002 and null.
            if (listener != null) listener.onComplete(0, settingsMap);
        } else {
            if (listener != null) listener.onComplete(68002, null);
            Util.log("get failed with " + task.getException());
        }
    }

    /**
     * The code argument is not read, so after a failed query the answer still comes from whatever
     * earlier fetches left in settingsMap; an empty map gives 68003.
     */
    public static void resolveSetting(String name, CommonDictCompleteListener listener,
                                       int code, Map map) {
        if (!settingsMap.isEmpty()) {
            if (name == null) {
                // no key requested — pass the given map through
                if (listener != null) listener.onComplete(0, map);
                return;
            }
            if (settingsMap.containsKey(name)) {
                Object object = settingsMap.get(name);
                // The entry is copied with every key turned into a string, e.g. {code=12} gives
                // {code=12}; an entry that is not a Map yields an empty map, still with code 0.
                HashMap ret = new HashMap();
                if (object instanceof Map) {
                    try {
                        Map tm = (Map) object;
                        for (Object k : tm.keySet())
                            ret.put(k.toString(), tm.get(k));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (listener != null) listener.onComplete(0, ret);
                return;
            }
        }
        if (listener != null) listener.onComplete(68003, null);
    }

    public static void writeOrderConsume(String purchaseToken, String tokenJson) {
        if (!enabled) return;
        // Each write starts its own thread. The document id is the md5 of purchaseToken, so the
        // same purchase always targets the same document.
        new Thread(() -> {
            DocumentReference docRef = FirebaseFirestore.getInstance()
                    .collection("OrderConsume").document(Util.md5(purchaseToken));
            HashMap m = new HashMap();
            m.put("tokenJson", tokenJson);
            // set without merge replaces the whole document, so a repeat write for the same token
            // overwrites tokenJson.
            docRef.set(m).addOnSuccessListener(aVoid -> Util.log("db write ok")).addOnFailureListener(e -> {
                Util.log("db write error");
                e.printStackTrace();
            });
        }).start();
    }

    public static void loadSettings(CommonDictCompleteListener cb) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        FirebaseFirestoreSettings.Builder settings = new FirebaseFirestoreSettings.Builder();
        // Disk persistence is switched off before the query, so settings are not kept in
        // Firestore's on-device cache between launches.
        settings.setPersistenceEnabled(false);
        db.setFirestoreSettings(settings.build());

        db.collection("settings").get().addOnCompleteListener(task ->
                onSettingsFetched(cb, task));
    }

    public static void syncOrder(String orderId, String orderInfo) {
        // orderId becomes the document id, so a null orderId is skipped.
        if (!enabled || orderId == null) return;
        new Thread(() -> {
            DocumentReference ref = FirebaseFirestore.getInstance()
                    .collection("OrderSync").document(orderId);
            HashMap m = new HashMap();
            m.put("order", orderInfo);
            ref.set(m).addOnSuccessListener(aVoid -> Util.log("db write ok")).addOnFailureListener(e -> {
                Util.log("db write error");
                e.printStackTrace();
            });
        }).start();
    }
}
