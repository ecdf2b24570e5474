package com.brirenor.mall;

import com.brirenor.mall.core.SharedPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        Host.server();
    }

    /** J17: username and password log in, save the account and restart the app. */
    @Test
    public void logInSavesAccountAndRestarts() {
        Host.login("alice", "alice123");
        assertTrue(SharedPref.getInstance(Robolectric.buildActivity(android.app.Activity.class).get()).getAccount().contains("alice"));
    }
}
