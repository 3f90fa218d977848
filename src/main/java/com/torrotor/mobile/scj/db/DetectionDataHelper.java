/*
 * Reads and writes the detection and locale tables through its own DataBaseHelper. Each public
 * method opens the database, runs its SQL and closes the database again before returning.
 * queryPoints finds stored points inside a small coordinate window and sorts them by nearness.
 * addPoints applies a batch of inserts and deletes as one transaction. refreshVersion and
 * getDetectionVersion write and read a version string per name in the locale table.
 */
package com.torrotor.mobile.scj.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.db.DataBaseHelper.DetectionTable;
import com.torrotor.mobile.scj.db.DataBaseHelper.LocaleTable;
import com.torrotor.mobile.scj.model.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * 电子眼操作对象
 * 
 */
public class DetectionDataHelper {

  /**
   * Overwritten by each method with the handle it opens; it holds whichever database the most
   * recent call opened and closed.
   */
  private SQLiteDatabase mDatabase;
  private DataBaseHelper mHelper;
  /**
   * Keeps rows whose latitude and longitude each differ from the given position by less than 0.05,
   * a square box rather than a circle. For example, around 30.00, 120.00 a point at 30.04, 120.049
   * is kept and one at 30.06 is not. Ordering is by latitude distance first; longitude distance
   * only breaks ties. The four placeholders are latitude, longitude, latitude, longitude.
   */
  private static final String QUERY_POINTS_SQL = new StringBuilder() //
      .append("SELECT ") //
      .append(DetectionTable._ID).append(",") //
      .append(DetectionTable.TYPE).append(",") //
      .append(DetectionTable.LATITUDE).append(",") //
      .append(DetectionTable.LONGITUDE).append(",") //
      .append(DetectionTable.DIRECTION).append(",") //
      .append(DetectionTable.SPEED) //
      .append(" FROM ").append(DetectionTable.TABLE_NAME) //
      .append(" WHERE ABS(").append(DetectionTable.LATITUDE).append(" - ?) < 0.05 AND ") //
      .append("ABS(").append(DetectionTable.LONGITUDE).append(" - ?) < 0.05 ")//
      .append("ORDER BY ABS(").append(DetectionTable.LATITUDE).append(" - ?), ") //
      .append("ABS(").append(DetectionTable.LONGITUDE).append(" - ?)") //
      .toString();

  /**
   * _id is not listed, so it is assigned by the locale table's AUTOINCREMENT. The three values are
   * filled as name, version and created time.
   */
  private static final String REPLACE_LOC_SQL = new StringBuilder() //
      .append("REPLACE INTO ").append(LocaleTable.TABLE_NAME).append(" (") //
      .append(LocaleTable.NAME).append(",") //
      .append(LocaleTable.VERSION).append(",") //
      .append(LocaleTable.CREATED).append(")") //
      .append(" VALUES (?, ?, ?)").toString();

  /**
   * 构造函数
   * 
   * @param context 系统上下文
   */
  public DetectionDataHelper(Context context) {
    mHelper = new DataBaseHelper(context);
  }

  /**
   * 查询用户周边电子眼
   * 
   * @param bpMidLatitude 纬度坐标
   * @param bpMidLongitude 经度坐标
   * @return List<Point> 电子眼集合
   */
  public List<Point> queryPoints(double bpMidLatitude, double bpMidLongitude) {
    // Increments the static counter on SCJApplication once per query.
    SCJApplication.count++;
    List<Point> pointList = new ArrayList<Point>();
    mDatabase = mHelper.getReadableDatabase();
    // Each coordinate is bound twice, once for the window filter and once for the ORDER BY,
    // matching the four placeholders.
    Cursor mCursor = mDatabase.rawQuery(QUERY_POINTS_SQL, new String[] {
        String.valueOf(bpMidLatitude), String.valueOf(bpMidLongitude), String.valueOf(bpMidLatitude),
        String.valueOf(bpMidLongitude)});

    // On an empty result moveToFirst leaves the cursor after the last row, so the loop is skipped
    // and an empty list is returned.
    mCursor.moveToFirst();
    while (!mCursor.isAfterLast()) {
      // Indices follow the SELECT order: _id read as a string, then type, latitude, longitude,
      // direction as float and speed. State is not selected, so every returned point is given
      // STATE_ON.
      Point point = new Point(mCursor.getString(0), mCursor.getInt(1), mCursor.getDouble(2),
          mCursor.getDouble(3), mCursor.getFloat(4), mCursor.getInt(5), DetectionTable.STATE_ON);
      pointList.add(point);
      mCursor.moveToNext();
    }
    mCursor.close();
    mDatabase.close();

    return pointList;
  }

  /**
   * 添加电子眼数据
   * 
   * @param pointList 点的集合
   * @return 是否全部保存
   */
  public boolean addPoints(List<Point> pointList) {
    mDatabase = mHelper.getWritableDatabase();
    mDatabase.beginTransaction();
    try {
      for (Point p : pointList) {
        // STATE_ON points are inserted with city 0. Any other state deletes the row with that id.
        // The positional VALUES list must match the column order of the detection table. A
        // duplicate id throws, the exception is printed, the whole batch rolls back and false is
        // returned.
        if (p.getState() == DetectionTable.STATE_ON) {
          mDatabase.execSQL("INSERT INTO detection VALUES (?,?,?,?,?,?,?,?)", new Object[] {
              p.getId(), 0, p.getLatitude(), p.getLongitude(), p.getType(), p.getDirection(),
              p.getSpeed(), DetectionTable.STATE_ON});
        } else {
          mDatabase.execSQL("DELETE FROM detection WHERE _id = ?", new Object[] {p.getId()});
        }
      }

      mDatabase.setTransactionSuccessful();
      // The finally block still runs after this return, ending the transaction as committed and
      // closing the database.
      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
      // No setTransactionSuccessful was reached, so endTransaction in finally rolls back every
      // insert and delete in the batch.
      return false;
    } finally {
      mDatabase.endTransaction();
      mDatabase.close();
    }

  }

  /**
   * 清除所有电子眼
   */
  public void clear() {
    mDatabase = mHelper.getWritableDatabase();
    // Removes every point but leaves the locale version rows untouched.
    mDatabase.execSQL("DELETE FROM detection");
    mDatabase.close();
  }

  /**
   * 更新电子眼版本
   * 
   * @param name 电子眼名称
   * @param version 电子眼版本号
   */
  public void refreshVersion(String name, String version) {
    mDatabase = mHelper.getWritableDatabase();
    // The created column gets the current time in epoch milliseconds.
    mDatabase.execSQL(REPLACE_LOC_SQL, new Object[] {name, version, System.currentTimeMillis()});
    mDatabase.close();
  }

  /**
   * 获取当前电子眼的版本号
   * 
   * @param name 电子眼名称
   * @return 电子眼版本
   */
  public String getDetectionVersion(String name) {
    // Stays empty when no locale row has the given name.
    String version = "";
    mDatabase = mHelper.getReadableDatabase();
    Cursor mCursor = mDatabase.rawQuery("SELECT version FROM locale WHERE name = ?", new String[] {
        name});
    if (mCursor.moveToFirst()) {
      version = mCursor.getString(0);
    }
    mCursor.close();
    mDatabase.close();

    return version;
  }

}
