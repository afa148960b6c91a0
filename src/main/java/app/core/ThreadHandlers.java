package app.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

/**
 * Repository for easy access to commonly used handlers.
 */
public class ThreadHandlers {

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler backgroundHandler;


    /**
     * The thread is never quit, so it lives as long as this object; AppController holds one
     * instance for the whole process.
     */
    public ThreadHandlers(){

        // A single background thread: tasks posted to it run in order without
        // blocking the UI.
        HandlerThread handlerThread = new HandlerThread("ShotThread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());

    }
    public Handler getMainHandler(){
        return mainHandler;
    }
    public Handler getBackgroundHandler(){
        return backgroundHandler;
    }

}
