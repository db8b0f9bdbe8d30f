/*
 * Tests DBHelper against database files built as earlier releases left them. oldFile writes
 * woxiao_db table by table up to a chosen version, and chatFile fills a version-4 file with rows
 * and hands back an unopened helper, so the test's first getWritableDatabase runs the upgrade.
 * schema and rows turn sqlite_master and query results into strings, so one assertEquals compares
 * a whole schema or table. Each helper and raw handle here points at the same woxiao_db file, so a
 * raw handle must be closed before a helper opens it.
 */
package com.branolor.woxiao.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the application Context and a working SQLite, so these tests run on the JVM
 * without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
	private final Context context = RuntimeEnvironment.getApplication();

	// Each entry holds the tables that the version added, in the shapes that onUpgrade implies.
	private static final String[][] OLD_TABLES = {
		{ "CREATE TABLE Course (CourseID INT, CourseName NVARCHAR2(10))",
			"CREATE TABLE HomeWork (Own_User_ID INT, SchoolName NVARCHAR2(30), SectID INT, CourseID int, StudName NVARCHAR2(30), Content TEXT, SDate DATETIME, Readed INT, TeacherID INT)",
			"CREATE INDEX IX_HomeWork ON HomeWork (Own_User_ID, SDate)",
			"CREATE TABLE Notice (Own_User_ID INT, Send_UserName NVARCHAR2(40), Content TEXT, SDate DATETIME, Readed INT)",
			"CREATE INDEX IX_Notice ON Notice (Own_User_ID, SDate)",
			"CREATE TABLE Users (User_ID INT, Mobile char(11), Password VARCHAR(80), Nickname NVARCHAR2(50), Session_Key VARCHAR(36), Icon IMAGE, Sex VARCHAR(2), LoginStatus TINYINT, LastLoginTime DATETIME, GPS_X FLOAT, GPS_Y FLOAT, Personal_MSG NVARCHAR2(100))" },
		{ "CREATE TABLE Contacts_Teacher (Own_User_ID INT, TeacherID INT, TeacherName NVARCHAR2(30), TeacherMobile char(11), Sex VARCHAR(2), Personal_MSG NVARCHAR2(100), SchoolID INT, SchoolName NVARCHAR2(20), SectName NVARCHAR2(20), TeacherName_PinYin_Index NVARCHAR2(1), TeacherName_PinYin NVARCHAR2(30))",
			"CREATE INDEX IX_Contacts_Teacher ON Contacts_Teacher (Own_User_ID)" },
		{ "CREATE TABLE Contacts_Family (Own_User_ID int, UserID int, UserMobile char(11), UserName Nvarchar2(30), sex varchar(2), Personal_MSG NVARCHAR2(100), UserName_PinYin_Index NVARCHAR2(1), UserName_PinYin NVARCHAR2(30), StudID int, appSectID int, ClassID char(3), SectName NVARCHAR2(30), StudName NVARCHAR2(30))",
			"CREATE INDEX IX_Contacts_Family ON Contacts_Family (Own_User_ID)",
			"CREATE TABLE Chat_List (Own_User_ID INT, Target_User_ID INT, TargetType TINYINT, LastChatDate DATETIME, HaveNew INT, PreviewMSG NVARCHAR2(20))",
			"CREATE INDEX IX_Chat_List ON Chat_List (Own_User_ID)",
			"CREATE TABLE Chat_History (Own_User_ID INT, Target_User_ID INT, TargetType TINYINT, MSG_Type TINYINT, InOut TINYINT, MSG TEXT, SDate DATETIME)",
			"CREATE INDEX IX_Chat_History ON Chat_History (Own_User_ID, Target_User_ID, SDate)" } };

	/** Opens woxiao_db as an earlier release left it at that version, for the test to fill. */
	private SQLiteDatabase oldFile(int version) {
		// Opened directly rather than through DBHelper, so no create or upgrade step runs on the
		// file.
		SQLiteDatabase db = context.openOrCreateDatabase("woxiao_db", 0, null);
		// Versions start at 2, so OLD_TABLES[v - 2] holds version v's tables; oldFile(3) runs
		// entries 0 and 1, and oldFile(4) runs all three.
		for (int v = 2; v <= version; v++)
			for (String sql : OLD_TABLES[v - 2])
				db.execSQL(sql);
		// SQLiteOpenHelper compares this stored version with its own to decide whether to upgrade;
		// the tests expect 2 to 4 to reach 5.
		db.setVersion(version);
		// Left open for the caller to fill; it must be closed before DBHelper opens the file.
		return db;
	}

	/** Every table and index by name, each with its columns. */
	private static String schema(SQLiteDatabase db) {
		StringBuilder s = new StringBuilder();
		// Sorting by name keeps the string stable between a new install and an upgraded file.
		Cursor c = db.rawQuery("select type, name from sqlite_master order by name", null);
		while (c.moveToNext())
			s.append('\n').append(c.getString(1))
					.append(rows(db, "select name from pragma_" + c.getString(0) + "_info(?)", c.getString(1)));
		c.close();
		return s.toString();
	}

	/**
	 * Each row starts with '|' and its columns are joined by commas, so a query with no rows gives
	 * an empty string.
	 */
	private static String rows(SQLiteDatabase db, String sql, String... args) {
		StringBuilder s = new StringBuilder();
		Cursor c = db.rawQuery(sql, args);
		while (c.moveToNext()) {
			s.append('|');
			for (int i = 0; i < c.getColumnCount(); i++)
				s.append(i > 0 ? "," : "").append(c.getString(i));
		}
		c.close();
		return s.toString();
	}

	/** Every row of the four tables that updateSDate2 fills or seeds. */
	private static String datedRows(SQLiteDatabase db) {
		// Row order is the default scan order, which is enough because the same file is read
		// twice.
		String s = "";
		for (String table : new String[] { "HomeWork", "Notice", "Chat_History", "Chat_List" })
			s += rows(db, "select * from " + table);
		return s;
	}

	/**
	 * Reads the text as a wall-clock time in the default zone, as DateUtils does, so "2014-03-01
	 * 09:00:00" becomes that local moment in epoch milliseconds.
	 */
	private static long millis(String date) {
		return LocalDateTime.parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
				.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/** A version-4 file, the one that holds chat rows, with users, notices and homework. */
	private DBHelper chatFile() {
		// Version 4 is the first with Chat_List and Chat_History.
		SQLiteDatabase db = oldFile(4);
		// User 3 gets no notices or homework, so it should get no Chat_List row.
		db.execSQL("insert into Users (User_ID) values (?), (?), (?)", new Object[] { 1, 2, 3 });
		String sql = "insert into Notice (Own_User_ID, Content, SDate) values (?, ?, ?)";
		db.execSQL(sql, new Object[] { 1, "n1", "2014-03-01 09:00:00" });
		db.execSQL(sql, new Object[] { 1, "n2", "2014-03-02 08:00:00" });
		db.execSQL(sql, new Object[] { 2, "n3", "2014-03-03 10:00:00" });
		sql = "insert into HomeWork (Own_User_ID, CourseID, Content, SDate) values (?, ?, ?, ?)";
		// h2 is inserted before h1 but is a second older, so choosing the latest of course 10 must
		// go by SDate, not insertion order.
		db.execSQL(sql, new Object[] { 1, 10, "h2", "2014-03-01 09:00:00" });
		db.execSQL(sql, new Object[] { 1, 10, "h1", "2014-03-01 09:00:01" });
		db.execSQL(sql, new Object[] { 1, 20, "h3", "2014-02-01 07:30:00" });
		// An existing row with HaveNew 0 that the upgrade must keep unchanged.
		db.execSQL("insert into Chat_List values (?, ?, ?, ?, ?, ?)",
				new Object[] { 2, 2, 2, "2014-01-01 00:00:00", 0, "old" });
		db.execSQL("insert into Chat_History (Own_User_ID, MSG, SDate) values (?, ?, ?)",
				new Object[] { 1, "hi", "2014-03-04 12:00:00" });
		// Closed so the helper reopens the file and finds version 4.
		db.close();
		return new DBHelper(context);
	}

	@Test
	public void newInstallOpensAtVersion5WithNineTablesAndTheirIndexes() {
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		// A new install runs no upgrade and is stored at version 5.
		assertEquals(5, db.getVersion());
		// android_metadata is the locale table Android adds; the other nine tables are the app's
		// own.
		assertEquals("|index,IX_Chat_History|index,IX_Chat_List|index,IX_Contacts_Family|index,IX_Contacts_Teacher"
				+ "|index,IX_HomeWork|index,IX_MyChilds|index,IX_Notice|table,Chat_History|table,Chat_List"
				+ "|table,Contacts_Family|table,Contacts_Teacher|table,Course|table,HomeWork|table,MyChilds"
				+ "|table,Notice|table,Users|table,android_metadata",
				rows(db, "select type, name from sqlite_master order by type, name"));
	}

	@Test
	public void version2To4FilesUpgradeToTheSchemaOfANewInstall() {
		DBHelper helper = new DBHelper(context);
		String fresh = schema(helper.getWritableDatabase());
		helper.close();
		for (int version = 2; version <= 4; version++) {
			// Each round starts from no file, so oldFile builds only that version's tables.
			context.deleteDatabase("woxiao_db");
			oldFile(version).close();
			helper = new DBHelper(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			assertEquals(5, db.getVersion());
			// The message names the version that failed.
			assertEquals("version " + version, fresh, schema(db));
			helper.close();
		}
	}

	@Test
	public void upgradeFillsSDate2AndSeedsChatList() {
		SQLiteDatabase db = chatFile().getWritableDatabase();
		for (String sql : new String[] { "select sdate, sdate2 from HomeWork", "select sdate, sdate2 from Notice",
				"select sdate, sdate2 from Chat_History", "select lastchatdate, sdate2 from Chat_List" }) {
			Cursor c = db.rawQuery(sql, null);
			while (c.moveToNext())
				assertEquals(sql, millis(c.getString(0)), c.getLong(1));
			c.close();
		}
		// User 1 gets the latest notice and the latest homework of each course, user 2 keeps its own
		// notice row and user 3, with neither, gets none.
		assertEquals("|1,1,2,2014-03-02 08:00:00,1,n2|1,10,3,2014-03-01 09:00:01,1,h1"
				+ "|1,20,3,2014-02-01 07:30:00,1,h3|2,2,2,2014-01-01 00:00:00,0,old",
				rows(db, "select own_user_id, target_user_id, targettype, lastchatdate, havenew, previewmsg"
						+ " from Chat_List order by own_user_id, targettype, target_user_id"));
	}

	@Test
	public void updateSDate2AgainChangesNothing() {
		DBHelper helper = chatFile();
		SQLiteDatabase db = helper.getWritableDatabase();
		String before = datedRows(db);
		// A second run on an upgraded file must neither rewrite SDate2 values nor add Chat_List
		// rows.
		helper.updateSDate2(db);
		assertEquals(before, datedRows(db));
	}

	@Test
	public void unreadableDateLeavesTheFileAtItsOldVersion() {
		SQLiteDatabase db = oldFile(2);
		// Slashes do not match the dash pattern, so this SDate cannot be read during the upgrade.
		db.execSQL("insert into HomeWork (Own_User_ID, SDate) values (?, ?)", new Object[] { 1, "2014/03/01 09:00:00" });
		String old = schema(db);
		db.close();
		try {
			new DBHelper(context).getWritableDatabase();
			fail("opened");
		} catch (IllegalArgumentException e) {
			// The message has to name the bad text, so a failed upgrade shows which date caused
			// it.
			assertTrue(e.getMessage(), e.getMessage().contains("2014/03/01 09:00:00"));
		}
		// Opened raw so that no second upgrade attempt runs before the checks.
		db = context.openOrCreateDatabase("woxiao_db", 0, null);
		// SQLiteOpenHelper runs the upgrade in a transaction, so the failure rolls back both the
		// version and the schema changes.
		assertEquals(2, db.getVersion());
		assertEquals(old, schema(db));
	}
}
