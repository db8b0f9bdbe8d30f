package com.branolor.woxiao.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the app's part: when WOXIAO_DB names a database file, it becomes the app's woxiao_db, and
 * without it the app starts with none. Opens the database as the app does and prints its version
 * and every table with its rows. Run: WOXIAO_DB=old.db mvn -q test -Dtest=OpenDatabaseExample
 */
@RunWith(RobolectricTestRunner.class)
public class OpenDatabaseExample {

	@Test
	public void open() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DBHelper helper = DBHelper.getInstance(context);
		String file = System.getenv("WOXIAO_DB");
		if (file != null) {
			File path = context.getDatabasePath(helper.getDatabaseName());
			path.getParentFile().mkdirs();
			Files.copy(Paths.get(file), path.toPath());
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		System.out.println("version " + db.getVersion());
		Cursor tables = db.rawQuery("select name from sqlite_master where type = 'table' order by name", null);
		while (tables.moveToNext()) {
			Cursor rows = db.query(tables.getString(0), null, null, null, null, null, null);
			System.out.println(tables.getString(0) + " " + DatabaseUtils.dumpCursorToString(rows));
			rows.close();
		}
		tables.close();
	}
}
