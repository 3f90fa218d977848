/*
 * Lists service categories read from the local SQLite table T_S_HIGHER_SERVICE and opens
 * SearchStoreActivity for the tapped category, passing its id and name. onCreate builds the views
 * first, then initData loads the table into mDataList. If rows exist and DataUtils.sIsCheckDb is
 * still false, getCategories fetches the list with order.bs.get, updateDatabase rewrites the table
 * and the flag is set. The download replaces only the stored rows; the list on screen stays as it
 * was read at startup. Each row shows its name and an icon that ImageFetcher loads from an address
 * built from ICON_PREF and the category id.
 */
package com.torrotor.mobile.scj;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.DBUtils;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.util.ImageFetcher;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherServicesActivity extends BaseActivity {
    private static final String METHOD_CATEGORIES = "order.bs.get";
    private static final String DATABASE_NAME = "bigservice.db";
    private static final String ICON_PREF = "http://appfile.example/sp/ic_service_";
    private View mEmptyView;
    /**
     * Each pair holds the category name as its name and the id as its value; for example a row
     * with ID "5" and NAME "x" becomes the pair ("x", "5").
     */
    private ArrayList<BasicNameValuePair> mDataList = new ArrayList<BasicNameValuePair>();
    private ListAdapter mAdapter;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_services);

        // initViews must run first, because initData notifies mAdapter and may show mEmptyView.
        initViews();
        initData();
    }

    private void initViews() {
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mEmptyView = findViewById(R.id.empty);

        mAdapter = new ListAdapter(this);
        mListView = (ListView) findViewById(R.id.list_category);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BasicNameValuePair category = mDataList.get(position);
                Intent intent = new Intent(application, SearchStoreActivity.class);
                intent.putExtra("category", category.getValue());
                intent.putExtra("title", category.getName());
                startActivity(intent);
            }
        });
    }

    private void initData() {
        // The database is named bigservice.db and backed by the raw resource R.raw.bigservice.
        // When the server is asked, this connection is passed on and closed by updateDatabase;
        // otherwise it is closed here.
        SQLiteDatabase db = DBUtils.openDatabase(context, DATABASE_NAME, R.raw.bigservice);
        Cursor cursor = db.rawQuery("SELECT ID, NAME FROM T_S_HIGHER_SERVICE", null);
        // On an empty table, moveToFirst fails and isAfterLast is already true, so the loop adds
        // nothing.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Column 1 (NAME) becomes the pair's name and column 0 (ID) its value.
            mDataList.add(new BasicNameValuePair(cursor.getString(1), cursor.getString(0)));
            cursor.moveToNext();
        }

        cursor.close();
        mAdapter.notifyDataSetChanged();

        // With no local rows the server is not asked, and the empty view stays visible.
        if (mDataList.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
            db.close();
        } else {
            // refresh the local categories from the server once per run
            if (!DataUtils.sIsCheckDb)
                getCategories(db);
            else
                db.close();
        }
    }

    private void getCategories(final SQLiteDatabase db) {
        RequestParams params = new RequestParams();
        params.put("method", METHOD_CATEGORIES);
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));

        HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                ArrayList<NameValuePair> tempList = new ArrayList<NameValuePair>();
                try {
                    JSONArray data = response.getJSONArray("data");
                    int size = data.length();
                    JSONObject object = null;
                    for (int i = 0; i < size; i++) {
                        object = data.getJSONObject(i);
                        // Server items are stored in the same layout as local rows: name as the
                        // pair's name, id as its value.
                        tempList.add(new BasicNameValuePair(object.getString("name"), object.getString("id")));
                    }
                    // updateDatabase does not touch mDataList, so the new categories appear only
                    // the next time the screen is opened.
                    updateDatabase(db, tempList);
                    // The flag is set only after a parse with no JSONException, so a bad response
                    // leaves it false and a later visit asks again.
                    DataUtils.sIsCheckDb = true;
                } catch (JSONException e) {}
            }
        });
    }

    private void updateDatabase(SQLiteDatabase db, ArrayList<NameValuePair> list) {
        try {
            // The delete and all inserts share one transaction. If any statement throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back to the old rows.
            // The connection is closed in finally either way.
            db.beginTransaction();
            db.execSQL("DELETE FROM T_S_HIGHER_SERVICE");
            for (NameValuePair pair : list) {
                // Values are bound as id, then name, and fill the table's columns in declaration
                // order, matching the ID, NAME order that initData reads.
                db.execSQL("INSERT INTO T_S_HIGHER_SERVICE VALUES(?, ?)",
                        new Object[]{pair.getValue(), pair.getName()});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ImageFetcher mImageFetcher;

        public ListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mImageFetcher = new ImageFetcher(context);
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_category_item, null);
                holder = new ViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.img_category);
                holder.categoryView = (TextView) convertView.findViewById(R.id.txt_category);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BasicNameValuePair category = mDataList.get(position);
            holder.categoryView.setText(category.getName());
            // For id 5 the image address is ICON_PREF followed by "5.png", and "ca5" is passed as
            // the second key argument.
            mImageFetcher.loadImage(ICON_PREF + category.getValue() + ".png", "ca" + category.getValue(), holder.iconView);

            return convertView;
        }

        class ViewHolder {
            ImageView iconView;
            TextView categoryView;
        }
    }
}
