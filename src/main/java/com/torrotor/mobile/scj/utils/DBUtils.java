/*
 * openDatabase copies the bundled raw resource into place only when no file exists, then always
 * opens whatever file is on disk read-write.
 */
package com.torrotor.mobile.scj.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 随应用发布的 SQLite 数据库（res/raw）：首次使用时复制到应用的数据库目录，再以读写方式打开。
 */
public class DBUtils {

	/**
	 * Opens the database file name in the app's database directory. When the file is not there
	 * yet, the raw resource rawId is copied to it first; an existing file (for example a newer one
	 * downloaded under that name) is opened as it is.
	 */
	public static SQLiteDatabase openDatabase(Context context, String name, int rawId) {
		File file = context.getDatabasePath(name);
		if (!file.exists()) {
			// Creates the databases directory, which may not exist before the app's first
			// database.
			file.getParentFile().mkdirs();
			try (InputStream in = context.getResources().openRawResource(rawId);
					OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int count;
				// Copies in 8 KB chunks so the whole database is never held in memory.
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			} catch (IOException e) {
				// A partial copy is deleted so the next call copies again instead of opening a
				// truncated file; the IOException is rethrown unchecked.
				file.delete();
				throw new RuntimeException(e);
			}
		}
		return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}
}
