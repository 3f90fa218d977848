/*
 * Shows the current account's saved drafts in a list, where each row can be deleted or sent as a
 * share. Sending stores the row's draft in mDraft and makes sure an upload token exists, fetching
 * and caching a new one when the cached one is missing or expired. It then uploads the photo and,
 * when the draft has a period above zero, the voice file, each as a separate async post. Each
 * upload's success sets its own flag and checks the other's, so whichever finishes last calls
 * noticeToServer. Once the server accepts, the stored draft is deleted and a handler message
 * removes it from the list; every failure shows a toast, hides progress and clears mIsClick.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.torrotor.mobile.scj.db.DraftDataHelper;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.model.Draft;
import com.torrotor.mobile.scj.utils.PrefUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 草稿箱页面
 */
public class DraftActivity extends BaseActivity {

    /**
     * Row time label with no year, e.g. a draft date of 5 March 14:07 shows as "03-05 14:07".
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat(
            "MM-dd HH:mm", Locale.getDefault());

    /**
     * Parses the "expires" text returned with the upload token into epoch milliseconds, read in
     * the device's default time zone.
     */
    private final SimpleDateFormat mTokenFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Loaded once in initViews for the current account. The adapter reads this list directly, so
     * each change to it must be followed by notifyDataSetChanged.
     */
    private ArrayList<Draft> mDraftList;

    /**
     * Draft currently being sent. It is read by sendDraft, both uploads, noticeToServer and the
     * handler, so tapping send on another row while uploads run replaces it for all of them.
     */
    private Draft mDraft;

    private DraftDataHelper mDataHelper;

    private DraftAdapter mAdapter;

    private ListView mListView;

    private boolean mIsClick;

    /**
     * 图片上传是否成功
     */
    private boolean mIsImageOk;

    /**
     * 语音附件上传是否成功
     */
    private boolean mIsVoiceOk;

    /**
     * 上传TOKEN
     */
    private String mToken = "";

    /**
     * 图片名称
     */
    private String mImgKey = "";

    /**
     * 录音文件名称
     */
    private String mVoiceKey = "";

    /**
     * 图片宽
     */
    private String mWidth = "";

    /**
     * 图片高
     */
    private String mHeight = "";

    /**
     * Created on the main thread. The success callback of noticeToServer posts message 1 here, so
     * the list change and the toast run through this handler's looper.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is sent only after the server accepted a share. It removes mDraft, the
            // draft saved when send was tapped.
            if (msg.what == 1) {
                // mDraft was taken from mDraftList by the send button, so the same instance is in
                // the list to remove.
                mDraftList.remove(mDraft);
                mAdapter.notifyDataSetChanged();
                showToast(R.string.shared_success);
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draft);
        // Paired with stopSDK in onDestroy, so the SDK lives as long as this activity.
        ShareSDK.initSDK(context);
        initViews();
    }

    @Override
    protected void onDestroy() {
        ShareSDK.stopSDK(context);
        super.onDestroy();
    }

    private void initViews() {
        findViewById(R.id.img_back).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        mDataHelper = new DraftDataHelper(context);
        // Drafts are scoped to the logged-in account, so another account's drafts are not listed.
        mDraftList = mDataHelper.getDraft(application.getAccount());
        mAdapter = new DraftAdapter();
        mListView = (ListView) findViewById(R.id.lst_draft);
        // The empty view is shown instead of the list whenever the adapter count is 0.
        mListView.setEmptyView(findViewById(R.id.txt_empty));
        mListView.setAdapter(mAdapter);
    }

    /**
     * 发送草稿箱
     */
    private void sendDraft() {
        showProgress(getString(R.string.uploading));
        // Both flags are cleared so that results from an earlier send cannot make the uploads of
        // this one call noticeToServer too early.
        mIsImageOk = false;
        mIsVoiceOk = false;
        // The cached token is used only if an expiry is stored (not 0), that expiry is still ahead
        // of now, and the token text is non-empty. An expiry 1000 ms in the past sends control to
        // getUploadToken.
        if (application.getTokenExpire() == 0
                || application.getTokenExpire() < System.currentTimeMillis()
                || TextUtils.isEmpty(application.getUploadToken())) {
            getUploadToken();
        } else {
            mToken = application.getUploadToken();
            try {
                uploadImage();
                // The period is stored as text. A value of "0" means no recording, so the voice
                // flag is set true at once and the photo upload alone triggers the notice.
                if (Integer.valueOf(mDraft.getPeriod()) > 0) {
                    uploadVoice();
                } else {
                    mIsVoiceOk = true;
                }
            } catch (FileNotFoundException e) {
            }
        }
    }

    /**
     * 获取七牛TOKEN
     */
    private void getUploadToken() {
        // Signed router call for a new upload token. The timestamp is in whole seconds, e.g.
        // 1700000000123 ms becomes "1700000000".
        final RequestParams params = new RequestParams();
        params.put("method", "traffic.uptoken.get");
        params.put("sessionId", application.getSessionId());
        params.put("deviceType", "2");
        params.put("timestamp",
                String.valueOf(System.currentTimeMillis() / 1000));
        HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // The token and its parsed expiry are written to preferences under
                    // "upload_token" and "expire" before the uploads start, so later sends can
                    // reuse them.
                    mToken = response.getString("uptoken");
                    long expire = mTokenFormat
                            .parse(response.getString("expires")).getTime();
                    PrefUtils.writeString(application, "upload_token",
                            mToken);
                    PrefUtils.writeLong(application, "expire", expire);
                    // Continues with the same upload sequence as the cached-token branch of
                    // sendDraft.
                    uploadImage();
                    int period = Integer.parseInt(mDraft.getPeriod());
                    if (period > 0) {
                        uploadVoice();
                    } else {
                        mIsVoiceOk = true;
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                showToast(R.string.upload_failed);
                dissProgress();
                mIsClick = false;
            }

            // Code 21 hands the same params and this handler to failedSessionProcess and returns
            // early, with no toast and the progress still shown. Any other code ends the send. If
            // the body has no code, the catch block's steps run and then the trailing ones run as
            // well.
            @Override
            public void onFailure(Throwable error, JSONObject response) {
                try {
                    int code = response.getInt("code");
                    if (code == 21) {
                        HttpRestClient.failedSessionProcess(application, params,
                                this);
                        return;
                    }
                } catch (JSONException e) {
                    showToast(R.string.upload_failed);
                    dissProgress();
                    mIsClick = false;
                }
                showToast(R.string.upload_failed);
                dissProgress();
                mIsClick = false;
            }
        });
    }

    /**
     * 上传图片
     * 
     * @throws FileNotFoundException
     */
    private void uploadImage() throws FileNotFoundException {
        // A missing photo file stops here with a toast, and no upload request is made.
        File photoFile = new File(mDraft.getPhoto());
        if (!photoFile.exists()) {
            showToast(R.string.photo_does_not_exist);
            dissProgress();
            mIsClick = false;
        } else {
            // Multipart post of the upload token and the file. A success body must contain "key",
            // "w" and "h", or the send ends in the catch below.
            RequestParams params = new RequestParams();
            params.put("token", mToken);
            params.put("file", photoFile);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post("http://up.qiniu.com", params,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(JSONObject response) {
                            // The flag is set before parsing, so it is true even when reading the
                            // key or size then fails.
                            mIsImageOk = true;
                            try {
                                mImgKey = response.getString("key");
                                mWidth = response.getString("w");
                                mHeight = response.getString("h");
                                // The voice flag is already true when the voice upload finished
                                // first or no voice was needed, so this call completes the pair.
                                if (mIsVoiceOk) {
                                    noticeToServer();
                                }
                            } catch (JSONException e) {
                                showToast(R.string.upload_failed);
                                dissProgress();
                                mIsClick = false;
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            showToast(R.string.upload_failed);
                            dissProgress();
                            mIsClick = false;
                        }

                        @Override
                        public void onFailure(Throwable error,
                                JSONObject response) {
                            showToast(R.string.upload_failed);
                            dissProgress();
                            mIsClick = false;
                        }
                    });
        }
    }

    /**
     * 上传语音
     * 
     * @throws FileNotFoundException
     */
    private void uploadVoice() throws FileNotFoundException {
        // Mirrors uploadImage for the recording. A missing file ends the send with its own toast.
        File voiceFile = new File(mDraft.getVoice());
        if (!voiceFile.exists()) {
            showToast(R.string.voice_does_not_exist);
            dissProgress();
            mIsClick = false;
        } else {
            RequestParams params = new RequestParams();
            params.put("token", mToken);
            params.put("file", voiceFile);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post("http://up.qiniu.com", params,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                // Set inside the try, so a failed key parse still leaves the voice
                                // marked as done.
                                mIsVoiceOk = true;
                                mVoiceKey = response.getString("key");
                                // If the photo finished first, this is the second completion and
                                // sends the notice.
                                if (mIsImageOk) {
                                    noticeToServer();
                                }
                            } catch (JSONException e) {
                                showToast(R.string.upload_failed);
                                dissProgress();
                                mIsClick = false;
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            showToast(R.string.upload_failed);
                            dissProgress();
                            mIsClick = false;
                        }

                        @Override
                        public void onFailure(Throwable error,
                                JSONObject response) {
                            showToast(R.string.upload_failed);
                            dissProgress();
                            mIsClick = false;
                        }
                    });
        }
    }

    /**
     * Reports the uploaded file keys together with the draft's location and period, signed through
     * the router with version "2.2".
     */
    private void noticeToServer() {
        final RequestParams params = new RequestParams();
        params.put("method", "traffic.info.share");
        params.put("sessionId", application.getSessionId());
        params.put("timestamp",
                String.valueOf(System.currentTimeMillis() / 1000));
        // Always six decimal places, and "#" allows no integer digit: 31.2304 becomes "31.230400",
        // while 0.5 becomes ".500000".
        DecimalFormat formater = new DecimalFormat("#.000000");
        params.put("lat",
                formater.format(mDraft.getLatitude()));
        params.put("lng",
                formater.format(mDraft.getLongitude()));
        params.put("city", application.getCity());
        params.put("img", mImgKey);
        // Stays at its starting "" when no voice upload ran in this activity.
        params.put("voice", mVoiceKey);
        params.put("w", mWidth);
        params.put("h", mHeight);
        // TextUtils.isEmpty is true for null or "", so either case falls back to the fixed
        // location text.
        params.put("addr", TextUtils.isEmpty(mDraft.getAddress()) ? "未知位置"
                : mDraft.getAddress());
        params.put("sec", mDraft.getPeriod());
        HttpRestClient.postSignRouter(params, "2.2", new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                dissProgress();
                mIsClick = false;
                // The stored draft is deleted first, and then message 1 removes the same draft
                // from the in-memory list.
                mDataHelper.deleteDraft(mDraft.getId());
                mHandler.sendEmptyMessage(1);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                showToast(R.string.upload_failed);
                dissProgress();
                mIsClick = false;
            }

            // Unlike getUploadToken's handler, this one dismisses progress first, and code 21
            // shows it again before handing off to failedSessionProcess.
            @Override
            public void onFailure(Throwable error, JSONObject response) {
                dissProgress();
                mIsClick = false;
                try {
                    int code = response.getInt("code");
                    if (code == 21) {
                        showProgress();
                        HttpRestClient.failedSessionProcess(application, params,
                                this);
                        return;
                    }
                } catch (JSONException e) {
                }
                showToast(R.string.upload_failed);
            }
        });
    }

    /**
     * Renders mDraftList rows. The buttons in each row drive delete and send, while the row itself
     * cannot be clicked.
     */
    class DraftAdapter extends BaseAdapter {

        @Override
        public boolean isEnabled(int position) {
            // Returning false for every position makes rows unselectable, so taps only reach the
            // buttons inside each row.
            return false;
        }

        @Override
        public int getCount() {
            return mDraftList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDraftList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so an id changes when an earlier draft is removed.
            return position;
        }

        class ViewHolder {
            TextView timeView;
            TextView addressView;
            View voiceView;
            View actionView;
            ImageView photoView;
            View actionBar;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A row view is inflated and its child views looked up only when no recycled view is
            // given. The holder is kept in the view's tag for reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.list_draft_item, null);
                viewHolder = new ViewHolder();
                viewHolder.timeView = (TextView) convertView
                        .findViewById(R.id.txt_time);
                viewHolder.addressView = (TextView) convertView
                        .findViewById(R.id.txt_address);
                viewHolder.voiceView = convertView.findViewById(R.id.img_voice);
                viewHolder.actionView = convertView
                        .findViewById(R.id.img_action);
                viewHolder.photoView = (ImageView) convertView
                        .findViewById(R.id.img_photo);
                viewHolder.actionBar = convertView.findViewById(R.id.action);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Rendering uses a local draft, so mDraft, shared with the send path, is left as it
            // is. The click handlers below load the draft from their own position.
            Draft draft = mDraftList.get(position);
            viewHolder.timeView.setText(mDateFormat.format(new Date(draft
                    .getDate())));
            viewHolder.addressView.setText(draft.getAddress());
            // The voice icon is made visible when the period is above zero.
            if (Integer.valueOf(draft.getPeriod()) > 0) {
                viewHolder.voiceView.setVisibility(View.VISIBLE);
            }
            // Decodes the full file and then scales it to a tenth in each dimension, e.g.
            // 3000x4000 becomes 300x400, filtered. A file that fails to decode leaves the image
            // view as it was.
            Bitmap bitmap = BitmapFactory.decodeFile(draft.getPhoto());
            if (bitmap != null) {
                Matrix matrix = new Matrix();
                matrix.postScale(0.1f, 0.1f);
                viewHolder.photoView.setImageBitmap(Bitmap.createBitmap(bitmap,
                        0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                        true));
            }
            // Captured as final so the listeners below can show and hide this row's action bar.
            final View actionBar = viewHolder.actionBar;
            viewHolder.actionView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the row's action bar; the close button hides it with GONE, so it takes
                    // no space.
                    actionBar.setVisibility(View.VISIBLE);
                }
            });
            actionBar.findViewById(R.id.img_close).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            actionBar.setVisibility(View.GONE);
                        }
                    });
            actionBar.findViewById(R.id.img_delete).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // act on the draft of this row, not the last rendered one
                            final Draft draft = mDraftList.get(position);
                            // Asks for confirmation first. Only the positive listener deletes; the
                            // negative one does nothing.
                            showConfirm(R.string.hint, R.string.delete_confirm,
                                    new android.content.DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // The draft is removed from storage first and then
                                            // from the shown list, so the row also stays gone
                                            // after the activity is opened again.
                                            mDataHelper.deleteDraft(draft
                                                    .getId());
                                            // This removes the draft of the tapped row. Removal
                                            // is by object, not by position.
                                            mDraftList.remove(draft);
                                            mAdapter.notifyDataSetChanged();
                                        }

                                    },
                                    new android.content.DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                        }

                                    });
                        }
                    });
            actionBar.findViewById(R.id.img_send).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // mDraft is saved before sending; the send and the handler act on it.
                            mDraft = mDraftList.get(position);
                            // Starts the token check and upload chain; the result arrives later in
                            // the async callbacks.
                            sendDraft();
                        }
                    });
            return convertView;
        }
    }

}
