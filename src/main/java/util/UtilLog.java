/*
 * Writes lines to the file at Config.log_file and does nothing while Config.is_log_active is
 * false; both methods are synchronized on the class, so a write and a clear never interleave.
 */
package util;

import config.Config;

import java.io.File;
import java.io.FileOutputStream;

public class UtilLog {
	public static synchronized void writeInfo(String message) {
		if (!Config.is_log_active)
			return;
		try {
			byte[] data = (message + "\n").getBytes("UTF-8");
			File file = new File(Config.log_file);
			// Appends only if the file stays within max_log_file_length, else truncates and starts
			// over: with max 13, "first\n" (6) and "second\n" (7) append, then "third\n" replaces
			// both.
			boolean is_append = file.length() + data.length <= Config.max_log_file_length;
			FileOutputStream out = new FileOutputStream(file, is_append);
			out.write(data);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized void clear() {
		if (!Config.is_log_active)
			return;
		try {
			// Opening without append truncates the file to zero length.
			new FileOutputStream(Config.log_file).close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
