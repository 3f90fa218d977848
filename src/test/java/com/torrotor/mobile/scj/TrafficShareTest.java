/*
 * Tests the traffic-sharing screens: the personal page and its lists of shares by day, a share's
 * detail with praise, comments, voice and reporting, road search with its spoken or clip answers,
 * the upload service with the draft box it falls back on, and the user editor. Each test logs in
 * through the real login screen, then mostly builds the screen it needs directly from an intent
 * with screen. Lists are read through days, day and pictures, which count on child 0 of a
 * pull-to-refresh list being its header. Server effects come from server.user and the JSON of
 * server.shares(), notices from the PostedNotices shadow, and played sounds from the media player
 * shadows collected by clips.
 */
package com.torrotor.mobile.scj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.LatLonPoint;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.scj.db.DraftDataHelper;
import com.torrotor.mobile.scj.model.Draft;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Puts the PostedNotices shadow in place of NotificationManager for this class's tests, so every
 * notice the upload posts is recorded.
 */
@Config(shadows = TrafficShareTest.PostedNotices.class)
public class TrafficShareTest extends AppTestCase {

    /**
     * Besides logging in, this number is the account that drafts are stored and read under.
     */
    private static final String MOBILE = "13800000000";
    /**
     * The address sent with uploads and drafts, and the one the newest share's detail and draft
     * rows are expected to show.
     */
    private static final String ADDRESS = "北京市朝阳区建国路88号";

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * For rows and other views inside a screen, as opposed to the screen-level overload above.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Logs in from the main screen's login, which keeps the mobile number as the account the drafts belong to. */
    private void logIn() {
        // The login screen starts the main screen, which open then takes so that start does not
        // remain queued for later reads.
        startApp("").findViewById(R.id.act_main_user_info_ll).performClick();
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.act_login_cell_phone_number_edt)).setText(MOBILE);
        ((EditText) login.findViewById(R.id.act_login_password_edt)).setText("123456");
        login.findViewById(R.id.act_login_login_btn).performClick();
        open(MainActivity.class);
    }

    private <T extends Activity> T screen(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible, so its
        // views are laid out and can be clicked.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The personal page, opened as the other version's main screen opens it. */
    private PersonalActivity personalPage() {
        logIn();
        // The personal page is built straight from an intent carrying "mp_bind" set to true.
        return screen(PersonalActivity.class, new Intent(app, PersonalActivity.class).putExtra("mp_bind", true));
    }

    /** A share list once it shows this many days; child 0 is the pull-to-refresh header. */
    private static ListView days(Activity screen, int id, int count) {
        ListView days = ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
        // Waits until the unwrapped adapter holds the expected number of days; the cast assumes
        // the list has a header wrapper.
        waitFor(() -> ((HeaderViewListAdapter) days.getAdapter()).getWrappedAdapter().getCount() == count);
        return days;
    }

    private static String day(ListView days, int day) {
        // Shifted by one past the header, so day 0 is child 1; this reads laid-out children, so it
        // only works for days on screen.
        return text(days.getChildAt(day + 1), R.id.txt_date);
    }

    /** The pictures of a day: its rows of four cells, the empty cells left out. */
    private static List<View> pictures(ListView days, int day) {
        // Only cells with a click listener count: a day with two shares has one row of four cells
        // of which two are clickable.
        ViewGroup rows = days.getChildAt(day + 1).findViewById(R.id.thumbs);
        List<View> pictures = new ArrayList<View>();
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                if (row.getChildAt(c).hasOnClickListeners()) {
                    pictures.add(row.getChildAt(c));
                }
            }
        }
        return pictures;
    }

    /** The detail of the newest share on the personal page (东三环中路, one comment), once its comments show. */
    private ShareDetailActivity newestShare() {
        // Opens the first picture of the newest day, which is the share with one comment.
        pictures(days(personalPage(), R.id.lst_history, 2), 0).get(0).performClick();
        ShareDetailActivity detail = open(ShareDetailActivity.class);
        waitFor(() -> comments(detail).size() == 1);
        return detail;
    }

    /** The comments a share's detail shows ("nick: text"); the comment list puts a line between them. */
    private static List<String> comments(ShareDetailActivity detail) {
        ViewGroup list = detail.findViewById(R.id.lst_comments);
        List<String> comments = new ArrayList<String>();
        // Stepping by two skips the divider after each comment: two comments give children 0 to 2,
        // of which 0 and 2 are read.
        for (int i = 0; i < list.getChildCount(); i += 2) {
            comments.add(text(list.getChildAt(i), R.id.txt_content));
        }
        return comments;
    }

    private static void comment(ShareDetailActivity detail, String text) {
        ((EditText) detail.findViewById(R.id.edt_comment)).setText(text);
        detail.findViewById(R.id.txt_send).performClick();
    }

    private JSONObject share(String id) {
        // Searches the server's shares by id; a missing id gives null, which the callers do not
        // check.
        for (Object share : server.shares()) {
            if (((JSONObject) share).getString("id").equals(id)) {
                return (JSONObject) share;
            }
        }
        return null;
    }

    private JSONObject lastShare() {
        JSONArray shares = server.shares();
        // The last element of server.shares(), which the upload tests take as the share just
        // posted; an empty list throws here.
        return shares.getJSONObject(shares.size() - 1);
    }

    private File photo() throws Exception {
        File photo = new File(app.getCacheDir(), "shot.jpg");
        // A 320x240 black JPEG written with ImageIO; its size is what the uploaded share's w and h
        // are checked against.
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        return photo;
    }

    /** Starts the upload of a new photo (with a voice clip of the given seconds) as the other version's share screen does. */
    private UploadService upload(String seconds) throws Exception {
        File voice = new File(app.getCacheDir(), "note.amr");
        // The voice clip is just the AMR header, enough for a file that exists and is sent as the
        // voice.
        Files.write(voice.toPath(), "#!AMR\n".getBytes(StandardCharsets.ISO_8859_1));
        Intent start = new Intent(app, UploadService.class)
                .putExtra("image_path", photo().getPath())
                .putExtra("voice_path", voice.getPath())
                .putExtra("second", seconds)
                .putExtra("get_location", new LatLonPoint(39.9087, 116.4612))
                .putExtra("address", ADDRESS)
                .putExtra("share_point", new boolean[3]);
        // The recorded notices live in a static list, so it is cleared here so as not to show
        // notices of earlier uploads.
        PostedNotices.posted.clear();
        // Creates the service, delivers one start command and returns the service instance so
        // notices can wait for it to stop.
        return Robolectric.buildService(UploadService.class, start).create().startCommand(0, 1).get();
    }

    /** The notices the upload shows until it stops. */
    private static List<String> notices(UploadService upload) {
        // Waits until the service has stopped itself, after which the recorded notices are
        // complete.
        waitFor(() -> shadowOf(upload).isStoppedBySelf());
        return PostedNotices.posted;
    }

    /** Records each notice as it is posted: the upload replaces and clears them within a second. */
    @Implements(NotificationManager.class)
    public static class PostedNotices extends ShadowNotificationManager {
        /**
         * Static so the shadow instance and the test share it; the upload helper clears it before
         * each upload.
         */
        static final List<String> posted = new ArrayList<String>();

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            // A ticker text already seen is not added again, so a notice posted several times
            // counts once and the list keeps the order of first appearance.
            if (!posted.contains(notification.tickerText.toString())) {
                posted.add(notification.tickerText.toString());
            }
            // The shadow's own handling still runs, so the notification is also recorded the usual
            // way.
            super.notify(tag, id, notification);
        }
    }

    /** The sound clips the app plays from now on; this device's media player takes any clip (1 s long). */
    private static List<ShadowMediaPlayer> clips() {
        List<ShadowMediaPlayer> clips = new ArrayList<ShadowMediaPlayer>();
        // Every source is reported as 1000 ms long with no preparation delay, so any clip can be
        // prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each media player created from now on adds its shadow to the list, which the tests then
        // wait on.
        ShadowMediaPlayer.setCreateListener((player, clip) -> clips.add(clip));
        return clips;
    }

    private List<Draft> drafts() {
        // Reads the drafts stored for MOBILE from the database.
        return new DraftDataHelper(app).getDraft(MOBILE);
    }

    @Test
    public void personalPageShowsTheSharesByDayAndOpensOne() {
        PersonalActivity personal = personalPage();
        // The totals are awaited because the page fills them from the server.
        waitFor(() -> text(personal, R.id.txt_total).equals("3 分享"));
        assertEquals("2 被赞", text(personal, R.id.txt_praise));
        assertEquals("2 被评", text(personal, R.id.txt_comment));
        ListView days = days(personal, R.id.lst_history, 2);
        // Days come newest first; the newest has two shares and the older one a single share.
        assertEquals("02 05月 星期六", day(days, 0));
        assertEquals(2, pictures(days, 0).size());
        assertEquals("28 04月 星期二", day(days, 1));
        assertEquals(1, pictures(days, 1).size());

        // The second picture of the newest day opens the detail with the address and time asserted
        // here.
        pictures(days, 0).get(1).performClick();
        ShareDetailActivity detail = open(ShareDetailActivity.class);
        assertEquals(ADDRESS, text(detail, R.id.txt_address));
        assertEquals("05-02 08:30", text(detail, R.id.txt_time));
    }

    @Test
    public void praisedListShowsTheSharesOthersPraised() {
        personalPage().findViewById(R.id.txt_praise).performClick();
        PersonalListActivity praised = open(PersonalListActivity.class);
        assertEquals("被赞", text(praised, R.id.txt_title));
        ListView days = days(praised, R.id.ptr_data, 2);
        assertEquals("02 05月 星期六", day(days, 0));
        // Only one of that day's shares was praised by others.
        assertEquals(1, pictures(days, 0).size());
        assertEquals("28 04月 星期二", day(days, 1));
    }

    @Test
    public void shareDetailTakesAPraiseAndAComment() {
        ShareDetailActivity detail = newestShare();
        assertEquals("[李先生: 东三环现在还堵吗？]", comments(detail).toString());
        detail.findViewById(R.id.praise).performClick();
        comment(detail, "刚过去，不堵了");
        // The comment count rises to 2 once the server has taken the comment.
        waitFor(() -> text(detail, R.id.txt_comment).equals("2"));

        // opened again, the share shows the praise and the new comment first
        ShareDetailActivity again = screen(ShareDetailActivity.class, detail.getIntent());
        waitFor(() -> comments(again).size() == 2 && !again.findViewById(R.id.praise).isEnabled());
        assertEquals("[测试车主: 刚过去，不堵了, 李先生: 东三环现在还堵吗？]", comments(again).toString());
    }

    @Test
    public void shareDetailPlaysTheSharesVoiceClip() {
        List<ShadowMediaPlayer> clips = clips();
        newestShare().findViewById(R.id.btn_voice).performClick();
        // Waits until one of the created players has been started.
        waitFor(() -> clips.stream().anyMatch(clip -> clip.getState() == ShadowMediaPlayer.State.STARTED));
    }

    @Test
    public void shareDetailReportsTheShareOnceConfirmed() {
        ShareDetailActivity detail = newestShare();
        detail.findViewById(R.id.img_report).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        waitForToast("举报成功");
        // The report is recorded on share 7002 under uid "10001", the logged-in user's id.
        assertEquals("[\"10001\"]", share("7002").getJSONArray("reports").toJSONString());
    }

    @Test
    public void searchRoadAsksTheServerAndPlaysTheUnknownRoadClip() {
        List<ShadowMediaPlayer> clips = clips();
        logIn();
        SearchRoadActivity search = screen(SearchRoadActivity.class, new Intent(app, SearchRoadActivity.class));
        EditText road = search.findViewById(R.id.edt_search);
        // 建国路 has shares: the server's report goes to the speech synthesizer (none on this device);
        // nobody shared 西二环, so the unknown-road clip plays
        road.setText("建国路");
        search.findViewById(R.id.txt_search).performClick();
        road.setText("西二环");
        search.findViewById(R.id.txt_search).performClick();
        waitFor(() -> !clips.isEmpty());
        // Only one clip plays, so the 建国路 search played none.
        assertEquals(1, clips.size());
        assertEquals(R.raw.unknow_road, clips.get(0).getSourceResId());
        assertNull(ShadowToast.getTextOfLatestToast());

        // both roads are kept in the search history, shown when the box is cleared
        road.setText("");
        ListView history = search.findViewById(R.id.list_history);
        // The adapter's count includes footers, so the footers are subtracted to count the two
        // searched roads.
        assertEquals(2, history.getAdapter().getCount() - history.getFooterViewsCount());
    }

    @Test
    public void uploadServiceSharesAPhotoWithItsVoice() throws Exception {
        server.startUploadHost(80);
        logIn();
        // Ticker texts recorded in order: the upload's start notice, then its success notice.
        assertEquals("[正在上传, 上传成功]", notices(upload("5")).toString());
        JSONObject share = lastShare();
        assertEquals("10001", share.getString("uid"));
        // The share keeps the photo's 320x240 size.
        assertEquals("320x240", share.getString("w") + "x" + share.getString("h"));
        assertEquals("5", share.getString("sec"));
        assertNotEquals("", share.getString("voice"));
        // The voice was uploaded as its own file, under a key other than the image's.
        assertNotEquals(share.getString("img"), share.getString("voice"));
        assertEquals(ADDRESS, share.getString("addr"));
        assertEquals("39.908700", share.getString("lat"));
        // The city recorded with the share is 北京.
        assertEquals("北京", share.getString("city"));
        // A successful upload leaves no draft behind.
        assertTrue(drafts().isEmpty());
    }

    @Test
    public void aFailedUploadIsKeptAsADraftThatTheDraftBoxSends() throws Exception {
        logIn();
        // no upload host yet: the upload fails and the share stays a draft
        assertEquals("[正在上传, 上传失败,已存草稿箱！]", notices(upload("0")).toString());
        // Remembers how many shares the server has, to show the draft box adds exactly one.
        int posted = server.shares().size();
        DraftActivity box = screen(DraftActivity.class, new Intent(app, DraftActivity.class));
        ListView list = box.findViewById(R.id.lst_draft);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals(ADDRESS, text(row, R.id.txt_address));

        server.startUploadHost(80);
        // The row's action image is clicked before its send image.
        row.findViewById(R.id.img_action).performClick();
        row.findViewById(R.id.img_send).performClick();
        waitForToast("分享成功");
        // Once sent, the draft leaves both the list and the database.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(drafts().isEmpty());
        assertEquals(posted + 1, server.shares().size());
        assertEquals("320x240", lastShare().getString("w") + "x" + lastShare().getString("h"));
    }

    @Test
    public void editUserSavesANewNickAndGender() {
        personalPage().findViewById(R.id.img_settings).performClick();
        EditUserActivity edit = open(EditUserActivity.class);
        ((EditText) edit.findViewById(R.id.edt_nickname)).setText("路况达人");
        edit.findViewById(R.id.gender).performClick();
        // The second item of the gender dialog is shown as 女 and stored on the server as sex "2".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("女", text(edit, R.id.txt_gender));
        edit.findViewById(R.id.txt_save).performClick();
        waitFor(edit::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("路况达人", server.user(MOBILE, "nick"));
        assertEquals("2", server.user(MOBILE, "sex"));
        // The app's cached user takes the new nick as well.
        assertEquals("路况达人", app.getUserInfo().getNickName());
    }

    @Test
    public void editUserUploadsANewAvatar() throws Exception {
        // EditUserActivity posts to https://up.qiniu.com: the JVM's trust store holds the upload host's certificate
        server.startSecureUploadHost(443);
        personalPage().findViewById(R.id.img_settings).performClick();
        EditUserActivity edit = open(EditUserActivity.class);
        // The gallery button starts the pick; answering it with a content URI makes the editor
        // start the crop screen.
        edit.findViewById(R.id.btn_gallery).performClick();
        shadowOf(edit).receiveResult(nextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // a crop screen that answers without extras changes nothing; then it answers with the square picture
        Intent crop = nextStartedActivity();
        // A crop answer without a "data" extra changes nothing, so save stays disabled.
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertFalse(edit.findViewById(R.id.txt_save).isEnabled());
        // The cropped picture comes back as a Bitmap in the "data" extra, which enables save.
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        edit.findViewById(R.id.txt_save).performClick();
        waitFor(edit::isFinishing);
        String photo = server.user(MOBILE, "photo");
        assertFalse(photo.isEmpty());
        // The app keeps the server's photo id as the user's avatar.
        assertEquals(photo, app.getUserInfo().getAvatarId());

        // a later change of the nick alone keeps the avatar
        EditUserActivity again = screen(EditUserActivity.class, new Intent(app, EditUserActivity.class));
        ((EditText) again.findViewById(R.id.edt_nickname)).setText("路况达人");
        again.findViewById(R.id.txt_save).performClick();
        waitFor(again::isFinishing);
        assertEquals(photo, server.user(MOBILE, "photo"));
    }

    @Test
    public void anEmptyCommentIsRefusedAndAnExpiredSessionIsRenewedForAComment() {
        ShareDetailActivity detail = newestShare();
        comment(detail, "");
        // An empty comment is refused before any request, so the toast is read at once and the
        // list still holds one comment.
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        assertEquals(1, comments(detail).size());

        // With every session expired, the comment still goes through, which shows the session was
        // renewed.
        server.expireSessions();
        comment(detail, "还堵着");
        waitFor(() -> text(detail, R.id.txt_comment).equals("2"));
    }

    @Test
    public void searchRoadInACityTheServerDoesNotCoverPlaysTheUnknownCityClip() {
        List<ShadowMediaPlayer> clips = clips();
        logIn();
        // The app's city is set to one the server does not cover, so the search is answered with
        // the unknown-city clip and no toast.
        app.setCity("拉萨");
        SearchRoadActivity search = screen(SearchRoadActivity.class, new Intent(app, SearchRoadActivity.class));
        ((EditText) search.findViewById(R.id.edt_search)).setText("北京中路");
        search.findViewById(R.id.txt_search).performClick();
        waitFor(() -> !clips.isEmpty());
        assertEquals(R.raw.unknow_city, clips.get(0).getSourceResId());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDraftWhosePhotoIsGoneIsNotSent() throws Exception {
        logIn();
        Draft draft = new Draft();
        // The draft points at a file that was never written, so sending it must fail.
        draft.setPhoto(new File(app.getCacheDir(), "gone.jpg").getPath());
        draft.setPeriod("0");
        draft.setAddress(ADDRESS);
        draft.setUser(MOBILE);
        draft.setDate(System.currentTimeMillis());
        // The draft is stored directly in the database under MOBILE, so the draft box lists it.
        new DraftDataHelper(app).addDraft(draft);
        DraftActivity box = screen(DraftActivity.class, new Intent(app, DraftActivity.class));
        View row = ((ListView) box.findViewById(R.id.lst_draft)).getChildAt(0);
        row.findViewById(R.id.img_send).performClick();
        waitForToast("照片不存在");
        // The refused draft stays in the database.
        assertEquals(1, drafts().size());
    }

    @Test
    public void editUserRefusesAShortNickAndShowsTheServersRefusalOrANetworkError() {
        personalPage().findViewById(R.id.img_settings).performClick();
        EditUserActivity edit = open(EditUserActivity.class);
        EditText nick = edit.findViewById(R.id.edt_nickname);
        nick.setText("路");
        edit.findViewById(R.id.txt_save).performClick();
        // A one-character nick is refused by the editor itself, so the toast is read without
        // waiting.
        assertEquals("昵称至少为2个字", ShadowToast.getTextOfLatestToast());

        // Resetting the toasts stops the wait below from being met by the identical toast just
        // shown.
        ShadowToast.reset();
        // This nick passes the length check but the server refuses it, with the same text, so the
        // answer is awaited and the nick stays unchanged.
        nick.setText("路况_达人");
        edit.findViewById(R.id.txt_save).performClick();
        waitForToast("昵称至少为2个字");
        assertFalse(edit.isFinishing());
        assertEquals("测试车主", server.user(MOBILE, "nick"));

        // with no connection the save says so and the screen stays
        server.stop();
        nick.setText("路况达人");
        edit.findViewById(R.id.txt_save).performClick();
        waitForToast(app.getString(R.string.network_error));
        assertFalse(edit.isFinishing());
    }
}
