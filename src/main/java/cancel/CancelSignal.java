/*
 * Holds a one-shot cancel flag whose cancel() runs the registered listener and an optional
 * platform CancellationSignal at most once. The fields are guarded by this object's monitor, but
 * the callbacks run outside it. mCancelInProgress together with wait/notifyAll lets
 * setOnCancelListener block until a running cancel() has finished its callbacks.
 */
package cancel;

import android.os.CancellationSignal;

public final class CancelSignal {

    public interface OnCancelListener {
        public void onCancel();
    }

    public boolean mIsCanceled;
    public OnCancelListener mListener;
    /**
     * Cast to android.os.CancellationSignal in cancel(), so any other non-null type throws
     * ClassCastException there.
     */
    public Object mCancelSignalObj;

    public boolean mCancelInProgress;    // 是否正在取消

    public void cancel(){
        OnCancelListener listener;
        Object obj;

        synchronized (this){

            // 调用两次时，认为已经调用过一次就返回（但可能还未执行完毕），不能让它们都进入if体，否则有可能会调用两次监听器的方法
            if (mIsCanceled){
                return;
            }

            mIsCanceled = true;
            mCancelInProgress = true;

            listener = mListener;
            obj = mCancelSignalObj;
        }

        // 在锁外执行回调，结束后唤醒等待中的线程
        try {
            if ( listener != null ){
                listener.onCancel();
            }

            if ( obj != null ){
                CancellationSignal cs = (CancellationSignal)obj;
                cs.cancel();
            }
        }
        finally {
            // Runs even if a callback throws, so threads waiting in waitForCancelFinished are
            // released.
            synchronized (this){
                mCancelInProgress = false;
                notifyAll();
            }
        }
    }

    // 是否已经调用cancel()方法
    public boolean isCanceled(){
        synchronized (this){
            return mIsCanceled;
        }
    }

    public void setOnCancelListener(OnCancelListener listener){
        synchronized (this){
            waitForCancelFinished();

            if ( mListener == listener ){
                return;
            }

            mListener = listener;

            // Stops here if the listener is null or cancel() has not happened yet; otherwise the
            // newly set listener is called at once.
            if ( !mIsCanceled || listener == null ){
                return ;
            }
        }

        // 已经取消过，在锁外立即回调新的监听器
        listener.onCancel();
    }

    /**
     * Must be called while holding this object's monitor, or wait() throws
     * IllegalMonitorStateException; an interrupt only restarts the loop.
     */
    public final void waitForCancelFinished(){
        while ( mCancelInProgress ){
            try {
                wait();
            }
            catch (InterruptedException ex) {
            }
        }
    }

}
