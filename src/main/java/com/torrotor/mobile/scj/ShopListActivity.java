/*
 * Shows a paged list of shops in one city, narrowed by a district chosen from a wheel popup, and
 * opens a shop's details on tap. onCreate loads the city's districts from a bundled database into
 * mAreaMap, reads the service id extra and wires the views. It starts a location request when no
 * latitude is stored, then puts the list into its refreshing state so the pull-down listener
 * fetches page 0. Each fetch gets its own response handler, which parses the JSON, replaces or
 * extends mVipShopsList and rebuilds the adapter, and moves pageNum back on failure. Location
 * results and a 4-second timeout reach mHandler, which reloads page 0 or shows a tip dialog.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.scj.adapter.AbstractWheelAdapter;
import com.torrotor.mobile.scj.adapter.ShopAdapter;
import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.core.GetShopListRequest;
import com.torrotor.mobile.scj.model.Shop;
import com.torrotor.mobile.scj.utils.DBUtils;
import com.torrotor.mobile.scj.view.LightDialog;
import com.torrotor.mobile.scj.view.WheelViewCoupon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 门店列表Activity
 *
 */
public class ShopListActivity extends BaseActivity implements View.OnClickListener, AMapLocationListener {

    private static final String TAG = "ShopListActivity";
    private ImageView mBackIv;
    private TextView mAreaTv;
    private PullToRefreshListView mShopLv;

    /**
     * Wheel position to district. Key 0 is the whole-city entry with id "0"; keys from 1 follow
     * the database row order, so the keys run without gaps from 0.
     */
    private HashMap<Integer, Model> mAreaMap;

    private WheelViewCoupon mAreaWheel;
    private AreaAdpter mAreaAdapter;
    private PopupWindow mAreaPopupWindow;
    /**
     * Wheel position selected when the popup is first built; read only in init.
     */
    private int currentItem = 0;

    /**
     * Zero-based page of the most recent request: 0 means the response replaces the list, anything
     * higher means it is appended.
     */
    private int pageNum = 0;

    /**
     * Server flag from the last response; it decides whether pulling up for another page stays
     * enabled.
     */
    private boolean hasMore;
    /**
     * Base path from the server, passed to every ShopAdapter and to the detail screen.
     */
    private String url;
    /**
     * "0" matches the whole-city entry at wheel position 0.
     */
    private String areaId = "0";
    /**
     * Default city id, kept only when init finds no row for the application's city name.
     */
    private String cityId = "141";
    /**
     * Replaced in getExtraData with the intent extra, which is null when the caller sent none.
     */
    private String serviceId = "";
    /**
     * Backing list for the current adapter; a page-0 response swaps in a new list object.
     */
    private List<Shop> mVipShopsList = new ArrayList<Shop>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_list);
        // The order matters: findViews must run before excuteTask, which touches mShopLv, and
        // getExtraData must run before the first request so serviceId is sent.
        init();
        getExtraData();
        findViews();
        addListeners();
        initViews();
        excuteTask();
    }

    private LocationManagerProxy mLocationManagerProxy;

    /**
     * Milliseconds between starting a location request and checking whether a position arrived.
     */
    private static final int LOCATION_TIME_OUT = 4000;
    private static final int LOCATION = 400;
    private static final int LOCATION_SUCCESS = 420;
    private static final int LOCATION_FAILURE = 430;

    /**
     * Set when the user is sent to the system location settings, so onResume knows to reload on
     * return.
     */
    private boolean isSettingGPS = false;

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            // Posted with a delay by getLocation; it acts only if no latitude was stored by then,
            // showing a plain tip when GPS is on and otherwise a dialog whose confirm opens the
            // settings screen.
            if (msg.what == LOCATION) {
                if (isPageStop) {
                    return;
                }
                if (application.getCurrentLat() == null) {
                    boolean isOpen = isGPSOpen();
                    if (isOpen) {
                        LightDialog.Builder builder = new LightDialog.Builder(ShopListActivity.this);
                        builder.setTitle(R.string.tips);
                        builder.setMessage(R.string.location_failure_tips);
                        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        LightDialog dialog = builder.create();
                        dialog.setCancelable(true);
                        dialog.show();
                    } else {
                        LightDialog.Builder builder = new LightDialog.Builder(ShopListActivity.this);
                        builder.setTitle(R.string.tips);
                        builder.setMessage(R.string.location_failure_tips2);
                        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isSettingGPS = true;
                                settingGSP();
                            }
                        });
                        LightDialog dialog = builder.create();
                        dialog.setCancelable(true);
                        dialog.show();
                    }
                }

            } else if (msg.what == LOCATION_SUCCESS) {
                if (isPageStop) {
                    return;
                }
                // A fresh position restarts the list from the first page for the current area and
                // city.
                pageNum = 0;
                getShopListTask(areaId, cityId, pageNum);
            } else if (msg.what == LOCATION_FAILURE) {
                if (isPageStop) {
                    return;
                }
            }
        };
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared before reloading so later resumes do not reload again.
        if (isSettingGPS) {
            isSettingGPS = false;
            excuteTask();
        }
    }

    @SuppressLint({"UseSparseArrays", "InflateParams"})
    private void init() {
        mAreaMap = new HashMap<Integer, Model>();
        mAreaMap.put(0, new Model("0", "全城"));

        // City name from the application is mapped to a city id; with several matching rows the
        // last one wins, with none cityId keeps its default.
        SQLiteDatabase db = DBUtils.openDatabase(context, "city_v5.db", R.raw.city_v5);
        Cursor cursor = db.rawQuery("SELECT CITY_ID FROM T_B_CITY WHERE CITY = ?", new String[]{application.getCity()});
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            cityId = cursor.getString(0);
            cursor.moveToNext();
        }

        if (!TextUtils.isEmpty(cityId)) {
            cursor = db.rawQuery("SELECT AREA_ID, AREA FROM T_B_AREA WHERE CITY_ID = ? ",
                    new String[]{cityId});
            // District entries start at key 1 because key 0 is the whole city; for example three
            // districts give keys 0 to 3 and a wheel of four items.
            int position = 1;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                mAreaMap.put(position++, new Model(cursor.getString(0), cursor.getString(1)));
                cursor.moveToNext();
            }
        }
        cursor.close();
        db.close();

        View areaView = LayoutInflater.from(context).inflate(R.layout.popup_wheel_area_new, null);
        mAreaWheel = (WheelViewCoupon) areaView.findViewById(R.id.wheel_area);

        mAreaAdapter = new AreaAdpter(mAreaMap);
        mAreaWheel.setViewAdapter(mAreaAdapter);
        mAreaWheel.setCurrentItem(currentItem);

        // Confirm maps the wheel position back to a district, shows its name in the label and
        // reloads from page 0.
        areaView.findViewById(R.id.area_popup_confirm_tv).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                areaId = mAreaMap.get(mAreaWheel.getCurrentItem()).modelId;
                mAreaPopupWindow.dismiss();
                mAreaTv.setText(mAreaMap.get(mAreaWheel.getCurrentItem()).modelNm);
                pageNum = 0;
                getShopListTask(areaId, cityId, pageNum);
            }
        });
        areaView.findViewById(R.id.area_popup_cancel_tv).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mAreaPopupWindow.dismiss();
            }
        });
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Full screen width and focusable; the background drawable is set so touches outside the
        // popup can dismiss it.
        mAreaPopupWindow = new PopupWindow(areaView, dm.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mAreaPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
        mAreaPopupWindow.setOutsideTouchable(true);
    }

    private void getExtraData() {
        serviceId = getIntent().getStringExtra("serviceId");
    }

    private void findViews() {
        mBackIv = (ImageView) findViewById(R.id.act_shop_list_back_iv);
        mShopLv = (PullToRefreshListView) findViewById(R.id.act_shop_list_lv);
        mAreaTv = (TextView) findViewById(R.id.act_shop_list_area_tv);
    }

    private void addListeners() {
        mAreaTv.setOnClickListener(this);
        mBackIv.setOnClickListener(this);
        mShopLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ShopListActivity.this, ShopDetailActivity.class);
                Bundle bundle = new Bundle();
                // The list position is offset by one relative to mVipShopsList, so position 1
                // opens the first shop.
                bundle.putParcelable("com.torrotor.mobile.scj.parcel_shop", (Parcelable) mVipShopsList.get(position - 1));
                intent.putExtras(bundle);
                intent.putExtra("com.torrotor.mobile.scj.photo_url", url);
                startActivity(intent);
            }
        });

        mShopLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down always restarts at page 0.
                pageNum = 0;
                getShopListTask(areaId, cityId, pageNum);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is advanced before sending; the response handler moves it back if this
                // request fails.
                pageNum++;
                getShopListTask(areaId, cityId, pageNum);
            }
        });
        mShopLv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Auto-loads when the visible items reach one before the end, e.g. first 3,
                // visible 8, total 12 gives 11 == 11. Switching the mode away from BOTH stops it
                // firing again until a response with more pages sets BOTH back.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount - 1) {
                    if (mShopLv.getMode() == PullToRefreshBase.Mode.BOTH) {
                        mShopLv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                        mShopLv.setRefreshing();
                    }
                }
            }
        });
    }

    private void initViews() {
        // Location is requested only when no latitude is stored yet.
        if (this.application.getCurrentLat() == null) {
            this.getLocation();
        }

    }

    @Override
    protected void onStop() {
        // Location updates are released whenever the screen leaves view.
        stopLocation();
        super.onStop();
    }

    private void excuteTask() {

        // Rebuilds the adapter on the current list and url, then enters the refreshing state that
        // starts a load through the refresh listener.
        ShopAdapter spAdapter = new ShopAdapter(context, mVipShopsList, url);
        mShopLv.setAdapter(spAdapter);
        mShopLv.setRefreshing();

    }

    private void getShopListTask(String areaId, String cityId, int pageNO) {
        // A new handler per request, so each one captures the page it was sent for.
        GetShopListRequest request = new GetShopListRequest(application, new GetShopListResponseHandler(), areaId, cityId, pageNO, serviceId);
        request.sendResquest();
    }


    private class GetShopListResponseHandler extends MyJsonHttpResponseHandler {

        /**
         * Captured when the handler is built, after the caller has already set pageNum, so it
         * equals the page being requested.
         */
        private final int requestPage = pageNum;

        private void rollBackPage() {
            // Steps back only for pages above 0 and only if no newer request changed pageNum; e.g.
            // a failed page 2 with pageNum still 2 leaves pageNum 1, but a pull-down in the
            // meantime keeps 0.
            if (requestPage > 0 && pageNum == requestPage) {
                pageNum = requestPage - 1;
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            findViewById(R.id.empty_ll).setVisibility(View.GONE);
            // During a pull refresh the list header already shows loading, so the progress dialog
            // is shown only for other loads.
            if (!mShopLv.isRefreshing()) {
                showProgress();
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            if (isPageStop) {
                return;
            }

            int position = 0;
            JSONArray array;
            try {
                array = response.getJSONArray("list");
                hasMore = response.getBoolean("hasMore");
                url = response.getString("url");
                int length = array.length();
                List<Shop> tempList = new ArrayList<Shop>();

                for (int i = 0; i < length; i++) {
                    JSONObject object = array.getJSONObject(i);
                    // The seventh Shop argument is always 0 here.
                    tempList.add(new Shop(object.getString("spId"), object.getString("spNm"), object.getString("address"), object.getString("cover"),
                            object.getString("phone"), object.getString("score"), 0, object.getString("lng"), object.getString("lat"),
                            object.getString("dis"), object.getString("remark")));
                }
                // A page-0 result becomes the list itself; the new adapter below is what makes the
                // list show this new object.
                if (pageNum == 0) {
                    mVipShopsList.clear();
                    mVipShopsList = tempList;
                } else {
                    // Remembers the last shop shown before appending, e.g. 20 shops plus 10 new
                    // gives 19, so the list stays at that spot.
                    position = mVipShopsList.size() - 1;
                    mVipShopsList.addAll(tempList);
                }

                ShopAdapter spAdapter = new ShopAdapter(context, mVipShopsList, url);
                mShopLv.setAdapter(spAdapter);
                spAdapter.notifyDataSetChanged();

                if (mVipShopsList.size() == 0) {
                    findViewById(R.id.empty_ll).setVisibility(View.VISIBLE);
                }

                // Non-zero only for appended pages that followed at least one earlier shop.
                if (position != 0) {
                    ListView lv = mShopLv.getRefreshableView();
                    lv.setSelection(position);
                    mShopLv.onRefreshComplete();
                }

                // Mode BOTH keeps pull-up enabled and re-arms the auto-load in onScroll;
                // PULL_FROM_START leaves only pull-down.
                if (hasMore) {
                    mShopLv.setMode(PullToRefreshBase.Mode.BOTH);
                } else {
                    mShopLv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }

            } catch (JSONException e) {
                // A malformed response counts as a failed page, so the next pull-up asks for the
                // same page again.
                rollBackPage();
                e.printStackTrace();
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            rollBackPage();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            rollBackPage();
            if (isPageStop) {
                return;
            }

            if (errorResponse == null) {

            }
        }
        @Override
        public void onFinish() {
            // Hides the progress and ends the refresh animation whether the request succeeded or
            // failed.
            super.onFinish();
            dissProgress();
            mShopLv.onRefreshComplete();
        }

    }

    @Override
    public void onClick(View v) {
        // The back icon closes the screen; the area label slides the district wheel up from the
        // bottom.
        switch (v.getId()) {
            case R.id.act_shop_list_back_iv:
                finish();
                break;

            case R.id.act_shop_list_area_tv:
                mAreaPopupWindow.setAnimationStyle(R.style.popwin_anim_style);
                mAreaPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                break;
        }
    }

    private void getLocation() {
        if (mLocationManagerProxy == null) {
            mLocationManagerProxy = LocationManagerProxy.getInstance(this);
        }
        // Registers this activity for AMap location fixes and turns on GPS use; the handler then
        // checks 4000 ms later whether a position was stored.
        mLocationManagerProxy.requestLocationData("lbs", -1, 500, this);
        mLocationManagerProxy.setGpsEnable(true);
        mHandler.sendEmptyMessageDelayed(LOCATION, LOCATION_TIME_OUT);
    }

    private void stopLocation() {
        if (mLocationManagerProxy != null) {
            // The proxy is dropped so the next getLocation builds a fresh one.
            mLocationManagerProxy.destroy();
        }
        mLocationManagerProxy = null;
    }

    /**
     * Only the AMapLocation overload below acts on fixes; these platform callbacks are left empty.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // In both the GPS and the other branch, an error code of 0 stores the latitude and
        // longitude on the application and posts LOCATION_SUCCESS; anything else posts
        // LOCATION_FAILURE.
        if (amapLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
                SCJApplication.getInstance().setCurrentLat(amapLocation.getLatitude());
                SCJApplication.getInstance().setCurrentLon(amapLocation.getLongitude());
                mHandler.sendEmptyMessage(LOCATION_SUCCESS);
            } else {
                mHandler.sendEmptyMessage(LOCATION_FAILURE);
            }
        } else {
            if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
                Bundle locBundle = amapLocation.getExtras();
                if (locBundle != null) {
                    locBundle.getString("desc");
                }
                SCJApplication.getInstance().setCurrentLat(amapLocation.getLatitude());
                SCJApplication.getInstance().setCurrentLon(amapLocation.getLongitude());
                mHandler.sendEmptyMessage(LOCATION_SUCCESS);
            } else {
                mHandler.sendEmptyMessage(LOCATION_FAILURE);
            }

        }

    }

    /**
     * Gives false when GPS is off or the check throws a SecurityException.
     */
    private boolean isGPSOpen() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSOpen = false;
        try {
            isGPSOpen = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
        }
        return isGPSOpen;
    }

    /**
     * Opens the system screen where location sources are switched on.
     */
    private void settingGSP() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    /**
     * Wheel adapter over mAreaMap by position; the count is the map size, so it depends on the
     * keys running without gaps from 0 as init builds them.
     */
    class AreaAdpter extends AbstractWheelAdapter {

        private HashMap<Integer, Model> contentMap;

        protected AreaAdpter(HashMap<Integer, Model> hashMap) {
            contentMap = hashMap;
        }

        @Override
        public int getItemsCount() {
            return contentMap == null ? 0 : contentMap.size();
        }

        @SuppressLint("InflateParams")
        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = new ViewHolder();

            // A new row is inflated on every call, and an empty district name leaves the row text
            // as the layout sets it.
            convertView = LayoutInflater.from(ShopListActivity.this).inflate(R.layout.item_wheel_area, null);
            viewHolder.mTitleTv = (TextView) convertView.findViewById(R.id.item_area_name_tv);

            if (!TextUtils.isEmpty(contentMap.get(index).modelNm)) {
                viewHolder.mTitleTv.setText(contentMap.get(index).modelNm);
            }

            return convertView;
        }

        class ViewHolder {
            TextView mTitleTv;
        }
    }

    /**
     * District entry: the id is sent as the area filter and the name is shown in the wheel and the
     * area label.
     */
    private class Model {
        private String modelId, modelNm;

        public Model(String modelId, String modelNm) {
            this.modelId = modelId;
            this.modelNm = modelNm;
        }
    }

}
