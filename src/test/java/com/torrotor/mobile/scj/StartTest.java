/*
 * Checks the app's start paths under Robolectric: a first launch through the three-page guide, a
 * stored auth code that logs in and fills the main screen, an auth code the server rejects, and a
 * launch with no network. launch() builds the splash screen and returns the intent it started, and
 * target() reads that intent's class name. This lets each start test assert on the next screen
 * without building it. The app, server, preferences and the wait helpers come from AppTestCase.
 */
package com.torrotor.mobile.scj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.scj.adapter.ProductAdapter;
import com.torrotor.mobile.scj.model.ServiceCategory;
import com.torrotor.mobile.scj.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTestCase {

    /**
     * setup() takes the splash screen through create, start and resume. Only the intent it starts
     * is kept, and the activity itself is dropped.
     */
    private Intent launch() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        return nextStartedActivity();
    }

    /**
     * Reads the explicit component's class name, so an intent without a component would throw
     * here.
     */
    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void firstLaunchGoesThroughTheGuideToTheMainScreen() {
        Intent next = launch();
        assertEquals(GuiderActivity.class.getName(), target(next));

        GuiderActivity guide = Robolectric.buildActivity(GuiderActivity.class, next).setup().get();
        ViewPager pager = guide.findViewById(R.id.act_guider_vp);
        // Three guide pages, so the last one, which holds the button, is index 2.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        View lastPage = pager.getChildAt(pager.getChildCount() - 1);
        lastPage.findViewById(R.id.vp_exp_btn).performClick();

        assertEquals(MainActivity.class.getName(), target(nextStartedActivity()));
        // The preference keyed by the version name, read with a default of true, must now be
        // false, which records that this version's guide was seen.
        assertFalse(PrefUtils.getBoolean(app, app.getAppVerName(), true));
    }

    @Test
    public void storedAuthCodeLogsInAndTheMainScreenShowsTheCitysServices() {
        MainActivity main = startLoggedIn();
        assertTrue(app.isLogin());
        assertEquals("测试车主", app.getUser_2().getNick());
        waitFor(() -> "北京".equals(app.getCity()));
        // the service page: the fixed free-wash entry, then 北京's three products from the server
        ViewPager pages = main.findViewById(R.id.act_main_vp);
        // Checks every page the pager currently holds, unwrapping the header adapter the
        // pull-to-refresh list adds. It accepts the first page whose ProductAdapter reaches 4
        // rows.
        waitFor(() -> {
            for (int i = 0; i < pages.getChildCount(); i++) {
                ListView list = ((PullToRefreshListView) pages.getChildAt(i)
                        .findViewById(R.id.act_main_product_new_lv)).getRefreshableView();
                ListAdapter shown = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
                if (shown instanceof ProductAdapter && shown.getCount() == 4) {
                    return true;
                }
            }
            return false;
        });

        main.findViewById(R.id.act_main_classify_tv).performClick();
        GridView classify = main.findViewById(R.id.act_main_classify_gv);
        // A count above 1 means entries beyond the leading ALL have arrived.
        waitFor(() -> classify.getAdapter() != null && classify.getAdapter().getCount() > 1);
        List<String> categories = new ArrayList<String>();
        ListAdapter adapter = classify.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            categories.add(((ServiceCategory) adapter.getItem(i)).getServiceDesc());
        }
        assertEquals("[ALL, 洗车, 保养, 美容, 维修]", categories.toString());
    }

    @Test
    public void authCodeTheServerDoesNotKnowLeadsToLogin() {
        // Writing false under the version-name key makes the splash skip the guide and act on the
        // stored auth code.
        PrefUtils.writeBoolean(app, app.getAppVerName(), false);
        PrefUtils.writeString(app, "auth_code", "UNKNOWN");
        assertEquals(LoginActivity.class.getName(), target(launch()));
        assertFalse(app.isLogin());
    }

    @Test
    public void withoutNetworkTheSplashShowsTheNetworkPrompt() {
        // No active network info is what the splash screen sees as offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Reads the most recent alert dialog Robolectric recorded, so the prompt must be the last
        // dialog built during setup.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.not_connect), shadowOf(prompt).getMessage().toString());
    }
}
