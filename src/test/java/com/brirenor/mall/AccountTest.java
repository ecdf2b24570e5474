/*
 * Robolectric tests that drive the account screens against StubServer: log in, forgotten password,
 * WeChat log in, sign up, profile and address editing, password change and settings, plus several
 * edge cases. Each test launches real activities, taps views by resource id and waits with
 * Host.until, because requests answer asynchronously. Screen results are passed back by hand with
 * receiveResult. Assertions read the visible text, dialog state and the account and barcode saved
 * in SharedPref.
 */
package com.brirenor.mall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.brirenor.mall.activity.AddEditAddressActivity;
import com.brirenor.mall.activity.LoginActivity;
import com.brirenor.mall.activity.MainActivity;
import com.brirenor.mall.activity.ProfileActivity;
import com.brirenor.mall.activity.SettingActivity;
import com.brirenor.mall.activity.SignUpActivity;
import com.brirenor.mall.activity.SplashActivity;
import com.brirenor.mall.core.Constant;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.core.SharedPref;
import com.brirenor.mall.models.LoginModel;
import com.brirenor.mall.utils.AESCrypt;
import com.brirenor.mall.wxapi.WXEntryActivity;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        Host.server();
        if (Core.getInstance().getDataHolder() == null) Host.start();
    }

    /** Username and password log in, save the account with encrypted credentials, restart logged in. */
    @Test
    public void logInSavesAccountAndRestarts() throws Exception {
        // Host.login returns the restart Intent that follows a successful log in.
        Intent restart = Host.login("alice", "alice123");
        LoginModel.CustomerModel c = saved();
        // Both the username and the password are stored encrypted, and each must decrypt back to
        // the typed value.
        assertEquals("alice", AESCrypt.decrypt(c.loginUsername));
        assertNotEquals("alice123", c.loginPassword);
        assertEquals("alice123", AESCrypt.decrypt(c.loginPassword));
        // Per Utils.isLive, the login also fetched the coin barcode and saved it.
        assertEquals("880000000001", pref().getBarcode());
        // Launching the restart must lead to MainActivity with the logged-in customer's id loaded.
        Host.launch(restart);
        assertEquals(MainActivity.class.getName(), Host.awaitNext().getComponent().getClassName());
        assertEquals("1", Core.getInstance().getDataHolder().getCustomerId());
    }

    /** Log in refused: empty fields, then a wrong password. */
    @Test
    public void logInRefusesEmptyFieldsAndWrongPassword() {
        LoginActivity a = Host.launch(LoginActivity.class);
        TextInputLayout user = a.findViewById(R.id.activity_login_username_text_input_layout),
                pass = a.findViewById(R.id.activity_login_password_text_input_layout);
        // With both fields empty, only the username error is checked. The password error is
        // checked after a username is typed.
        tap(a, R.id.activity_login_login);
        assertEquals(s(R.string.this_field_is_required), String.valueOf(user.getError()));
        type(a, R.id.activity_login_username_edit_text, "alice");
        tap(a, R.id.activity_login_login);
        assertEquals(s(R.string.this_field_is_required), String.valueOf(pass.getError()));
        type(a, R.id.activity_login_password_edit_text, "wrong");
        tap(a, R.id.activity_login_login);
        shows(a, R.string.invalid_login);
    }

    /** Forgot password, unknown then known e-mail. */
    @Test
    public void forgotPasswordAnswersByEmail() {
        LoginActivity a = Host.launch(LoginActivity.class);
        forgot(a, "nobody@mail.example");
        shows(a, R.string.email_not_found);
        forgot(a, "alice@mail.example");
        shows(a, R.string.reset_link_has_been_send_to_your_email);
    }

    /** WeChat's answer through WXEntryActivity, the e-mail completion dialog, barcode, restart. */
    @Test
    public void weixinLogInAsksForEmailAndRestarts() {
        // Built through a controller so the test can pause and resume the log-in screen around
        // WXEntryActivity.
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity a = c.get();
        tap(a, R.id.activity_login_wechat);
        // The test device has no WeChat installed, so the button only shows a message, and the
        // test then supplies the answer itself.
        shows(a, R.string.please_install_wechat);
        // WeChat's part: its answer comes to WXEntryActivity, over the paused log-in screen.
        c.pause();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code-mei";
        // errCode keeps its default of 0, which is ERR_OK, so this answer starts GetProfile.
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
        // Waits for the background task to store the profile before the log-in screen resumes.
        Host.until(() -> Core.getInstance().getDataHolder().getWeixinProfile() != null);
        // Resuming makes LoginActivity read the stored profile. That profile has no email field,
        // so a dialog asks for one.
        c.resume();
        AlertDialog d = dialog();
        EditText email = (EditText) shadowOf(d).getView();
        email.setText("mei@");
        // An incomplete address is refused with an error on the field, and the dialog stays open
        // for a second try.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(s(R.string.invalid_email), String.valueOf(email.getError()));
        email.setText("mei@mail.example");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(SplashActivity.class.getName(), Host.awaitNext().getComponent().getClassName());
        assertEquals("mei@mail.example", saved().email);
        // The saved account JSON must mark the account as a social login.
        assertTrue(pref().getAccount().contains("\"isSocialLogin\":true"));
        assertTrue(pref().getBarcode().startsWith("8800"));
    }

    /** Sign up with the country and state pickers, then log in and restart. */
    @Test
    public void signUpCreatesAccountAndLogsIn() {
        LoginActivity a = Host.launch(LoginActivity.class);
        tap(a, R.id.activity_login_sign_up);
        SignUpActivity s = Host.launch(Host.awaitNext());
        fillSignUp(s, "meiling", "abcd");
        tap(s, R.id.activity_sign_up_country);
        // Country index 1 and state index 3 are expected to be the values named in the check
        // below.
        pick(1);
        tap(s, R.id.activity_sign_up_state);
        pick(3);
        assertTrue(Host.text(s).contains("Malaysia") && Host.text(s).contains("Selangor"));
        tap(s, R.id.activity_sign_up_sign_up);
        assertEquals(SplashActivity.class.getName(), Host.awaitNext().getComponent().getClassName());
        assertEquals("meiling", saved().username);
    }

    /** Sign up refused: the field checks in their order, then a taken username. */
    @Test
    public void signUpChecksFieldsAndRefusesTakenUsername() {
        SignUpActivity s = Host.launch(SignUpActivity.class);
        tap(s, R.id.activity_sign_up_sign_up);
        assertEquals(s(R.string.this_field_is_required), error(s, R.id.activity_sign_up_username));
        // The password "abc" is one short of the minimum, so the next refusal is the length check.
        // The confirm field keeps "abc" afterwards, which makes the following refusal a mismatch.
        fillSignUp(s, "alice", "abc");
        tap(s, R.id.activity_sign_up_sign_up);
        assertEquals(s(R.string.password_required_at_least_4_characters), error(s, R.id.activity_sign_up_password));
        type(s, R.id.activity_sign_up_password_edit_text, "abcd");
        tap(s, R.id.activity_sign_up_sign_up);
        assertEquals(s(R.string.password_does_not_match), error(s, R.id.activity_sign_up_confirm_password));
        type(s, R.id.activity_sign_up_confirm_password_edit_text, "abcd");
        type(s, R.id.activity_sign_up_email_edit_text, "mei@");
        tap(s, R.id.activity_sign_up_sign_up);
        assertEquals(s(R.string.invalid_email), error(s, R.id.activity_sign_up_email));
        type(s, R.id.activity_sign_up_email_edit_text, "mei@mail.example");
        tap(s, R.id.activity_sign_up_sign_up);
        // Country and state use their own error views rather than TextInputLayout errors, so
        // visibility is checked.
        assertEquals(View.VISIBLE, s.findViewById(R.id.activity_sign_up_country_error).getVisibility());
        tap(s, R.id.activity_sign_up_country);
        pick(0);
        tap(s, R.id.activity_sign_up_sign_up);
        assertEquals(View.VISIBLE, s.findViewById(R.id.activity_sign_up_state_error).getVisibility());
        tap(s, R.id.activity_sign_up_state);
        pick(0);
        tap(s, R.id.activity_sign_up_sign_up);
        // Every field now passes, and the server refuses the username because it already exists.
        shows(s, R.string.username_taken);
    }

    /** The profile, then edit profile with its result back to the profile. */
    @Test
    public void profileShowsCustomerAndEditsIt() {
        ProfileActivity p = profile();
        // The header shows the full name on one line and the username on the next.
        assertTrue(Host.text(p).contains("Alice Tan\nalice"));
        tap(p, R.id.activity_profile_user_details_layout);
        Intent edit = Host.awaitNext();
        SignUpActivity s = Host.launch(edit);
        EditText address1 = s.findViewById(R.id.activity_sign_up_address_1_edit_text);
        // The edit form is filled from the server asynchronously, so the test waits before typing.
        Host.until(() -> address1.getText().toString().equals("21 Jalan Raja Chulan"));
        type(s, R.id.activity_sign_up_first_name_edit_text, "Alicia");
        tap(s, R.id.activity_sign_up_sign_up);
        Host.until(s::isFinishing);
        // Robolectric does not deliver activity results between screens, so the edit screen's
        // result code is handed to the profile here.
        shadowOf(p).receiveResult(edit, shadowOf(s).getResultCode(), null);
        shows(p, R.string.update_profile_successfully);
        Host.until(() -> Host.text(p).contains("Alicia Tan"));
    }

    /** Change password (an empty or wrong old one refused); the saved account keeps the new one encrypted. */
    @Test
    public void changePasswordSavesItEncrypted() throws Exception {
        ProfileActivity p = profile();
        // An empty old password is refused in the dialog itself, before any request.
        TextInputLayout old = changePassword(p, "", "alice456").findViewById(R.id.layout_change_password_old);
        assertEquals(s(R.string.this_field_is_required), String.valueOf(old.getError()));
        changePassword(p, "nope", "alice456");
        // This refusal is the server's own message shown as a toast, so it is matched as literal
        // text.
        Host.until(() -> "Old password is incorrect".equals(ShadowToast.getTextOfLatestToast()));
        changePassword(p, "alice123", "alice456");
        shows(p, R.string.change_password_successfully);
        // The new password is saved encrypted and decrypts to the value typed.
        String saved = saved().loginPassword;
        assertNotEquals("alice456", saved);
        assertEquals("alice456", AESCrypt.decrypt(saved));
    }

    /** Add an address, then choose it as the default. */
    @Test
    public void addAddressAndChooseItAsDefault() {
        ProfileActivity p = profile();
        tap(p, R.id.activity_profile_add_address);
        Intent add = Host.awaitNext();
        AddEditAddressActivity a = Host.launch(add);
        int[] ids = {R.id.activity_add_address_first_name, R.id.activity_add_address_last_name, R.id.activity_add_address_company,
                R.id.activity_add_address_address_1, R.id.activity_add_address_address_2, R.id.activity_add_address_city, R.id.activity_add_address_postcode};
        String[] values = {"Alice", "Tan", "Shop", "3 Lebuh Pantai", "Level 2", "George Town", "10300"};
        for (int i = 0; i < ids.length; i++) type(a, ids[i], values[i]);
        tap(a, R.id.activity_add_address_country_card_view);
        pick(1);
        tap(a, R.id.activity_add_address_state_card_view);
        pick(2);
        // submit confirms the dialog and waits for the screen to finish, so the result code is set
        // by then.
        submit(a);
        assertEquals(Constant.ADD_ADDRESS_SUCCESS, shadowOf(a).getResultCode());
        shadowOf(p).receiveResult(add, Constant.ADD_ADDRESS_SUCCESS, null);
        tap(p, R.id.activity_profile_address_layout);
        AlertDialog chooser = dialog();
        // pick(2) chooses the third entry, which the final check shows is the new address.
        assertEquals(3, chooser.getListView().getCount());
        pick(2);
        shows(p, R.string.change_default_address_successfully);
        // A fresh profile screen must show the new address as the default, country and state
        // included.
        assertTrue(address(profile()).contains("3 Lebuh Pantai\nLevel 2\nGeorge Town\n10300\nPulau Pinang\nMalaysia"));
    }

    /** Edit the default address, then delete it. */
    @Test
    public void editAndDeleteTheDefaultAddress() {
        ProfileActivity p = profile();
        tap(p, R.id.activity_profile_edit_address);
        Intent edit = Host.awaitNext();
        AddEditAddressActivity a = Host.launch(edit);
        type(a, R.id.activity_add_address_address_1, "23 Jalan Raja Chulan");
        submit(a);
        assertEquals(Constant.EDIT_ADDRESS_SUCCESS, shadowOf(a).getResultCode());
        shadowOf(p).receiveResult(edit, Constant.EDIT_ADDRESS_SUCCESS, null);
        // The profile reloads the edited address asynchronously after the result.
        Host.until(() -> address(p).startsWith("Alice Tan\nTan Trading\n23 Jalan Raja Chulan"));
        tap(p, R.id.activity_profile_delete_address);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shows(p, R.string.address_deleted_successfully);
        // With no default address left, the field shows its prompt text.
        Host.until(() -> address(p).equals(s(R.string.click_here_to_choose_a_default_address)));
    }

    /** Help centre, then store and language pickers; the restart carries them. */
    @Test
    public void settingsChangeStoreAndLanguageAndRestart() {
        // Store and language are saved in SharedPref across tests, so they are read first and
        // restored in finally, even when an assertion fails.
        String store = pref().getStore(), language = pref().getLanguage();
        try {
            changeStoreAndLanguage();
        } finally {
            // saved choices outlive the test
            pref().saveStore(store);
            pref().saveLanguage(language);
        }
    }

    private static void changeStoreAndLanguage() {
        SettingActivity s = Host.launch(SettingActivity.class);
        tap(s, R.id.activity_setting_faq_layout);
        Activity help = Host.launch(Host.awaitNext());
        WebView web = help.findViewById(R.id.activity_product_detail_description_web_view);
        // The help centre opens in a WebView whose last loaded URL is checked.
        assertEquals("https://help.shop.example/", shadowOf(web).getLastLoadedUrl());
        tap(s, R.id.activity_setting_store_layout);
        assertEquals(2, dialog().getListView().getCount());
        pick(1);
        tap(s, R.id.activity_setting_language_layout);
        pick(1);
        assertTrue(Host.text(s).contains("China Store"));
        // Leaving settings after a change restarts through SplashActivity.
        s.onBackPressed();
        Intent restart = Host.awaitNext();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        Host.launch(restart);
        Intent main = Host.awaitNext();
        // The main screen's extras must carry category and popup text in the newly chosen store
        // and language.
        assertTrue(main.getStringExtra("category").contains("电子产品"));
        assertTrue(main.getStringExtra("popup").contains("金币券"));
    }

    // ---------------------------------------------------------------- helpers

    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static SharedPref pref() {
        // Reads SharedPref through the activity Core currently holds.
        return SharedPref.getInstance(Core.getInstance().getActivity());
    }

    private static LoginModel.CustomerModel saved() {
        // The saved account is LoginModel JSON, and the first customer is the logged-in one.
        return new Gson().fromJson(pref().getAccount(), LoginModel.class).customer.get(0);
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String error(Activity a, int layoutId) {
        return String.valueOf(((TextInputLayout) a.findViewById(layoutId)).getError());
    }

    private static void shows(Activity a, int id) {
        // Waits until the text appears anywhere on the activity's screen, whether as a label,
        // error or message.
        Host.until(() -> Host.text(a).contains(s(id)));
    }

    /** The dialog now showing, once no request is loading. */
    private static AlertDialog dialog() {
        // A one-slot array lets the lambda hand the found dialog back out.
        AlertDialog[] d = new AlertDialog[1];
        // ProgressDialog is an AlertDialog subclass, so it is excluded to avoid acting on the
        // loading spinner.
        Host.until(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing() && !(d[0] instanceof ProgressDialog));
        return d[0];
    }

    private static void pick(int index) {
        // performItemClick with a null view still delivers the position, with the id set equal to
        // it.
        dialog().getListView().performItemClick(null, index, index);
    }

    private static void forgot(LoginActivity a, String email) {
        tap(a, R.id.activity_login_forget);
        AlertDialog d = dialog();
        ((TextInputLayout) shadowOf(d).getView()).getEditText().setText(email);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void fillSignUp(SignUpActivity s, String username, String password) {
        int[] ids = {R.id.activity_sign_up_username_edit_text, R.id.activity_sign_up_password_edit_text, R.id.activity_sign_up_confirm_password_edit_text,
                R.id.activity_sign_up_first_name_edit_text, R.id.activity_sign_up_last_name_edit_text, R.id.activity_sign_up_email_edit_text,
                R.id.activity_sign_up_telephone_edit_text, R.id.activity_sign_up_address_1_edit_text, R.id.activity_sign_up_postcode_edit_text};
        String[] values = {username, password, password, "Mei", "Ling", "meiling@mail.example", "0187654321", "9 Jalan Ampang", "50450"};
        for (int i = 0; i < ids.length; i++) type(s, ids[i], values[i]);
    }

    /** Alice's profile screen, once her default address shows. */
    private static ProfileActivity profile() {
        Host.login("alice", "alice123");
        ProfileActivity p = Host.launch(ProfileActivity.class);
        // The address field holds several lines once loaded, so a newline means the server answer
        // has arrived.
        Host.until(() -> address(p).contains("\n"));
        return p;
    }

    private static String address(ProfileActivity p) {
        return ((TextView) p.findViewById(R.id.activity_profile_address)).getText().toString();
    }

    /** Fills and confirms the change-password dialog; returns its view. */
    private static View changePassword(ProfileActivity p, String old, String password) {
        tap(p, R.id.activity_profile_update_password);
        AlertDialog d = dialog();
        View v = shadowOf(d).getView();
        ((EditText) v.findViewById(R.id.layout_change_password_old_edit_text)).setText(old);
        ((EditText) v.findViewById(R.id.layout_change_password_new_edit_text)).setText(password);
        ((EditText) v.findViewById(R.id.layout_change_password_new_confirm_edit_text)).setText(password);
        // Returns the dialog's view so the caller can read field errors after the click.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return v;
    }

    private static void submit(AddEditAddressActivity a) {
        tap(a, R.id.activity_add_address_submit);
        // The submit asks for confirmation first, and then the screen finishes on success.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(a::isFinishing);
    }

    /** A zone picked for one country is dropped when another country is picked. */
    @Test
    public void anotherCountryDropsTheZonePickedBefore() {
        Host.login("alice", "alice123");
        AddEditAddressActivity a = Host.launch(AddEditAddressActivity.class);
        int[] ids = {R.id.activity_add_address_first_name, R.id.activity_add_address_last_name, R.id.activity_add_address_company,
                R.id.activity_add_address_address_1, R.id.activity_add_address_address_2, R.id.activity_add_address_city, R.id.activity_add_address_postcode};
        // Every text field gets "x", so only the region can fail validation.
        for (int id : ids) type(a, id, "x");
        tap(a, R.id.activity_add_address_country_card_view);
        pick(1);
        tap(a, R.id.activity_add_address_state_card_view);
        pick(2);
        tap(a, R.id.activity_add_address_country_card_view);
        // Choosing another country must clear the state chosen before, which shows as an empty
        // state with an error on submit.
        pick(2);
        tap(a, R.id.activity_add_address_submit);
        TextView state = a.findViewById(R.id.activity_add_address_state);
        assertEquals(s(R.string.region_is_empty), String.valueOf(state.getError()));
        assertEquals("", state.getText().toString());
    }

    /** With Play services to be updated, the Google button says they are unavailable. */
    @Test
    public void googleLogInWithoutPlayServicesSaysSo() {
        LoginActivity a = Host.launch(LoginActivity.class);
        tap(a, R.id.activity_login_google);
        shows(a, R.string.google_service_unavailable);
    }

    /** With no stored account, an edited address still reloads the profile and a changed password stores none. */
    @Test
    public void profileWithoutStoredAccountReloadsAndChangesPassword() {
        ProfileActivity p = profile();
        // An empty saved account stands for the case with no stored login.
        pref().saveAccount("");
        tap(p, R.id.activity_profile_edit_address);
        Intent edit = Host.awaitNext();
        AddEditAddressActivity a = Host.launch(edit);
        type(a, R.id.activity_add_address_address_1, "23 Jalan Raja Chulan");
        submit(a);
        shadowOf(p).receiveResult(edit, Constant.EDIT_ADDRESS_SUCCESS, null);
        Host.until(() -> address(p).startsWith("Alice Tan\nTan Trading\n23 Jalan Raja Chulan"));
        changePassword(p, "alice123", "alice456");
        shows(p, R.string.change_password_successfully);
        // The password change succeeds, but the saved account is left empty instead of being
        // recreated.
        assertEquals("", pref().getAccount());
    }

    /** Leaving the profile while a request runs under its spinner closes the spinner. */
    @Test
    public void profileLeftWhileLoadingClosesSpinner() {
        Host.login("alice", "alice123");
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity p = c.get();
        Host.until(() -> address(p).contains("\n"));
        Dialog spinner;
        // the server answers only once the screen is gone
        synchronized (StubServer.class) {
            tap(p, R.id.activity_profile_address_layout);
            spinner = ShadowDialog.getLatestDialog();
            assertTrue(spinner.isShowing());
            c.pause().stop().destroy();
        }
        assertFalse(spinner.isShowing());
    }
}
