package app.core;

import java.util.List;

import app.files.Folder;

/**
 * Callback for nomedia changes and selections on folder lists.
 */
public interface NomediaCallback {
    void setNomediaArrangement(List<Folder> folders);

    void onNoMediaCodeChanged(boolean hasNomedia, Folder folder);

    void onPackChecked(String value);

    void onNomediaSelect(List<Folder> folders);
}
