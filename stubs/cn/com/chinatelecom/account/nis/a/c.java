/*
 * Stand-in for part of a carrier sign-in SDK that cannot be had here. Only what the log queue
 * cn.com.chinatelecom.account.nis.a.b calls is written, as plain working code of its own.
 */
package cn.com.chinatelecom.account.nis.a;

import android.content.Context;

import java.util.List;
import java.util.Queue;

/** The upload task: merges stored and new entries, posts them, and keeps them when that fails. */
public class c implements Runnable {

    private final Context context;
    private final List list;
    private final int level;

    public c(Context context, List list, int level) {
        this.context = context;
        this.list = list;
        this.level = level;
    }

    @Override
    public void run() {
        Queue queue = b.b(context, list, level);
        if (b.b(context, queue) != null) {
            b.access$6900(context);
        } else {
            b.access$7000(context, queue, level);
        }
    }
}
