/*
 * Robolectric tests of the VIP wash-card screen, its shop list filtered by area, the refreshing
 * wash QR code, and buying washes through the payment and result screens, checked against the test
 * server's users and orders. openVip signs a user in, opens VipActivity from the main menu and
 * runs LocationService by hand, so the city and the location fix the screens use are present.
 * openPayment continues from there to PayVipActivity. PayTask.answer is called before a payment to
 * choose the status it returns.
 */
package com.torrotor.mobile.scj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.scj.model.Shop;
import com.torrotor.mobile.scj.service.LocationService;
import com.torrotor.mobile.scj.view.WheelViewCoupon;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The VIP screen, the wash QR code, buying washes and the payment result. */
public class VipPayTest extends AppTestCase {

    /** 测试车主: a wash card with 3 washes left. */
    private static final String CARD_USER = "13800000000";
    /** 李先生: a wash card with no washes left, two usable coupons and 2.00 in the wallet. */
    private static final String NO_WASHES_USER = "13900000000";

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The user's main screen, then the menu's 免费洗车 entry: the VIP screen, with the location
     * service it starts running.
     */
    private ActivityController<VipActivity> openVip(String mobile) {
        // The menu entry is clicked only after the app knows its city, 北京 here.
        MainActivity main = startApp("AUTH" + mobile);
        waitFor(() -> "北京".equals(app.getCity()));
        main.findViewById(R.id.act_main_user_privilege_mfxc_ll).performClick();
        Intent next = nextStartedActivity();
        assertEquals(VipActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<VipActivity> vip = Robolectric.buildActivity(VipActivity.class, next).setup();
        Intent service;
        // Other started services are skipped until the LocationService start turns up.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(LocationService.class.getName()));
        // Robolectric does not run started services on its own. Creating the service and sending
        // startCommand gives the fix whose location later reaches QRActivity's extras.
        Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
        // the whole city's VIP shops load on opening
        PullToRefreshListView shops = vip.get().findViewById(R.id.act_vip_shop_list_lv);
        // The shop list has finished loading once it stops refreshing.
        waitFor(() -> !shops.isRefreshing());
        return vip;
    }

    /** 李先生's VIP screen, 在线支付 under its apply button: the payment screen with its amounts. */
    private PayVipActivity openPayment(VipActivity vip) {
        vip.findViewById(R.id.act_vip_apply_vip_commit_ll).performClick();
        // Item 0 of the list dialog opened by the apply button is online payment.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        PayVipActivity pay = open(PayVipActivity.class);
        // The title is filled in only after the amounts have loaded.
        waitFor(() -> !text(pay, R.id.act_pay_title_tv).isEmpty());
        return pay;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null while no dialog is showing. A dismissed dialog therefore makes a later wait
        // hold until the next dialog appears.
        return dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.message)).getText().toString() : null;
    }

    @Test
    public void vipScreenShowsTheCardAndTheVipShopsOfTheChosenArea() {
        VipActivity vip = openVip(CARD_USER).get();
        // A user whose card has washes left sees the QR button, and the apply button is gone.
        assertEquals("*到期日期：2099-12-31", text(vip, R.id.act_vip_times_tv));
        assertTrue(shown(vip, R.id.act_vip_genarate_qrcode_commit_ll));
        assertEquals(View.GONE, vip.findViewById(R.id.act_vip_apply_vip_commit_ll).getVisibility());

        // 朝阳区: 北京's one VIP shop; it opens the shop's page
        ListView shops = ((PullToRefreshListView) vip.findViewById(R.id.act_vip_shop_list_lv)).getRefreshableView();
        chooseArea(vip, 1);
        assertEquals("朝阳区", text(vip, R.id.act_vip_area_tv));
        // The wrapped adapter's count leaves out the list's header and footer.
        waitFor(() -> ((HeaderViewListAdapter) shops.getAdapter()).getWrappedAdapter().getCount() == 1);
        // Position 1 comes right after the header and has id 0.
        shops.performItemClick(null, 1, 0);
        Intent detail = nextStartedActivity();
        assertEquals(ShopDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("朝阳门洗车中心", ((Shop) detail.getParcelableExtra("com.torrotor.mobile.scj.parcel_shop")).getSpNm());

        // 海淀区 has none
        chooseArea(vip, 2);
        // An area with no shops shows the empty view.
        waitFor(() -> shown(vip, R.id.empty_ll));
        assertEquals(0, ((HeaderViewListAdapter) shops.getAdapter()).getWrappedAdapter().getCount());
    }

    /** Picks the area wheel's item (0 全城, then the city's areas) and confirms it. */
    private void chooseArea(VipActivity vip, int item) {
        ListView shops = ((PullToRefreshListView) vip.findViewById(R.id.act_vip_shop_list_lv)).getRefreshableView();
        // The current adapter is kept so that loading of the area's shops can be detected by its
        // replacement.
        ListAdapter before = shops.getAdapter();
        vip.findViewById(R.id.act_vip_area_tv).performClick();
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        ((WheelViewCoupon) popup.findViewById(R.id.wheel_area)).setCurrentItem(item);
        popup.findViewById(R.id.area_popup_confirm_tv).performClick();
        // the area's shops have come when the list has a new adapter
        waitFor(() -> shops.getAdapter() != before);
    }

    @Test
    public void washQrCodeIsTheServersCodeShownBrightAndClearedOnLeaving() throws Exception {
        VipActivity vip = openVip(CARD_USER).get();
        vip.findViewById(R.id.act_vip_genarate_qrcode_commit_ll).performClick();
        Intent next = nextStartedActivity();
        assertEquals(QRActivity.class.getName(), next.getComponent().getClassName());
        // the location came from LocationService's broadcast: the fix, which has no accuracy (-1)
        assertEquals(39.9, next.getDoubleExtra("com.torrotor.mobile.scj.latitude", 0), 1e-6);
        assertEquals(-1f, next.getFloatExtra("com.torrotor.mobile.scj.location_accuracy", 0), 0);

        // The shown code is decoded from the bitmap's ARGB pixels with ZXing, through
        // RGBLuminanceSource, HybridBinarizer and QRCodeReader.
        ActivityController<QRActivity> qr = Robolectric.buildActivity(QRActivity.class, next).setup();
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.get().findViewById(R.id.qr_iv)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        assertEquals(server.user(CARD_USER, "qr"), read);
        // A brightness of 1.0 is the highest, which the screen sets while showing the code.
        assertEquals(1.0f, qr.get().getWindow().getAttributes().screenBrightness, 0);

        // the code refreshes every 50 s; a session that expired meanwhile is renewed, the page stays
        server.expireSessions();
        // 51 seconds on the main looper passes one 50-second refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
        ImageView shown = qr.get().findViewById(R.id.qr_iv);
        // The check is by bitmap identity: the refresh must put a new bitmap in place.
        waitFor(() -> ((BitmapDrawable) shown.getDrawable()).getBitmap() != code);
        assertFalse(qr.get().isFinishing());

        qr.pause().stop();
        // Stopping the screen makes the server drop the user's code.
        waitFor(() -> server.user(CARD_USER, "qr") == null);
    }

    @Test
    public void qrCodeRequestRenewsAnExpiredSession() {
        VipActivity vip = openVip(CARD_USER).get();
        // The session expires before the tap. The QR request still succeeds, and the intent
        // carries the server's current code as "data".
        server.expireSessions();
        vip.findViewById(R.id.act_vip_genarate_qrcode_commit_ll).performClick();
        Intent next = nextStartedActivity();
        assertEquals(QRActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.user(CARD_USER, "qr"), next.getStringExtra("data"));
    }

    @Test
    public void buyingWashesWithAlipayAndACouponAddsThemToTheCard() {
        ActivityController<VipActivity> vip = openVip(NO_WASHES_USER);
        PayVipActivity pay = openPayment(vip.get());
        // 标准洗车 25.00, the larger coupon 10.00 and the wallet's 2.00 taken off
        assertEquals("标准洗车", text(pay, R.id.act_pay_title_tv));
        // 25.00 - 10.00 - 2.00 = 13.00.
        assertEquals("25.00", text(pay, R.id.act_pay_deposit_tv));
        assertEquals("10.00", text(pay, R.id.act_pay_available_coupon_tv));
        assertEquals("2.00", text(pay, R.id.act_pay_available_wallet_tv));
        assertEquals("￥13.00", text(pay, R.id.act_pay_end_pay_tv));

        // the other coupon; the expired one is not offered
        pay.findViewById(R.id.act_pay_available_coupon_ll).performClick();
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        // The expired coupon is not counted among the usable ones.
        assertEquals("2张可用优惠券", ((TextView) popup.findViewById(R.id.coupon_popup_avaliable_title_tv)).getText().toString());
        ((WheelViewCoupon) popup.findViewById(R.id.wheel_coupon)).setCurrentItem(0);
        popup.findViewById(R.id.coupon_popup_confirm_tv).performClick();
        // The other coupon takes 5.00 off: 25.00 - 5.00 - 2.00 = 18.00.
        waitFor(() -> "￥18.00".equals(text(pay, R.id.act_pay_end_pay_tv)));

        // This chooses Alipay. "9000" makes the payment succeed.
        pay.findViewById(R.id.act_pay_ali_client_pay_rl).performClick();
        PayTask.answer("9000");
        pay.findViewById(R.id.act_pay_commit_ll).performClick();
        PayResultActivity result = open(PayResultActivity.class);
        assertEquals("标准洗车", text(result, R.id.act_pay_result_service_name_tv));
        // On success the payment screen closes and the result screen opens.
        assertTrue(pay.isFinishing());

        // Alipay's notice reaches the server; back on the VIP screen the card has a wash to use
        JSONObject order = server.lastOrder(NO_WASHES_USER);
        assertEquals("18.00", order.getString("payMoney"));
        // The order's amount matches the screen's 18.00. markPaid plays the payment notice to the
        // server.
        server.markPaid(order.getString("tradeCode"));
        // Pausing and resuming makes the VIP screen reload the card.
        vip.pause().resume();
        waitFor(() -> shown(vip.get(), R.id.act_vip_genarate_qrcode_commit_ll));
        assertEquals(View.GONE, vip.get().findViewById(R.id.act_vip_apply_vip_commit_ll).getVisibility());
    }

    @Test
    public void wechatPayNeedsTheWechatClient() {
        PayVipActivity pay = openPayment(openVip(NO_WASHES_USER).get());
        // WeChat is the method chosen at first
        pay.findViewById(R.id.act_pay_commit_ll).performClick();
        // The Robolectric device has no WeChat client, so the payment stops at this toast.
        assertEquals("您的手机未安装微信，或微信版本过低，无法完成当前操作", ShadowToast.getTextOfLatestToast());
        // No order is placed.
        assertNull(server.lastOrder(NO_WASHES_USER));
    }

    @Test
    public void unpaidAlipayAnswerCancelsTheOrderAndAPendingOneKeepsIt() {
        PayVipActivity pay = openPayment(openVip(NO_WASHES_USER).get());
        pay.findViewById(R.id.act_pay_ali_client_pay_rl).performClick();
        // No answer is set here, and the payment ends as cancelled (6001).
        pay.findViewById(R.id.act_pay_commit_ll).performClick();
        waitFor(() -> dialogMessage() != null);
        assertEquals("支付失败(6001用户取消)", dialogMessage());
        // The server marks the cancelled order with status 3, and the button offers to pay again.
        waitFor(() -> server.lastOrder(NO_WASHES_USER).getIntValue("status") == 3);
        assertEquals("支付", text(pay, R.id.act_pay_commit_tv));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();

        PayTask.answer("8000");
        pay.findViewById(R.id.act_pay_commit_ll).performClick();
        waitFor(() -> dialogMessage() != null);
        // "8000" is a pending answer. The order keeps status 1 and is not cancelled.
        assertEquals("正在处理中，稍后请于“我的订单”中确认", dialogMessage());
        assertEquals(1, server.lastOrder(NO_WASHES_USER).getIntValue("status"));
    }

    @Test
    public void payResultLinksToTheServicesShopsAndTheOrders() {
        PayVipActivity pay = openPayment(openVip(NO_WASHES_USER).get());
        pay.findViewById(R.id.act_pay_ali_client_pay_rl).performClick();
        PayTask.answer("9000");
        pay.findViewById(R.id.act_pay_commit_ll).performClick();
        PayResultActivity result = open(PayResultActivity.class);

        result.findViewById(R.id.act_pay_result_support_shop_ll).performClick();
        Intent shops = nextStartedActivity();
        assertEquals(ShopListActivity.class.getName(), shops.getComponent().getClassName());
        // The shop list is opened for serviceId "1".
        assertEquals("1", shops.getStringExtra("serviceId"));

        result.findViewById(R.id.act_pay_result_detail_btn).performClick();
        assertEquals(OrderListActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // Opening the orders also closes the result screen.
        assertTrue(result.isFinishing());
    }
}
