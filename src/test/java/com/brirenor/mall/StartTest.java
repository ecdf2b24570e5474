package com.brirenor.mall;

import android.app.AlertDialog;
import android.content.Intent;

import com.brirenor.mall.activity.MainActivity;
import com.brirenor.mall.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Host.server();
    }

    /** J1: first run asks for a store (mobile sites left out), loads and opens the main screen. */
    @Test
    public void firstRunPicksStoreAndOpensMain() {
        Host.launch(SplashActivity.class);
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        dialog.getListView().performItemClick(null, 0, 0);
        Intent main = Host.awaitNext();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNotNull(main.getStringExtra("category"));
        assertTrue(main.getStringExtra("popup").length() > 2);
    }
}
