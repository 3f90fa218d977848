/*
 * Drives the member-card screens under Robolectric against the seeded test server. Each test
 * either opens a screen directly with the intent extras its caller would put, or reaches it by
 * clicking through a list. It then checks texts, toasts and the static flags in DataUtils. All
 * list reading goes one way: list() takes the ListView out of the PullToRefreshListView, shown()
 * reads the adapter wrapped under the header, rows() waits until that is non-empty, and names()
 * turns the items into a string. Screens are built only after startLoggedIn or startLocated has
 * run.
 */
package com.torrotor.mobile.scj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.scj.model.Card;
import com.torrotor.mobile.scj.model.CardRecord;
import com.torrotor.mobile.scj.model.Message;
import com.torrotor.mobile.scj.model.Store;
import com.torrotor.mobile.scj.utils.DataUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The other version's member cards: recommended stores and claiming a card, a card's detail, flow,
 * messages and branches, deleting it, all consumptions, evaluating one, and stores by service category.
 * Each screen is opened with the extras its other-version caller puts.
 */
public class MemberCardTest extends AppTestCase {

    /** The seeded card of the test user, at 朝阳门洗车中心 (1001), whose chain has a branch at 2001. */
    private static final String CARD = "60001";

    /** The screens' static flags outlive a test in the same sandbox. */
    @Before
    public void clearSharedFlags() {
        // The value -1 sets sMoney apart from any real balance, such as the 80 that
        // pullingTheCardShowsItsCurrentDetail expects after its pull. The boolean flags are ones
        // the tests assert true after a claim, a card deletion or the category check, so one left
        // true would let a later test pass without doing its step.
        DataUtils.sMoney = -1;
        DataUtils.sHasNewCard = false;
        DataUtils.sIsCardDeleted = false;
        DataUtils.sIsFlowDeleted = false;
        DataUtils.sIsCheckDb = false;
    }

    /** The main screen logged in, once the device's location and city are known. */
    private void startLocated() {
        startLoggedIn();
        // Both the location and the city are waited on, so screens built right after this find
        // them already set on app.
        waitFor(() -> app.getCurrentLatLon() != null && "北京".equals(app.getCity()));
    }

    /** The card screen, as the card list opens it with the card's entry. */
    private CardActivity openCard() {
        // The session must exist before the card screen is built, since the screen starts loading
        // as soon as setup() runs.
        startLoggedIn();
        Card card = new Card();
        card.setId(CARD);
        card.setName("朝阳门洗车会员卡");
        card.setStoreId("1001");
        // Branch 1001 is the card's own branch, which decides whose messages the message list
        // shows.
        card.setBranchId("1001");
        // Only the id, name and store and branch ids are given. The card number, balance and
        // discount arrive later, which is why the pull test waits for them.
        return Robolectric.buildActivity(CardActivity.class, new Intent(app, CardActivity.class).putExtra("card", card)).setup().get();
    }

    /** The store screen, as the recommended list opens it. */
    private ObtainCardActivity openObtain(String mainSpId) {
        Store store = new Store();
        store.setId(mainSpId);
        // The name is made from the id, e.g. 门店1001. Callers of this helper check only the result
        // of the claim, never this name.
        store.setName("门店" + mainSpId);
        return Robolectric.buildActivity(ObtainCardActivity.class, new Intent(app, ObtainCardActivity.class).putExtra("store", store)).setup().get();
    }

    /** The detail of the newest consumption, from the list of all consumptions, which pauses under it. */
    private ConsumptionDetailActivity openNewestConsumption(ActivityController<ConsumptionActivity> consumptions) {
        ListView list = list(consumptions.get());
        // Item 0 is the newest record, because the list shows 61003 first.
        waitFor(() -> !shown(list).isEmpty());
        click(list, 0);
        // Pausing stands for the detail covering the list. A caller may resume it later to see
        // what the list shows on return.
        consumptions.pause();
        return open(ConsumptionDetailActivity.class);
    }

    private static ListView list(Activity activity) {
        // Every screen in this class keeps its list under the id ptr_data. The inner ListView is
        // what carries the adapter and the item clicks.
        return ((PullToRefreshListView) activity.findViewById(R.id.ptr_data)).getRefreshableView();
    }

    /** The items a pull-to-refresh list shows now. */
    private static List<Object> shown(ListView list) {
        List<Object> items = new ArrayList<Object>();
        // While no adapter is set, getAdapter() is null and the list counts as empty, so waitFor
        // keeps waiting instead of failing on a cast.
        if (list.getAdapter() instanceof HeaderViewListAdapter) {
            ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                items.add(adapter.getItem(i));
            }
        }
        return items;
    }

    /** What the list shows, once it shows something: store names, message titles or record ids. */
    private static String rows(ListView list) {
        // After a refresh or a filter, call names() directly. The list is already non-empty then,
        // and waiting here would return the old items.
        waitFor(() -> !shown(list).isEmpty());
        return names(list);
    }

    private static String names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (Object item : shown(list)) {
            // Any item that is not a Store or a Message is cast to CardRecord, so a list of
            // another type throws. The flow list, for example, gives "[61003, 61002, 61001]".
            names.add(item instanceof Store ? ((Store) item).getName()
                    : item instanceof Message ? ((Message) item).getTitle() : ((CardRecord) item).getId());
        }
        return names.toString();
    }

    /** Clicks the list's item (0-based, below the pull-to-refresh header). */
    private static void click(ListView list, int item) {
        // Position 0 is the refresh header, so item 0 is position 1. The same number is passed as
        // the id, with no row view.
        list.performItemClick(null, item + 1, item + 1);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        // Presses the positive button of the most recent dialog, the delete confirmation where it
        // is used. It throws if no dialog was shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
    }

    /** Pulls the card's header down and lets go. */
    private static void pull(View view) {
        // All three events share one timestamp. The finger goes down at y 0, drags to y 720 and
        // lifts there, and the test relies on that drag starting the scroll view's refresh.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 720, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 720, 0));
    }

    @Test
    public void aRecommendedStoreGivesItsMemberCard() {
        startLocated();
        RecommendListActivity recommended = Robolectric.buildActivity(RecommendListActivity.class).setup().get();
        ListView stores = list(recommended);
        assertEquals("[朝阳门洗车中心, 中关村汽车养护]", rows(stores));

        // Item 1 is 中关村汽车养护, whose card the user does not yet hold, unlike item 0, where the
        // seeded card is.
        click(stores, 1);
        ObtainCardActivity obtain = open(ObtainCardActivity.class);
        assertEquals("中关村汽车养护", text(obtain, R.id.txt_title));
        obtain.findViewById(R.id.btn_obtain).performClick();
        waitFor(obtain::isFinishing);
        assertEquals(app.getString(R.string.receive_success), ShadowToast.getTextOfLatestToast());
        // clearSharedFlags made sHasNewCard false first, so true here can only come from this
        // claim.
        assertTrue(DataUtils.sHasNewCard);
    }

    @Test
    public void aStoreWhoseCardIsHeldGivesNoSecondOne() {
        startLoggedIn();
        // Store 1001 is where the seeded card is held, so the claim is refused and the screen
        // stays open.
        ObtainCardActivity obtain = openObtain("1001");
        obtain.findViewById(R.id.btn_obtain).performClick();
        waitFor(() -> app.getString(R.string.already_have_card).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(obtain.isFinishing());
    }

    @Test
    public void pullingTheCardShowsItsCurrentDetail() {
        CardActivity card = openCard();
        pull(card.findViewById(R.id.scroll));
        // The card number is waited on before the other fields are read. All of them arrive after
        // the pull.
        waitFor(() -> text(card, R.id.txt_card_no).equals("8801000123"));
        assertEquals("余额：80.0元", text(card, R.id.txt_money));
        assertEquals("折扣：9.5折", text(card, R.id.txt_discount));
        assertEquals("010-65001234", text(card, R.id.txt_contact));
        // The balance shown as 80.0元 is also kept in sMoney; the delta of 0 demands an exact
        // match.
        assertEquals(80f, DataUtils.sMoney, 0);
    }

    @Test
    public void theCardOpensItsFlowMessagesAndBranches() {
        CardActivity card = openCard();
        card.findViewById(R.id.flow).performClick();
        CardListActivity flow = open(CardListActivity.class);
        assertEquals("[61003, 61002, 61001]", rows(list(flow)));
        click(list(flow), 0);
        // Record 61003 was at 陆家嘴精洗店, the chain's other branch in the branch list below. So the
        // flow includes records from branches other than the card's own.
        assertEquals("陆家嘴精洗店消费", text(open(ConsumptionDetailActivity.class), R.id.txt_title));

        card.findViewById(R.id.message).performClick();
        // the chain's messages and those of the card's branch (1001), not 2001's
        CardListActivity messages = open(CardListActivity.class);
        assertEquals("[朝阳门店新增打蜡服务, 会员日洗车九折]", rows(list(messages)));
        // a pull-up for older ones, then a pull-down: the messages are reloaded, not added again
        PullToRefreshListView pull = messages.findViewById(R.id.ptr_data);
        pull.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pull.setRefreshing();
        waitFor(() -> !pull.isRefreshing());
        pull.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pull.setRefreshing();
        waitFor(() -> !pull.isRefreshing());
        assertEquals("[朝阳门店新增打蜡服务, 会员日洗车九折]", names(list(messages)));

        card.findViewById(R.id.store).performClick();
        // The branch list shows both stores of the chain, the card's own first.
        assertEquals("[朝阳门洗车中心, 陆家嘴精洗店]", rows(list(open(CardListActivity.class))));
    }

    @Test
    public void aDeletedCardCanBeClaimedAgain() {
        CardActivity card = openCard();
        card.findViewById(R.id.img_delete).performClick();
        confirm();
        waitFor(card::isFinishing);
        assertEquals(app.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertTrue(DataUtils.sIsCardDeleted);

        // After the deletion, store 1001 gives a card again, where
        // aStoreWhoseCardIsHeldGivesNoSecondOne was refused.
        ObtainCardActivity obtain = openObtain("1001");
        obtain.findViewById(R.id.btn_obtain).performClick();
        waitFor(obtain::isFinishing);
        assertEquals(app.getString(R.string.receive_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExpiredSessionIsRenewedBeforeTheCardIsDeleted() {
        CardActivity card = openCard();
        // After this, the delete request meets an expired session. The test checks only that the
        // delete still ends in success.
        server.expireSessions();
        card.findViewById(R.id.img_delete).performClick();
        confirm();
        waitFor(card::isFinishing);
        assertEquals(app.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeletedConsumptionLeavesTheList() {
        startLoggedIn();
        ActivityController<ConsumptionActivity> consumptions = Robolectric.buildActivity(ConsumptionActivity.class).setup();
        // The list holds the same three records as the card's flow, newest first.
        assertEquals("[61003, 61002, 61001]", rows(list(consumptions.get())));
        ConsumptionDetailActivity detail = openNewestConsumption(consumptions);
        // The items of a consumption are joined by a newline.
        assertEquals("精致洗车\n打蜡", text(detail, R.id.txt_items));

        detail.findViewById(R.id.img_delete).performClick();
        confirm();
        waitFor(detail::isFinishing);
        // Resuming the paused list must reload it, so 61003 is gone without building a new screen.
        // A freshly built screen then gives the same two records, so the deletion was not only
        // local.
        consumptions.resume();
        assertEquals("[61002, 61001]", names(list(consumptions.get())));
        assertEquals("[61002, 61001]", rows(list(Robolectric.buildActivity(ConsumptionActivity.class).setup().get())));
    }

    @Test
    public void aConsumptionIsEvaluatedOnce() {
        startLoggedIn();
        ConsumptionDetailActivity detail = openNewestConsumption(Robolectric.buildActivity(ConsumptionActivity.class).setup());
        // The same consumption is evaluated twice. The first commit must answer
        // evaluation_commit_success and the second evaluation_is_committed, each as a toast. The
        // detail stays open, so each round opens a new evaluation screen from the same button.
        for (int answer : new int[] { R.string.evaluation_commit_success, R.string.evaluation_is_committed }) {
            detail.findViewById(R.id.btn_evaluate).performClick();
            StoreEvaluationActivity evaluation = open(StoreEvaluationActivity.class);
            evaluation.findViewById(R.id.rdb_good).performClick();
            evaluation.findViewById(R.id.txt_commit).performClick();
            waitFor(() -> app.getString(answer).equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void aServiceCategoryListsItsStoresAndASearchNarrowsThem() {
        startLocated();
        OtherServicesActivity services = Robolectric.buildActivity(OtherServicesActivity.class).setup().get();
        ListView categories = services.findViewById(R.id.list_category);
        // Six categories are shown before the server's list replaces them on a later visit.
        assertEquals(6, categories.getAdapter().getCount());
        // Position 0 is used here because this list has no refresh header. Category 0 opens the
        // search titled 洗车.
        categories.performItemClick(null, 0, 0);

        SearchStoreActivity search = open(SearchStoreActivity.class);
        assertEquals("洗车", text(search, R.id.txt_title));
        ListView stores = list(search);
        assertEquals("[朝阳门洗车中心, 中关村汽车养护]", rows(stores));
        // The search icon is clicked before edt_search gets its text, and txt_search then starts
        // the query.
        search.findViewById(R.id.img_search).performClick();
        ((EditText) search.findViewById(R.id.edt_search)).setText("中关村");
        search.findViewById(R.id.txt_search).performClick();
        // names() is waited on, because the list already shows two stores and rows() would return
        // at once.
        waitFor(() -> names(stores).equals("[中关村汽车养护]"));
    }

    @Test
    public void aStoreFoundIsEvaluated() {
        startLocated();
        SearchStoreActivity search = Robolectric.buildActivity(SearchStoreActivity.class,
                new Intent(app, SearchStoreActivity.class).putExtra("category", "2").putExtra("title", "保养")).setup().get();
        ListView stores = list(search);
        assertEquals("[中关村汽车养护]", rows(stores));
        // The row view is built straight from the wrapped adapter at index 0, with no header
        // offset, to read its texts.
        View row = ((HeaderViewListAdapter) stores.getAdapter()).getWrappedAdapter().getView(0, null, stores);
        assertEquals("0条评价", ((TextView) row.findViewById(R.id.txt_appraisal)).getText().toString());
        row.findViewById(R.id.txt_review).performClick();

        StoreEvaluationActivity evaluation = open(StoreEvaluationActivity.class);
        evaluation.findViewById(R.id.rdb_good).performClick();
        evaluation.findViewById(R.id.txt_commit).performClick();
        waitFor(evaluation::isFinishing);
        assertEquals(app.getString(R.string.evaluation_commit_success), ShadowToast.getTextOfLatestToast());
        // the store now has the comment, at a 100% good rate
        SearchStoreActivity again = Robolectric.buildActivity(SearchStoreActivity.class, search.getIntent()).setup().get();
        rows(list(again));
        row = ((HeaderViewListAdapter) list(again).getAdapter()).getWrappedAdapter().getView(0, null, list(again));
        assertEquals("1条评价", ((TextView) row.findViewById(R.id.txt_appraisal)).getText().toString());
        // One comment rated good out of one gives the rate of 100%.
        assertEquals("好评率100%", ((TextView) row.findViewById(R.id.txt_rate)).getText().toString());
    }

    @Test
    public void theServersCategoriesReplaceTheLocalOnesOnTheNextVisit() {
        startLoggedIn();
        // The test takes sIsCheckDb turning true, after the first visit, as the sign that the
        // server's categories are stored.
        Robolectric.buildActivity(OtherServicesActivity.class).setup();
        waitFor(() -> DataUtils.sIsCheckDb);
        ListView categories = Robolectric.buildActivity(OtherServicesActivity.class).setup().get().findViewById(R.id.list_category);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            // Categories are NameValuePair items, and getName() is the text each one shows.
            names.add(((NameValuePair) categories.getAdapter().getItem(i)).getName());
        }
        // Four categories from the server stand where six were shown before.
        assertEquals("[洗车, 保养, 美容, 维修]", names.toString());
    }
}
