/*
 * Shows the signed-in user's cars in a list and lets the user add, edit or delete them, or, when
 * started with the "mp_bind" extra, bind or unbind a move plate for each car. onCreate loads the
 * car list and builds the views, and the click listeners in initViews choose between the edit
 * screens, the delete request and the binding requests. Binding is split across screens: picking
 * an unbound car starts CaptureActivity, and the bind request is sent from onResume using
 * DataUtils.sScanCode and the car id saved in mCarId. Server replies update the Car objects in
 * mCarList and refresh VehicleAdapter, which draws each row.
 */
package com.torrotor.mobile.scj;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.model.Car;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.util.ImageFetcher;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleActivity extends BaseActivity {

    /**
     * Sub-error codes compared against the first entry of "subErrors" when a bind or unbind reply
     * fails with code 33 or 9.
     */
    private static final String ERROR_MP_NOT_EXIST = "isv.tcp-not-exist:invalid-tcpNO";
    private static final String ERROR_CAR_ID = "isv.car-not-exist:invalid-carId";
    private static final String ERROR_MP_EXIST = "isv.account-service-error:tcpNO_exsited";
    private static final String ERROR_MP = "isv.invalid-paramete:tcpNO";
    /**
     * True when the screen was opened with the "mp_bind" extra; it switches taps to binding,
     * disables long-press delete and makes onResume send a bind request.
     */
    private boolean mIsMcpBinding;
    private VehicleAdapter mAdapter;
    private ArrayList<Car> mCarList;
    private ImageFetcher mImageFetcher;
    /**
     * Id of the car last tapped, or the only car in single-car binding; onResume binds to it and
     * the success handler finds the car to update by it.
     */
    private String mCarId;
    /**
     * Set only when binding mode opens with exactly one car whose move plate is "0", so a
     * successful bind closes this screen instead of showing the list.
     */
    private boolean mIsSingle;

    /**
     * Row status texts: index 0 for a car with a bound move plate, index 1 for one whose move
     * plate is "0".
     */
    private static final int[] MP_TYPE = { R.string.move_plate_is_binded,
            R.string.move_plate_is_unbound };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle);
        // The list must exist before initViews, because the "mp_bind" branch there reads its size
        // and first car.
        mCarList = application.getUserInfo().getOwnerCars();
        mImageFetcher = new ImageFetcher(context);
        mImageFetcher.setLoadingImage(R.drawable.ic_brand_default);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // In binding mode this runs on every return, but setBinding does nothing while the scan
        // code is empty, and a bind clears it, so each scan is sent only once.
        if (mIsMcpBinding) {
            setBinding(true, mCarId, DataUtils.sScanCode);
        } else {
            // Re-read because EditVehicleActivity may have changed the user's cars while this
            // screen was hidden.
            mCarList = application.getUserInfo().getOwnerCars();
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        // The action-bar home button closes the screen like the back image does.
        case android.R.id.home: {
            finish();
            break;
        }
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void initViews() {
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        View addView = findViewById(R.id.add_vehicle);
        ListView listView = (ListView) findViewById(R.id.lst_vehicle);
        mAdapter = new VehicleAdapter();
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                // A move plate of "0" means the car has none bound: a bound car gets an unbind
                // confirmation, an unbound one opens CaptureActivity, and outside binding mode the
                // tap opens the editor for that list position.
                final Car car = mCarList.get(position);
                mCarId = car.getId();
                if (mIsMcpBinding) {
                    if (!"0".equals(car.getMovePlate())) {
                        showConfirm(context, R.string.hint, R.string.confirm_mcp_unbound, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setBinding(false, mCarId, "");
                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        });
                    } else {
                        Intent intent = new Intent(application, CaptureActivity.class);
                        intent.putExtra("scan", 2);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(application, EditVehicleActivity.class);
                    intent.putExtra("edit_tag", true);
                    intent.putExtra("car_index", position);
                    startActivity(intent);
                }

            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long-press delete is offered only outside binding mode; returning true there
                // consumes the press so no click follows.
                boolean isComsumed = false;
                if (!mIsMcpBinding) {
                    final Car car = mCarList.get(position);
                    showConfirm(context, R.string.hint, R.string.delete_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            deleteCar(car.getId());
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    isComsumed = true;
                }
                return isComsumed;
            }
        });

        addView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // At most three cars can be added: with 0, 1 or 2 cars the editor opens, with 3 or
                // more a toast is shown.
                if (mCarList.size() < 3) {
                    startActivity(new Intent(application, EditVehicleActivity.class));
                } else {
                    showToast(R.string.unable_to_add_too_much_car);
                }
            }
        });

        Bundle bundle = getIntent().getExtras();
        if (null != bundle && bundle.containsKey("mp_bind")) {
            ((TextView) findViewById(R.id.txt_title)).setText(R.string.move_car_plate_binding);
            mIsMcpBinding = true;
            // With no cars the add button stays visible even in binding mode; with cars it is
            // hidden, and a single unbound car skips the list and goes straight to scanning.
            int size = mCarList.size();
            if (mCarList.size() > 0) {
                addView.setVisibility(View.GONE);
                if (size == 1 && "0".equals(mCarList.get(0).getMovePlate())) {
                    mIsSingle = true;
                    mCarId = mCarList.get(0).getId();
                    Intent intent = new Intent(application, CaptureActivity.class);
                    intent.putExtra("scan", 2);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Sends a bind (isBind true, needing a non-empty scanResult) or an unbind request for carId;
     * an empty scanResult with isBind true sends nothing.
     */
    private void setBinding(final boolean isBind, final String carId, final String scanResult) {
        if (!isBind || !TextUtils.isEmpty(scanResult)) {
            final RequestParams params = new RequestParams(); // init postParams
            // The plate code is derived even for unbind, but only a bind sends it or stores it on
            // the car.
            final String plateId = DataUtils.getPlateCode(scanResult);
            if (isBind) {
                params.put("method", "car.tcp.bind");
                params.put("tcpNO", plateId);
                // Clearing the shared scan code here stops the next onResume from binding the same
                // code again.
                DataUtils.sScanCode = "";
            } else {
                params.put("method", "car.tcp.unbind");
            }
            params.put("sessionId", application.getSessionId());
            params.put("carId", carId);
            // The timestamp is in seconds, e.g. 1700000123456 ms becomes "1700000123".
            params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            HttpRestClient.postSignRouter(params, "2.0", new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    showProgress();
                }

                @Override
                public void onFinish() {
                    dissProgress();
                }

                @Override
                public void onSuccess(org.json.JSONObject response) {
                    // Success is recognised only by a "successful" key; a reply without it changes
                    // nothing and shows no toast.
                    if (response.has("successful")) {
                        for (Car car : mCarList) {
                            if (mCarId.equals(car.getId())) {
                                // The car stores the bound plate code, or "0" after unbind, which
                                // getView then shows as the unbound status.
                                car.setMovePlate(isBind ? plateId : "0");
                                break;
                            }
                        }
                        showToast(isBind ? R.string.binding_success : R.string.unbound_success);
                        // A single-car bind returns straight to the caller; otherwise the list is
                        // redrawn to show the new status.
                        if (mIsSingle && isBind) {
                            finish();
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onFailure(Throwable e, String errorResponse) {
                    showToast(R.string.network_error);
                }

                @Override
                public void onFailure(Throwable e, org.json.JSONObject errorResponse) {
                    try {
                        int errCode = errorResponse.getInt("code");
                        // Code 21 hands the same params and this handler to
                        // HttpRestClient.failedSessionProcess, so any follow-up request reports
                        // back here; the progress is shown again because onFinish has already
                        // hidden it.
                        if (errCode == 21) {
                            showProgress();
                            HttpRestClient.failedSessionProcess(context, params, this);
                        } else if (errCode == 39) {
                            showToast(R.string.invalid_mobile_time);
                        } else if (errCode == 33) {
                            // Only the first sub-error is checked; a missing "subErrors" array or
                            // entry throws JSONException and ends in the generic service toast.
                            JSONObject obj = errorResponse.getJSONArray("subErrors").getJSONObject(0);
                            if (ERROR_MP.equals(obj.get("code"))) {
                                showToast(R.string.invalid_mcp);
                            } else if (ERROR_CAR_ID.equals(obj.get("code"))) {
                                showToast(R.string.vehicle_has_been_deleted);
                            } else if (ERROR_MP_NOT_EXIST.equals(obj.get("code"))) {
                                showToast(R.string.mcp_do_not_exist);
                            } else {
                                showToast(R.string.service_unavailable);
                            }
                        } else if (errCode == 9) { // 代码：9
                            JSONObject obj = errorResponse.getJSONArray("subErrors").getJSONObject(0);
                            if (ERROR_MP_EXIST.equals(obj.get("code"))) {
                                showToast(R.string.mcp_already_used_for_other);
                                // Returning here keeps the generic toast below from replacing the
                                // specific one.
                                return;
                            }
                            showToast(R.string.service_unavailable);
                        } else {
                            showToast(R.string.service_unavailable);
                        }
                    } catch (JSONException e1) {
                        showToast(R.string.service_unavailable);
                    }

                }
            });
        }
    }

    /**
     * Asks the server to delete the car and rebuilds mCarList from the car list the reply returns.
     */
    private void deleteCar(String carId) {
        final RequestParams params = new RequestParams();
        params.put("method", "obd.car.delete");
        params.put("sessionId", application.getSessionId());
        params.put("carId", carId);
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        // Unlike setBinding, this request is posted without the "2.0" version argument.
        HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onFinish() {
                dissProgress();
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray array = response.getJSONArray("list");
                    // The user info is updated from the returned array first, then the local list
                    // is cleared and refilled from the same array.
                    application.updateUserCarsInfo(array);
                    mCarList = application.getUserInfo().getOwnerCars();
                    mCarList.clear();
                    // One logo base URL from the reply is shared by every rebuilt car.
                    String logoUrl = response.getString("url");
                    int len = array.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject carObj = array.getJSONObject(i);
                        // Constructor order is id, plate number, brand, logo URL and move plate,
                        // matching the getters used in getView.
                        Car car = new Car(carObj.getString("carId"), carObj.getString("carNO"), carObj.getString("brand"), logoUrl,
                                carObj.getString("tcpId"));
                        mCarList.add(car);
                    }
                    mAdapter.notifyDataSetChanged();
                    showToast(R.string.delete_success);
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                showToast(R.string.network_error);
            }

            @Override
            public void onFailure(Throwable e, JSONObject resonse) {
                try {
                    int errCode = resonse.getInt("code");
                    if (errCode == 21) {
                        // On code 21 the same params and handler go to failedSessionProcess, as in
                        // setBinding, but without showing progress again.
                        HttpRestClient.failedSessionProcess(context, params, this);
                    } else if (errCode == 39) {
                        showToast(R.string.invalid_mobile_time);
                    } else {
                        showToast(R.string.service_unavailable);
                    }
                } catch (JSONException e1) {
                    showToast(R.string.service_unavailable);
                }
            }
        });
    }

    class VehicleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Guards against a null list so the ListView sees zero rows instead of failing.
            return null == mCarList ? 0 : mCarList.size();
        }

        @Override
        public Object getItem(int position) {
            return mCarList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, matching the "car_index" extra passed to the editor.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are reused: a new row is inflated and its child views cached in a ViewHolder
            // tag only when no recycled view is given.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_vehicle_item, null);
                holder = new ViewHolder();
                holder.logoView = (ImageView) convertView.findViewById(R.id.img_logo);
                holder.plateView = (TextView) convertView.findViewById(R.id.txt_plate);
                holder.bindingView = (TextView) convertView.findViewById(R.id.txt_bind_mcp);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Car car = mCarList.get(position);
            // The logo address is the car's logo URL plus its model plus ".png", e.g. "L/" and
            // "m1" give "L/m1.png".
            String picUrl = car.getLogoUrl() + car.getModel() + ".png";
            mImageFetcher.loadImage(picUrl, car.getModel(), holder.logoView);
            holder.plateView.setText(car.getPlate());
            // Status text and colour are set in both branches so a recycled row never keeps the
            // previous car's state; the 0xff prefix makes both colours opaque.
            if ("0".equals(car.getMovePlate())) {
                holder.bindingView.setText(MP_TYPE[1]);
                holder.bindingView.setTextColor(0xff898e91);
            } else {
                holder.bindingView.setText(MP_TYPE[0]);
                holder.bindingView.setTextColor(0xff38abdc);
            }
            return convertView;
        }

        /**
         * Caches a row's three child views so getView skips findViewById on reused rows.
         */
        class ViewHolder {
            ImageView logoView;
            TextView plateView;
            TextView bindingView;
        }

    }
}
