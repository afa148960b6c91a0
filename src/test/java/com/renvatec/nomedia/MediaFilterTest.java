/*
 * Tests MediaFilter's tag and name search and FolderComparator's order against the folders found
 * by the shared scan service. setUp adds a removable volume beside primary storage, writes a deep
 * Pictures folder and an SD Photos file next to the sample media, and scans the SD file into the
 * media store. It then refreshes the scan service, waits for the six folders and hides Music with
 * a .nomedia file. Last, it builds a filter whose listener collects result folder names and sets
 * done. search() clears that state, runs a search and waits up to 3 for the listener.
 */
package com.renvatec.nomedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.MediaStore;

import app.core.AppController;
import app.core.MediaFilter;
import app.files.Folder;
import app.files.FolderComparator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MediaFilter's tags and name prefix match, and FolderComparator's order, over the folders the media store lists. */
@RunWith(RobolectricTestRunner.class)
public class MediaFilterTest {
    /**
     * Root names of the folders from the last listener call, in the order the filter delivered
     * them.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Set by the listener; search() polls it to know when results have arrived.
     */
    private boolean done;
    private MediaFilter filter;

    /** Sample media, Music hidden, a deep folder under Pictures and a Photos folder on a removable volume. */
    @Before
    public void setUp() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Sits next to primary storage, so its path shares the parent that the folder-count wait
        // filters on.
        File sd = new File(root.getParentFile(), "0000-SD");
        AppController.INSTANCE.attach(RuntimeEnvironment.getApplication());
        StorageManager storage = (StorageManager) AppController.INSTANCE.getContext().getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sd", sd, "SD card", Process.myUserHandle(), "mounted")
                .setIsRemovable(true).build());
        // The "../0000-SD" path resolves from the primary root into the removable volume's
        // directory.
        for (String path : new String[]{"Pictures/Trips/2020/Summer/Beach/a.png", "../0000-SD/Photos/b.png"}) {
            File file = new File(root, path);
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        AppRun.makeSampleMedia(null);
        MediaStore.scanFile(RuntimeEnvironment.getApplication().getContentResolver(), new File(sd, "Photos/b.png"));
        AppController.INSTANCE.scanService.refresh();
        // Six folders are expected: Camera, Movies, Music, Holiday, Beach and Photos.
        AppRun.waitFor(() -> AppController.INSTANCE.scanService.getFoldersCopy().stream()
                .filter(f -> f.getAbsolutePath().startsWith(root.getParent())).count() == 6, 10);
        // Written after the wait, so Music is hidden when the tag searches run.
        new File(root, "Music/.nomedia").createNewFile();
        filter = new MediaFilter(RuntimeEnvironment.getApplication());
        filter.setListener((query, folders) -> {
            done = true;
            for (Folder folder : folders) {
                results.add(folder.getRootFile().getName());
            }
        });
    }

    private List<String> search(String query) {
        results.clear();
        done = false;
        filter.search(query, true);
        AppRun.waitFor(() -> done, 3);
        return new ArrayList<>(results);
    }

    @Test
    public void tagsFilterByHiddenStateAndStorageInFolderOrder() {
        assertEquals(Arrays.asList("Music"), search("#ON"));
        assertEquals(Arrays.asList("Camera", "Movies", "Holiday", "Beach", "Photos"), search("#off"));
        assertEquals(Arrays.asList("Photos"), search("#SD"));
        assertEquals(Arrays.asList("Music"), search("#Internal&ON"));
        assertEquals(Arrays.asList("Photos"), search("#SD&OFF"));
        assertEquals(Arrays.asList(), search("#SD&ON"));
        // A lowercase combined tag is accepted; "#O" is not a whole tag and is rejected.
        assertTrue(filter.isKnownFilter("#internal&off"));
        assertFalse(filter.isKnownFilter("#O"));
    }

    @Test
    public void namesMatchByPrefixOnTheFolderAndUpToThreeAncestors() {
        // Names match by case-insensitive prefix: "CAM" finds Camera, while "amera", which sits
        // inside the name, finds nothing.
        assertEquals(Arrays.asList("Camera"), search("CAM"));
        assertEquals(Arrays.asList(), search("amera"));
        // Beach matches "trips" through Trips, three levels up (Summer, 2020, Trips). Pictures is
        // four levels up, so "pictures" finds only Holiday, its direct child.
        assertEquals(Arrays.asList("Beach"), search("trips"));
        assertEquals(Arrays.asList("Holiday"), search("pictures"));
        // matchesQuery checks against the last query, "pictures", so Holiday matches and Beach
        // does not.
        assertTrue(filter.matchesQuery(folder("Holiday")));
        assertFalse(filter.matchesQuery(folder("Beach")));
    }

    @Test
    public void clearingTheQueryDropsTheSearchStillPending() {
        List<String> queries = new ArrayList<>();
        filter.setListener((query, folders) -> queries.add(query));
        // Clearing the query before the pending "CAM" search has run drops that search; the
        // listener only hears "".
        filter.search("CAM", false);
        filter.search("", false);
        // A condition that is never true makes waitFor a plain two-unit pause.
        AppRun.waitFor(() -> false, 2);
        assertEquals(Arrays.asList(""), queries);
    }

    @Test
    public void folderOrderPutsInternalStorageFirstThenPathIgnoringCase() {
        List<Folder> folders = AppController.INSTANCE.scanService.getFoldersCopy();
        folders.add(new Folder(new File(Environment.getExternalStorageDirectory(), "DCIM/alpha").getPath()));
        folders.sort(new FolderComparator());
        List<String> names = new ArrayList<>();
        for (Folder folder : folders) {
            names.add(folder.getRootFile().getName());
        }
        // Internal storage comes first, sorted by path ignoring case: DCIM/alpha before
        // DCIM/Camera, then Movies, Music, Pictures/Holiday and Pictures/Trips/.../Beach. The SD
        // Photos folder comes last.
        assertEquals(Arrays.asList("alpha", "Camera", "Movies", "Music", "Holiday", "Beach", "Photos"), names);
    }

    private static Folder folder(String name) {
        for (Folder folder : AppController.INSTANCE.scanService.getFoldersCopy()) {
            if (folder.getRootFile().getName().equals(name)) {
                return folder;
            }
        }
        // The failure message is the name that no listed folder has.
        throw new AssertionError(name);
    }
}
