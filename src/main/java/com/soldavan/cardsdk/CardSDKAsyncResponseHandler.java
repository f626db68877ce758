/*
 * Delivers an SDK operation's start, progress, success, failure and finish events to overridable
 * callbacks, either by posting Message objects to a Handler on a Looper thread or by calling
 * handleMessage inline on the sending thread. The constructor picks the mode: the Looper variants
 * require a prepared Looper and build a ResponderHandler, while pool-thread mode leaves handler
 * null so each message runs on the sender's thread. The final send methods build messages with
 * obtainMessage and pass them to sendMessage, and handleMessage maps each what code to its
 * callback. setUseSynchronousMode can later drop or rebuild the handler.
 */
package com.soldavan.cardsdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public abstract class CardSDKAsyncResponseHandler implements XLResponseHandlerInterface{

    private static final String LOG_TAG = "LoadAsyncRH";

    /**
     * These are the what codes carried by each Message; handleMessage maps 7, 8 and 9 to
     * onProgress with the fixed codes 0xA0, 0xA1 and 0xA2 (160, 161, 162), while RETRY and CANCEL
     * have no case and reach the default log.
     */
    protected static final int SUCCESS_MESSAGE = 0;    //成功
    protected static final int FAILURE_MESSAGE = 1;    //失败
    protected static final int PREVNET_RMCARD_MESSAGE = 7;
    protected static final int PREVNET_RMCARD_TMOUT_MESSAGE = 8;
    protected static final int PREVNET_RMCARD_FIN_MESSAGE = 9;
    protected static final int START_MESSAGE = 2;    //开始
    protected static final int FINISH_MESSAGE = 3;    //结束
    protected static final int PROGRESS_MESSAGE = 4;
    protected static final int RETRY_MESSAGE = 5;
    protected static final int CANCEL_MESSAGE = 6;
    /**
     * Defaults to false; a null handler still forces inline delivery in sendMessage whatever this
     * flag says.
     */
    private boolean useSynchronousMode;
    private boolean usePoolThread;
    private Handler handler;
    private Looper looper = null;


    /**
     * Held weakly so an attached tag object can still be garbage collected, after which getTag
     * returns null.
     */
    private WeakReference<Object> TAG = new WeakReference<Object>(null);
    private int mRequestId = 0;

    /**
     * A static nested class, so the Handler keeps no implicit outer reference; it only forwards
     * each message to the responder given at construction.
     */
    private static class ResponderHandler extends Handler {
        private final CardSDKAsyncResponseHandler mResponder;

        ResponderHandler(CardSDKAsyncResponseHandler mResponder, Looper looper) {
            super(looper);
            this.mResponder = mResponder;
        }

        @Override
        public void handleMessage(Message message) {
            mResponder.handleMessage(message);
        }
    }

    public CardSDKAsyncResponseHandler() {
        this(null);
    }

    /**
     * A null looper falls back to the calling thread's Looper, which is itself null on a thread
     * that never called Looper.prepare(), tripping the assertion in the private constructor.
     */
    public CardSDKAsyncResponseHandler(Looper looper) {
        this(looper==null ? Looper.myLooper() : looper, false);
    }

    /**
     * true selects pool-thread mode with no Looper; false behaves like the Looper constructor with
     * the current thread.
     */
    public CardSDKAsyncResponseHandler(boolean usePoolThread) {
        this(usePoolThread ? null : Looper.myLooper(), usePoolThread);
    }

    /**
     * On return, handler is non-null exactly when a looper was supplied; setUseSynchronousMode can
     * change that later.
     */
    private CardSDKAsyncResponseHandler(Looper looper, boolean usePoolThread) {
        if (!usePoolThread) {
            Util.asserts(looper!=null, "use looper thread, must call Looper.prepare() first!");
            this.looper = looper;
            handler = new ResponderHandler(this, this.looper);
        } else {
            Util.asserts(looper==null, "use pool thread, looper should be null!");
            this.looper = null;
            handler = null;
        }
        this.usePoolThread = usePoolThread;
    }

    @Override
    public Object getTag() {
        return this.TAG.get();
    }

    @Override
    public void setTag(Object TAG) {
        this.TAG = new WeakReference<Object>(TAG);
    }

    @Override
    public boolean getUseSynchronousMode() {
        return useSynchronousMode;
    }

    @Override
    public void setUseSynchronousMode(boolean sync) {
        // A looper must be prepared before setting asynchronous mode.
        if (!sync && looper == null) {
            // In pool-thread mode looper is null, so asking for asynchronous mode always ends up
            // synchronous.
            sync = true;
            Log.w(LOG_TAG, "Current thread has not called Looper.prepare(). Forcing synchronous mode.");
        }

        // If using asynchronous mode.
        if (!sync && (handler == null)) {
            // Create a handler on current thread to submit tasks
            handler = new ResponderHandler(this, looper);
        } else if (sync && (handler != null)) {
            // Dropping the handler makes sendMessage and postRunnable run callbacks on the
            // caller's thread; looper is kept so asynchronous mode can rebuild the handler.
            handler = null;
        }

        useSynchronousMode = sync;
    }

    /*******************************以下为UI回调接口*********************************/

    @Override
    public final void sendSuccessMessage(Object resObj) {
        sendMessage(obtainMessage(SUCCESS_MESSAGE, resObj));
    }

    @Override
    public final void sendFailureMessage(Object resObj) {
        sendMessage(obtainMessage(FAILURE_MESSAGE, resObj));
    }

    @Override
    public final void sendPrgressMessage(int progress, String progressInfo) {
        // The progress value goes in arg1 and the text in obj, which is where handleMessage reads
        // them back for PROGRESS_MESSAGE.
        sendMessage(obtainMessage(PROGRESS_MESSAGE, progress, 0, progressInfo));
    }

    @Override
    public final void sendStartMessage() {
        // Start and finish carry no payload; their cases never inspect obj, so a null payload
        // never causes them to be dropped.
        sendMessage(obtainMessage(START_MESSAGE, null));
    }

    @Override
    public final void sendFinishMessage() {
        sendMessage(obtainMessage(FINISH_MESSAGE, null));
    }

    public void onStart() {
        // default empty
    }

    public void onFinish() {
        // default empty
    }

    /**
     * 成功回调
     * @param responseObj
     */
    public abstract void onSuccess(Object responseObj);

    /**
     * 失败回调
     * @param responseObj
     */
    public abstract void onFailure(Object responseObj);

    public abstract void onProgress(int progres, String progressInfo);

    /**
     * By default this rethrows the exception wrapped in a RuntimeException, so an exception from
     * any callback escapes handleMessage on whichever thread ran it unless a subclass overrides
     * this.
     */
    public void onUserException(Throwable e) {
        Log.e(LOG_TAG, "User-space exception detected!", e);
        throw new RuntimeException(e);
    }

    protected void handleMessage(Message msg) {
        Object response;
        try {
            switch(msg.what) {
                case SUCCESS_MESSAGE:
                    response = msg.obj;
                    // Null payloads are logged and dropped, so onSuccess and onFailure only ever
                    // receive non-null objects.
                    if (response != null) {
                        onSuccess(response);
                    } else {
                        Log.e(LOG_TAG, "SUCCESS_MESSAGE didn't got enough params");
                    }
                    break;
                case FAILURE_MESSAGE:
                    response = msg.obj;
                    if (response != null) {
                        onFailure(response);
                    } else {
                        Log.e(LOG_TAG, "FAILURE_MESSAGE didn't got enough params");
                    }
                    break;
                case PREVNET_RMCARD_MESSAGE:
                    response = msg.obj;
                    if (response != null) {
                        onProgress(0xA0, response.toString() );
                    } else {
                        Log.e(LOG_TAG, "PREVENT_RMCARD_MESSAGE didn't got enough params");
                    }
                    break;
                case PREVNET_RMCARD_TMOUT_MESSAGE:
                    response = msg.obj;
                    if (response != null) {
                        onProgress(0xA1, response.toString() );
                    } else {
                        Log.e(LOG_TAG, "PRERMCARD_TMOUT_MESSAGE didn't got enough params");
                    }
                    break;
                case PREVNET_RMCARD_FIN_MESSAGE:
                    response = msg.obj;
                    if (response != null) {
                        onProgress(0xA2, response.toString() );
                    } else {
                        Log.e(LOG_TAG, "PRERMCARD_FIN_MESSAGE didn't got enough params");
                    }
                    break;
                case START_MESSAGE:
                    onStart();
                    break;
                case FINISH_MESSAGE:
                    onFinish();
                    break;
                case PROGRESS_MESSAGE:
                    // There is no null check here: a progress message with a null obj throws
                    // NullPointerException, which the catch passes to onUserException.
                    onProgress(msg.arg1, msg.obj.toString() );
                    break;
                default:
                    Log.e(LOG_TAG, "不能处理的消息类型，请检查.");
            }
        } catch (Throwable e) {
            onUserException(e);
        }
    }

    protected void sendMessage(Message msg) {
        // Runs inline when synchronous or in pool-thread mode; otherwise the message is queued to
        // the looper thread, unless the current thread is interrupted, in which case it is
        // discarded.
        if(getUseSynchronousMode() || handler == null) {
            handleMessage(msg);
        }else if(!Thread.currentThread().isInterrupted()) {
            Util.asserts(handler != null, "handler should not be null!");
            handler.sendMessage(msg);
        }
    }

    /**
     * Same routing as sendMessage but without the interrupted-thread check; a null runnable is
     * ignored.
     */
    protected void postRunnable(Runnable runnable) {
        if(runnable != null) {
            if(getUseSynchronousMode() || handler == null) {
                runnable.run();
            }else {
                handler.post(runnable);
            }
        }
    }

    protected Message obtainMessage(int responseMessage, Object response) {
        // With a null handler the Message has no target, which works because sendMessage then
        // calls handleMessage directly instead of enqueuing it.
        return Message.obtain(handler, responseMessage, response);
    }

    protected Message obtainMessage(int responseMessage, int arg1, int arg2, Object response) {
        return Message.obtain(handler, responseMessage, arg1, arg2, response);
    }
}
