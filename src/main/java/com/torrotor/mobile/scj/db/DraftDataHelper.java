/*
 * Stores per-user drafts of a photo, a voice recording, a location and a step number in the draft
 * table. addDraft inserts a draft and then looks up its new id by the draft's user, latitude and
 * date. getDraft lists a user's drafts newest first, and deleteDraft removes one by id. Each
 * method opens the database through its own DataBaseHelper and closes it when done.
 */
package com.torrotor.mobile.scj.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.torrotor.mobile.scj.model.Draft;

import java.util.ArrayList;

/**
 * 草稿数据管理
 * 
 */
public class DraftDataHelper {

  /**
   * Holds the handle opened by the most recent call.
   */
  private SQLiteDatabase mDatabase;
  private DataBaseHelper mHelper;

  public DraftDataHelper(Context context) {
    mHelper = new DataBaseHelper(context);
  }

  /**
   * 添加草稿信息
   * 
   * @param draft 草稿
   * @return 草稿ID
   */
  public String addDraft(Draft draft) {
    // Returned unchanged when the follow-up lookup finds no row.
    String draftId = "";
    mDatabase = mHelper.getWritableDatabase();
    String sql = "INSERT INTO draft (image,voice,period,latitude,longitude,address,"
        + "step,user,date) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";
    mDatabase.execSQL(sql, new Object[] {draft.getPhoto(), draft.getVoice(), draft.getPeriod(),
        draft.getLatitude(), draft.getLongitude(), draft.getAddress(), draft.getStep(),
        draft.getUser(), draft.getDate()});
    // The generated id is found by matching the inserted user, latitude and date. If several
    // drafts share those three values, whichever row the cursor returns first supplies the id.
    sql = "SELECT _id FROM draft WHERE user = ? AND latitude = ? AND date = ?";
    Cursor mCursor = mDatabase.rawQuery(sql, new String[] {draft.getUser(),
        String.valueOf(draft.getLatitude()), String.valueOf(draft.getDate())});
    if (mCursor.moveToFirst()) {
      draftId = mCursor.getString(0);
    }
    mCursor.close();
    mDatabase.close();

    return draftId;
  }

  /**
   * 根据用户名查询所有草稿
   * 
   * @param userName 用户名
   * @return 草稿列表
   */
  public ArrayList<Draft> getDraft(String userName) {
    mDatabase = mHelper.getReadableDatabase();
    ArrayList<Draft> infoList = new ArrayList<Draft>();
    // For a null or empty userName no query runs and an empty list is returned.
    if (!TextUtils.isEmpty(userName)) {
      String sql = "SELECT _id,image,voice,period,latitude,longitude,address,step,date"
          + " FROM draft WHERE user = ? ORDER BY date DESC";
      Cursor mCursor = mDatabase.rawQuery(sql, new String[] {userName});
      mCursor.moveToFirst();
      while (!mCursor.isAfterLast()) {
        Draft draft = new Draft();
        // Indices follow the SELECT column order. The user column is not selected, so the user
        // field is not set on the returned drafts.
        draft.setId(mCursor.getString(0));
        draft.setPhoto(mCursor.getString(1));
        draft.setVoice(mCursor.getString(2));
        draft.setPeriod(mCursor.getString(3));
        draft.setLatitude(mCursor.getDouble(4));
        draft.setLongitude(mCursor.getDouble(5));
        draft.setAddress(mCursor.getString(6));
        draft.setStep(mCursor.getInt(7));
        // The date values come back newest first because of ORDER BY date DESC.
        draft.setDate(mCursor.getLong(8));
        infoList.add(draft);
        mCursor.moveToNext();
      }
      mCursor.close();
      mDatabase.close();
    }
    return infoList;
  }

  /**
   * 删除草稿
   * 
   * @param id 草稿ID
   */
  public void deleteDraft(String id) {
    mDatabase = mHelper.getWritableDatabase();
    // The id string is bound as-is against the integer _id column.
    mDatabase.execSQL("DELETE FROM draft WHERE _id=?", new Object[] {id});
    mDatabase.close();
  }
}
