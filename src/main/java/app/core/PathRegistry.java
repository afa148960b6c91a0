/*
 * Checks whether a file's exact path string was registered as blocked or excluded. A null file,
 * another spelling of the same location, or a file inside a registered folder does not match.
 */
package app.core;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PathRegistry {
    private final Map<String, File> blockedFolders = new ConcurrentHashMap<>();
    private final Map<String, File> excludedFolders = new HashMap<>();

    PathRegistry() {
    }

    public boolean isBlocked(File file) {
        return containsPath(blockedFolders, file);
    }

    public boolean isExcluded(File file) {
        return containsPath(excludedFolders, file);
    }

    private boolean containsPath(Map<String, File> map, File file) {
        if (file == null) {
            return false;
        }

        return map.containsKey(file.getPath());
    }
}
