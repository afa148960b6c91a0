/*
 * Uses the same hide and show rename logic as NoMediaFiles, but the hidden name appends _nomedia
 * to the absolute path, so /sdcard/a.jpg becomes /sdcard/a.jpg_nomedia.
 */
package app.files;

import app.core.AppController;
import app.core.VolumeManager;

import java.io.File;

public class SuffixNoMediaFiles {

	private final File file;
	private File nomediaFile;

	public SuffixNoMediaFiles(File file)  {
		this.file = file;
		nomediaFile = new File(file.getAbsolutePath() + "_nomedia");
	}

	public boolean hideNoMedia() {
		boolean rsl = false;
		if (file.exists() && !nomediaFile.exists()) {
			VolumeManager storageManager = AppController.INSTANCE.storageManager;
			rsl = storageManager.renameFile(file, nomediaFile);
		}
		// True after a successful rename or when only the suffixed name exists; otherwise false.
		return rsl || (nomediaFile.exists() && !file.exists());
	}

	public boolean showMedia() {
		boolean rsl = false;
		if (nomediaFile.exists() && !file.exists()) {
			VolumeManager storageManager = AppController.INSTANCE.storageManager;
			rsl = storageManager.renameFile(nomediaFile, file);
		}
		return rsl || (file.exists() && !nomediaFile.exists());
	}

}
