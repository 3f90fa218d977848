/*
 * Robolectric tests that drive the sign-in, car list, move-plate, car editing, model picker,
 * message, account and about screens against the test server that AppTestCase holds, then check
 * both what the screens show and what the server stored for the user. The helpers at the top
 * combine into flows. codeSent and submit make a password reset or a registration, and
 * ownerSignedIn uses them to log MOBILE in. vehicles builds the car list in plain or binding mode,
 * and scan hands a code over through DataUtils.sScanCode the way the scanner screen does. That
 * static field and DataUtils.sCarModel are shared by all tests, so clearScanAndPick empties them
 * before each one. Most results arrive after a click returns, so checks go through waitFor.
 */
package com.torrotor.mobile.scj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.scj.model.Car;
import com.torrotor.mobile.scj.model.Message;
import com.torrotor.mobile.scj.model.Model;
import com.torrotor.mobile.scj.utils.DataUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The other version's vehicles and account: signing in through the password reset or
 * registration, move plates, deleting cars, moving a car, the model picker, messages, the account
 * and about screens. Each screen is opened as its callers in the other version open it.
 */
public class VehicleAccountTest extends AppTestCase {

    /**
     * MOBILE is the seeded owner with two cars and the password "123456". NEW_MOBILE has no
     * account, so a reset for it is refused and registering it yields a user with no cars.
     */
    private static final String MOBILE = "13800000000";
    private static final String NEW_MOBILE = "13700000000";

    @Before
    public void clearScanAndPick() {
        // A code left here by another test would be read by the next VehicleActivity or
        // CallActivity as a fresh scan.
        DataUtils.sScanCode = "";
        // The model-picker test compares the whole pick list, so a leftover pick would make it
        // fail.
        DataUtils.sCarModel.clear();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void waitForToast(int text) {
        // Only the latest toast counts: a matching toast followed by any other toast never
        // satisfies the wait.
        waitFor(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    private String nextScreen() {
        // Gives the class name from the component of the intent the last step started, for
        // comparing against a screen's class.
        return nextStartedActivity().getComponent().getClassName();
    }

    /** AuthorizeActivity asks for a code for the mobile; PasswordActivity opens. */
    private PasswordActivity codeSent(boolean reset, String mobile) {
        Intent intent = new Intent(app, AuthorizeActivity.class);
        if (reset) {
            // Without this extra AuthorizeActivity registers instead. Registration refuses a
            // mobile that already has an account, so a reset is the only way to sign MOBILE in
            // here.
            intent.putExtra("get_password", true);
        }
        AuthorizeActivity authorize = Robolectric.buildActivity(AuthorizeActivity.class, intent).setup().get();
        type(authorize, R.id.edt_user, mobile);
        click(authorize, R.id.btn_code);
        // The code request is what starts PasswordActivity. open brings that screen up, so the
        // caller can pass it to submit.
        return open(PasswordActivity.class);
    }

    private static void submit(PasswordActivity screen, String code, String password) {
        type(screen, R.id.edt_code, code);
        type(screen, R.id.edt_password, password);
        click(screen, R.id.btn_done);
    }

    /** The seeded owner signs in the other version's way: a password reset, then the login. */
    private void ownerSignedIn() {
        startApp("");
        // issuedCode reads the code the server issued, so the test never has to know it. The new
        // password equals the seeded one, which later tests rely on as the old password.
        submit(codeSent(true, MOBILE), server.issuedCode(MOBILE), "123456");
        assertEquals(MainActivity.class.getName(), nextScreen());
    }

    private ActivityController<VehicleActivity> vehicles(boolean binding) {
        Intent intent = new Intent(app, VehicleActivity.class);
        if (binding) {
            // In binding mode each row shows its plate state in txt_bind_mcp. Tapping an unbound
            // row starts the scanner, and tapping a bound row asks before unbinding.
            intent.putExtra("mp_bind", true);
        }
        return Robolectric.buildActivity(VehicleActivity.class, intent).setup();
    }

    private static View row(ListView list, int item) {
        // A row built afresh from the adapter, with no view to recycle, shows the adapter's
        // current data, so rows can be re-read after each change.
        return list.getAdapter().getView(item, null, list);
    }

    /** Picks the car in binding mode; the scanner opens and reads the code, then the list is back. */
    private void scan(ActivityController<VehicleActivity> vehicles, int car, String code) {
        ListView list = vehicles.get().findViewById(R.id.lst_vehicle);
        // Position and id are both the row index.
        list.performItemClick(row(list, car), car, car);
        Intent scanner = nextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        // The default 0 makes the check fail if the "scan" extra is missing.
        assertEquals(2, scanner.getIntExtra("scan", 0));
        // Pausing, setting the code and then resuming mimics the return from CaptureActivity,
        // where the screen picks the code up on resume. A code set after resume would not be seen.
        vehicles.pause();
        DataUtils.sScanCode = code;
        vehicles.resume();
    }

    /** The move plate of the owner's car on the server. */
    private String serverPlate(String carNO) {
        // The server's cars are a JSON array whose objects carry carNO and tcpId. A tcpId of "0"
        // means no plate is bound, and null is returned when the car is gone, as after a delete.
        for (Object car : JSON.parseArray(server.user(MOBILE, "cars"))) {
            if (((JSONObject) car).getString("carNO").equals(carNO)) {
                return ((JSONObject) car).getString("tcpId");
            }
        }
        return null;
    }

    /** CallActivity opened after the scanner left a move plate's code; the result it shows. */
    private String call(String code) {
        // CallActivity reads the code at setup, so it must be set before building. The result
        // counts as final once txt_result becomes visible.
        DataUtils.sScanCode = code;
        CallActivity call = Robolectric.buildActivity(CallActivity.class).setup().get();
        TextView result = call.findViewById(R.id.txt_result);
        waitFor(() -> result.getVisibility() == View.VISIBLE);
        return result.getText().toString();
    }

    private static <T> List<T> items(ListAdapter adapter, Class<T> type) {
        List<T> items = new ArrayList<T>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // type.cast throws ClassCastException if an item is of another class, which fails the
            // test.
            items.add(type.cast(adapter.getItem(i)));
        }
        return items;
    }

    /** Taps the row of the car list; the edit screen opens and shows that car. */
    private View openedForEditing(ListView list, int item, String plate) {
        list.performItemClick(row(list, item), item, item);
        EditVehicleActivity edit = open(EditVehicleActivity.class);
        View screen = edit.getWindow().getDecorView();
        // The test waits for the delete icon to appear before reading the fields.
        waitFor(() -> screen.findViewById(R.id.act_edit_car_right_delete_iv).getVisibility() == View.VISIBLE);
        // The plate is split between a prefix label and the number field, so the two are joined
        // before comparing. For example, a new car with prefix "京A" and typed "C567X" gives
        // "京AC567X".
        assertEquals(plate, text(screen, R.id.act_edit_car_number_prefix_tv) + text(screen, R.id.act_edit_car_num_edt));
        return screen;
    }

    @Test
    public void aPasswordResetLogsTheWholeAppInWithTheCars() {
        startApp("");
        submit(codeSent(true, MOBILE), server.issuedCode(MOBILE), "123456");
        MainActivity main = open(MainActivity.class);
        assertTrue(app.isLogin());
        assertEquals("测试车主", text(main.getWindow().getDecorView(), R.id.act_main_user_name_tv));
        assertEquals("123456", server.user(MOBILE, "password"));
        assertEquals(MOBILE, app.getUserInfo().getAccount());
        assertEquals(app.getString(R.string.reset_password_success), ShadowToast.getTextOfLatestToast());
        List<String> cars = new ArrayList<String>();
        for (Car car : app.getUserInfo().getOwnerCars()) {
            cars.add(car.getPlate() + " " + car.getMovePlate());
            // Each car's logo URL is the server's files base with nothing after it.
            assertEquals(server.url() + "/files/", car.getLogoUrl());
        }
        // Cars are listed in server order. 京A88888 has no plate ("0"), while 京B12345 carries
        // 88000002.
        assertEquals("[京A88888 0, 京B12345 88000002]", cars.toString());
        // Editing the second row shows that the car list built after this login holds the same
        // cars.
        openedForEditing(vehicles(false).get().findViewById(R.id.lst_vehicle), 1, "京B12345");
    }

    @Test
    public void afterTheMainAutoLoginTheCarsAreListedAndATappedOneOpensForEditing() {
        startLoggedIn();
        ListView list = vehicles(false).get().findViewById(R.id.lst_vehicle);
        assertEquals(2, list.getAdapter().getCount());
        View screen = openedForEditing(list, 1, "京B12345");
        // The brand label joins the series and the model with two spaces.
        assertEquals("雅阁  2014款 2.0L EX 豪华版", text(screen, R.id.act_edit_car_select_car_brand_tv));
    }

    @Test
    public void registeringWithTheVoiceCodeLogsTheNewUserIn() {
        startApp("");
        PasswordActivity screen = codeSent(false, NEW_MOBILE);
        // the code button comes back after its 30 seconds; the voice call reads out the same code
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        click(screen, R.id.btn_code);
        // In the dialog the second click offers, the negative button picks the voice call.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        waitForToast(R.string.attention_to_the_calling);
        // The code submitted is still the one issued first.
        submit(screen, server.issuedCode(NEW_MOBILE), "abc123");
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertEquals("abc123", server.user(NEW_MOBILE, "password"));
        assertEquals(NEW_MOBILE, app.getUserInfo().getAccount());
        // The freshly registered account starts with no cars.
        assertTrue(app.getUserInfo().getOwnerCars().isEmpty());
    }

    @Test
    public void codesAreNotSentToTheWrongNumbers() {
        startApp("");
        AuthorizeActivity reset = Robolectric.buildActivity(AuthorizeActivity.class,
                new Intent(app, AuthorizeActivity.class).putExtra("get_password", true)).setup().get();
        // A seven-digit number is refused on the screen itself. The toast is already there, so no
        // wait is needed.
        type(reset, R.id.edt_user, "1234567");
        click(reset, R.id.btn_code);
        assertEquals(app.getString(R.string.invalid_mobile), ShadowToast.getTextOfLatestToast());
        type(reset, R.id.edt_user, NEW_MOBILE);
        click(reset, R.id.btn_code);
        // A well-formed number without an account is refused only after the server answers.
        waitForToast(R.string.mobile_is_not_exist);

        // Without the reset extra this is registration, which the server refuses for MOBILE
        // because that account is already active.
        AuthorizeActivity register = Robolectric.buildActivity(AuthorizeActivity.class).setup().get();
        type(register, R.id.edt_user, MOBILE);
        click(register, R.id.btn_code);
        waitForToast(R.string.account_is_actived);
        // Neither refusal left an issued code behind.
        assertNull(server.issuedCode(NEW_MOBILE));
        assertNull(server.issuedCode(MOBILE));
    }

    @Test
    public void aWrongCodeOrAPasswordTheServerRefusesChangesNothing() {
        startApp("");
        PasswordActivity screen = codeSent(true, MOBILE);
        String code = server.issuedCode(MOBILE);
        // Picks a code that surely differs from the issued one: "1111" if the server issued
        // "0000", otherwise "0000".
        submit(screen, code.equals("0000") ? "1111" : "0000", "abcdef");
        waitForToast(R.string.invalid_authorize_code);
        // The right code with a 20-character password is refused by the server, so the seeded
        // password stays.
        submit(screen, code, "abcdefghij0123456789");
        waitForToast(R.string.invalid_password);
        assertEquals("123456", server.user(MOBILE, "password"));
    }

    @Test
    public void aScannedMovePlateIsBoundToThePickedCar() {
        ownerSignedIn();
        ActivityController<VehicleActivity> vehicles = vehicles(true);
        ListView list = vehicles.get().findViewById(R.id.lst_vehicle);
        // Row 0 is 京A88888, whose tcpId is "0".
        assertEquals(app.getString(R.string.move_plate_is_unbound), text(row(list, 0), R.id.txt_bind_mcp));
        scan(vehicles, 0, "http://tcp.example/m?c=88000001&s=1");
        waitForToast(R.string.binding_success);
        assertEquals(app.getString(R.string.move_plate_is_binded), text(row(list, 0), R.id.txt_bind_mcp));
        assertEquals("88000001", serverPlate("京A88888"));
        // The screen empties sScanCode after using it, so a later resume does not bind again.
        assertEquals("", DataUtils.sScanCode);
    }

    @Test
    public void aBoundMovePlateIsUnboundAfterConfirming() {
        ownerSignedIn();
        ActivityController<VehicleActivity> vehicles = vehicles(true);
        ListView list = vehicles.get().findViewById(R.id.lst_vehicle);
        assertEquals(app.getString(R.string.move_plate_is_binded), text(row(list, 1), R.id.txt_bind_mcp));
        // Tapping a bound row in binding mode opens a confirmation dialog instead of the scanner.
        list.performItemClick(row(list, 1), 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        waitForToast(R.string.unbound_success);
        assertEquals(app.getString(R.string.move_plate_is_unbound), text(row(list, 1), R.id.txt_bind_mcp));
        assertEquals("0", serverPlate("京B12345"));
    }

    @Test
    public void movePlatesThatAreTakenUnknownOrMalformedAreNotBound() {
        ownerSignedIn();
        ActivityController<VehicleActivity> vehicles = vehicles(true);
        // 88000002 already sits on the owner's other car.
        scan(vehicles, 0, "http://tcp.example/m?c=88000002");
        waitForToast(R.string.mcp_already_used_for_other);
        // The number is well formed but unknown to the server.
        scan(vehicles, 0, "http://tcp.example/m?c=88009999");
        waitForToast(R.string.mcp_do_not_exist);
        // The code's number contains letters.
        scan(vehicles, 0, "http://tcp.example/m?c=88AB");
        waitForToast(R.string.invalid_mcp);
        // After the three refusals neither car's plate has changed.
        assertEquals("0", serverPlate("京A88888"));
        assertEquals("88000002", serverPlate("京B12345"));
    }

    @Test
    public void aLongPressedCarIsDeletedAfterConfirming() {
        ownerSignedIn();
        ListView list = vehicles(false).get().findViewById(R.id.lst_vehicle);
        // The long press is sent by calling the list's long-click listener directly on row 0.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        waitForToast(R.string.delete_success);
        assertEquals(1, list.getAdapter().getCount());
        // The remaining car moves up to row 0 of the same list.
        assertEquals("京B12345", text(row(list, 0), R.id.txt_plate));
        assertEquals(1, JSON.parseArray(server.user(MOBILE, "cars")).size());
        assertNull(serverPlate("京A88888"));
        // The edit screen still opens the right car from its new position.
        openedForEditing(list, 0, "京B12345");
    }

    @Test
    public void aCarAddedOnTheEditScreenIsListed() {
        ownerSignedIn();
        ActivityController<VehicleActivity> vehicles = vehicles(false);
        click(vehicles.get(), R.id.add_vehicle);
        // The list is paused while the edit screen covers it and resumed after the save, which
        // reloads it.
        vehicles.pause();
        ActivityController<EditVehicleActivity> screen = Robolectric.buildActivity(EditVehicleActivity.class, nextStartedActivity()).setup();
        screen.get().findViewById(R.id.act_edit_car_select_car_ll).performClick();
        PickCarBrandActivity picker = pick(screen);
        ListView models = picker.findViewById(R.id.country_lvcountry);
        for (int item : new int[] { 4, 0, 1 }) {
            // The same picker list is tapped at 4, 0 and 1 in turn, with no view passed.
            models.performItemClick(null, item, item);
        }
        returnResult(screen, picker, PickCarBrandActivity.class);
        type(screen.get(), R.id.act_edit_car_num_edt, "C567X");
        click(screen.get(), R.id.act_edit_vehicle_save_btn);
        // The list must not be resumed until the save has finished the edit screen, or it could
        // reload before the new car exists.
        waitFor(screen.get()::isFinishing);
        vehicles.resume();
        ListView list = vehicles.get().findViewById(R.id.lst_vehicle);
        assertEquals(3, list.getAdapter().getCount());
        // The new car is appended as the third row.
        assertEquals("京AC567X", text(row(list, 2), R.id.txt_plate));
    }

    @Test
    public void scanningAnotherOwnersPlateCallsTheOwnerOnce() {
        // A different account from MOBILE is signed in, so the scanned plate, which is on MOBILE's
        // 京B12345, belongs to someone else.
        startApp("AUTH13900000000");
        assertEquals(app.getString(R.string.contact_to_car_owner_success), call("http://tcp.example/m?c=88000002"));
        // The scan code is emptied once CallActivity has used it.
        assertEquals("", DataUtils.sScanCode);
        // the same plate again within 30 seconds
        assertEquals(app.getString(R.string.unable_to_repeat_within_thirty_second), call("http://tcp.example/m?c=88000002"));
    }

    @Test
    public void ownPlatesAndPlatesOnNoCarAreNotCalled() {
        startApp("AUTH13800000000");
        // As MOBILE, the plate on the user's own car is refused with mcp_number_do_not_similar.
        assertEquals(app.getString(R.string.mcp_number_do_not_similar), call("http://tcp.example/m?c=88000002"));
        // 88000003 is a plate the server knows but that sits on no car.
        assertEquals(app.getString(R.string.mcp_do_not_exist), call("http://tcp.example/m?c=88000003"));
        // A one-digit number is refused as malformed.
        assertEquals(app.getString(R.string.invalid_mcp), call("http://tcp.example/m?c=1"));
    }

    @Test
    public void theModelPickerGoesFromBrandToSeriesToModel() {
        startApp("AUTH13800000000");
        VehicleModelActivity picker = Robolectric.buildActivity(VehicleModelActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.list_data);
        // The picker counts as loaded at five brands, each read as group letter plus name.
        waitFor(() -> list.getAdapter().getCount() == 5);
        List<String> brands = new ArrayList<String>();
        for (Model brand : items(list.getAdapter(), Model.class)) {
            brands.add(brand.getGroup() + brand.getName());
        }
        assertEquals("[A奥迪, B宝马, B本田, D大众, F丰田]", brands.toString());

        // Row 2 is 本田. Series and models load into the same list and activity, and the title tells
        // which level is shown.
        list.performItemClick(null, 2, 2);
        waitFor(() -> app.getString(R.string.select_series).equals(text(picker.getWindow().getDecorView(), R.id.txt_title)));
        List<String> series = new ArrayList<String>();
        for (Model one : items(list.getAdapter(), Model.class)) {
            series.add(one.getGroup() + " " + one.getName());
        }
        // Series are grouped by their maker's name.
        assertEquals("[广汽本田 雅阁, 广汽本田 飞度, 东风本田 思域, 东风本田 CR-V]", series.toString());

        list.performItemClick(null, 0, 0);
        waitFor(() -> app.getString(R.string.select_model).equals(text(picker.getWindow().getDecorView(), R.id.txt_title)));
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        // Picking a model ends the picker right away.
        assertTrue(picker.isFinishing());
        // The pick is stored as five strings, compared whole.
        assertEquals(Arrays.asList("3", "30", "302", "2014款 2.4L LX 舒适版", "2.4L"), DataUtils.sCarModel);

        // picked again, with a step back from the models to the series: the pick is stored whole
        VehicleModelActivity again = Robolectric.buildActivity(VehicleModelActivity.class).setup().get();
        ListView list2 = again.findViewById(R.id.list_data);
        waitFor(() -> list2.getAdapter().getCount() == 5);
        list2.performItemClick(null, 2, 2);
        waitFor(() -> app.getString(R.string.select_series).equals(text(again.getWindow().getDecorView(), R.id.txt_title)));
        list2.performItemClick(null, 0, 0);
        waitFor(() -> app.getString(R.string.select_model).equals(text(again.getWindow().getDecorView(), R.id.txt_title)));
        // Back on the model level returns to the series level instead of ending the picker.
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        list2.performItemClick(null, 0, 0);
        waitFor(() -> app.getString(R.string.select_model).equals(text(again.getWindow().getDecorView(), R.id.txt_title)));
        list2.performItemClick(null, 1, 1);
        assertTrue(again.isFinishing());
        // The second pick leaves the same five entries, not ten, so a new pick replaces the old
        // one rather than adding to it.
        assertEquals(Arrays.asList("3", "30", "302", "2014款 2.4L LX 舒适版", "2.4L"), DataUtils.sCarModel);
    }

    @Test
    public void messagesArePagedAndOpenInTheDetail() {
        startApp("AUTH13800000000");
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        PullToRefreshListView pull = messages.findViewById(R.id.ptr_messages);
        ListView list = pull.getRefreshableView();
        waitFor(() -> list.getAdapter().getCount() == 12); // 10 messages between header and footer
        // Position 0 is the header, so position 1 is the newest message.
        Message newest = (Message) list.getAdapter().getItem(1);
        assertEquals("新违章提醒", newest.getTitle());
        assertEquals("京A88888 有一条新的违章记录。", newest.getContent());

        // the user pulls up at the end of the list: the two older messages follow
        pull.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // Pull-from-end plus setRefreshing loads the next page, and the two older messages come
        // after the first ten.
        pull.setRefreshing();
        waitFor(() -> list.getAdapter().getCount() == 14);
        // With the header at 0, position 12 is the last of the twelve messages.
        assertEquals("雨后及时洗车，可减少酸雨对车漆的损伤。", ((Message) list.getAdapter().getItem(12)).getContent());

        list.performItemClick(null, 1, 1);
        MessageDetailActivity detail = open(MessageDetailActivity.class);
        View shown = detail.getWindow().getDecorView();
        assertEquals("新违章提醒", text(shown, R.id.txt_title));
        assertEquals("京A88888 有一条新的违章记录。", text(shown, R.id.txt_content));
        // The detail shows the time as month-day hour:minute.
        assertEquals("05-03 18:45", text(shown, R.id.txt_time));
    }

    @Test
    public void theAccountScreenChangesThePassword() {
        startApp("AUTH13800000000");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        click(account, R.id.update_password);
        ModifyPasswordActivity screen = open(ModifyPasswordActivity.class);
        // The old password is MOBILE's seeded "123456".
        type(screen, R.id.act_modify_password_old_pass_edt, "123456");
        type(screen, R.id.act_modify_password_new_edt, "abcdef");
        type(screen, R.id.act_modify_password_confirm_edt, "abcdef");
        click(screen, R.id.act_modify_password_commit_ll);
        // The screen closes once the server has accepted the change, so the stored password can be
        // checked after that.
        waitFor(screen::isFinishing);
        assertEquals("abcdef", server.user(MOBILE, "password"));
    }

    @Test
    public void theAboutScreenFindsNoUpdate() {
        startApp("AUTH13800000000");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        click(about, R.id.update);
        waitForToast(R.string.no_update);
        // With no update found, the update label stays empty.
        assertEquals("", text(about.getWindow().getDecorView(), R.id.txt_update));
    }
}
