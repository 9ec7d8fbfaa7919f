/*
 * A lazily created, process-wide singleton that caches a GAID string. saveGaid passes non-empty
 * values under "gaid" to c.a(o_2.a()).b. getGaid returns "" unless o_2.d().A("gaid") is true.
 * Otherwise it returns the cached field or, when that is empty, fills the field from
 * c.a(o_2.a()).a with the default "".
 */
package ads.identity;

import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.core.c;
import com.bytedance.sdk.openadsdk.core.o_2;

public class GaidHolder {

    private static volatile GaidHolder instance = null;

    private String gaid = "";

    // 单例私有构造
    private GaidHolder() {
    }

    // 获取单例实例
    public static GaidHolder getInstance() {
        // Double-checked locking; because instance is volatile, other threads see a fully
        // constructed object.
        if (instance == null) {
            synchronized (GaidHolder.class) {
                if (instance == null) {
                    instance = new GaidHolder();
                }
            }
        }
        return instance;
    }

    public static void saveGaid(String gaid) {
        if (!TextUtils.isEmpty(gaid)) {
            c.a(o_2.a()).b("gaid", gaid);
        }
    }

    public String getGaid() {
        if (!o_2.d().A("gaid")) {
            return "";
        }

        if (!TextUtils.isEmpty(gaid)) {
            return gaid;
        }

        gaid = c.a(o_2.a()).a("gaid", "");
        return gaid;
    }

    // 设置 gaid
    public void setGaid(String gaid) {
        this.gaid = gaid;
    }
}
