/*
 * Keeps a list of listeners and an application context for subclasses. It delivers each event to
 * every listener registered at the moment dispatch begins.
 */
package app.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.collection.ArrayItemStore;
import app.collection.ItemStore;

import java.util.ArrayList;
import java.util.List;

public abstract class ListenerManager <T extends Listener> {

    private Context context;

    protected final ItemStore<T> listeners = new ArrayItemStore<>();

    public ListenerManager(){
        new Handler(Looper.getMainLooper());
    }

    /**
     * Only the application context is kept, so an activity passed here is not retained. getContext
     * returns null until this is called.
     */
    public void attach(Context context){
        this.context = context.getApplicationContext();
    }

    public void removeListener(T listener){
        listeners.remove(listener);
    }

    public Context getContext() {
        return context;
    }

    public void addListener(T listener){
        listeners.add(listener);
    }

    /**
     * Dispatch iterates this snapshot, so a listener may add or remove listeners during onEvent
     * without affecting the current pass.
     */
    protected final List<T> copyListeners(){
        return new ArrayList<>(listeners.getItems());
    }

    public final void dispatchEvent(Event event){
        for (T listener : copyListeners()) {
            listener.onEvent(event);
        }
    }
}
