/*
 * Checks that every listed screen can be built under a logged-in user and run through create,
 * start and resume with no extras. The test fails on the first screen whose setup throws.
 */
package com.torrotor.mobile.scj;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The other version's screens are in the build and declared: each opens. */
public class OtherVersionTest extends AppTestCase {

    @Test
    public void eachScreenOpens() {
        startLoggedIn();
        Class<?>[] screens = { AboutActivity.class, AccountActivity.class, AuthorizeActivity.class,
                CallActivity.class, CaptureActivity.class, CardActivity.class, CardListActivity.class,
                ConsumptionActivity.class, ConsumptionDetailActivity.class, DraftActivity.class,
                EditUserActivity.class, MessageDetailActivity.class, MessagesActivity.class,
                ObtainCardActivity.class, OtherServicesActivity.class, PasswordActivity.class,
                PersonalActivity.class, PersonalListActivity.class, RecommendListActivity.class,
                SearchRoadActivity.class, SearchStoreActivity.class, ShareDetailActivity.class,
                VehicleActivity.class, VehicleModelActivity.class };
        for (Class<?> screen : screens) {
            // The intent carries no extras, so each screen must cope without its usual ones. The
            // decor view check only confirms that a window was built.
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            assertNotNull(activity.getWindow().getDecorView());
        }
    }
}
