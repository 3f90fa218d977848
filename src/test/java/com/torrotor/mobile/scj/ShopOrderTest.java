/*
 * Drives the shop and order screens under Robolectric. Most tests open the order list from the
 * main screen's menu, then an order's detail, and from there its shop list, shop detail, map,
 * cancellation or evaluation. The order list is a ViewPager of three pull-to-refresh lists. page()
 * finds each list by reading the pager position of each child through reflection. rows() waits
 * until a list's wrapped adapter has items and casts them to the model type. The seeded orders are
 * matched to rows by trade code.
 */
package com.torrotor.mobile.scj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.torrotor.mobile.scj.model.Evaluate;
import com.torrotor.mobile.scj.model.Order;
import com.torrotor.mobile.scj.model.Shop;
import com.torrotor.mobile.scj.view.LightDialog;
import com.torrotor.mobile.scj.view.WheelViewCoupon;
import com.torrotor.mobile.scj.wxapi.WXEntryActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Shops, their detail and map, and the user's orders: list, detail, cancelling, evaluating. */
public class ShopOrderTest extends AppTestCase {

    // the seeded orders of the test user, newest first
    private static final String UNPAID = "201505010930001234";
    /**
     * Their order here is the list order of page 0. For example, FINISHED is item 2, the row whose
     * evaluate button is used.
     */
    private static final String PAID = "201504201015002345";
    private static final String FINISHED = "201504051400003456";
    private static final String EVALUATED = "201503121130004567";
    private static final String CANCELLED = "201503011000005678";

    /** The order list, opened from the main screen's menu. */
    private OrderListActivity openOrders() {
        // startLoggedIn returns the main screen, and this menu entry opens the order list.
        startLoggedIn().findViewById(R.id.act_main_user_privilege_ysncp_ll).performClick();
        return open(OrderListActivity.class);
    }

    /** The list of the order list's page (0 all, 1 not serviced, 2 serviced). */
    private static ListView page(OrderListActivity orders, int page) throws ReflectiveOperationException {
        ViewPager pager = orders.findViewById(R.id.act_order_list_vp);
        // ViewPager holds only the pages built so far, in no fixed child order. So a page is found
        // by the non-public position field of its LayoutParams. A page not yet built fails with
        // AssertionError, which is why the tests click a tab before reading page 1 or 2.
        Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
        position.setAccessible(true);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (position.getInt(child.getLayoutParams()) == page) {
                return ((PullToRefreshListView) child.findViewById(R.id.act_order_list_lv)).getRefreshableView();
            }
        }
        throw new AssertionError("no page " + page);
    }

    /** The items a pull-to-refresh list shows, once there are some. */
    private static <T> List<T> rows(ListView list, Class<T> type) {
        // A null or not-yet-wrapped adapter fails the instanceof check and keeps the wait going
        // instead of throwing.
        waitFor(() -> list.getAdapter() instanceof HeaderViewListAdapter
                && !((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().isEmpty());
        ListAdapter shown = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<T> rows = new ArrayList<T>();
        for (int i = 0; i < shown.getCount(); i++) {
            // cast throws if an item is not of the given type, so a wrong type fails the test at
            // once.
            rows.add(type.cast(shown.getItem(i)));
        }
        return rows;
    }

    /** The row view of the list's item (0-based, the header not counted). */
    private static View row(ListView list, int item) {
        // Index 0 here is the first item, since the wrapped adapter has no header; click() adds 1
        // instead.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(item, null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the list's item (0-based, below the pull-to-refresh header). */
    private static void click(ListView list, int item) {
        list.performItemClick(null, item + 1, item + 1);
    }

    private static List<String> tradeCodes(List<Order> orders) {
        List<String> codes = new ArrayList<String>();
        for (Order order : orders) {
            codes.add(order.getTradeCode());
        }
        return codes;
    }

    /** The detail of the order with this trade code, opened from the order list's first page. */
    private OrderDetailActivity openDetail(OrderListActivity orders, String tradeCode) throws ReflectiveOperationException {
        ListView all = page(orders, 0);
        // A trade code missing from the list gives -1 from indexOf, and so a click on the header
        // at position 0 instead of on an order.
        click(all, tradeCodes(rows(all, Order.class)).indexOf(tradeCode));
        OrderDetailActivity detail = open(OrderDetailActivity.class);
        // The container becomes visible once the detail has loaded. Callers read its texts only
        // after this.
        waitFor(() -> detail.findViewById(R.id.act_order_detail_container_ll).getVisibility() == View.VISIBLE);
        return detail;
    }

    /** The shop list of an order's service, from the order detail's "适用门店". */
    private ShopListActivity openShopList() throws ReflectiveOperationException {
        OrderDetailActivity detail = openDetail(openOrders(), PAID);
        detail.findViewById(R.id.act_order_detail_support_shop_ll).performClick();
        return open(ShopListActivity.class);
    }

    private static List<String> shopNames(ShopListActivity shops) {
        List<String> names = new ArrayList<String>();
        for (Shop shop : rows(((PullToRefreshListView) shops.findViewById(R.id.act_shop_list_lv)).getRefreshableView(), Shop.class)) {
            names.add(shop.getSpNm());
        }
        return names;
    }

    /** The detail of 朝阳门洗车中心, the nearest shop of the order's service. */
    private ShopDetailActivity openShopDetail() throws ReflectiveOperationException {
        ShopListActivity shops = openShopList();
        ListView list = ((PullToRefreshListView) shops.findViewById(R.id.act_shop_list_lv)).getRefreshableView();
        rows(list, Shop.class);
        // Item 0 is the nearest shop, since the list is ordered by distance.
        click(list, 0);
        return open(ShopDetailActivity.class);
    }

    private static List<String> comments(ShopDetailActivity shop) {
        List<String> contents = new ArrayList<String>();
        ListView list = ((PullToRefreshListView) shop.findViewById(R.id.act_shop_detail_evaluate_list_lv)).getRefreshableView();
        for (Evaluate evaluate : rows(list, Evaluate.class)) {
            contents.add(evaluate.getContent());
        }
        return contents;
    }

    @Test
    public void shopListShowsTheCitysShopsOfTheServiceNearestFirstAndByArea() throws Exception {
        ShopListActivity shops = openShopList();
        assertEquals("[朝阳门洗车中心, 中关村汽车养护]", shopNames(shops).toString());
        View nearest = row(((PullToRefreshListView) shops.findViewById(R.id.act_shop_list_lv)).getRefreshableView(), 0);
        // 4.5km is the nearest shop's distance from the test location.
        assertEquals("4.5km", text(nearest, R.id.item_shop_distance_tv));

        // the area wheel: 全城, 朝阳区, 海淀区
        shops.findViewById(R.id.act_shop_list_area_tv).performClick();
        // The area wheel sits in the app's latest popup window, not among the activity's views.
        View areas = shadowOf(app).getLatestPopupWindow().getContentView();
        ((WheelViewCoupon) areas.findViewById(R.id.wheel_area)).setCurrentItem(2);
        areas.findViewById(R.id.area_popup_confirm_tv).performClick();
        // The list still holds two shops until the filtered answer arrives, so the wait is on the
        // count and not on rows().
        waitFor(() -> shopNames(shops).size() == 1);
        assertEquals("[中关村汽车养护]", shopNames(shops).toString());
        assertEquals("海淀区", text(shops.getWindow().getDecorView(), R.id.act_shop_list_area_tv));
    }

    @Test
    public void shopDetailShowsTheShopItsPhotosAndCommentsAndCallsIt() throws Exception {
        ShopDetailActivity shop = openShopDetail();
        assertEquals("朝阳门洗车中心", text(shop.getWindow().getDecorView(), R.id.act_shop_detail_shop_name_tv));
        assertEquals("4.6分", text(shop.getWindow().getDecorView(), R.id.act_shop_detail_evaluate_scroe_tv));
        assertEquals("[洗得干净，就是排队有点久。, 打蜡很仔细，车漆很亮。]", comments(shop).toString());
        // The count is waited for rather than read at once, as it may be set after the comments
        // are shown.
        waitFor(() -> "2已评价".equals(text(shop.getWindow().getDecorView(), R.id.act_shop_detail_evaluate_count_tv)));

        // The small photo opens the big-photo layer. Its pager holds one page for the shop's
        // single photo, labelled 1/1.
        shop.findViewById(R.id.act_shop_detail_shop_photo_iv).performClick();
        assertEquals(View.VISIBLE, shop.findViewById(R.id.act_shop_detail_big_photo_rl).getVisibility());
        ViewPager photos = shop.findViewById(R.id.act_shop_detail_big_photo_vp);
        waitFor(() -> photos.getChildCount() == 1);
        assertEquals("1/1", text(photos.getChildAt(0), R.id.vp_bigphoto_scale_tv));

        shop.findViewById(R.id.act_shop_detail_telephone_iv).performClick();
        // The phone icon starts ACTION_DIAL with the shop's number, which only fills in the
        // dialler and places no call.
        Intent dial = nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-65001234", dial.getDataString());
    }

    @Test
    public void theShopsPlaceOpensOnTheMap() throws Exception {
        ShopDetailActivity shop = openShopDetail();
        shop.findViewById(R.id.act_shop_detail_address_ll).performClick();
        MapLocationActivity map = open(MapLocationActivity.class);
        LatLng centre = ((MapView) map.findViewById(R.id.act_chat_map_location_mapview)).getMap().getCameraPosition().target;
        // The tolerance of 1e-9 allows no rounding of the shop's coordinates on the way to the
        // camera.
        assertEquals(39.9247, centre.latitude, 1e-9);
        assertEquals(116.4422, centre.longitude, 1e-9);
        assertEquals("位置信息", text(map.getWindow().getDecorView(), R.id.act_chat_map_location_title));
        // Opened from a shop, the screen hides the complete button.
        assertEquals(View.GONE, map.findViewById(R.id.act_chat_map_location_complete_tv).getVisibility());
    }

    @Test
    public void locationTestScreenShowsTheFixAndRecordsToTheLog() throws Exception {
        Intent intent = new Intent(app, MapLocationTestActivity.class);
        // The extras give the location directly. The screen shows latitude and longitude joined by
        // "|", e.g. 39.9|116.4, at the end of tv1.
        intent.putExtra("com.torrotor.mobile.scj.latitude", 39.9);
        intent.putExtra("com.torrotor.mobile.scj.longitude", 116.4);
        intent.putExtra("locationProvider", "lbs");
        intent.putExtra("address", "北京市朝阳区建国路1号");
        MapLocationTestActivity test = Robolectric.buildActivity(MapLocationTestActivity.class, intent).setup().get();
        assertTrue(text(test.getWindow().getDecorView(), R.id.act_location_test_tv1).endsWith("39.9|116.4"));

        test.findViewById(R.id.act_location_test_record_btn).performClick();
        assertEquals("记录成功", ShadowToast.getTextOfLatestToast());
        // The whole file is compared, so it must hold exactly the one expected line and nothing
        // left by earlier runs.
        File log = new File(Environment.getExternalStorageDirectory(), "LocationLog.txt");
        assertEquals("[record异常------------------------]", Files.readAllLines(log.toPath()).toString());
    }

    @Test
    public void ordersFromTheMenuAreListedByStatusTab() throws Exception {
        OrderListActivity orders = openOrders();
        ListView all = page(orders, 0);
        assertEquals(List.of(UNPAID, PAID, FINISHED, EVALUATED, CANCELLED), tradeCodes(rows(all, Order.class)));
        // Row 0, the unpaid order, is not checked. Rows 1 to 4 each show their status, and the
        // evaluated one also shows its score.
        assertEquals("待服务", text(row(all, 1), R.id.item_order_list_evaluate_state_tv));
        assertEquals("待评价", text(row(all, 2), R.id.item_order_list_evaluate_state_tv));
        assertEquals("已评价  5分", text(row(all, 3), R.id.item_order_list_evaluate_state_tv));
        assertEquals("已取消", text(row(all, 4), R.id.item_order_list_evaluate_state_tv));

        // The price tab moves to page 1 and the evaluation tab to page 2. The unpaid and cancelled
        // orders appear only on page 0.
        orders.findViewById(R.id.act_seller_program_tab_price_tv).performClick();
        assertEquals(List.of(PAID), tradeCodes(rows(page(orders, 1), Order.class)));
        orders.findViewById(R.id.act_seller_program_tab_evaluation_tv).performClick();
        assertEquals(List.of(FINISHED, EVALUATED), tradeCodes(rows(page(orders, 2), Order.class)));
    }

    @Test
    public void orderDetailShowsThePaidOrder() throws Exception {
        OrderDetailActivity detail = openDetail(openOrders(), PAID);
        View shown = detail.getWindow().getDecorView();
        assertEquals("标准洗车", text(shown, R.id.act_order_detail_service_name_tv));
        assertEquals("￥20.00", text(shown, R.id.act_order_detail_service_info_money_tv));
        assertEquals("微信支付", text(shown, R.id.act_order_detail_service_info_pay_way_tv));
        // A paid order shows its service code and the dusbin entry, which opens the cancellation.
        assertEquals(View.VISIBLE, shown.findViewById(R.id.act_order_detail_service_code_container_ll).getVisibility());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.act_order_detail_dusbin_tv).getVisibility());
    }

    @Test
    public void cancellingAPaidOrderWithAReasonShowsItCancelled() throws Exception {
        OrderDetailActivity detail = openDetail(openOrders(), PAID);
        detail.findViewById(R.id.act_order_detail_dusbin_tv).performClick();
        CancelOrderActivity cancel = open(CancelOrderActivity.class);
        // The dropdown shows the reasons. Child 2 copies its text, 商户出现问题, into the question
        // field.
        cancel.findViewById(R.id.act_cancel_order_question_dropdown_tv).performClick();
        ViewGroup tips = cancel.findViewById(R.id.act_cancel_order_cancel_tips_ll);
        tips.getChildAt(2).performClick();
        assertEquals("商户出现问题", ((EditText) cancel.findViewById(R.id.act_cancel_order_question_edt)).getText().toString());
        cancel.findViewById(R.id.act_cancel_order_confirm_cancel_btn).performClick();
        waitFor(cancel::isFinishing);

        // the detail hears of it and loads the order again
        waitFor(() -> detail.findViewById(R.id.act_order_detail_service_cancel_state_tv).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detail.findViewById(R.id.act_order_detail_dusbin_tv).getVisibility());
    }

    @Test
    public void cancellingWithoutAReasonIsRefused() throws Exception {
        OrderDetailActivity detail = openDetail(openOrders(), PAID);
        detail.findViewById(R.id.act_order_detail_dusbin_tv).performClick();
        CancelOrderActivity cancel = open(CancelOrderActivity.class);
        cancel.findViewById(R.id.act_cancel_order_confirm_cancel_btn).performClick();
        // Nothing was typed or picked, so the refusal toast is already there without a wait, and
        // the screen stays open.
        assertEquals("请输入取消的理由", ShadowToast.getTextOfLatestToast());
        assertFalse(cancel.isFinishing());
    }

    @Test
    public void evaluatingAFinishedOrderAddsTheCommentToTheShop() throws Exception {
        OrderListActivity orders = openOrders();
        ListView all = page(orders, 0);
        rows(all, Order.class);
        // Row 2 is FINISHED, an order still waiting for its evaluation, and the button in its row
        // opens the evaluation.
        row(all, 2).findViewById(R.id.item_order_list_evaluate_btn).performClick();
        EvaluateActivity evaluate = open(EvaluateActivity.class);
        evaluate.findViewById(R.id.act_evaluate_star_four_iv).performClick();
        ((EditText) evaluate.findViewById(R.id.act_evaluate_content_edt)).setText("很满意");
        evaluate.findViewById(R.id.act_evaluate_commit_ll).performClick();

        // the offer to share: WeChat is not installed here
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LightDialog);
        LightDialog offer = (LightDialog) ShadowDialog.getLatestDialog();
        // The share is tried first; the positive button is then what closes the evaluation.
        offer.findViewById(R.id.tips).performClick();
        assertEquals("您的手机未安装微信，或微信版本过低，无法完成当前操作", ShadowToast.getTextOfLatestToast());
        offer.findViewById(R.id.positiveButton).performClick();
        assertTrue(evaluate.isFinishing());

        // The same order list is reused. FINISHED's detail leads to its shop, where the new
        // comment must come first.
        OrderDetailActivity detail = openDetail(orders, FINISHED);
        detail.findViewById(R.id.act_order_detail_service_shop_ll).performClick();
        ShopDetailActivity shop = open(ShopDetailActivity.class);
        assertEquals("很满意", comments(shop).get(0));
    }

    @Test
    public void evaluatingWithoutStarsIsRefused() throws Exception {
        // The screen is opened directly with only the trade code. The refusal comes without a
        // wait, since no star was chosen.
        Intent intent = new Intent(app, EvaluateActivity.class).putExtra("com.torrotor.mobile.scj.tradeCode", FINISHED);
        EvaluateActivity evaluate = Robolectric.buildActivity(EvaluateActivity.class, intent).setup().get();
        evaluate.findViewById(R.id.act_evaluate_commit_ll).performClick();
        assertEquals(app.getString(R.string.please_evaluate), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSharingAnswerFromWeChatClosesTheEvaluation() throws Exception {
        startLoggedIn();
        Intent intent = new Intent(app, EvaluateActivity.class).putExtra("com.torrotor.mobile.scj.tradeCode", FINISHED);
        ActivityController<EvaluateActivity> evaluate = Robolectric.buildActivity(EvaluateActivity.class, intent).setup();
        // Pausing stands for the evaluation being covered while the callback screen takes the
        // answer in onResp.
        evaluate.pause();
        WXEntryActivity callback = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        BaseResp resp = new BaseResp() {
            @Override
            public int getType() {
                return 2; // a share
            }
        };
        // With ERR_OK on a share, the callback finishes itself, and the evaluation must finish on
        // resume without further input.
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        callback.onResp(resp);
        assertTrue(callback.isFinishing());
        evaluate.resume();
        assertTrue(evaluate.get().isFinishing());
    }

    @Test
    public void storeEvaluationSavesTheComment() throws Exception {
        startLoggedIn();
        // The screen needs only the store id. A good rating and a text are set before the commit,
        // and the test waits for the screen to finish because the answer comes later.
        Intent intent = new Intent(app, StoreEvaluationActivity.class).putExtra("store_id", "1002");
        StoreEvaluationActivity store = Robolectric.buildActivity(StoreEvaluationActivity.class, intent).setup().get();
        store.findViewById(R.id.rdb_good).performClick();
        ((EditText) store.findViewById(R.id.edt_content)).setText("保养很专业");
        store.findViewById(R.id.txt_commit).performClick();
        waitFor(store::isFinishing);
        assertEquals(app.getString(R.string.evaluation_commit_success), ShadowToast.getTextOfLatestToast());
    }
}
