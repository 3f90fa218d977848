/*
 * Checks that a ProcessDialog shows the message set on it: a Robolectric activity hosts the
 * dialog, setMessage is called before show, and the test reads the R.id.txt_loading text view from
 * the shown dialog.
 */
package com.torrotor.mobile.scj.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.torrotor.mobile.scj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProcessDialogTest {

    @Test
    public void showsItsMessageInTheProgressLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProcessDialog dialog = ProcessDialog.createDialog(activity);
        dialog.setMessage("请稍候");
        // The dialog must be shown before findViewById, so that the text view can be found and
        // read.
        dialog.show();
        assertEquals("请稍候", ((TextView) dialog.findViewById(R.id.txt_loading)).getText().toString());
    }
}
