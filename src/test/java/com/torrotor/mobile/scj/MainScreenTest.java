/*
 * Exercises the main screen and what it leads to: city selection and the reload it triggers, the
 * left menu's entries logged in and out, the paged message list, the about page's update download,
 * feedback, sharing, the web page's script bridge and the hidden server-address setting. Tests
 * start the app with startApp("") or startLoggedIn, click views by id and take each opened screen
 * with open or each started intent with nextStartedActivity. List contents are read through rows,
 * which strips the header wrapper that pull-to-refresh lists add, and many checks wait on
 * serviceList and servicesShown until the main screen's data has loaded. Server-side effects are
 * checked on server, and asynchronous results are awaited with waitFor.
 */
package com.torrotor.mobile.scj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.scj.adapter.ProductAdapter;
import com.torrotor.mobile.scj.service.UpdateService;
import com.torrotor.mobile.scj.utils.PrefUtils;
import com.umeng.fb.FeedbackAgent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestCase {

    private static String text(Activity activity, int id) {
        // Reads the view's current text as a String; the cast fails for a view that is not a
        // TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String target(Intent intent) {
        // Used on started activity and service intents; an intent without a component throws
        // NullPointerException here.
        return intent.getComponent().getClassName();
    }

    /** Clicks a view of the screen (the left menu is part of the main screen's views). */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The main screen's service list (its pager holds it and the activity list). */
    private static ListView serviceList(MainActivity main) {
        // The pager's pages each hold a pull-to-refresh list under the same id, so the adapter
        // type is what tells the service list apart from the activity list.
        ViewGroup pages = main.findViewById(R.id.act_main_vp);
        for (int i = 0; i < pages.getChildCount(); i++) {
            ListView list = ((PullToRefreshListView) pages.getChildAt(i).findViewById(R.id.act_main_product_new_lv)).getRefreshableView();
            // rows returns null while a list has no adapter yet, which fails the instanceof check,
            // so a page that has not loaded is skipped.
            if (rows(list) instanceof ProductAdapter) {
                return list;
            }
        }
        // Null means the service list has not been filled yet.
        return null;
    }

    private static int servicesShown(MainActivity main) {
        // Gives -1 while the list is not found, so a waitFor comparing against a count never
        // matches too early; serviceList is called twice, once for the check and once for the
        // count.
        return serviceList(main) == null ? -1 : rows(serviceList(main)).getCount();
    }

    private static ListAdapter rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // A ListView with header or footer views wraps its adapter in a HeaderViewListAdapter;
        // unwrapping it gives counts and positions without the pull header. For example, 4 rows in
        // 北京 means the free-wash entry plus three products.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    @Test
    public void cityFoundBySearchBecomesTheAppsCityAndTheMainScreenReloadsForIt() {
        MainActivity main = startLoggedIn();
        // Waits for the first load for 北京: four service rows and its weather line.
        waitFor(() -> servicesShown(main) == 4 && text(main, R.id.act_main_weather_tv).startsWith("12~24℃"));
        click(main, R.id.act_main_city_name_tv);
        SelectCityActivity select = open(SelectCityActivity.class);

        // the hot cities from city_v5 after the location entry; 北京 and 大连 have their own entries
        GridView hot = select.findViewById(R.id.act_select_city_gv);
        StringBuilder names = new StringBuilder();
        // The hot-city grid starts with the location entry, followed by the hot cities in the
        // order asserted below.
        for (int i = 0; i < hot.getAdapter().getCount(); i++) {
            names.append(hot.getAdapter().getItem(i)).append(' ');
        }
        assertEquals("定位 上海 广州 深圳 杭州 成都 ", names.toString());

        click(select, R.id.act_select_city_search_ll);
        ((EditText) select.findViewById(R.id.act_select_city_search_edt)).setText("州");
        ListView found = select.findViewById(R.id.act_select_city_filter_lv);
        waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 2);
        assertEquals("杭州", found.getAdapter().getItem(0));
        // A click at position 0 with a null view is enough for the list's item-click listener to
        // receive the choice.
        found.performItemClick(null, 0, 0);

        // Choosing a city closes the selection screen at once and makes it the app's city.
        assertTrue(select.isFinishing());
        assertEquals("杭州", app.getCity());
        // 杭州's weather and its two products after the free-wash entry
        waitFor(() -> text(main, R.id.act_main_weather_tv).equals("15~25℃ 阴 适宜洗车") && servicesShown(main) == 3);
        assertEquals("杭州", text(main, R.id.act_main_city_name_tv));
    }

    @Test
    public void hotCityAndTheLocationEntryOfTheCityScreen() {
        MainActivity main = startLoggedIn();
        waitFor(() -> servicesShown(main) == 4 && text(main, R.id.act_main_weather_tv).startsWith("12~24℃"));
        click(main, R.id.act_main_city_name_tv);
        SelectCityActivity select = open(SelectCityActivity.class);
        ((GridView) select.findViewById(R.id.act_select_city_gv)).performItemClick(null, 1, 1);
        assertEquals("上海", app.getCity());
        waitFor(() -> text(main, R.id.act_main_weather_tv).startsWith("16~22℃"));

        click(main, R.id.act_main_city_name_tv);
        SelectCityActivity again = open(SelectCityActivity.class);
        ((GridView) again.findViewById(R.id.act_select_city_gv)).performItemClick(null, 0, 0);
        waitFor(again::isFinishing);
        assertEquals("定位成功", ShadowToast.getTextOfLatestToast());
        assertEquals("北京", app.getCity());
        waitFor(() -> text(main, R.id.act_main_weather_tv).startsWith("12~24℃"));
    }

    @Test
    public void withoutAFixTheMenuAsksForTheCityAndTheCityScreenKeepsAskingUntilOneIsPicked() {
        // Clearing the network provider's last known location leaves the app without a fix, so at
        // start it asks for the city and opens the selection screen itself.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        SelectCityActivity.city = ""; // a static: an earlier test's choice would outlive it
        MainActivity main = startLoggedIn();
        assertEquals("GPS定位不给力，请选择当前城市", ShadowToast.getTextOfLatestToast());
        SelectCityActivity select = open(SelectCityActivity.class);

        // Neither the back key nor the back button closes the screen while no city is chosen; each
        // answers with a toast asking for a city.
        select.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(select, R.id.act_select_city_back_iv);
        assertFalse(select.isFinishing());
        assertEquals("请选择当前城市", ShadowToast.getTextOfLatestToast());

        // The dedicated 北京 entry counts as a choice, so the screen closes and the main screen
        // loads 北京's data.
        click(select, R.id.act_select_city_bj_tv);
        assertTrue(select.isFinishing());
        assertEquals("北京", app.getCity());
        waitFor(() -> text(main, R.id.act_main_weather_tv).startsWith("12~24℃") && servicesShown(main) == 4);
    }

    @Test
    public void leftMenuShowsTheUserWeatherAndNewsAndEachEntryOpensItsScreen() {
        MainActivity main = startLoggedIn();
        assertEquals("测试车主", text(main, R.id.act_main_user_name_tv));
        assertEquals("京A88888", text(main, R.id.act_main_user_car_model_tv));
        // app.base.opt: one unread message and a new violation for the user's car
        waitFor(() -> text(main, R.id.act_main_weather_tv).equals("12~24℃ 晴 适宜洗车")
                && text(main, R.id.act_main_message_tv).equals(app.getString(R.string.has_new_message)));
        // The red dot on the violation entry marks the new violation for the user's car.
        assertEquals(View.VISIBLE, main.findViewById(R.id.act_main_user_privilege_wzcx_red_circle_iv).getVisibility());

        click(main, R.id.act_main_user_info_ll);
        assertEquals(PersonalCenterActivity.class.getName(), target(nextStartedActivity()));
        click(main, R.id.act_main_user_privilege_ysncp_ll);
        assertEquals(OrderListActivity.class.getName(), target(nextStartedActivity()));
        click(main, R.id.act_main_user_privilege_wdqb_ll);
        // The wallet entry opens a web page whose address is passed in the "url" extra.
        assertEquals("http://mp.app.example/client/wallet/v_index", nextStartedActivity().getStringExtra("url"));
        click(main, R.id.act_main_user_privilege_wzcx_rl);
        Intent wz = nextStartedActivity();
        assertEquals(WZResultListActivity.class.getName(), target(wz));
        // The violation list is opened for the user's plate, and opening it clears the app's
        // new-violation flag.
        assertEquals("京A88888", wz.getStringExtra("com.torrotor.mobile.scj.carNO"));
        assertFalse(app.isHasNewWzMessage());
        click(main, R.id.act_main_message_ll);
        assertEquals(MessageListActivity.class.getName(), target(nextStartedActivity()));
        // Opening the message list sets the menu's message line back to the no-message text.
        assertEquals(app.getString(R.string.has_no_message), text(main, R.id.act_main_message_tv));
        click(main, R.id.act_main_setting_tv);
        assertEquals(SettingActivity.class.getName(), target(nextStartedActivity()));

        // a finished service pushed to the device asks for its evaluation
        app.setMessageType(6);
        app.setTradeCode("201504051400003456");
        app.sendBroadcast(new Intent("com.torrotor.appNewPushMessage"));
        Intent evaluate = nextStartedActivity();
        assertEquals(EvaluateActivity.class.getName(), target(evaluate));
        assertEquals("201504051400003456", evaluate.getStringExtra("com.torrotor.mobile.scj.tradeCode"));
    }

    @Test
    public void loggedOutTheMenuOffersTheLoginInsteadOfTheUsersScreens() {
        MainActivity main = startApp("");
        assertEquals(app.getString(R.string.not_login), text(main, R.id.act_main_user_name_tv));
        // Each of these five menu entries starts the login screen while nobody is logged in.
        for (int entry : new int[] { R.id.act_main_user_info_ll, R.id.act_main_user_privilege_ysncp_ll,
                R.id.act_main_user_privilege_wdqb_ll, R.id.act_main_user_privilege_wzcx_rl, R.id.act_main_message_ll }) {
            click(main, entry);
            assertEquals(LoginActivity.class.getName(), target(nextStartedActivity()));
        }
    }

    @Test
    public void messagesComeInPagesAndOneWithALinkOpensItsPage() {
        MainActivity main = startLoggedIn();
        click(main, R.id.act_main_message_ll);
        MessageListActivity messages = open(MessageListActivity.class);
        ListView list = ((PullToRefreshListView) messages.findViewById(R.id.act_message_list_lv)).getRefreshableView();
        // The first page holds ten messages.
        waitFor(() -> rows(list) != null && rows(list).getCount() == 10);

        // scrolling down to the last rows asks for the next page, which is added below
        waitFor(() -> {
            // The list is scrolled again at every check of the condition, so it keeps moving until
            // the next page arrives and the count reaches 12.
            list.scrollListBy(40);
            return rows(list).getCount() == 12;
        });

        // newest first: 9003, then 9002, which has a link (row 0 is the pull header)
        list.performItemClick(null, 2, 2);
        Intent page = nextStartedActivity();
        assertEquals(WebActivity.class.getName(), target(page));
        assertEquals("http://mp.app.example/client/msg/v_detail?id=9002", page.getStringExtra("url"));
        // Position 1 is message 9003, which has no link, so nothing is started.
        list.performItemClick(null, 1, 1);
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // a pull-down asks for what came since the first row and puts it before the rows loaded
        server.addMessage("13800000000", "洗车券到账", "一张洗车券已放入钱包。");
        ((PullToRefreshListView) messages.findViewById(R.id.act_message_list_lv)).setRefreshing();
        waitFor(() -> rows(list).getCount() == 13);
        // Positions here are the unwrapped adapter's, so 0 is the newest message, not the header.
        View first = rows(list).getView(0, null, list), second = rows(list).getView(1, null, list);
        assertEquals("洗车券到账", ((TextView) first.findViewById(R.id.item_message_title_tv)).getText().toString());
        assertEquals("新违章提醒", ((TextView) second.findViewById(R.id.item_message_title_tv)).getText().toString());
    }

    @Test
    public void aboutUsShowsTheVersionAndTheUpdateItOffersIsDownloadedAndHandedToTheInstaller() throws Exception {
        MainActivity main = startLoggedIn();
        // Waits until the app's startup check has found an update, so the about page shows it.
        waitFor(app::isHasUpdateApp);
        click(main, R.id.act_main_setting_tv);
        SettingActivity settings = open(SettingActivity.class);
        click(settings, R.id.act_setting_about_us_ll);
        AboutUsActivity about = open(AboutUsActivity.class);
        assertEquals("Version:1.0", text(about, R.id.act_about_us_version_tv));
        // The "new" marker appears because the app holds an update.
        assertEquals(View.VISIBLE, about.findViewById(R.id.act_about_us_has_new_tv).getVisibility());

        click(about, R.id.act_about_us_update_app_rl);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) offer.findViewById(R.id.message)).getText().toString().contains("新增杭州的洗车门店"));
        offer.findViewById(R.id.positiveButton).performClick();
        // Started services are taken in order until UpdateService appears; if it never was
        // started, the loop ends with a NullPointerException.
        Intent update = shadowOf(app).getNextStartedService();
        while (!target(update).equals(UpdateService.class.getName())) {
            update = shadowOf(app).getNextStartedService(); // the push registration starts first
        }
        // The download address handed to the service is the test server's apk path.
        assertEquals(server.url() + "/download/scj.apk", update.getStringExtra("com.torrotor.mobile.scj.app_update_url"));

        // Runs the update service's start command, which downloads the file and starts the
        // installer.
        Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
        Intent install = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded file holds exactly the bytes the server serves for the apk.
        assertEquals("SCJ 1.1", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
    }

    @Test
    public void feedbackSentFromTheSettingsIsListedInTheConversation() {
        MainActivity main = startLoggedIn();
        click(main, R.id.act_main_setting_tv);
        click(open(SettingActivity.class), R.id.act_setting_feedback_ll);
        FeedBackActivity feedback = open(FeedBackActivity.class);
        EditText content = feedback.findViewById(R.id.act_feedback_content_edt);
        content.setText("预约时间能再灵活一些吗");
        click(feedback, R.id.act_feedback_send_btn);

        // Sending is confirmed by a toast at once, and the input field is emptied.
        assertEquals("反馈发送成功", ShadowToast.getTextOfLatestToast());
        assertEquals("", content.getText().toString());
        ListView conversation = feedback.findViewById(R.id.act_feedback_lv);
        // The conversation shows two rows, and the feedback just sent is the second.
        assertEquals(2, conversation.getAdapter().getCount());
        View row = conversation.getAdapter().getView(1, null, conversation);
        assertEquals("我的反馈", ((TextView) row.findViewById(R.id.item_feedback_name_tv)).getText().toString());
        assertEquals("预约时间能再灵活一些吗", ((TextView) row.findViewById(R.id.item_feedback_content_tv)).getText().toString());
    }

    @Test
    public void emptyFeedbackIsRefusedAndNothingIsSent() {
        MainActivity main = startLoggedIn();
        click(main, R.id.act_main_setting_tv);
        click(open(SettingActivity.class), R.id.act_setting_feedback_ll);
        FeedBackActivity feedback = open(FeedBackActivity.class);
        click(feedback, R.id.act_feedback_send_btn);
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        // The feedback library's default conversation has no replies, so nothing was sent.
        assertTrue(new FeedbackAgent(app).getDefaultConversation().getReplyList().isEmpty());
    }

    @Test
    public void sharingTheAppFindsNoWeChatOnTheDevice() {
        MainActivity main = startLoggedIn();
        click(main, R.id.act_main_setting_tv);
        click(open(SettingActivity.class), R.id.act_setting_tell_friends_ll);
        ShareActivity share = open(ShareActivity.class);
        for (int way : new int[] { R.id.share_moment_rl, R.id.share_wechat_rl }) {
            // The toast is reset before each way so the assertion checks that click's own toast.
            ShadowToast.reset();
            click(share, way);
            assertEquals("您的手机未安装微信，或微信版本过低，无法完成当前操作", ShadowToast.getTextOfLatestToast());
        }
        click(share, R.id.ll_cancel);
        assertTrue(share.isFinishing());
    }

    @Test
    public void webPageShowsItsTitleAndItsShareAndPayLinksOpenThoseScreens() {
        MainActivity main = startLoggedIn();
        click(main, R.id.act_main_user_privilege_wdqb_ll);
        WebActivity web = open(WebActivity.class);
        WebView view = web.findViewById(R.id.webview);
        assertEquals("http://mp.app.example/client/wallet/v_index", shadowOf(view).getLastLoadedUrl());
        // Calling onPageFinished by hand makes the screen copy the page's title into its header.
        shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
        assertEquals(view.getTitle(), text(web, R.id.txt_title));

        // a link on the wallet's site opens in the page, one to another site in the browser
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://mp.app.example/client/wallet/v_bill");
        assertEquals("http://mp.app.example/client/wallet/v_bill", shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://elsewhere.example/");
        assertEquals(Uri.parse("http://elsewhere.example/"), nextStartedActivity().getData());
        assertEquals("http://mp.app.example/client/wallet/v_bill", shadowOf(view).getLastLoadedUrl());

        // the page's script hands over what to share, then asks to pay
        WebActivity.WebHandler page = (WebActivity.WebHandler) shadowOf(view).getJavascriptInterface("ScjJsBridge");
        page.getShareTitle("洗车钱包");
        page.getShareContent("充值送洗车券");
        // The share button appears only after the page has given a title and content, and that
        // happens asynchronously.
        waitFor(() -> web.findViewById(R.id.share_web).getVisibility() == View.VISIBLE);
        click(web, R.id.share_web);
        Intent share = nextStartedActivity();
        assertEquals(ShareActivity.class.getName(), target(share));
        assertEquals("洗车钱包", share.getStringExtra("title"));
        assertEquals("充值送洗车券", share.getStringExtra("content"));

        // Paying with the app's own auth code opens the pay screen for service "1".
        page.callNativePay("1", "1", app.getAuthCode());
        Intent pay = nextStartedActivity();
        assertEquals(PayVipActivity.class.getName(), target(pay));
        assertEquals("1", pay.getStringExtra("serviceId"));

        // another user's auth code is refused: the page is told 1003 and nothing opens
        page.callNativePay("1", "1", "SOMEONE_ELSES");
        // A foreign auth code gets the result 1003 back through a javascript: URL, and no screen
        // is started.
        waitFor(() -> "javascript:getNativeResult('1003')".equals(shadowOf(view).getLastLoadedUrl()));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void productPageSendsALoggedOutUserToLoginBeforePaying() {
        MainActivity main = startApp("");
        waitFor(() -> servicesShown(main) == 4);
        // Position 0 is the pull header and 1 the free-wash entry, so 2 is product 201.
        serviceList(main).performItemClick(null, 2, 2); // the first product after the free-wash entry
        WebActivity product = open(WebActivity.class);
        WebView view = product.findViewById(R.id.webview);
        assertEquals("http://mp.app.example/client/product/v_detail?id=201", shadowOf(view).getLastLoadedUrl());
        ((WebActivity.WebHandler) shadowOf(view).getJavascriptInterface("ScjJsBridge")).callNativePay("1", "1", "");
        assertEquals(LoginActivity.class.getName(), target(nextStartedActivity()));
    }

    @Test
    public void serverAddressConfirmedInTheSettingIsWhereTheNextRequestGoes() {
        MainActivity main = startApp("");
        // Five taps on the title open the server-address setting, started for a result.
        for (int tap = 0; tap < 5; tap++) {
            click(main, R.id.act_main_title_tv);
        }
        Intent opened = nextStartedActivity();
        // The setting screen was started for a result with SETTING_IP_REQUEST as the request code.
        assertEquals(SettingIPActivity.SETTING_IP_REQUEST, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // The stored server is pointed where nothing answers, so the login below can only succeed
        // through the address confirmed here.
        PrefUtils.writeString(app, "server", "http://127.0.0.1:9"); // pointed where nothing answers
        // The setting screen is built from the intent the main screen started, because the shadow
        // records the start without creating the activity.
        SettingIPActivity setting = Robolectric.buildActivity(SettingIPActivity.class, opened).setup().get();
        EditText address = setting.findViewById(R.id.ip_server_edt);
        click(setting, R.id.ip_server_2_btn);
        // The second preset button fills in this fixed address.
        assertEquals("http://127.0.0.1:8080", address.getText().toString());
        click(setting, R.id.ip_server_btn);
        // The other button leaves the address field editable, so any address can be typed.
        assertTrue(address.isEnabled());
        address.setText(server.url());
        click(setting, R.id.ip_confirm_btn);
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        // Confirming also stores the page address that goes with the server.
        assertEquals("http://mp.app.example/", PrefUtils.getString(app, "page", ""));

        // A working login afterwards shows requests now go to the confirmed address instead of the
        // dead one.
        startLoggedIn();
        assertTrue(app.isLogin());
    }
}
