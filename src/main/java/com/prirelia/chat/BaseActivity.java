package com.prirelia.chat;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the app's screens: starts the session once per process, tracks whether a screen is in
 * front (Session.foreground), applies work mode to every window, and runs blocking calls off the
 * main thread with async().
 */
public class BaseActivity extends Activity {

    /** Blocking work, run on a worker thread. */
    public interface Work<T> {
        T run() throws Exception;
    }

    /** Result of a Work, delivered on the main thread. */
    public interface Done<T> {
        void ok(T result);
        void fail(String msg);
    }

    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Session.context() == null) Session.init(this);
    }

    @Override protected void onResume() {
        super.onResume();
        Session.foreground = true;
        WorkMode.apply(this);
    }

    @Override protected void onPause() {
        super.onPause();
        Session.foreground = false;
    }

    /**
     * Runs work off the main thread and hands its result to done on the main thread. A failure
     * gives the server's detail for an API error, and a message naming the network when the
     * server could not be reached (a MediaPick.ReadError keeps its own text for the user).
     */
    public <T> void async(final Work<T> work, final Done<T> done) {
        POOL.execute(new Runnable() {
            public void run() {
                T result = null;
                String error = null;
                try {
                    result = work.run();
                } catch (Http.ApiError e) {
                    error = e.detail;
                } catch (Exception e) {
                    String m = e.getMessage();
                    error = e instanceof IOException && !(e instanceof MediaPick.ReadError) || m == null || m.isEmpty() ? "网络不可用" : m;
                }
                final T r = result;
                final String err = error;
                MAIN.post(new Runnable() {
                    public void run() {
                        if (isDestroyed()) return;
                        if (err == null) done.ok(r); else done.fail(err);
                    }
                });
            }
        });
    }
}
