/*
 * Static file helpers that write a Bitmap to a file, copy one file to another, and close streams
 * while logging errors rather than throwing; each write helper reports its success as a boolean.
 */
package app.io;

import android.graphics.Bitmap;

import app.logging.DebugLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	public static boolean saveBitmap(File file, Bitmap bmp, Bitmap.CompressFormat format) {
		boolean success = false;
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(file));
			// Quality 100; success is what compress returns.
			success = bmp.compress(format, 100, bos);
		} catch (IOException ex) {
			DebugLog.logException(ex);
		} finally {
			// Flush and close run even after a failure; an error there fails the save and still
			// closes the file.
			if (bos != null) {
				try {
					bos.flush();
					bos.close();
				} catch (IOException e) {
					DebugLog.logException(e);
					success = false;
					closeQuietly(bos);
				}
			}
		}
		return success;
	}
	
	/**
	 * Any Throwable during open, read or write is logged and yields false; success is set only
	 * after the final flush.
	 */
	public static boolean copyFile(File sourceFile, File destinationFile) {
		boolean success = false;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;		
		try {
			fis = new FileInputStream(sourceFile);
			bis = new BufferedInputStream(fis);
			fos = new FileOutputStream(destinationFile);
			bos = new BufferedOutputStream(fos);
			// Copies in 8 KB chunks; n is the count of bytes actually read, so a short last chunk
			// is written without stale buffer bytes.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = bis.read(buffer)) != -1) bos.write(buffer, 0, n);
			bos.flush();
			success = true;
		} catch (IOException ex) {
			DebugLog.logException(ex);
		} catch (Exception e) {
		   DebugLog.logException(e);
		} catch (Throwable th) {
		   DebugLog.logException(th);
		} finally {
		    // Each stream is closed separately through closeQuietly, which skips nulls, so a
		    // failure while opening still closes whatever was already opened.
		    closeQuietly(bis);
		    closeQuietly(bos);
			closeQuietly(fos);
			closeQuietly(fis);
		}
		return success;
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ex) {
				DebugLog.logException(ex);
			} catch (Throwable e) {
				DebugLog.logException(e);
			}
		}
	}
}
