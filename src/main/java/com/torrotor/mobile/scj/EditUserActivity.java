/*
 * Lets the signed-in user change their avatar, nickname and gender, and saves the changes to the
 * server. A new avatar comes from the camera or the gallery and goes through the crop activity
 * started by setAvatar. onActivityResult writes the cropped bitmap over the file at mPhotoUri,
 * shows it and sets mHasChanged. On save, save() checks the nickname, then either reuses the
 * cached upload token or fetches one in getUploadToken, and uploadAvatar posts the file before
 * calling update(). When the avatar is unchanged, save() calls update() directly. The save button
 * starts disabled and is enabled by any edit; a successful update copies the new values into the
 * shared UserInfo and closes the screen.
 */
package com.torrotor.mobile.scj;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.model.UserInfo;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.util.ImageFetcher;
import com.torrotor.mobile.scj.util.ImageWorker;
import com.torrotor.mobile.scj.utils.PrefUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUserActivity extends BaseActivity {
    /**
     * Request codes that onActivityResult tells apart; any other code with RESULT_OK and non-null
     * extras is treated as the crop result.
     */
    private static final int CAMERA_CODE = 0;
    private static final int GALLERY_CODE = 1;
    private static final int CROP_CODE = 2;

    /**
     * Pixel width and height asked of the crop activity, which is also given a 1:1 aspect ratio.
     */
    private static final int AVATAR_SIZE = 200;

    /**
     * One file serves as the camera output, the place the cropped avatar is saved, and the source
     * of the upload.
     */
    private Uri mPhotoUri;
    private ImageView mAvatarView;
    private EditText mNickText;
    private TextView mGenderView;
    private TextView mSaveView;

    private String mToken = "";
    /**
     * Key returned by the upload; update() sends it as the photo only when mHasChanged is set.
     */
    private String mAvatarKey = "";
    /**
     * Nickname loaded at start, then overwritten by save(); the nickname watcher compares edits
     * against it.
     */
    private String mNick = "";

    /**
     * 1-based: the dialog stores which + 1, and the label reads mGender[mCurrentGender - 1].
     */
    private int mCurrentGender;
    private String[] mGender;

    /**
     * Set only after a cropped avatar has been written to the file. It decides whether save()
     * uploads first and whether update() sends the new key.
     */
    private boolean mHasChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user);
        // The path is joined by plain concatenation, so the cache directory string must end with a
        // separator for avatar.jpg to land inside it.
        mPhotoUri = Uri.parse("file://" + DataUtils.getImageCacheDirectory(context) + "avatar.jpg");
        // mPhotoUri and mGender must both be set before initViews(), which reads them.
        mGender = getResources().getStringArray(R.array.gender);
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results, and a crop that returns no extras, are ignored, so the
        // avatar stays unchanged.
        if (resultCode == RESULT_OK) {
            // The camera was told to write to mPhotoUri through EXTRA_OUTPUT, so its result intent
            // is not read. Camera and gallery images both go through the crop step before anything
            // is shown.
            if (requestCode == CAMERA_CODE) {
                setAvatar(mPhotoUri);
            } else if (requestCode == GALLERY_CODE) {
                Uri photoUri = data.getData();
                setAvatar(photoUri);
            } else if (data.getExtras() != null) {
                // The crop returns a bitmap under "data" because setAvatar asked for return-data.
                // It is saved as JPEG at quality 75 over mPhotoUri, so the upload sends the
                // cropped image. The rounded-corner radius is 6 dp; at density 2.0 that is 12 px.
                Bitmap avatar = data.getExtras().getParcelable("data");
                try {
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(mPhotoUri.getPath())));
                    avatar.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                    bos.close();
                    mAvatarView.setImageBitmap(ImageWorker.cropToRoundCorner(avatar, (int) (6 * getResources().getDisplayMetrics().density)));
                    mHasChanged = true;
                    if (!mSaveView.isEnabled()) {
                        mSaveView.setEnabled(true);
                        mSaveView.setTextColor(0xFF38ABDC);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    private void initViews() {
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Kept final so that the gender watcher can compare the current choice with the gender the
        // screen opened with.
        final UserInfo userInfo = application.getUserInfo();

        mAvatarView = (ImageView) findViewById(R.id.img_avatar);
        mNickText = (EditText) findViewById(R.id.edt_nickname);
        mGenderView = (TextView) findViewById(R.id.txt_gender);

        // An empty avatar id shows the bundled placeholder. Otherwise, if an avatar was saved
        // earlier (sIsAvatarChanged, set by update()), the local cropped file is shown; if not,
        // the image is fetched.
        if (TextUtils.isEmpty(userInfo.getAvatarId())) {
            mAvatarView.setImageResource(R.drawable.img_avatar_big);
        } else {
            ImageFetcher fetcher = new ImageFetcher(context);
            if (DataUtils.sIsAvatarChanged) {
                mAvatarView.setImageBitmap(DataUtils.cropToRoundCorner(mPhotoUri.getPath(), (int) (6 * getResources().getDisplayMetrics().density)));
            } else {
                fetcher.setLoadingImage(R.drawable.img_avatar_big);
                // The URL is the avatar base URL with the id appended. The id is also the cache
                // key, and 6 is passed as the corner value.
                fetcher.loadImage(userInfo.getAvatarUrl() + userInfo.getAvatarId(), userInfo.getAvatarId(), mAvatarView, 6);
            }
        }

        mNick = userInfo.getNickName();
        mNickText.setText(mNick);
        // Places the cursor after the loaded nickname.
        mNickText.setSelection(mNick.length());

        // The watchers are added only after the fields are filled, so the initial setText calls
        // neither enable save nor reach mSaveView, which is still null here.
        mNickText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String nick = mNickText.getText().toString();
                // Only turns the button on; typing the original nickname back does not disable it
                // again.
                if (!nick.equals(mNick)) {
                    if (!mSaveView.isEnabled()) {
                        mSaveView.setEnabled(true);
                        mSaveView.setTextColor(0xFF38ABDC);
                    }
                }
            }
        });

        mCurrentGender = userInfo.getGender();

        // Expects a gender from 1 to mGender.length. For example, gender 2 shows mGender[1].
        mGenderView.setText(mGender[mCurrentGender - 1]);

        mGenderView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs when the dialog sets the label, after mCurrentGender has already been
                // updated, and compares it with the gender at screen open.
                if (mCurrentGender != userInfo.getGender()) {
                    if (!mSaveView.isEnabled()) {
                        mSaveView.setEnabled(true);
                        mSaveView.setTextColor(0xFF38ABDC);
                    }
                }
            }
        });

        findViewById(R.id.gender).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setItems(mGender, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Item 0 is stored as gender 1, which keeps the value 1-based for
                                // display and for the "sex" parameter.
                                mCurrentGender = which + 1;
                                mGenderView.setText(mGender[which]);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        mSaveView = (TextView) findViewById(R.id.txt_save);

        // Starts disabled; the watchers and a successful crop are the only code here that enables
        // it.
        mSaveView.setEnabled(false);
        mSaveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full-size photo is written to mPhotoUri, which onActivityResult then passes
                // to the crop.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
                startActivityForResult(intent, CAMERA_CODE);
            }
        });

        findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, GALLERY_CODE);
            }
        });
    }

    private void setAvatar(Uri uri) {
        // Asks the system crop activity for a square AVATAR_SIZE by AVATAR_SIZE result with face
        // detection off, returned inline as a bitmap.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", AVATAR_SIZE);
        intent.putExtra("outputY", AVATAR_SIZE);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, CROP_CODE);
    }

    /**
     * Validates the nickname before any network call: an empty value or a single character such as
     * "A" shows a toast and refocuses the field. Once the progress dialog is shown, each later
     * path must dismiss it.
     */
    private void save() {
        mNick = mNickText.getText().toString();
        if (TextUtils.isEmpty(mNick)) {
            showToast(R.string.nickname_is_empty);
            mNickText.requestFocus();
        } else if (mNick.length() < 2) {
            showToast(R.string.invalid_nickname);
            mNickText.requestFocus();
        } else {
            showProgress("请稍候...");
            if (mHasChanged) {
                // A fresh token is fetched when none is stored (expire 0), when its expiry time is
                // already past, or when the stored token is empty. Otherwise the cached token is
                // reused.
                if (application.getAvaterTokenExpire() == 0 || application.getAvaterTokenExpire() < System.currentTimeMillis()
                        || TextUtils.isEmpty(application.getAvaterUploadToken())) {
                    getUploadToken();
                } else {
                    mToken = application.getAvaterUploadToken();
                    try {
                        uploadAvatar();
                    } catch (FileNotFoundException e) {
                    }
                }
            } else {
                update();
            }
        }
    }

    /**
     * Requests an upload token through the signed router, with the timestamp in seconds. The token
     * and its expiry, in epoch milliseconds, are written to preferences under the keys save()
     * relies on, and the upload then starts. Any exception in parsing or the upload is caught and
     * ignored here.
     */
    private void getUploadToken() {
        final RequestParams params = new RequestParams();
        params.put("method", "person.uptoken.get");
        params.put("sessionId", application.getSessionId());
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    mToken = response.getString("uptoken");
                    // The expiry is read as "yyyy-MM-dd HH:mm:ss" in the device's default locale
                    // and time zone, then turned into milliseconds so it can be compared with
                    // System.currentTimeMillis().
                    long expire = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(response.getString("expires")).getTime();
                    PrefUtils.writeString(application, "avatar_upload_token", mToken);
                    PrefUtils.writeLong(application, "avatar_expire", expire);
                    uploadAvatar();
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                showToast(R.string.network_error);
                dissProgress();
            }

            @Override
            public void onFailure(Throwable error, JSONObject response) {
                // A failure with no reply (no network, a timeout) comes here without a response.
                if (response == null) {
                    onFailure(error, (String) null);
                    return;
                }
                try {
                    int code = response.getInt("code");
                    // Code 21 hands the params and this handler to
                    // HttpRestClient.failedSessionProcess and returns without a toast and without
                    // dismissing the progress dialog.
                    if (code == 21) {
                        HttpRestClient.failedSessionProcess(application, params, this);
                        return;
                    }
                } catch (JSONException e) {
                }
                showToast(R.string.service_unavailable);
                dissProgress();
            }
        });
    }

    /**
     * Posts the token and the cropped file as form data to the upload host with a plain
     * AsyncHttpClient rather than the signed router. A returned key moves on to update(); every
     * failure shows the upload error and dismisses the progress dialog.
     */
    private void uploadAvatar() throws FileNotFoundException {
        File photoFile = new File(mPhotoUri.getPath());
        if (!photoFile.exists()) {
            showToast(R.string.photo_does_not_exist);
            dissProgress();
        } else {
            RequestParams params = new RequestParams();
            params.put("token", mToken);
            params.put("file", photoFile);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post("https://up.qiniu.com", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        mAvatarKey = response.getString("key");
                        // update() reads mAvatarKey, so it must be set before this call.
                        update();
                    } catch (JSONException e) {
                        showToast(R.string.upload_failed);
                        dissProgress();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    showToast(R.string.upload_failed);
                    dissProgress();
                }

                @Override
                public void onFailure(Throwable error, JSONObject response) {
                    showToast(R.string.upload_failed);
                    dissProgress();
                }
            });
        }
    }

    /**
     * Sends the nickname, gender, photo key, session and timestamp to the server. onFinish
     * dismisses the progress dialog for every outcome, so the other callbacks here leave it alone.
     * A success reply without "successful" shows nothing and keeps the screen open.
     */
    private void update() {
        final RequestParams params = new RequestParams();
        params.put("method", "account.info.update");
        // The key an upload in this screen returned, else the avatar the user already has, so a
        // text-only change keeps it.
        params.put("photo", mHasChanged ? mAvatarKey : application.getUserInfo().getAvatarId());
        params.put("nick", mNick);
        params.put("sex", String.valueOf(mCurrentGender));
        params.put("sessionId", application.getSessionId());
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // Only a reply containing "successful" updates the shared UserInfo. The avatar
                // flag is raised so that this screen, when opened again, shows the local cropped
                // file.
                if (response.has("successful")) {
                    showToast(R.string.save_success);
                    UserInfo userInfo = application.getUserInfo();
                    userInfo.setNickName(mNick);
                    userInfo.setGender(mCurrentGender);
                    if (mHasChanged) {
                        userInfo.setAvatarId(mAvatarKey);
                        DataUtils.sIsAvatarChanged = true;
                    }
                    finish();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                showToast(R.string.network_error);
            }

            @Override
            public void onFailure(Throwable error, JSONObject response) {
                // A failure with no reply (no network, a timeout) comes here without a response.
                if (response == null) {
                    onFailure(error, (String) null);
                    return;
                }
                try {
                    int code = response.getInt("code");
                    // Codes 33 and 39 show their own toasts, code 21 goes to the session handler,
                    // and any other code or an unreadable reply falls through to the generic
                    // service message.
                    if (code == 33) {
                        showToast(R.string.invalid_nickname);
                        return;
                    } else if (code == 21) {
                        HttpRestClient.failedSessionProcess(context, params, this);
                        return;
                    } else if (code == 39) {
                        showToast(R.string.invalid_mobile_time);
                        return;
                    }
                } catch (JSONException e) {
                }
                showToast(R.string.service_unavailable);
            }

            @Override
            public void onFinish() {
                dissProgress();
            }
        });
    }
}
