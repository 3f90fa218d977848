/*
 * Exercises the car screens as the seeded user: the 我的车 list and its default mark, adding, editing
 * and deleting through EditVehicleActivity, the brand picker by letter, by level and by search,
 * the violation query for a second car, and the checks the app and the server apply to a plate.
 * Every test walks in from the main menu, acts on real views and then compares both the views and
 * the car list the application object holds, which changes only after the server has answered.
 * Screens that start others for a result are built through ActivityController, so the test can
 * pause them, pass the result back with returnResult and resume them.
 */
package com.torrotor.mobile.scj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.scj.model.UserCar;
import com.torrotor.mobile.scj.view.SideBar;
import com.torrotor.mobile.scj.view.WheelView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CarTest extends AppTestCase {

    /** 我的车: the menu's user entry, then the personal center's car row. */
    private MyCarListActivity openMyCars() {
        // Each open() takes the intent that the preceding click started, so clicks and opens have
        // to alternate.
        startLoggedIn().findViewById(R.id.act_main_user_info_ll).performClick();
        open(PersonalCenterActivity.class).findViewById(R.id.act_personal_center_car_info_ll).performClick();
        return open(MyCarListActivity.class);
    }

    /** The add screen from 我的车, with its controller (it pauses while the picker or city list is open). */
    private ActivityController<EditVehicleActivity> openAddCar() {
        // Built directly rather than through open() because callers need the controller to pause
        // and resume the screen around the picker.
        openMyCars().findViewById(R.id.act_my_car_add_btn).performClick();
        return Robolectric.buildActivity(EditVehicleActivity.class, nextStartedActivity()).setup();
    }

    /** The edit screen of the car in this row of 我的车, once the car's details are shown. */
    private EditVehicleActivity openEditCar(MyCarListActivity myCars, int row) {
        ((ListView) myCars.findViewById(R.id.act_my_car_lv)).performItemClick(null, row, row);
        // open() asserts that the row click started the edit screen.
        EditVehicleActivity edit = open(EditVehicleActivity.class);
        // The car's details arrive from the server; the delete icon turning visible is used as the
        // sign that they are shown.
        waitFor(() -> edit.findViewById(R.id.act_edit_car_right_delete_iv).getVisibility() == View.VISIBLE);
        return edit;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The drawable of the row's current-car mark. */
    private static int mark(View row) {
        // getCreatedFromResId gives the resource the background drawable was inflated from, so the
        // mark is compared by drawable id.
        return shadowOf(row.findViewById(R.id.item_my_car_current_car_iv).getBackground()).getCreatedFromResId();
    }

    private List<UserCar> cars() {
        // The cars of the application's user object, which the screens update from the server's
        // replies.
        return app.getUser_2().getCars();
    }

    @Test
    public void myCarsListsTheCarsAndSetsTheDefault() {
        // The seeded user has two cars, the first one the default.
        ListView list = openMyCars().findViewById(R.id.act_my_car_lv);
        ListAdapter rows = list.getAdapter();
        assertEquals(2, rows.getCount());
        // A null convertView makes the adapter inflate fresh rows, so each row reflects the
        // adapter's data at that moment.
        View first = rows.getView(0, null, list);
        View second = rows.getView(1, null, list);
        assertEquals("京A88888", text(first, R.id.item_my_car_plate_tv));
        assertEquals(R.drawable.ic_car_act, mark(first));
        assertEquals(R.drawable.ic_car_normal, mark(second));

        // Tapping the second row's mark asks for that car to become the default; the new default
        // id arrives asynchronously, hence the wait.
        second.findViewById(R.id.item_my_car_current_car_iv).performClick();
        waitFor(() -> app.getUserDefaultCarId() == 502);
        // The old default's flag is cleared in the local list as well.
        assertEquals(0, cars().get(0).getIsDefault());
        // The row is fetched again, so the mark reflects the updated data, not the row inflated
        // earlier.
        assertEquals(R.drawable.ic_car_act, mark(rows.getView(1, null, list)));
    }

    @Test
    public void addACarWithThePlateWheelsAndTheHelpScreen() {
        ActivityController<EditVehicleActivity> screen = openAddCar();
        EditVehicleActivity add = screen.get();
        // Before any choice, the prefix reads 京A.
        assertEquals("京A", text(add, R.id.act_edit_car_number_prefix_tv));

        // The help screen is opened and closed by its back icon, and the add screen is still
        // usable after it.
        add.findViewById(R.id.act_edit_vehicle_what_move_plate_iv).performClick();
        HelpActivity help = open(HelpActivity.class);
        help.findViewById(R.id.act_help_back_iv).performClick();
        assertTrue(help.isFinishing());

        // 沪 on the province wheel, B on the letter wheel
        add.findViewById(R.id.act_edit_car_number_prefix_tv).performClick();
        // The prefix picker is a popup window; its two wheels reuse the ids of a time picker.
        View wheels = shadowOf(app).getLatestPopupWindow().getContentView();
        ((WheelView) wheels.findViewById(R.id.wheel_time_start)).setCurrentItem(2);
        ((WheelView) wheels.findViewById(R.id.wheel_time_end)).setCurrentItem(1);
        // Confirm writes the two wheels' current items into the prefix, 沪 and B giving 沪B.
        wheels.findViewById(R.id.time_popup_confirm_tv).performClick();
        assertEquals("沪B", text(add, R.id.act_edit_car_number_prefix_tv));

        // 丰田, 卡罗拉, its second model
        add.findViewById(R.id.act_edit_car_select_car_ll).performClick();
        // The picker comes up with the add screen paused under it.
        PickCarBrandActivity picker = pick(screen);
        ListView list = picker.findViewById(R.id.country_lvcountry);
        // Position 4 is 丰田, the fifth of the five brands; a brand click swaps the same list's rows
        // for its series instead of opening a new screen.
        list.performItemClick(null, 4, 4);
        assertEquals("[卡罗拉, 皇冠, 凯美瑞]", shown(list));
        // Series 卡罗拉 at row 0 lists its models; picking the model at row 1 finishes the picker.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        assertTrue(picker.isFinishing());
        // Handing back the picker's result fills the car field with the series and model joined by
        // two spaces.
        returnResult(screen, picker, PickCarBrandActivity.class);
        assertEquals("卡罗拉  2014款 1.8L CVT GL-i", text(add, R.id.act_edit_car_select_car_brand_tv));

        EditText number = add.findViewById(R.id.act_edit_car_num_edt);
        number.setText("c567x");
        // The transformation only changes what is displayed; the field keeps c567x as typed, yet
        // the saved plate below is upper case.
        assertEquals("C567X", number.getTransformationMethod().getTransformation(number.getText(), number).toString());
        // Saving waits on the server, so the screen finishes only once the reply is in.
        add.findViewById(R.id.act_edit_vehicle_save_btn).performClick();
        waitFor(add::isFinishing);
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        // The new car is appended after the seeded two; its model is stored as the code 802 rather
        // than the name shown.
        UserCar car = cars().get(2);
        assertEquals("沪BC567X", car.getCarNO());
        assertEquals("802", car.getModel());
    }

    /** What a list of the picker shows, by the titles of its rows. */
    private static String shown(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.title);
            // Picker rows with a title view show their title; other rows are plain TextViews. The
            // separator is left out before the first entry, giving e.g. [卡罗拉, 皇冠, 凯美瑞].
            s.append(s.length() == 0 ? "" : ", ").append(title != null ? title.getText() : ((TextView) row).getText());
        }
        return "[" + s + "]";
    }

    @Test
    public void pickABrandByItsLetterAndASeriesBySearch() {
        ActivityController<EditVehicleActivity> screen = openAddCar();
        screen.get().findViewById(R.id.act_edit_car_select_car_ll).performClick();
        PickCarBrandActivity picker = pick(screen);
        ListView brands = picker.findViewById(R.id.country_lvcountry);
        // Brands are listed in pinyin order of their first letters.
        assertEquals("[奥迪, 宝马, 本田, 大众, 丰田]", shown(brands));

        SideBar letters = picker.findViewById(R.id.sidrbar);
        // The side bar is split into 26 equal letter bands; 5.5 bands down is the middle of the
        // sixth band, which is F when A is the first band.
        float f = letters.getHeight() * 5.5f / 26;
        letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, f, 0));
        // The letter shown in the overlay is F, and the list jumps to its first brand, 丰田 at
        // position 4.
        assertEquals("F", text(picker, R.id.dialog));
        assertEquals(4, brands.getSelectedItemPosition());

        // The search field filters asynchronously, so the test waits until the filter list becomes
        // visible.
        picker.findViewById(R.id.act_pick_car_brand_search_ll).performClick();
        ((EditText) picker.findViewById(R.id.act_pick_car_brand_search_edt)).setText("凯美");
        ListView found = picker.findViewById(R.id.act_pick_car_brand_filter_lv);
        waitFor(() -> found.getVisibility() == View.VISIBLE);
        assertEquals("[凯美瑞]", shown(found));
        // Picking a found series loads its models into the main list, skipping the brand level.
        found.performItemClick(null, 0, 0);
        assertEquals("[2015款 2.0G 豪华版]", shown(brands));
        // back from the found series' models goes to its brand's series, not out of the picker
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(picker.isFinishing());
        // The series row is found by name, so this step does not depend on the order of 丰田's
        // series.
        List<String> series = Arrays.asList(shown(brands).replaceAll("[\\[\\]]", "").split(", "));
        brands.performItemClick(null, series.indexOf("凯美瑞"), 0);
        assertEquals("[2015款 2.0G 豪华版]", shown(brands));
        // Picking the model finishes the picker.
        brands.performItemClick(null, 0, 0);
        returnResult(screen, picker, PickCarBrandActivity.class);
        assertEquals("凯美瑞  2015款 2.0G 豪华版", text(screen.get(), R.id.act_edit_car_select_car_brand_tv));
    }

    @Test
    public void editACar() {
        MyCarListActivity myCars = openMyCars();
        // Row 0 is the default car 京A88888.
        EditVehicleActivity edit = openEditCar(myCars, 0);
        assertEquals("京A", text(edit, R.id.act_edit_car_number_prefix_tv));
        assertEquals("卡罗拉  2014款 1.6L 自动GL", text(edit, R.id.act_edit_car_select_car_brand_tv));
        ((EditText) edit.findViewById(R.id.act_edit_car_num_edt)).setText("66666");
        ((EditText) edit.findViewById(R.id.act_edit_car_cjhm_edt)).setText("lfv2a21k0e4123456");
        // The screen finishes only after the server has confirmed the update.
        edit.findViewById(R.id.act_edit_vehicle_save_btn).performClick();
        waitFor(edit::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // The saved plate is the prefix followed by the new number.
        assertEquals("京A66666", cars().get(0).getCarNO());

        // The same 我的车 screen is used again; reopening the car reloads its details, and the VIN
        // typed in lower case comes back in upper case.
        EditVehicleActivity again = openEditCar(myCars, 0);
        assertEquals("LFV2A21K0E4123456", text(again, R.id.act_edit_car_cjhm_edt));
    }

    @Test
    public void deleteACar() {
        // Row 1 is the second car, so the default car stays.
        EditVehicleActivity edit = openEditCar(openMyCars(), 1);
        edit.findViewById(R.id.act_edit_car_right_delete_iv).performClick();
        // The delete asks for confirmation in a dialog; its positive button sends the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        waitFor(edit::isFinishing);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Only the first car remains in the local list.
        assertEquals(1, cars().size());
        assertEquals("京A88888", cars().get(0).getCarNO());
    }

    @Test
    public void violationsOfTheDefaultCarThenAQueryForAnother() {
        // The violation entry opens the result list for the default car.
        startLoggedIn().findViewById(R.id.act_main_user_privilege_wzcx_rl).performClick();
        WZResultListActivity result = open(WZResultListActivity.class);
        assertEquals("京A88888", text(result, R.id.act_wz_list_car_plate_title_tv));
        // The pull-to-refresh widget wraps the ListView that holds the rows.
        ListView list = ((PullToRefreshListView) result.findViewById(R.id.act_wz_list_lv)).getRefreshableView();
        // Rows come from the server, so the count is polled through violations(), which skips the
        // header wrapper.
        waitFor(() -> violations(list).getCount() == 2);
        View newest = violations(list).getView(0, null, list);
        assertEquals("未处理", text(newest, R.id.item_wz_state_tv));
        assertEquals("￥200.00", text(newest, R.id.item_wz_fkje_value_tv));
        assertEquals("机动车不按规定车道行驶", text(newest, R.id.item_wz_reason_tv));
        assertEquals("等待处理", text(violations(list).getView(1, null, list), R.id.item_wz_state_tv));

        // 换车: 京B12345 has no violation city yet; give it one with its VIN and engine number
        result.findViewById(R.id.act_wz_list_car_change_car_tv).performClick();
        ((ListView) open(MyCarListActivity.class).findViewById(R.id.act_my_car_lv)).performItemClick(null, 1, 1);
        // Built directly so the test holds the controller to pause the screen under the city list.
        ActivityController<EditVehicleWZActivity> screen =
                Robolectric.buildActivity(EditVehicleWZActivity.class, nextStartedActivity()).setup();
        EditVehicleWZActivity query = screen.get();
        // The car's stored number, 12345 of 京B12345, fills the field once the query screen has
        // loaded the car.
        waitFor(() -> "12345".equals(text(query, R.id.act_edit_car_wz_num_edt)));
        query.findViewById(R.id.act_edit_car_wz_select_city_ll).performClick();
        // Paused as it would be under the city screen, which returnResult later resumes it from.
        screen.pause();
        SelectCityActivity city = Robolectric.buildActivity(SelectCityActivity.class, nextStartedActivity()).setup().get();
        city.findViewById(R.id.act_select_city_dl_tv).performClick();
        // The city screen's result puts 大连 on the query screen.
        returnResult(screen, city, SelectCityActivity.class);
        assertEquals("大连", text(query, R.id.act_edit_car_wz_city_tv));
        ((EditText) query.findViewById(R.id.act_edit_car_wz_cjhm_edt)).setText("LHGCM56305A012345");
        ((EditText) query.findViewById(R.id.act_edit_car_wz_fdjh_edt)).setText("k20a71234567");
        // Saving opens the result list for this car, built below from the started intent.
        query.findViewById(R.id.act_edit_car_wz_save_btn).performClick();

        WZResultListActivity other = open(WZResultListActivity.class);
        assertEquals("京B12345", text(other, R.id.act_wz_list_car_plate_title_tv));
        ListView otherList = ((PullToRefreshListView) other.findViewById(R.id.act_wz_list_lv)).getRefreshableView();
        // One violation comes back for the second car.
        waitFor(() -> violations(otherList).getCount() == 1);
        assertEquals("已处理", text(violations(otherList).getView(0, null, otherList), R.id.item_wz_state_tv));
        // The server's reply gives the second car the violation configuration 1 in the local list.
        assertEquals(1, cars().get(1).getWzCfgId());
    }

    private static ListAdapter violations(ListView list) {
        // When the list has a header or footer, getAdapter returns a HeaderViewListAdapter;
        // unwrapping it keeps header rows out of the counts.
        return list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
    }

    @Test
    public void carsTheAppOrTheServerRefuse() {
        // App-side checks answer at once; the server's are seen only after a round trip, hence the
        // waits in the second half.
        ActivityController<EditVehicleActivity> screen = openAddCar();
        EditVehicleActivity add = screen.get();
        EditText number = add.findViewById(R.id.act_edit_car_num_edt);
        View save = add.findViewById(R.id.act_edit_vehicle_save_btn);
        number.setText("C567X");
        // No model picked yet: the app refuses before any request, so the toast can be read
        // without waiting.
        save.performClick();
        assertEquals(app.getString(R.string.please_select_car_model), ShadowToast.getTextOfLatestToast());

        add.findViewById(R.id.act_edit_car_select_car_ll).performClick();
        PickCarBrandActivity picker = pick(screen);
        ListView list = picker.findViewById(R.id.country_lvcountry);
        // Row 0 three times picks the first brand, then its first series, then that series' first
        // model.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 0, 0);
        returnResult(screen, picker, PickCarBrandActivity.class);

        // Three characters are refused as a plate number; C567X passes the app's check.
        number.setText("C56");
        save.performClick();
        assertEquals(app.getString(R.string.please_input_plate_number), ShadowToast.getTextOfLatestToast());
        number.setText("C567X");
        ((EditText) add.findViewById(R.id.act_edit_car_cjhm_edt)).setText("LHGCM563");
        save.performClick();
        // A partial VIN is refused; the field is cleared so the later saves send no VIN.
        assertEquals(app.getString(R.string.please_input_correct_chejia_number), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.act_edit_car_cjhm_edt)).setText("");

        // the server's plate rules: its form, and one car per plate
        number.setText("C567XY");
        // Six characters pass the app's check but the server refuses the plate; the toast shows
        // only after its reply.
        save.performClick();
        waitFor(() -> "输入的车牌号错误".equals(ShadowToast.getTextOfLatestToast()));
        // 京A88888 already belongs to the first car, so the server refuses the duplicate plate.
        number.setText("88888");
        save.performClick();
        waitFor(() -> "车牌号已经被其他车辆使用".equals(ShadowToast.getTextOfLatestToast()));
        // Neither refused save added a car, and the screen stays open for another try.
        assertEquals(2, cars().size());
        assertFalse(add.isFinishing());
    }

    @Test
    public void anExpiredSessionIsRenewedAndTheSaveGoesThrough() {
        EditVehicleActivity edit = openEditCar(openMyCars(), 1);
        // The server drops all sessions while the edit screen is open; the save must still go
        // through, so the app has to log in again on its own and repeat the request.
        server.expireSessions();
        ((EditText) edit.findViewById(R.id.act_edit_car_num_edt)).setText("12346");
        edit.findViewById(R.id.act_edit_vehicle_save_btn).performClick();
        waitFor(edit::isFinishing);
        // Only the number changes; the 京B prefix is kept.
        assertEquals("京B12346", cars().get(1).getCarNO());
    }
}
