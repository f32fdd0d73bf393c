/*
 * Reads, writes, checks and deletes small UTF-8 text files by name in the app's private files
 * folder. A null Context makes every method report failure (false or null) instead of throwing.
 */
package com.meldelix.sdk.economy.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small text files in the Context's internal files folder.
 */
public class FileUtils {

	private static final String LOG_TAG = "FileUtils";

	private FileUtils() {
	}

	public static boolean writeToFile(String name, String contents, Context context) {
		if (context == null || contents == null) {
			return false;
		}
		// MODE_PRIVATE replaces any earlier contents, and try-with-resources closes the stream on
		// both the success and the failure path.
		try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(contents.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			EconomyLog.e(LOG_TAG, "Could not write file " + name, e);
			return false;
		}
	}

	/**
	 * Returns null when the file is missing or unreadable.
	 */
	public static String readFromFile(String name, Context context) {
		// fileExists also returns false for a null Context, so context is not null past this
		// point.
		if (!fileExists(name, context)) {
			return null;
		}
		try (InputStream in = new FileInputStream(new File(context.getFilesDir(), name))) {
			// The whole file is read into memory in one call.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			EconomyLog.e(LOG_TAG, "Could not read file " + name, e);
			return null;
		}
	}

	public static boolean fileExists(String name, Context context) {
		return context != null && new File(context.getFilesDir(), name).exists();
	}

	public static boolean removeFile(String name, Context context) {
		// deleteFile returns false when nothing was deleted, so false covers a missing file as
		// well as a null Context.
		return context != null && context.deleteFile(name);
	}
}
