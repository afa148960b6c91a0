package app.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.files.Folder;
import app.files.FolderComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Provides filtering of folders based off the text in a search string.
 */
public class MediaFilter implements Handler.Callback {

    public interface FilterListener {
        void onResults(String filter, List<Folder> filteredItems);
    }
    // List of possible filters (recognized strings that cause specific behavior)
    private static final String[] FILTERS = new String[] { "#ON", "#OFF", "#Internal", "#SD", "#Internal&ON", "#Internal&OFF", "#SD&ON", "#SD&OFF" };

    private Handler handler = new Handler(this);
    private String query;

    private FilterTask task;
    private FilterListener listener;

    /**
     * The context argument isn't used.
     */
    public MediaFilter(Context context){}

    /**
     * Kicks off a filter request.
     * @param query The query string.
     */
    private void startSearch(String query){

    	// Capture the query in case we need to refer back to it.
        this.query = query;

        // Filter a copy of the folder list so that changes to the live list don't interfere.
        List<Folder> folders = AppController.INSTANCE.scanService.getFoldersCopy();

    	// Run the filter in the background
        task = new FilterTask();
        // Only one task is tracked; search() calls cancel() first, so an older task is cancelled
        // before a new one starts.
        task.execute(query, folders);
    }

    public void detach(){
        this.listener = null;
        cancel();
    }
    
    @Override
    public boolean handleMessage(Message msg) {

    	// Message 1 carries the trimmed query that search() posted.
    	if(msg.what == 1){

    		// Delayed search event
            startSearch((String) msg.obj);
    	}

    	return true;
    }

    // Notifies the listener that the result has changed
    private void notifyResult(String query, List<Folder> filteredItems) {
        if(listener != null){
            listener.onResults(query, filteredItems);
        }
    }

    /**
     * Sets the listener notified of filter results.
     * @param listener
     */
    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    /**
     * cancel(true) stops onPostExecute() from running, so a superseded query never reaches the
     * listener.
     */
    public void cancel(){

        // Cancel any pending searches
        handler.removeMessages(1);

        // Cancel the active query and make it so we don't notify anyone.
        if(task != null){
            task.cancel(true);
            task = null;
        }
    }

    public boolean isFilter(String query){
        // Throws on a null query.
        return query.startsWith("#");
    }

    /**
     * Tag filters come first; the ancestor-name match runs only when no folder matched a tag. An
     * empty filter gives an empty list.
     */
    private static List<Folder> filterItems(String filter, List<Folder> folders){
        List<Folder> filtered = new ArrayList<>();

        if(TextUtils.isEmpty(filter)){
            return filtered;
        }

        // Check for a match without any depth offset
        for(Folder folder : folders){

            if(matchesFilter(folder, filter)){
                filtered.add(folder);
            }
        }

        // If we've got results so far, we're done.
        if(filtered.size() > 0){
            return filtered;
        }

    	// If we've not found any matches, check for a path match
        // For each folder, its ancestors up to three levels are checked as well.
        int count = 0;
        // count runs from 0 to 3: the folder itself and up to three parent levels. A folder
        // already added is skipped, so each appears once.
        do {
            for(Folder folder : folders){

                File file = getAncestor(folder.getRootFile(), count);
                if(matchesDirectory(filter, file) && ! filtered.contains(folder)){
                    filtered.add(folder);
                }
            }
        } while(++count <= 3);

        return filtered;
    }


    /**
     * Request that the filter be applied
     * @param immediate TRUE if the filter should be applied immediately, FALSE if we force a delay to check
     *                  Useful when a user might be typing to limit the number of times we have to filter.
     */
    public void search(String query, boolean immediate){
        // A null listener argument means the filter is cleared; nothing is scheduled.
        if(TextUtils.isEmpty(query)){
            // Clear the filter, dropping a search still pending or running
            cancel();
            notifyResult(query, null);
            return;
        }

        query = query.trim();

        // Dropping the pending message and the running task means only the newest query can
        // deliver results.
        cancel();

        Message msg = handler.obtainMessage(1, query);

        if(immediate){
            handler.sendMessage(msg);
        }
        else{
            // Delaying 1200 ms means fast typing replaces the message, so only the last keystroke
            // runs a search.
            handler.sendMessageDelayed(msg, 1200);
        }
    }

    private class FilterTask extends AsyncTask<Object, Void, Object>{

        @Override
        protected Object doInBackground(Object... values) {

            // Arguments are positional: [0] is the query and [1] is the folder copy from
            // startSearch().
            String query = (String)values[0];
            List<Folder> toFilter = (List<Folder>)values[1];

            List<Folder> filtered = filterItems(query, toFilter);

            // Sort the results
            Collections.sort(filtered, new FolderComparator());

            // Return the query along with the filtered list.
            Object[] result = new Object[2];
            result[0] = query;
            result[1] = filtered;

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            Object[] o = (Object[]) result;

            String query = (String)o[0];
            List<Folder> filtered = (List<Folder>) o[1];
            notifyResult(query, filtered);
        }

    } // FilterTask
    
    /**
     * Comparisons ignore case. The ON and OFF forms refresh the folder before reading isHidden(),
     * so they touch the filesystem on the calling thread.
     */
    private static boolean matchesFilter(Folder folder, String filter){
    	
    	if(TextUtils.isEmpty(filter)){
    		return false;
    	}

    	if("#ON".equalsIgnoreCase(filter)){
            folder.refresh();
            return folder.isHidden();
    	}
    	else if("#OFF".equalsIgnoreCase(filter)){
            folder.refresh();
            return ! folder.isHidden();
    	}
    	else if("#SD".equalsIgnoreCase(filter)){
            return AppController.INSTANCE.storageManager.isRemovableStorage(folder.getRootFile());
    	}
    	else if("#Internal".equalsIgnoreCase(filter)){
            return ! AppController.INSTANCE.storageManager.isRemovableStorage(folder.getRootFile());
    	}
    	else if("#Internal&ON".equalsIgnoreCase(filter)){
            folder.refresh();
            return folder.isHidden() && !AppController.INSTANCE.storageManager.isRemovableStorage(folder.getRootFile());
    	}
    	else if("#Internal&OFF".equalsIgnoreCase(filter)){
            folder.refresh();
            return !folder.isHidden() && !AppController.INSTANCE.storageManager.isRemovableStorage(folder.getRootFile());
    	}
        else if("#SD&ON".equalsIgnoreCase(filter)){
            folder.refresh();
            return folder.isHidden() && AppController.INSTANCE.storageManager.isRemovableStorage(folder.getRootFile());
        }
        else if("#SD&OFF".equalsIgnoreCase(filter)){
            folder.refresh();
            return !folder.isHidden() && AppController.INSTANCE.storageManager.isRemovableStorage(folder.getRootFile());
        }
    	
    	return false;
    }

    /**
     * Example: with levels 2, /a/b/c gives /a. It returns null once it passes the root.
     */
    private static File getAncestor(File dir, int levels){

        if(dir == null){
            return null;
        }

        while(levels > 0 && dir != null){
            File parent = dir.getParentFile();
            dir = parent;
            levels--;
        }

        // Returns the ancestor the given number of levels up, or null if there is none.
        return dir;
    }

    /**
     * Example: the query "cam" matches a directory named "Camera". The equals check is already
     * covered by startsWith.
     */
    private static boolean matchesDirectory(String query, final File dir){

        if(dir == null || !dir.isDirectory()){
            return false;
        }

        String name = dir.getName();

        // Ignore directories without a name
        if(TextUtils.isEmpty(name)){
            return false;
        }

        // Locale.US keeps lowercasing stable; some locales map letters differently.
        name = name.toLowerCase(Locale.US);
        query = query.toLowerCase(Locale.US);

        // Match if the directory name equals or starts with the query
        return name.equals(query) || name.startsWith(query);
    }

    public static List<String> getFilterOptions(){

        // Is the device set up with a removable storage location (i.e., SD card)?
        boolean sdInstalled = AppController.INSTANCE.storageManager.getStorageRoots().hasMultipleRoots();

        // Strip out options the user won't benefit from given their current state

        List<String> filters = new ArrayList<>();
        for(String filter : FILTERS){
            // With no removable storage, only #ON and #OFF are offered.
            if( ! sdInstalled ){
                if( ! ("#ON".equals(filter) || "#OFF".equals(filter)) ){
                    continue;
                }
            }
            filters.add(filter);
        }
        return filters;
    }

    /**
     * Uses the last query passed to startSearch(). Unlike filterItems(), it checks the name match
     * even when other folders match the tag.
     */
    public boolean matchesQuery(Folder folder) {

        if(TextUtils.isEmpty(query)){
            return false;
        }

        boolean matches = matchesFilter(folder, query);

        if( ! matches ){

            // If we've not found any matches, check the folder and up to three of its
            // ancestors for a path match.
            for (int i = 0; i <= 3; i++) {
                File file = getAncestor(folder.getRootFile(), i);
                if(matchesDirectory(query, file)){
                    matches = true;
                    break;
                }
            }
        }


        return matches;
    }

    public boolean isKnownFilter(String filter) {

        for(String f : FILTERS){
            if( f.equalsIgnoreCase(filter)){
                return true;
            }
        }
        return false;
    }
}
