/*
 * Keeps a client log level and moves JSON log entries between a stored encoded string and upload
 * content. A level name maps to 0, -1 or -2. At -2, a(Context, List) returns before doing anything
 * else; at -1, only entries whose "rt" is non-zero are taken. b(Context, List, int) merges stored
 * entries with new ones into a queue capped at ten. access$7000 encodes entries back through
 * Helper.eneulret, and b(Context, Queue) turns a queue into URL-encoded content passed with h.c()
 * to a_2.a.
 */
package cn.com.chinatelecom.account.nis.a;

import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.account.nis.api.Helper;
import cn.com.chinatelecom.account.nis.api.e.h;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 日志管理类，缓存日志并生成上传内容
 */
public class b extends cn.com.chinatelecom.account.nis.api.d.a_2 {

    private static final String TAG = b.class.getSimpleName();
    private static final String KEY_CLIENT_LOG_LEVEL_VALUE = "key_c_l_l_v";

    /**
     * Makes the same empty-string c.a call that b(Context, List, int) makes after a stored array
     * parses.
     */
    static void access$6900(final Context context) {
        cn.com.chinatelecom.account.nis.api.e.c.a(context, "");
    }

    /**
     * "ALL" and any unrecognised name both map to 0, "ERROR" to -1 and "OFF" to -2. A null name
     * throws from the String switch before anything is stored. Storing errors are printed and
     * dropped.
     */
    public static void a(final Context context, final String leve) {
        int value = 0;
        switch (leve) {
            case "ALL":
                value = 0;
                break;
            case "ERROR":
                value = -1;
                break;
            case "OFF":
                value = -2;
                break;
            default:
                value = 0;
                break;
        }
        try {
            cn.com.chinatelecom.account.nis.api.e.c.a(context, KEY_CLIENT_LOG_LEVEL_VALUE, value);
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    public static void a(final Context context, final List list) {
        int logLevel = b(context);
        // Level -2 stops here, so no c is built for the list.
        if (logLevel == -2) {
            return;
        }
        a(new c(context, list, logLevel));
    }

    static void access$7000(final Context context, final Queue queue, final int level) {
        final JSONArray logArray = new JSONArray();
        if (queue != null && !queue.isEmpty()) {
            int count = 0;
            for (Object item : queue) {
                final String log = (String) item;
                try {
                    final JSONObject object = new JSONObject(log);
                    // at level -1 only logs with a non-zero "rt" are kept
                    if (level == -1 && object.getInt("rt") == 0) {
                        continue;
                    }
                    logArray.put(object);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                // Entries skipped at level -1 do not count, but entries that fail to parse do; the
                // break comes when count reaches 11, so at most eleven entries are put.
                if (++count > 10) {
                    break;
                }
            }
        }

        String content;
        // An empty array gives content "" and a failed encoding gives null. Neither is passed on,
        // so nothing is written for them.
        if (logArray.length() > 0) {
            try {
                content = Helper.eneulret(logArray.toString());
            } catch (final Exception e) {
                e.printStackTrace();
                content = null;
            }
        } else {
            content = "";
        }
        if (!TextUtils.isEmpty(content)) {
            cn.com.chinatelecom.account.nis.api.e.c.a(context, content);
        }
    }

    /**
     * Reads the stored level with 0 as its default, and also returns 0 if reading throws.
     */
    private static int b(final Context context) {

        int value = 0;
        try {
            value = cn.com.chinatelecom.account.nis.api.e.c.b(context, KEY_CLIENT_LOG_LEVEL_VALUE, 0);
        } catch (final Throwable e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Requires a non-null queue. Entries that fail to parse are dropped, and a result with no
     * parsed entries returns "" without calling h.c().
     */
    static String b(final Context context, final Queue queue) {
        final JSONArray logArray = new JSONArray();
        String content = logArray.toString();
        if (!queue.isEmpty()) {
            final Iterator iter = queue.iterator();

            while (iter.hasNext()) {
                final String log = (String) iter.next();
                try {
                    final JSONObject object = new JSONObject(log);
                    logArray.put(object);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (logArray.length() <= 0) {
            return "";
        } else {
            final String msgid = logArray.toString();
            if (!TextUtils.isEmpty(msgid)) {
                try {
                    String encrypted = Helper.guulam(context, msgid);
                    content = URLEncoder.encode(encrypted, "UTF-8");
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }

            final String endpoint = h.c();
            return cn.com.chinatelecom.account.nis.api.d.a_2.a(endpoint, content);
        }
    }

    /**
     * Static synchronized, so concurrent calls run one at a time on the class lock.
     */
    static synchronized Queue b(final Context context, final List cs, final int level) {

        final Queue queue = new ConcurrentLinkedQueue();

        String log = cn.com.chinatelecom.account.nis.api.e.c.a(context);
        if (!TextUtils.isEmpty(log)) {
            // The stored string is decoded by c.a and Helper.dneulret, then turned into text with
            // the platform default charset.
            byte[] bytes = cn.com.chinatelecom.account.nis.api.a.c.a(log);
            bytes = Helper.dneulret(bytes);
            String dataStr = new String(bytes);

            try {
                final JSONArray array = new JSONArray(dataStr);
                final int len = array.length();
                // Takes at most eleven stored entries (indices 0 to 10). The c.a call with an
                // empty string runs only if the whole array parses.
                for (int i = 0; i < len && i <= 10; ++i) {
                    final JSONObject object = array.getJSONObject(i);
                    if (object != null) {
                        queue.add(object.toString());
                    }
                }
                cn.com.chinatelecom.account.nis.api.e.c.a(context, "");
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        // At -1, new entries are kept only when "rt" parses as non-zero. At 0, all are added. Any
        // other level adds no new entries but keeps the stored ones.
        if (level == -1) {
            for (Object status1 : cs) {
                log = (String) status1;

                try {
                    final JSONObject ex = new JSONObject(log);
                    final int eventId = ex.getInt("rt");
                    if (eventId != 0) {
                        queue.add(log);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (level == 0) {
            queue.addAll(cs);
        }

        // Trims from the head, where stored entries sit. For example, 11 stored plus 3 new makes
        // 14; four polls remove stored entries 1 to 4, leaving stored 5 to 11 and all 3 new.
        while (queue.size() > 10) {
            queue.poll();
        }

        return queue;
    }

}
