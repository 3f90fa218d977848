/*
 * Drives the account flows through the app's real screens under Robolectric: login, registration
 * with an SMS or voice code, password reset, the personal centre's nickname, avatar and password
 * changes, logout, session renewal and push handling. Each test starts the app logged out with
 * startApp("") or logged in with startLoggedIn. It then types into and clicks views by id through
 * the small static helpers and takes each screen a click opens with open. Results are checked on
 * two sides: the app object's state, and what the test server recorded, read through server.user,
 * server.issuedCode and server.hasSession. Anything asynchronous is awaited with waitFor or
 * waitForToast before it is asserted.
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
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.torrotor.mobile.scj.service.RegisterService;
import com.torrotor.mobile.scj.utils.PrefUtils;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestCase {

    /**
     * The account the login and logged-in tests act on; its server password starts as "123456",
     * which the password-change test asserts is still stored after a refused change.
     */
    private static final String MOBILE = "13800000000";
    /**
     * A number with no account on the server; the registration tests create it, and the wrong-code
     * test asserts it still has no uid afterwards.
     */
    private static final String NEW_MOBILE = "13900000001";

    /**
     * Casts the view to EditText and sets its text directly, with no key events, so any text
     * watcher on the field still fires; an id of a non-editable view throws ClassCastException.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        // performClick runs the view's click listener at once on the test thread, so anything the
        // listener does synchronously, such as a toast or a started activity, is visible right
        // after this call.
        screen.findViewById(id).performClick();
    }

    private static String text(Activity screen, int id) {
        // Reads the view's current text as a String; callers use it right after an action or
        // inside a waitFor condition.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void waitForToast(String text) {
        // Only the most recent toast counts, and the comparison is written as text.equals(...) so
        // a null latest toast makes the condition false instead of throwing.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private String nextScreen() {
        // Takes the next started activity intent off the queue, so each call consumes one start;
        // with no start queued, or an intent without a component, this throws
        // NullPointerException.
        return nextStartedActivity().getComponent().getClassName();
    }

    /** The logged-out main screen's left menu opens the login screen. */
    private LoginActivity loginScreen(MainActivity main) {
        // While logged out the user-info row of the left menu starts the login screen, and open
        // returns that started screen.
        click(main, R.id.act_main_user_info_ll);
        return open(LoginActivity.class);
    }

    /**
     * Fills both fields and presses login without waiting, so callers either read a local toast at
     * once or wait for the server's answer.
     */
    private static void logIn(LoginActivity login, String mobile, String password) {
        type(login, R.id.act_login_cell_phone_number_edt, mobile);
        type(login, R.id.act_login_password_edt, password);
        click(login, R.id.act_login_login_btn);
    }

    /** The logged-in user's left menu opens the personal centre. */
    private PersonalCenterActivity personalCentre(MainActivity main) {
        click(main, R.id.act_main_user_info_ll);
        return open(PersonalCenterActivity.class);
    }

    /**
     * Returns the nickname screen so the caller can wait for it to finish once the server has
     * accepted the change.
     */
    private ModifyNickNameActivity changeNick(PersonalCenterActivity centre, String nick) {
        click(centre, R.id.act_personal_center_nick_ll);
        ModifyNickNameActivity screen = open(ModifyNickNameActivity.class);
        type(screen, R.id.act_modify_nickname_name_edt, nick);
        click(screen, R.id.act_modify_nickname_commit_ll);
        return screen;
    }

    /**
     * The same new password goes into the new and confirm fields so the confirmation check passes,
     * leaving only the old password to decide the outcome.
     */
    private ModifyPasswordActivity changePassword(PersonalCenterActivity centre, String old, String password) {
        click(centre, R.id.act_personal_center_modify_pass_ll);
        ModifyPasswordActivity screen = open(ModifyPasswordActivity.class);
        type(screen, R.id.act_modify_password_old_pass_edt, old);
        type(screen, R.id.act_modify_password_new_edt, password);
        type(screen, R.id.act_modify_password_confirm_edt, password);
        click(screen, R.id.act_modify_password_commit_ll);
        return screen;
    }

    /** The registration screen, opened from the login screen, after the SMS code was sent. */
    private RegistActivity registrationWithCode() {
        // Registration is reached only from the login screen, so the app is started logged out
        // first.
        click(loginScreen(startApp("")), R.id.act_login_regist_btn);
        RegistActivity regist = open(RegistActivity.class);
        // The number is typed before asking for a code because the server issues codes per number,
        // and tests later read that code with server.issuedCode(NEW_MOBILE).
        type(regist, R.id.act_regist_cell_phone_edt, NEW_MOBILE);
        click(regist, R.id.act_regist_get_identify_code_btn);
        // Waiting for the success toast makes sure the code exists on the server before any test
        // reads it.
        waitForToast(app.getString(R.string.identify_code_success_tip));
        return regist;
    }

    @Test
    public void loginFromTheMenuLogsTheUserIn() {
        MainActivity main = startApp("");
        // Logs in with the server's password for MOBILE; the login screen answers by starting the
        // main screen.
        logIn(loginScreen(main), MOBILE, "123456");
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertTrue(app.isLogin());
        assertFalse(app.getSessionId().isEmpty());
        // The auth code the login kept in the preferences is the one the server returns for
        // MOBILE.
        assertEquals("AUTH13800000000", PrefUtils.getString(app, "auth_code", ""));
        assertEquals("测试车主", app.getAppCacheUserInfo().getNick());
        // The main screen's header already shows the new nick, without being reopened.
        assertEquals("测试车主", text(main, R.id.act_main_user_name_tv));
    }

    @Test
    public void loginRefusesAnEmptyPasswordAndAWrongOne() {
        LoginActivity login = loginScreen(startApp(""));
        // An empty password is refused before any request, so the toast is read at once instead of
        // waited for.
        logIn(login, MOBILE, "");
        assertEquals(app.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
        // A wrong password reaches the server, so its refusal arrives asynchronously and is
        // awaited.
        logIn(login, MOBILE, "654321");
        waitForToast("密码错误");
        assertFalse(app.isLogin());
    }

    @Test
    public void registrationWithTheSmsOrVoiceCodeLogsTheNewUserIn() {
        RegistActivity regist = registrationWithCode();
        // Asks for a voice code as well; its confirmation dialog must be accepted before the
        // request goes out.
        click(regist, R.id.act_regist_identify_phone_tv);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        waitForToast(app.getString(R.string.phone_identify_code_success_tip));
        // server.issuedCode returns the code the server last issued for the number, here the voice
        // code requested just before.
        type(regist, R.id.act_regist_identify_edt, server.issuedCode(NEW_MOBILE));
        type(regist, R.id.act_regist_password_edt, "abc123");
        click(regist, R.id.act_regist_regist_btn);
        assertEquals(MainActivity.class.getName(), nextScreen());
        // The registration screen ends with RESULT_OK, and it also starts the main screen.
        assertEquals(Activity.RESULT_OK, shadowOf(regist).getResultCode());
        assertTrue(app.isLogin());
        assertEquals("车主0001", app.getUser_2().getNick());
        // The server keeps the password exactly as it was typed.
        assertEquals("abc123", server.user(NEW_MOBILE, "password"));
    }

    @Test
    public void registrationRefusesAWrongCode() {
        RegistActivity regist = registrationWithCode();
        // Appending a digit makes the typed code differ from the issued one whatever that code is.
        type(regist, R.id.act_regist_identify_edt, server.issuedCode(NEW_MOBILE) + "9");
        type(regist, R.id.act_regist_password_edt, "abc123");
        click(regist, R.id.act_regist_regist_btn);
        waitForToast("输入的验证码错误");
        assertFalse(app.isLogin());
        // No uid on the server means no account was created for the number.
        assertNull(server.user(NEW_MOBILE, "uid"));
    }

    @Test
    public void forgottenPasswordIsResetWithTheSentCode() {
        LoginActivity login = loginScreen(startApp(""));
        click(login, R.id.act_login_forget_password);
        ForgetPasswordActivity forget = open(ForgetPasswordActivity.class);
        type(forget, R.id.act_forget_password_cell_phone_edt, MOBILE);
        click(forget, R.id.act_forget_password_get_identify_code_btn);
        waitForToast(app.getString(R.string.identify_code_success_tip));
        type(forget, R.id.act_forget_pass_identify_edt, server.issuedCode(MOBILE));
        type(forget, R.id.act_forget_password_password_edt, "newpass1");
        click(forget, R.id.act_forget_password_commit_ll);
        waitForToast(app.getString(R.string.reset_password_success));
        // A successful reset closes the reset screen, leaving the login screen from before it in
        // place.
        assertTrue(forget.isFinishing());

        // The same login screen is reused: the old password now fails and the new one logs in.
        logIn(login, MOBILE, "123456");
        waitForToast("密码错误");
        logIn(login, MOBILE, "newpass1");
        assertEquals(MainActivity.class.getName(), nextScreen());
    }

    @Test
    public void personalCentreShowsTheUserAndChangesTheNickname() {
        MainActivity main = startLoggedIn();
        PersonalCenterActivity centre = personalCentre(main);
        // The personal centre fills these fields from the logged-in user's record.
        assertEquals("测试车主", text(centre, R.id.act_personal_center_nick_tv));
        assertEquals("男", text(centre, R.id.act_personal_center_sex_tv));
        assertEquals("京A88888", text(centre, R.id.act_personal_center_car_info_tv));

        ModifyNickNameActivity nick = changeNick(centre, "新车主");
        waitFor(nick::isFinishing);
        assertEquals("新车主", server.user(MOBILE, "nick"));
        // The main screen's header follows the nick change without being reopened.
        assertEquals("新车主", text(main, R.id.act_main_user_name_tv));
    }

    @Test
    public void personalCentreUploadsANewAvatar() throws Exception {
        // The upload host is started before the flow because the avatar file is posted there once
        // cropping finishes.
        server.startUploadHost(80);
        PersonalCenterActivity centre = personalCentre(startLoggedIn());
        click(centre, R.id.act_personal_center_user_photo_iv);
        // The avatar click shows a popup window, found through the application shadow, that offers
        // the gallery.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.popup_edit_user_photo_gallery_tv).performClick();
        Intent pick = nextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the gallery pick with a content URI, which makes the centre go on to start the
        // crop screen.
        shadowOf(centre).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));

        // the crop screen writes the cropped picture where it was asked to
        Intent crop = nextStartedActivity();
        // The crop intent names its output file in MediaStore.EXTRA_OUTPUT; the test writes a
        // 480x480 JPEG to that path itself, as the crop screen would.
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(cropped.getPath())) {
            Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result needs no data because the picture is already in the output file.
        shadowOf(centre).receiveResult(crop, Activity.RESULT_OK, null);

        waitForToast(app.getString(R.string.modify_success_tips));
        String photo = app.getUser_2().getPhoto();
        assertFalse(photo.isEmpty());
        // The photo the app now holds for the user is the one the server recorded.
        assertEquals(photo, server.user(MOBILE, "photo"));
    }

    @Test
    public void personalCentreChangesThePasswordAfterCheckingTheOldOne() {
        PersonalCenterActivity centre = personalCentre(startLoggedIn());
        // A wrong old password is refused by the server, and the stored password stays "123456".
        changePassword(centre, "654321", "abcdef");
        waitForToast("旧密码不匹配");
        assertEquals("123456", server.user(MOBILE, "password"));

        // The second attempt reuses the same centre and this time supplies the correct old
        // password.
        ModifyPasswordActivity screen = changePassword(centre, "123456", "abcdef");
        waitFor(screen::isFinishing);
        assertEquals("abcdef", server.user(MOBILE, "password"));
    }

    @Test
    public void logoutLeavesTheAppLoggedOut() {
        PrefUtils.writeString(app, "account", MOBILE); // the number an earlier login kept
        MainActivity main = startLoggedIn();
        assertEquals(MOBILE, app.getUserInfo().getAccount());
        PersonalCenterActivity centre = personalCentre(main);
        // The session id is taken before logout so the server can be asked afterwards whether it
        // still knows it.
        String session = app.getSessionId();
        click(centre, R.id.act_account_logout_commit_ll);
        waitFor(centre::isFinishing);
        // Logout ends the session on the server as well as in the app.
        assertFalse(server.hasSession(session));
        // Hands the centre's result code to the main screen by hand; the main screen's logged-out
        // state checked below follows from handling this result.
        shadowOf(main).receiveResult(centre.getIntent(), shadowOf(centre).getResultCode(), null);
        assertFalse(app.isLogin());
        assertEquals("", app.getSessionId());
        assertEquals("", PrefUtils.getString(app, "auth_code", ""));
        // The account number written to the preferences at the start is cleared by logout too.
        assertEquals("", app.getAccount());
        assertEquals(app.getString(R.string.not_login), text(main, R.id.act_main_user_name_tv));
    }

    @Test
    public void anExpiredSessionIsRenewedAndTheRequestSentAgain() {
        PersonalCenterActivity centre = personalCentre(startLoggedIn());
        // Captures the session before every server session is expired, to show afterwards that a
        // new one was obtained.
        String session = app.getSessionId();
        server.expireSessions();
        ModifyNickNameActivity nick = changeNick(centre, "新车主");
        waitFor(nick::isFinishing);
        // The nick change still succeeds, so the expired session was renewed and the request sent
        // again.
        assertEquals("新车主", server.user(MOBILE, "nick"));
        assertNotEquals(session, app.getSessionId());
    }

    @Test
    public void pushClientIdIsRegisteredWithTheServer() {
        // the stand-in's client id broadcast reached PushReceiver at the app's start
        startLoggedIn();
        String clientId = app.getPushToken();
        // The app already holds a push client id, but the server does not have it yet.
        assertFalse(clientId.isEmpty());
        assertNotEquals(clientId, server.user(MOBILE, "token"));
        // Robolectric only records started services: run the one PushReceiver started
        Intent start = null;
        // Keeps the last started RegisterService intent; if none was started, start stays null.
        for (Intent service : shadowOf(app).getAllStartedServices()) {
            if (service.getComponent().getClassName().equals(RegisterService.class.getName())) {
                start = service;
            }
        }
        // Creates the service and delivers one start command with flags 0 and start id 1, which
        // sends the client id to the server.
        Robolectric.buildService(RegisterService.class, start).create().startCommand(0, 1);
        waitFor(() -> clientId.equals(server.user(MOBILE, "token")));
    }

    @Test
    public void pushMessageShowsTheNotification() {
        // The push payload is JSON carrying the notification's title and content.
        String message = "{\"mt\":8,\"title\":\"保养提醒\",\"content\":\"您的爱车该保养了\",\"v\":\"\"}";
        // The broadcast is limited to the app's package and carries the payload as UTF-8 bytes
        // under "payload", with action 10001.
        Intent push = new Intent(PushManager.ACTION).setPackage(app.getPackageName())
                .putExtra("action", 10001).putExtra("payload", message.getBytes(StandardCharsets.UTF_8));
        app.sendBroadcast(push);
        // Idling the main looper lets the receiver handle the broadcast before the notification is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Looks up the notification posted under id 800.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(800);
        assertEquals("保养提醒", shown.tickerText);
        assertEquals("您的爱车该保养了", shadowOf(shown).getContentText());
        // Tapping the notification opens SplashActivity.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
