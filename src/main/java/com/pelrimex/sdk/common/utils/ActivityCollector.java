/*
 * Tracks running activities in one static stack whose top is the most recently added entry.
 * addActivity adds an activity, and removeActivity takes one out, also finishing it if it is not
 * already finishing. The bulk methods walk down from the top, calling removeActivity to close
 * everything above a class, everything except a class, or all entries. getActivityNum and
 * pushActivity are instance methods over the same static stack.
 */
package com.pelrimex.sdk.common.utils;

import android.app.Activity;
import android.util.Log;

import java.util.Stack;

/**
 *@description Activity栈的管理
 */
public class ActivityCollector {

    private static volatile boolean isRemoving = false;
    private static Stack<Activity> activityStack = new Stack<>();

    // activity入栈, 增加activity
    public static void addActivity(Activity activity) {
        isRemoving = false;
        if (activity != null) {
            // Both branches append at the top, so an activity that is already listed is added
            // again and then holds two entries.
            if (activityStack.indexOf(activity) != -1) {
                activityStack.add(activity);
            } else {
                activityStack.push(activity);
            }
        }
    }

    /**
     * 删除activity
     *
     * @param activity
     */
    public static void removeActivity(Activity activity) {
        if (activity != null) {
            if (activityStack.indexOf(activity) != -1) {
                if (!activity.isFinishing()) {
                    activity.finish();
                }
                // When the activity appears twice, only the lowest matching entry is removed.
                activityStack.remove(activity);
            }
        }
    }

    public int getActivityNum() {
        return activityStack.size();
    }

    /**
     * Closes activities from the top down until it reaches one whose class equals cls exactly;
     * subclasses do not match. With [A, B, C] and cls B, only C is closed. If cls is absent, every
     * entry is closed.
     */
    public static void removeActivityTo(Class<?> cls) {
        int num = activityStack.size();
        isRemoving = true;
        for (int i = 0; i < num; i++) {
            Activity activity = getTopActivity();
            if (activity != null) {
                if (activity.getClass().equals(cls)) {
                    break;
                } else {
                    removeActivity(activity);
                }
            } else {
                break;
            }
        }
    }

    /**
     * Moves a listed activity to the top; an unlisted one is ignored.
     */
    public void pushActivity(Activity activity) {
        int index = activityStack.indexOf(activity);
        if (index != -1) {
            activityStack.remove(index);
            activityStack.push(activity);
        }
    }

    /**
     * 获取当前页面的Activity
     *
     * @return
     */
    public static Activity getTopActivity() {
        Activity activity = null;
        if (activityStack != null && activityStack.size() > 0) {
            activity = activityStack.lastElement();
        }
        return activity;
    }

    /**
     * 关闭除了指定activity以外的全部activity
     * @param cls
     */
    public static void finishAllActivityExceptOne(Class<?> cls) {
        // Walks down from the top, skipping entries of class cls. With [A, X, B] and cls X, B is
        // closed, X is skipped, and A, now at index 0, is closed, leaving [X]. Each pass removes
        // one entry or skips one, so the index never drops below 0.
        int num = activityStack.size();
        isRemoving = true;
        // the kept activities stay on the stack: the next one down is looked at below them
        int kept = 0;
        for (int i = 0; i < num; i++) {
            //一直找getTopActivity,一直到只剩下当前的activity,唯一的activity.
            Activity activity = activityStack.get(activityStack.size() - 1 - kept);
            Log.e("activity", "" + num);
            Log.e("activity", activity.getLocalClassName());
            if (activity == null) {
                break;
            }
            if (activity.getClass().equals(cls)) {
                kept++;
                continue;
            }
            removeActivity(activity);
        }
    }

    /***
     * description:程序退出的时候,所有的Activity都销毁
     */

    public static void finishAll() {
        int num = activityStack.size();
        isRemoving = true;
        // Each pass removes exactly one entry from the top, so after num passes the stack is
        // empty.
        for (int i = 0; i < num; i++) {
            Activity activity = getTopActivity();
            if (null != activity) {
                if (activity.isFinishing()) {
                    // already on its way out: only taken off the stack
                    activityStack.remove(activity);
                } else {
                    removeActivity(activity);
                }
            }
        }
        // This is only a request; the runtime may ignore it.
        System.gc();
    }

}
