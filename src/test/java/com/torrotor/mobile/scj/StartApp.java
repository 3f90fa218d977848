/*
 * Drives one first launch under Robolectric and prints what each screen shows. The intent the
 * splash screen started is fed to the guide screen. Paging the guide to its third page brings up
 * the button whose click starts the main screen. Each screen is then dumped by walking its view
 * tree. It relies on server, nextStartedActivity and waitFor inherited from AppTestCase, so it
 * must run inside that test setup.
 */
package com.torrotor.mobile.scj;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: starts the replacement server, launches SplashActivity pointed at
 * it, and prints each screen reached and the texts it shows (a first launch: the guide, then the
 * main screen). Not part of the test run: `mvn -B test -Dtest=StartApp`.
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() {
        System.out.println("replacement server: " + server.url());
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(splash);
        // The splash screen only starts the next screen; the intent it started is replayed into
        // the guide so the guide gets the same extras.
        Intent next = nextStartedActivity();
        Activity guide = Robolectric.buildActivity(GuiderActivity.class, next).setup().get();
        print(guide);
        ViewPager pager = guide.findViewById(R.id.act_guider_vp);
        // Pages are changed one step at a time to reach index 2, the last guide page, before the
        // button is looked up.
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        // Searches the whole decor view for the first visible view with this id, so a copy on a
        // page that is not shown is passed over.
        View button = find(guide.getWindow().getDecorView(), R.id.vp_exp_btn);
        button.performClick();
        Activity main = Robolectric.buildActivity(MainActivity.class, nextStartedActivity()).setup().get();
        // Sets a deadline three seconds of wall-clock time ahead (now 1000 ms gives 4000 ms), so
        // waitFor's condition turns true only once that time has passed.
        long shown = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > shown);
        print(main);
    }

    /**
     * Depth-first, children in index order; returns null when no visible view matches. A hidden
     * view is skipped as a match, but its children are still searched.
     */
    private static View find(View view, int id) {
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(Activity activity) {
        System.out.println("== screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    /**
     * Returns at the first view that is not VISIBLE, so nothing under a hidden container is
     * printed. Empty texts are skipped, and a TextView's own text comes before its children's.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
