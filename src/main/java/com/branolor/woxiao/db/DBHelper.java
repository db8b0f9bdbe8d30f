/*
 * Creates and migrates the app's local SQLite database "woxiao_db" at schema version 5. The
 * database holds courses, homework, notices, users, teacher and family contacts, the chat list,
 * chat history and children records. SQLiteOpenHelper calls onCreate for a new file, which builds
 * every table directly. For an older file it calls onUpgrade, which runs one self-contained
 * migration picked by the old version and then updateSDate2. updateSDate2 fills the numeric SDate2
 * column from the text dates, then seeds Chat_List with notice and homework rows for users who
 * have none. getInstance keeps one shared helper in a static field.
 */
package com.branolor.woxiao.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.branolor.woxiao.util.DateUtils;

public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Shared helper created lazily by getInstance; once set, it is returned on every later call
	 * whatever Context is passed then.
	 */
	private static DBHelper instance;

	/**
	 * SQLiteOpenHelper calls onUpgrade only when the stored version is below this value, so
	 * oldVersion there is always lower than it.
	 */
	private static final int DATABASE_VERSION = 5;
	private static final String DATABASE_NAME = "woxiao_db";

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Builds the helper on the first call only, so the helper keeps the Context from that first
	 * call and later arguments are ignored.
	 */
	public static DBHelper getInstance(Context context) {
		if (instance == null)
			instance = new DBHelper(context);
		return instance;
	}


	/**
	 * Runs only when no database file exists yet and builds the full version-5 schema at once, so
	 * onUpgrade and its updateSDate2 backfill never run for a fresh database.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql;
		sql = "CREATE TABLE [Course] (" + "  [CourseID] INT," + "  [CourseName] NVARCHAR2(10)" + ")";
		db.execSQL(sql);

		/*********************************** 作业 *********************************************/
		sql = "CREATE TABLE [HomeWork] (" + "  [Own_User_ID] INT," + "  [SchoolName] NVARCHAR2(30),"
				+ "  [SectID] INT," + "  [CourseID] int," + "  [StudName] NVARCHAR2(30)," + "  [Content] TEXT,"
				+ "  [SDate] DATETIME," + "  [Readed] INT," + "  [TeacherID] INT ,[Msg_ID] INTEGER ,[SDate2] INTEGER)";
		// Msg_ID and SDate2 are part of the table here; older databases gain them through ALTER
		// TABLE in onUpgrade.
		db.execSQL(sql);
		// The composite key leads with Own_User_ID, then SDate, so it serves queries that filter
		// on one owner and filter or sort on SDate.
		sql = "CREATE INDEX [IX_HomeWork] ON [HomeWork] ([Own_User_ID], [SDate])";
		db.execSQL(sql);
		/*********************************** 通知 *********************************************/
		sql = "CREATE TABLE [Notice] (" + "  [Own_User_ID] INT," + "  [Send_UserName] NVARCHAR2(40),"
				+ "  [Content] TEXT," + "  [SDate] DATETIME," + "  [Readed] INT,[Msg_ID] INTEGER ,[SDate2] INTEGER)";
		db.execSQL(sql);
		sql = "CREATE INDEX [IX_Notice] ON [Notice] ([Own_User_ID], [SDate])";
		db.execSQL(sql);
		/********************************** 用户信息 *********************************************/
		sql = "CREATE TABLE [Users] (" + "  [User_ID] INT," + "  [Mobile] char(11)," + "  [Password] VARCHAR(80),"
				+ "  [Nickname] NVARCHAR2(50)," + "  [Session_Key] VARCHAR(36)," + "  [Icon] IMAGE,"
				+ "  [Sex] VARCHAR(2)," + "  [LoginStatus] TINYINT," + "  [LastLoginTime] DATETIME,"
				+ "  [GPS_X] FLOAT," + "  [GPS_Y] FLOAT," + " [Personal_MSG] [NVARCHAR2(100)]" + ")";
		// Users gets no index; updateSDate2 walks this table's User_ID values to seed each user's
		// Chat_List.
		db.execSQL(sql);
		/*********************************** 联系人(老师) *********************************************/
		sql = "CREATE TABLE [Contacts_Teacher] (" + "  [Own_User_ID] INT," + "  "
				+ " [TeacherID] INT,   [TeacherName] [NVARCHAR2(30)],[TeacherMobile] [char(11)],   [Sex] [VARCHAR(2)], "
				+ "[Personal_MSG]  [NVARCHAR2(100)],[SchoolID] INT,[SchoolName] [NVARCHAR2(20)],"
				+ "   [SectName] [NVARCHAR2(20)],[TeacherName_PinYin_Index] [NVARCHAR2(1)],[TeacherName_PinYin] [NVARCHAR2(30)])";
		db.execSQL(sql);
		sql = "CREATE INDEX [IX_Contacts_Teacher] ON [Contacts_Teacher] ([Own_User_ID])";
		db.execSQL(sql);

		/*********************************** 联系人(家庭成员) *********************************************/
		sql = "CREATE TABLE [Contacts_Family] ("
		        + "[Own_User_ID] int,"
				+ "[UserID] int,"
		        + "[UserMobile] [char(11)],"
				+ "[UserName] [Nvarchar2(30)],"
		        + "[sex] [varchar(2)],"
				+ "[Personal_MSG]  [NVARCHAR2(100)],"
		        + "[UserName_PinYin_Index] [NVARCHAR2(1)],"
				+ "[UserName_PinYin] [NVARCHAR2(30)],"
		        + "[StudID] int ,"
				+ "[appSectID] int,"
		        + "[ClassID] [char(3)],"
				+ "[SectName][NVARCHAR2(30)],"
		        + "[StudName][NVARCHAR2(30)])";
		db.execSQL(sql);
		sql = "CREATE INDEX [IX_Contacts_Family] ON [Contacts_Family] ([Own_User_ID])";
		db.execSQL(sql);
		/*********************************** 最新的聊天消息 *********************************************/
		sql = "CREATE TABLE [Chat_List] (" + "  [Own_User_ID] INT," + "  [Target_User_ID] INT,"
				+ "  [TargetType] TINYINT," + "  [LastChatDate] DATETIME," + "  [HaveNew] INT,"
				+ "  [PreviewMSG] NVARCHAR2(20) ,[SDate2] INTEGER)";
		// Rows with TargetType 2 and 3 are the ones updateSDate2 creates from Notice and HomeWork.
		db.execSQL(sql);
		sql = "CREATE INDEX [IX_Chat_List] ON [Chat_List] ([Own_User_ID])";
		db.execSQL(sql);

		/*********************************** 聊天记录 *********************************************/
		sql = "CREATE TABLE [Chat_History] (" + "  [Own_User_ID] INT,   [Target_User_ID] INT,"
				+ "  [TargetType] TINYINT,   [MSG_Type] TINYINT," + "  [InOut] TINYINT," + "  [MSG] TEXT,  [SDate] DATETIME ,[Msg_ID] INTEGER ,[SDate2] INTEGER)";
		db.execSQL(sql);
		// SQLite identifiers are case-insensitive, so Sdate here names the SDate column.
		sql = "CREATE INDEX [IX_Chat_History] ON [Chat_History] ([Own_User_ID], [Target_User_ID], [Sdate])";
		db.execSQL(sql);
		/*********************************** 我的小孩 *********************************************/
		sql = "CREATE TABLE [MyChilds] ("
		        + "[Own_User_ID] INT"+"  "
				+ ",[StudID]INT,[SchoolName] [NVARCHAR2(30)]"+" "
		        + ",[SectName] [NVARCHAR2(30)]," 
				+ " [Name] [NVARCHAR2(30)]," 
		        + " [Appellation] [NVARCHAR2(10)])";
		db.execSQL(sql);
		sql = "CREATE INDEX [IX_MyChilds] ON [MyChilds] ([Own_User_ID])";
		db.execSQL(sql);
	}

	/**
	 * Each case brings one old version straight to version 5 and ends in break, so cases never
	 * fall through. An old version with no case, via default, gets no schema change but still gets
	 * the backfill. No statement uses IF NOT EXISTS, so a table or column that is already present
	 * throws SQLException. SQLiteOpenHelper runs this inside a transaction, so that failure rolls
	 * the whole upgrade back and leaves the stored version as it was.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		System.out.println("upgrade a database:" + oldVersion + "    " + newVersion);
		String sql = null;
		if (oldVersion != newVersion) {

			switch (oldVersion) {
				// Brings a version-2 file to the onCreate schema by creating both contact tables,
				// both chat tables and MyChilds with their indexes, then adding the two new
				// columns to HomeWork and Notice.
				case 2:
					sql = "CREATE TABLE [Contacts_Teacher] (" + "  [Own_User_ID] INT," + "  "
							+ " [TeacherID] INT,   [TeacherName] [NVARCHAR2(30)],[TeacherMobile] [char(11)],   [Sex] [VARCHAR(2)], "
							+ "[Personal_MSG]  [NVARCHAR2(100)],[SchoolID] INT,[SchoolName] [NVARCHAR2(20)],"
							+ "   [SectName] [NVARCHAR2(20)],[TeacherName_PinYin_Index] [NVARCHAR2(1)],[TeacherName_PinYin] [NVARCHAR2(30)])";
					db.execSQL(sql);
					sql = "CREATE INDEX [IX_Contacts_Teacher] ON [Contacts_Teacher] ([Own_User_ID])";
					db.execSQL(sql);

					/*********************************** 联系人(家庭成员) *********************************************/
					sql = "CREATE TABLE [Contacts_Family] ("
					        + "[Own_User_ID] int,"
							+ "[UserID] int,"
					        + "[UserMobile] [char(11)],"
							+ "[UserName] [Nvarchar2(30)],"
					        + "[sex] [varchar(2)],"
							+ "[Personal_MSG]  [NVARCHAR2(100)],"
					        + "[UserName_PinYin_Index] [NVARCHAR2(1)],"
							+ "[UserName_PinYin] [NVARCHAR2(30)],"
					        + "[StudID] int ,"
							+ "[appSectID] int,"
					        + "[ClassID] [char(3)],"
							+ "[SectName][NVARCHAR2(30)],"
					        + "[StudName][NVARCHAR2(30)])";
					db.execSQL(sql);
					sql = "CREATE INDEX [IX_Contacts_Family] ON [Contacts_Family] ([Own_User_ID])";
					db.execSQL(sql);
					/*********************************** 最新的聊天消息 *********************************************/
					sql = "CREATE TABLE [Chat_List] (" + "  [Own_User_ID] INT," + "  [Target_User_ID] INT,"
							+ "  [TargetType] TINYINT," + "  [LastChatDate] DATETIME," + "  [HaveNew] INT,"
							+ "  [PreviewMSG] NVARCHAR2(20) ,[SDate2] INTEGER)";
					db.execSQL(sql);
					sql = "CREATE INDEX [IX_Chat_List] ON [Chat_List] ([Own_User_ID])";
					db.execSQL(sql);

					/*********************************** 聊天记录 *********************************************/
					sql = "CREATE TABLE [Chat_History] (" + "  [Own_User_ID] INT,   [Target_User_ID] INT,"
							+ "  [TargetType] TINYINT,   [MSG_Type] TINYINT," + "  [InOut] TINYINT,"
							+ "  [MSG] TEXT,  [SDate] DATETIME ,[Msg_ID] INTEGER ,[SDate2] INTEGER)";
					db.execSQL(sql);
					sql = "CREATE INDEX [IX_Chat_History] ON [Chat_History] ([Own_User_ID], [Target_User_ID], [Sdate])";
					db.execSQL(sql);

					// The chat tables created just above already carry Msg_ID and SDate2, so only
					// HomeWork and Notice need ALTER TABLE here.
					sql = "ALTER TABLE HomeWork ADD COLUMN Msg_ID INTEGER";
					db.execSQL(sql);
					sql = "ALTER TABLE HomeWork ADD COLUMN SDate2 INTEGER";
					db.execSQL(sql);
					sql = "ALTER TABLE Notice ADD COLUMN Msg_ID INTEGER";
					db.execSQL(sql);
					sql = "ALTER TABLE Notice ADD COLUMN SDate2 INTEGER";
					db.execSQL(sql);

					/*********************************** 我的小孩 *********************************************/
					sql = "CREATE TABLE [MyChilds] ("
					        + "[Own_User_ID] INT"+"  "
							+ ",[StudID]INT,[SchoolName] [NVARCHAR2(30)]"+" "
					        + ",[SectName] [NVARCHAR2(30)]," 
							+ " [Name] [NVARCHAR2(30)]," 
					        + " [Appellation] [NVARCHAR2(10)])";
					db.execSQL(sql);
					sql = "CREATE INDEX [IX_MyChilds] ON [MyChilds] ([Own_User_ID])";
					db.execSQL(sql);

					break;
				// Same steps as version 2 except Contacts_Teacher, which a version-3 file must
				// already have, since creating it again would throw.
				case 3:
					/*********************************** 联系人(家庭成员) *********************************************/
					sql = "CREATE TABLE [Contacts_Family] ("
					        + "[Own_User_ID] int,"
							+ "[UserID] int,"
					        + "[UserMobile] [char(11)],"
							+ "[UserName] [Nvarchar2(30)],"
					        + "[sex] [varchar(2)],"
							+ "[Personal_MSG]  [NVARCHAR2(100)],"
					        + "[UserName_PinYin_Index] [NVARCHAR2(1)],"
							+ "[UserName_PinYin] [NVARCHAR2(30)],"
					        + "[StudID] int ,"
							+ "[appSectID] int,"
					        + "[ClassID] [char(3)],"
							+ "[SectName][NVARCHAR2(30)],"
					        + "[StudName][NVARCHAR2(30)])";
					db.execSQL(sql);
					sql = "CREATE INDEX [IX_Contacts_Family] ON [Contacts_Family] ([Own_User_ID])";
					db.execSQL(sql);

					/*********************************** 最新的聊天消息 *********************************************/
					sql = "CREATE TABLE [Chat_List] (" + "  [Own_User_ID] INT," + "  [Target_User_ID] INT,"
							+ "  [TargetType] TINYINT," + "  [LastChatDate] DATETIME," + "  [HaveNew] INT,"
							+ "  [PreviewMSG] NVARCHAR2(20) ,[SDate2] INTEGER)";
					db.execSQL(sql);
					sql = "CREATE INDEX [IX_Chat_List] ON [Chat_List] ([Own_User_ID])";
					db.execSQL(sql);

					/*********************************** 聊天记录 *********************************************/
					sql = "CREATE TABLE [Chat_History] (" + "  [Own_User_ID] INT,   [Target_User_ID] INT,"
							+ "  [TargetType] TINYINT,   [MSG_Type] TINYINT," + "  [InOut] TINYINT,"
							+ "  [MSG] TEXT,  [SDate] DATETIME ,[Msg_ID] INTEGER ,[SDate2] INTEGER)";
					db.execSQL(sql);
					sql = "CREATE INDEX [IX_Chat_History] ON [Chat_History] ([Own_User_ID], [Target_User_ID], [Sdate])";
					db.execSQL(sql);

					sql = "ALTER TABLE HomeWork ADD COLUMN Msg_ID INTEGER";
					db.execSQL(sql);
					sql = "ALTER TABLE HomeWork ADD COLUMN SDate2 INTEGER";
					db.execSQL(sql);
					sql = "ALTER TABLE Notice ADD COLUMN Msg_ID INTEGER";
					db.execSQL(sql);
					sql = "ALTER TABLE Notice ADD COLUMN SDate2 INTEGER";
					db.execSQL(sql);

					sql = "CREATE TABLE [MyChilds] ("
					        + "[Own_User_ID] INT"+"  "
							+ ",[StudID]INT,[SchoolName] [NVARCHAR2(30)]"+" "
					        + ",[SectName] [NVARCHAR2(30)]," 
							+ " [Name] [NVARCHAR2(30)]," 
					        + " [Appellation] [NVARCHAR2(10)])";
					db.execSQL(sql);
					sql = "CREATE INDEX [IX_MyChilds] ON [MyChilds] ([Own_User_ID])";
					db.execSQL(sql);
					break;
				// Here Chat_List and Chat_History are not created but altered, so they must
				// already exist without their SDate2 and Msg_ID columns; MyChilds is the only new
				// table.
				case 4:
					sql = "ALTER TABLE HomeWork ADD COLUMN Msg_ID INTEGER";
					db.execSQL(sql);
					sql = "ALTER TABLE HomeWork ADD COLUMN SDate2 INTEGER";
					db.execSQL(sql);
					sql = "ALTER TABLE Notice ADD COLUMN Msg_ID INTEGER";
					db.execSQL(sql);
					sql = "ALTER TABLE Notice ADD COLUMN SDate2 INTEGER";
					db.execSQL(sql);

					sql = "ALTER TABLE Chat_List ADD COLUMN SDate2 INTEGER";
					db.execSQL(sql);

					sql = "ALTER TABLE Chat_History ADD COLUMN Msg_ID INTEGER";
					db.execSQL(sql);
					sql = "ALTER TABLE Chat_History ADD COLUMN SDate2 INTEGER";
					db.execSQL(sql);
					
					sql = "CREATE TABLE [MyChilds] ("
					        + "[Own_User_ID] INT"+"  "
							+ ",[StudID]INT,[SchoolName] [NVARCHAR2(30)]"+" "
					        + ",[SectName] [NVARCHAR2(30)]," 
							+ " [Name] [NVARCHAR2(30)]," 
					        + " [Appellation] [NVARCHAR2(10)])";
					db.execSQL(sql);
					sql = "CREATE INDEX [IX_MyChilds] ON [MyChilds] ([Own_User_ID])";
					db.execSQL(sql);
					break;
				case 5:
					/*********************************** 我的小孩 *********************************************/
					sql = "CREATE TABLE [MyChilds] ("
					        + "[Own_User_ID] INT"+"  "
							+ ",[StudID]INT,[SchoolName] [NVARCHAR2(30)]"+" "
					        + ",[SectName] [NVARCHAR2(30)]," 
							+ " [Name] [NVARCHAR2(30)]," 
					        + " [Appellation] [NVARCHAR2(10)])";
					db.execSQL(sql);
					sql = "CREATE INDEX [IX_MyChilds] ON [MyChilds] ([Own_User_ID])";
					db.execSQL(sql);
					break;
				default:
					break;
			}
			// Runs after the switch so SDate2 exists in all four tables before it is read and
			// filled; for example, an upgrade from 3 to 5 runs case 3 and then this.
			updateSDate2(db);
		}
	}
	/**
	 * The backfill must come before the seeding, because seeding picks the newest notice and
	 * homework by sdate2. Rows whose SDate2 is already set are skipped, and seeding adds rows only
	 * for a user with no Chat_List row of that type, so a repeat call touches just the new null
	 * rows.
	 */
	public void updateSDate2(SQLiteDatabase db){
		//homework Date
		String sql = "select rowid,sdate from Homework where SDate2 is null";
		
		Cursor c = db.rawQuery(sql, null);
		while(c.moveToNext()){
			// SDate2 becomes getTime() of the SDate text parsed as yyyy-MM-dd HH:mm:ss, that is
			// milliseconds since the epoch, giving a sortable number; the value is spliced into
			// the SQL and the row is matched by rowid.
			sql = "update Homework set sdate2="+ DateUtils.getStringToDate(c.getString(1), "yyyy-MM-dd HH:mm:ss").getTime() + 
					" where rowid="+c.getInt(0);
			db.execSQL(sql);
		}
		c.close();
		//notice date
		sql = "select rowid,sdate from Notice where SDate2 is null";
		c = db.rawQuery(sql, null);
		while(c.moveToNext()){
			sql = "update Notice set sdate2="+ DateUtils.getStringToDate(c.getString(1), "yyyy-MM-dd HH:mm:ss").getTime() + 
					" where rowid="+c.getInt(0);
			db.execSQL(sql);
		}
		c.close();
		//chathistory Date
		sql = "select rowid,sdate from Chat_History where SDate2 is null";
		c = db.rawQuery(sql, null);
		while(c.moveToNext()){
			sql = "update Chat_History set sdate2="+ DateUtils.getStringToDate(c.getString(1), "yyyy-MM-dd HH:mm:ss").getTime() + 
					" where rowid="+c.getInt(0);
			db.execSQL(sql);
		}
		c.close();
		//chatlist Date
		sql = "select rowid,lastchatdate from Chat_List where SDate2 is null";
		c = db.rawQuery(sql, null);
		while(c.moveToNext()){
			sql = "update Chat_List set sdate2="+ DateUtils.getStringToDate(c.getString(1), "yyyy-MM-dd HH:mm:ss").getTime() + 
					" where rowid="+c.getInt(0);
			db.execSQL(sql);
		}
		c.close();
		
		String tmpSql = "select User_ID from Users ";
		Cursor cursor = db.rawQuery(tmpSql, null);
		// For each user, Chat_List is seeded separately for TargetType 2, from Notice, and
		// TargetType 3, from HomeWork, each only when that user has no row of that type.
		while(cursor.moveToNext()){
			String tmpChat_ListSql = "select count(*) from Chat_List where TargetType=? and own_user_id=?";
			Cursor tmpCursor = db.rawQuery(tmpChat_ListSql, new String[]{"2",""+cursor.getInt(0)});
			// A count(*) query always returns exactly one row, so this loop body runs once per
			// user.
			while(tmpCursor.moveToNext()){
				if(tmpCursor.getInt(0) <= 0){
					// Picks the single notice with the largest sdate2; when the user has no
					// notices, moveToFirst returns false and nothing is inserted.
					String tmpNoticeSql = "select own_user_id,SDate,content,sdate2 from Notice where own_user_id=? order by sdate2 desc limit 1";
					Cursor tmpNoticeCursor = db.rawQuery(tmpNoticeSql, new String[]{""+cursor.getInt(0)});
					if(tmpNoticeCursor.moveToFirst()){
						String insertSql = "insert into Chat_List (own_user_id,Target_User_ID,TargetType,LastChatDate,HaveNew,PreviewMSG,sdate2) values(?,?,?,?,?,?,?)";
						// Both Own_User_ID and Target_User_ID get the notice's own_user_id.
						// LastChatDate is rebuilt from SDate via DateUtils.getDateToString,
						// HaveNew is 1 and PreviewMSG is the notice content. Example: a user with
						// 3 notices and no type-2 row gets one row, taken from the newest notice.
						db.execSQL(insertSql,new Object[]{tmpNoticeCursor.getInt(0),tmpNoticeCursor.getInt(0),2,DateUtils.getDateToString(tmpNoticeCursor.getString(1), "yyyy-MM-dd HH:mm:ss"),1,tmpNoticeCursor.getString(2),tmpNoticeCursor.getLong(3)});
					}
					tmpNoticeCursor.close();
				}
			}
			tmpCursor.close();
			tmpChat_ListSql = "select count(*) from Chat_List where TargetType=? and own_user_id=?";
			tmpCursor = db.rawQuery(tmpChat_ListSql, new String[]{"3",""+cursor.getInt(0)});
			while(tmpCursor.moveToNext()){
				if(tmpCursor.getInt(0) <= 0){
					// Type-3 rows are built from HomeWork, one per courseid, with Target_User_ID
					// set to that courseid, taken from the course's homework with the largest sdate2
					// (SQLite gives the other columns from the row where max() is found).
					String tmpHomeworkSql = "select own_user_id,courseid,sdate,content,max(sdate2) as sdate2 from HomeWork where own_user_id=? group by courseid";
					Cursor tmpHomeworkCursor = db.rawQuery(tmpHomeworkSql, new String[]{""+cursor.getInt(0)});
					while(tmpHomeworkCursor.moveToNext()){
						String insertSql = "insert into Chat_List (own_user_id,Target_User_ID,TargetType,LastChatDate,HaveNew,PreviewMSG,sdate2) values(?,?,?,?,?,?,?)";
						// Column 4 is the max(sdate2) alias; for example, homework in courses 1
						// and 2 for a user with no type-3 row yields two Chat_List rows with
						// Target_User_ID 1 and 2.
						db.execSQL(insertSql,new Object[]{tmpHomeworkCursor.getInt(0),tmpHomeworkCursor.getInt(1),3,DateUtils.getDateToString(tmpHomeworkCursor.getString(2), "yyyy-MM-dd HH:mm:ss"),1,tmpHomeworkCursor.getString(3),tmpHomeworkCursor.getLong(4)});
					}
					tmpHomeworkCursor.close();
				}
			}
			tmpCursor.close();
		}
		cursor.close();
	}
}
