/*
 * Defines the SQLite schema of the local database, with four tables (detection points, locale
 * versions, input history and drafts), plus the column-name constants the other data helpers build
 * their SQL from. onCreate runs the four CREATE statements in order. onUpgrade builds a fixed
 * column list for detection, locale and history, and upgradeTables then works in one transaction.
 * It renames those tables to a _temp name, drops draft, recreates every table through onCreate,
 * copies the listed columns back, and drops each temp table.
 */
package com.torrotor.mobile.scj.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DataBaseHelper extends SQLiteOpenHelper {

  /**
   * File name handed to SQLiteOpenHelper; every helper class that builds a DataBaseHelper opens
   * this same file.
   */
  private static final String DATABASE_NAME = "caapp.db";
  /**
   * Stored in the database by SQLiteOpenHelper; raising it makes existing installs run onUpgrade
   * on their next open.
   */
  private static final int DATABASE_VERSION = 3;

  /**
   * The _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so DetectionDataHelper.addPoints
   * supplies the point ids itself. The column order here must match the positional eight-value
   * INSERT used there.
   */
  private static final String CREATE_DETECTION_TABLE_SQL = new StringBuilder("CREATE TABLE ") //
      .append(DetectionTable.TABLE_NAME).append(" (") //
      .append(DetectionTable._ID).append(" INTEGER PRIMARY KEY,") //
      .append(DetectionTable.CITY).append(" INTEGER,") //
      .append(DetectionTable.LATITUDE).append(" DOUBLE,") //
      .append(DetectionTable.LONGITUDE).append(" DOUBLE,") //
      .append(DetectionTable.TYPE).append(" TINYINT,") //
      .append(DetectionTable.DIRECTION).append(" REAL,") //
      .append(DetectionTable.SPEED).append(" TINYINT,") //
      .append(DetectionTable.STATE).append(" TINYINT") //
      .append(" );").toString();

  /**
   * The builder puts a second statement after the CREATE TABLE, a unique index named LOC_NAME on
   * the name column, in the same string.
   */
  private static final String CREATE_LOCALE_TABLE_SQL = new StringBuilder("CREATE TABLE ") //
      .append(LocaleTable.TABLE_NAME).append(" (") //
      .append(LocaleTable._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,") //
      .append(LocaleTable.NAME).append(" VARCHAR(10),") //
      .append(LocaleTable.VERSION).append(" VARCHAR(10),") //
      .append(LocaleTable.CREATED).append(" INTEGER") //
      .append(" ); CREATE UNIQUE INDEX LOC_NAME ON ") //
      .append(LocaleTable.TABLE_NAME) //
      .append("(").append(LocaleTable.NAME).append(");").toString(); //

  /**
   * Columns are named explicitly by DraftDataHelper.addDraft, so their order here is free.
   * Latitude and longitude are declared TEXT although drafts are read back with getDouble.
   */
  private static final String CREATE_DRAFT_TABLE_SQL = new StringBuilder("CREATE TABLE ") //
      .append(DraftTable.TABLE_NAME).append(" (") //
      .append(DraftTable._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,") //
      .append(DraftTable.IMAGE).append(" TEXT,") //
      .append(DraftTable.VOICE).append(" TEXT,") //
      .append(DraftTable.PERIOD).append(" NUMBER,") //
      .append(DraftTable.LATITUDE).append(" TEXT,") //
      .append(DraftTable.LONGITUDE).append(" TEXT,") //
      .append(DraftTable.ADDRESS).append(" TEXT,") //
      .append(DraftTable.STEP).append(" NUMBER,") //
      .append(DraftTable.USER).append(" TEXT,") //
      .append(DraftTable.DATE).append(" NUMBER") //
      .append(" );").toString();

  /**
   * The record text itself is the primary key, so REPLACE INTO in HistoryDataHelper.addHistory
   * overwrites the existing row for a repeated keyword instead of adding a second one.
   */
  private static final String CREATE_HISTORY_TABLE_SQL = new StringBuilder("CREATE TABLE ") //
      .append(HistoryTable.TABLE_NAME).append(" (") //
      .append(HistoryTable.RECORD).append(" TEXT PRIMARY KEY,") //
      .append(HistoryTable.CREATED).append(" NUMBER,") //
      .append(HistoryTable.REPEAT).append(" NUMBER") //
      .append(" );").toString();

  /**
   * 构造函数
   * 
   * @param context 上下文
   */
  public DataBaseHelper(Context context) {
    // A null CursorFactory makes SQLiteOpenHelper use its default cursors.
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Runs on first creation of the file and again from upgradeTables once the old tables are
    // renamed out of the way.
    db.execSQL(CREATE_DETECTION_TABLE_SQL);
    db.execSQL(CREATE_LOCALE_TABLE_SQL);
    db.execSQL(CREATE_HISTORY_TABLE_SQL);
    db.execSQL(CREATE_DRAFT_TABLE_SQL);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // SQLiteOpenHelper calls onUpgrade only when the stored version is lower than
    // DATABASE_VERSION, so for normal calls this check passes.
    if (newVersion > oldVersion) {
      // Maps each table name to a comma-separated column list. Each list is used on both sides of
      // INSERT ... SELECT, so every column must exist in the old table too. Detection keeps _id so
      // point ids are preserved; other copied rows get newly assigned ids. The draft table is not
      // listed, so its rows are not kept.
      Map<String, String> tableColumnMap = new HashMap<String, String>();
      StringBuilder drawCol = new StringBuilder();
      drawCol.append(DetectionTable._ID).append(",") //
          .append(DetectionTable.CITY).append(",") //
          .append(DetectionTable.LATITUDE).append(",") //
          .append(DetectionTable.LONGITUDE).append(",") //
          .append(DetectionTable.TYPE).append(",") //
          .append(DetectionTable.DIRECTION).append(",") //
          .append(DetectionTable.SPEED).append(",") //
          .append(DetectionTable.STATE);
      tableColumnMap.put(DetectionTable.TABLE_NAME, drawCol.toString());
      // Clears the builder so it can be reused for the next table's column list.
      drawCol.setLength(0);
      drawCol.append(LocaleTable.NAME).append(",") //
          .append(LocaleTable.VERSION).append(",") //
          .append(LocaleTable.CREATED);
      tableColumnMap.put(LocaleTable.TABLE_NAME, drawCol.toString());
      drawCol.setLength(0);
      drawCol.append(HistoryTable.RECORD).append(",") //
          .append(HistoryTable.CREATED).append(",") //
          .append(HistoryTable.REPEAT);
      tableColumnMap.put(HistoryTable.TABLE_NAME, drawCol.toString());
      upgradeTables(db, tableColumnMap);
    }

  }

  /**
   * Runs entirely inside one transaction. If any statement throws, the stack trace is printed,
   * setTransactionSuccessful is skipped, and endTransaction rolls back every rename, create and
   * copy made so far.
   */
  protected void upgradeTables(SQLiteDatabase db, Map<String, String> tableColumnMap) {
    try {
      db.beginTransaction();
      Iterator<String> tableKeysItr = tableColumnMap.keySet().iterator();
      // 将现有表改名为xxx_temp
      while (tableKeysItr.hasNext()) {
        // Renaming frees each table name so onCreate can create a fresh table with the current
        // columns under it; e.g. detection becomes detection_temp.
        String tableName = tableKeysItr.next();
        String tempTableName = tableName + "_temp";
        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE ").append(tableName).append(" RENAME TO ").append(tempTableName);
        db.execSQL(sql.toString());
      }
      // Must come before onCreate, because CREATE TABLE draft fails while a table of that name
      // still exists.
      db.execSQL("DROP TABLE IF EXISTS draft");
      // 创建新表
      onCreate(db);
      // 将原表数据即xxx_temp导入到新表
      Set<Map.Entry<String, String>> entrySet = tableColumnMap.entrySet();
      Iterator<Map.Entry<String, String>> entryItr = entrySet.iterator();
      while (entryItr.hasNext()) {
        Map.Entry<String, String> entry = entryItr.next();
        StringBuilder sql = new StringBuilder();
        // For locale this builds "INSERT INTO locale (name,version,created)  SELECT
        // name,version,created FROM locale_temp". Columns left out of the list take their
        // defaults, or new AUTOINCREMENT ids.
        sql.append("INSERT INTO ").append(entry.getKey()).append(" (").append(entry.getValue())
            .append(") ").append(" SELECT ").append(entry.getValue()).append(" FROM ")
            .append(entry.getKey()).append("_temp");
        db.execSQL(sql.toString());
        // The temp copy is dropped only after its rows were inserted; a failure before this point
        // rolls it back along with everything else.
        db.execSQL("DROP TABLE IF EXISTS " + entry.getKey() + "_temp");
      }
      // Without this call, the endTransaction in finally would discard the whole upgrade.
      db.setTransactionSuccessful();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * 记录当前使用的电子眼表信息
   * 
   */
  public static final class LocaleTable implements BaseColumns {

    /** 表名 */
    public static final String TABLE_NAME = "locale";

    /** 名称 */
    public static final String NAME = "name";

    /** 版本 */
    public static final String VERSION = "version";

    /** 创建时间 */
    public static final String CREATED = "created";

  }

  /**
   * 电子眼表
   * 
   */
  public static final class DetectionTable implements BaseColumns {

    /** 表名 */
    public static final String TABLE_NAME = "detection";

    /** 城市编号 */
    public static final String CITY = "city";

    /** 纬度 */
    public static final String LATITUDE = "latitude";

    /** 经度 */
    public static final String LONGITUDE = "longitude";

    /** 类型 */
    public static final String TYPE = "type";

    /** 角度 */
    public static final String DIRECTION = "direction";

    /** 限速 */
    public static final String SPEED = "speed";

    /** 状态 */
    public static final String STATE = "state";

    /** 非删除状态 */
    public static final int STATE_ON = 1;

    /** 删除状态 */
    public static final int STATE_OFF = 0;
  }

  // 拍照信息缓存表
  public static final class DraftTable implements BaseColumns {

    /** 表名 */
    public static final String TABLE_NAME = "draft";

    /** 生成的照片文件保存路径 */
    public static final String IMAGE = "image";

    /** 生成的音频文件保存路径 */
    public static final String VOICE = "voice";

    /** 录制音频文件时长 */
    public static final String PERIOD = "period";

    /** 经度 */
    public static final String LONGITUDE = "longitude";

    /** 纬度 */
    public static final String LATITUDE = "latitude";

    /** 地址 */
    public static final String ADDRESS = "address";

    /** draft步骤 */
    public static final String STEP = "step";

    /** 操作用户名 */
    public static final String USER = "user";

    /** 保存数据的时间 */
    public static final String DATE = "date";

  }

  // 输入记录表
  public static final class HistoryTable {

    /** 表名 */
    public static final String TABLE_NAME = "history";

    /** 记录名 */
    public static final String RECORD = "record";

    /** 创建时间 */
    public static final String CREATED = "created";

    /** 重复次数 */
    public static final String REPEAT = "repeat";

  }
}
