package app.core;

import android.text.TextUtils;

import app.logging.DebugLog;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler previousHandler){
        this.previousHandler = previousHandler;
    }

    /**
     * Any Throwable raised while reporting is logged and swallowed, and the error then counts as
     * unhandled.
     */
    private boolean handleKnownError(Thread t, Throwable e){

        try{

            // Some errors are reported and treated as handled instead of being
            // passed on to the previous handler.
            if(e instanceof OutOfMemoryError){

                // Returning true means the previous handler never sees it, so the thread's default
                // crash handling is skipped for these errors.
                AppController.INSTANCE.errorReporter.recordException(e);
                return true;
            }
            String message = e.getMessage();

            // Notification related errors are reported and treated as handled.
            if(! TextUtils.isEmpty(message) && (message.contains("Bad notification") || message.contains("StatusBarIcon"))){

                AppController.INSTANCE.errorReporter.recordException(e);
                return true;
            }

        }catch(Throwable ex){
            // We've got an exception inside our error handler.
            // Log it, but then ignore it.
            DebugLog.logException(ex);
        }

        return false;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // With logging on, nothing is swallowed, so errors behave as normal crashes.
        if( DebugLog.isEnabled() ){

            // With logging enabled, always pass on to the previous handler
            if(previousHandler != null){
                previousHandler.uncaughtException(t, e);
            }

            return;
        }

        boolean handled = handleKnownError(t, e);

        if( ! handled ){

            if(previousHandler != null){
                previousHandler.uncaughtException(t, e);
            }

        }
    }

    /**
     * Only the calling thread is covered; attach() calls this, so it normally runs on the thread
     * that attaches. Calling it twice wraps the handler twice.
     */
    static void install(){

        // Install our handler on the current thread, wrapping the existing one.

        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler currentHandler = thread.getUncaughtExceptionHandler();
        CrashHandler myHandler = new CrashHandler(currentHandler);
        try{

            thread.setUncaughtExceptionHandler(myHandler);

        }catch(SecurityException se){
            DebugLog.logException(se);
        }catch(Throwable th){
            DebugLog.logException(th);
        }

    }

}
