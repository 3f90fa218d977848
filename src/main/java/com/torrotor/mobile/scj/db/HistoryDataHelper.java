/*
 * Keeps a short list of search keywords in the history table, each with its last-used time and a
 * repeat count. addHistory bumps the count of a known keyword or starts it at zero, drops the
 * oldest entry once 20 or more rows exist, and writes the row with REPLACE. getHistory returns the
 * keywords most-repeated first, newest first among equal counts. clearHistory empties the table.
 */
package com.torrotor.mobile.scj.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torrotor.mobile.scj.db.DataBaseHelper.HistoryTable;

import java.util.ArrayList;

public class HistoryDataHelper {

  private SQLiteDatabase mDatabase;
  private DataBaseHelper mHelper;

  /**
   * Sorting on repeat first puts frequently used keywords ahead of recent ones; created only
   * orders keywords with equal counts.
   */
  private static final String QUERY_HISTORY = new StringBuilder() //
      .append("SELECT ").append(HistoryTable.RECORD) //
      .append(" FROM ") //
      .append(HistoryTable.TABLE_NAME) //
      .append(" ORDER BY ").append(HistoryTable.REPEAT).append(" DESC,") //
      .append(HistoryTable.CREATED).append(" DESC").toString();

  private static final String QUERY_HISTORY_BY_KEY = new StringBuilder() //
      .append("SELECT ").append(HistoryTable.RECORD) //
      .append(" FROM ") //
      .append(HistoryTable.TABLE_NAME) //
      .append(" WHERE ").append(HistoryTable.RECORD).append(" LIKE ?") //
      .append(" ORDER BY ").append(HistoryTable.REPEAT).append(" DESC,") //
      .append(HistoryTable.CREATED).append(" DESC").toString();


  /**
   * 构造函数
   * 
   * @param context 系统上下文
   */
  public HistoryDataHelper(Context context) {
    mHelper = new DataBaseHelper(context);
  }

  /**
   * 添加搜索历史
   * 
   * @param record 搜索的关键字
   */
  public void addHistory(String record) {
    try {
      mDatabase = mHelper.getWritableDatabase();
      // A keyword seen for the first time is stored with repeat 0. A stored one gets its old value
      // plus one, so a row with repeat 2 is rewritten with 3 and a new created time.
      int repeat = 0;


      Cursor mCursor = mDatabase.rawQuery(
          "SELECT repeat FROM history WHERE record=?", new String[] {record});
      if (mCursor.moveToFirst()) {
        repeat = mCursor.getInt(0) + 1;
      }
      mCursor.close();

      // Counts the rows by reading a constant for each one. With 20 or more rows, the single
      // oldest row by created is deleted before the write, so a new keyword keeps the table at 20.
      mCursor = mDatabase.rawQuery("SELECT 1 FROM history", null);
      if (mCursor.getCount() > 19) {
        mDatabase
            .execSQL("DELETE FROM history WHERE record IN (SELECT record FROM history ORDER BY created LIMIT 1)");
      }
      mCursor.close();
      // Values are positional in table order: record, created, repeat. The record primary key
      // makes this replace any existing row for the keyword.
      mDatabase.execSQL("REPLACE INTO history VALUES(?, ?, ?)", new Object[] {record,
          System.currentTimeMillis(), repeat});
    } catch (Exception e) {
    } finally {
      // Runs after success and after a swallowed exception alike, so the database is closed either
      // way.
      mDatabase.close();
    }
  }

  /**
   * 查询搜索历史
   * 
   * @return List<String> 搜索结果
   */
  public ArrayList<String> getHistory() {
    mDatabase = mHelper.getReadableDatabase();
    mDatabase.beginTransaction();
    ArrayList<String> historyList = new ArrayList<String>();
    Cursor mCursor = mDatabase.rawQuery(QUERY_HISTORY, null);
    // With no history rows the loop body never runs and an empty list is returned.
    mCursor.moveToFirst();
    while (!mCursor.isAfterLast()) {
      historyList.add(mCursor.getString(0));
      mCursor.moveToNext();
    }
    mCursor.close();
    mDatabase.endTransaction();
    mDatabase.close();
    return historyList;
  }

  /**
   * 清除所有的历史记录
   */
  public void clearHistory() {
    mDatabase = mHelper.getWritableDatabase();
    // Removes every keyword along with its repeat count.
    mDatabase.execSQL("DELETE FROM history");
    mDatabase.close();
  }

}
