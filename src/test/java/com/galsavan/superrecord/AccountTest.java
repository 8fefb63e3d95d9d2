/*
 * Drives the account screens under Robolectric against a local sign-in server that startServer
 * starts once for the class. System.out is wrapped first, so every line the server prints,
 * including each code it issues, is collected in serverOut. Tests read issued codes from there
 * instead of from the app. The server's address reaches the app through the superrecord.api system
 * property. setUp clears the collected lines and the saved user, so each test starts logged out
 * with an empty log. Screens opened by a click are built from the intent the previous activity
 * started, after checking that it names the expected class.
 */
package com.galsavan.superrecord;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.galsavan.superrecord.activity.AboutActivity;
import com.galsavan.superrecord.activity.H5WebActivity;
import com.galsavan.superrecord.activity.LoginActivity;
import com.galsavan.superrecord.activity.MainActivity;
import com.galsavan.superrecord.activity.SettingActivity;
import com.galsavan.superrecord.bean.User;
import com.galsavan.superrecord.data.UserPrefs;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import signin.SignInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login against the sign-in stand-in, the Mine tab, settings, about and web pages. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Eleven digits starting 13, so it passes the phone pattern; the Mine tab shows it as
     * 138****1234.
     */
    private static final String PHONE = "13812341234";
    /** What the sign-in stand-in prints (it prints each code it issues, as an SMS would deliver it). */
    private static final List<String> serverOut = new CopyOnWriteArrayList<>();
    /**
     * Kept so stopServer can put the original stream back.
     */
    private static PrintStream stdout;
    private static SignInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        stdout = System.out;
        // Only println(String) is overridden, so each such line is recorded and then still printed
        // through to the original stream with autoflush; other print calls are not collected.
        System.setOut(new PrintStream(stdout, true) {
            @Override
            public void println(String line) {
                serverOut.add(line);
                super.println(line);
            }
        });
        // The wrapper is installed before the server starts, so none of its lines are missed.
        server = SignInServer.start(0);
        // Set before any test builds an activity, with the port the running server reports.
        System.setProperty("superrecord.api", "http://127.0.0.1:" + server.getPort() + "/");
    }

    @AfterClass
    public static void stopServer() {
        // The server is stopped before System.out is restored, so lines it prints while stopping
        // still go through the wrapper.
        server.stop();
        System.setOut(stdout);
    }

    @Before
    public void setUp() {
        // Saving a null user logs out; clearing serverOut lets requestCode and the no-request
        // check see only this test's lines.
        serverOut.clear();
        UserPrefs.saveUser(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void codeThenLoginStoresUserAndMineAndSettingsShowIt() {
        MainActivity main = mainOnMineTab();
        TextView userPhone = main.findViewById(R.id.user_phone);
        // When no one is logged in, the user line shows the app name.
        assertEquals(main.getString(R.string.app_name), userPhone.getText().toString());

        main.findViewById(R.id.ic_header).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // 104 is the request code under which the login result comes back to MainActivity.
        assertEquals(104, request.requestCode);
        LoginActivity login = build(LoginActivity.class, request.intent);
        TextView getCode = login.findViewById(R.id.get_code);
        String code = requestCode(login, PHONE);
        // After a code is sent, the button shows a countdown and stops taking clicks.
        assertEquals("59s", getCode.getText().toString());
        assertFalse(getCode.isClickable());

        ((EditText) login.findViewById(R.id.verify_code)).setText(code);
        login.findViewById(R.id.login).performClick();
        // Login runs off the main thread, so the test waits until the activity finishes before
        // checking its result.
        Host.waitFor(0, login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("登陆成功!", ShadowToast.getTextOfLatestToast());
        User user = UserPrefs.getUser(login);
        assertEquals(PHONE, user.phone);
        assertFalse(user.token.isEmpty());

        // Lets pending main-thread work run so the Mine tab can refresh before its text is
        // checked.
        Host.idle(0);
        // The middle four digits of the phone are masked.
        assertEquals("138****1234", userPhone.getText().toString());
        main.findViewById(R.id.rl_set_focus).performClick();
        SettingActivity setting = build(SettingActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("退出登陆", ((TextView) setting.findViewById(R.id.login_out)).getText().toString());
    }

    @Test
    public void wrongCodeIsRefused() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String code = requestCode(login, PHONE);
        // Adds 1 modulo 1000000 and pads to six digits, so the result always differs from the
        // issued code; 999999 becomes 000000.
        String wrong = String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
        ((EditText) login.findViewById(R.id.verify_code)).setText(wrong);
        login.findViewById(R.id.login).performClick();
        Host.waitFor(0, () -> "登陆失败!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(UserPrefs.getUser(login));
    }

    @Test
    public void badPhoneOrShortCodeIsRefusedBeforeAnyRequest() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phone_number)).setText("13812345");
        login.findViewById(R.id.get_code).performClick();
        assertEquals("请输入正确的手机号码！", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.phone_number)).setText(PHONE);
        ((EditText) login.findViewById(R.id.verify_code)).setText("12345");
        login.findViewById(R.id.login).performClick();
        assertEquals("请输入正确的验证码！", ShadowToast.getTextOfLatestToast());
        // Waits 500 ms so a request, had one been sent, would have had time to reach the server
        // and print.
        long end = System.currentTimeMillis() + 500;
        Host.waitFor(0, () -> System.currentTimeMillis() >= end);     // time for a request, had one been sent
        assertTrue(serverOut.isEmpty());
        // Only the two error toasts were shown, with no success or failure toast from a request.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(login.isFinishing());
    }

    @Test
    public void logoutClearsUserThenLoginOutOpensLogin() {
        User user = new User();
        user.phone = PHONE;
        user.token = "t";
        // A saved user with any token makes the screens start logged in.
        UserPrefs.saveUser(RuntimeEnvironment.getApplication(), user);
        MainActivity main = mainOnMineTab();
        TextView userPhone = main.findViewById(R.id.user_phone);
        assertEquals("138****1234", userPhone.getText().toString());
        main.findViewById(R.id.setting_switch).performClick();
        SettingActivity setting = build(SettingActivity.class, shadowOf(main).getNextStartedActivity());
        TextView loginOut = setting.findViewById(R.id.login_out);

        // While logged in, login_out logs out and switches its own text to the login prompt.
        loginOut.performClick();
        Host.idle(0);
        assertEquals("退出成功！", ShadowToast.getTextOfLatestToast());
        assertNull(UserPrefs.getUser(setting));
        assertEquals("立即登陆", loginOut.getText().toString());
        assertEquals(main.getString(R.string.app_name), userPhone.getText().toString());

        // The same view, now logged out, opens LoginActivity for a result.
        loginOut.performClick();
        ShadowActivity.IntentForResult request = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(104, request.requestCode);
    }

    @Test
    public void upgradeSaysLatestAndAboutShowsVersion() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.set_upgrade).performClick();
        assertEquals("当前已是最新版本！", ShadowToast.getTextOfLatestToast());
        setting.findViewById(R.id.set_about_us).performClick();
        AboutActivity about = build(AboutActivity.class, shadowOf(setting).getNextStartedActivity());
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
    }

    @Test
    public void linkOpensWebPageAndBackGoesBackThenCloses() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.set_pravacy).performClick();
        H5WebActivity web = build(H5WebActivity.class, shadowOf(setting).getNextStartedActivity());
        assertEquals("隐私政策", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
        WebView page = findWebView(web.findViewById(R.id.container));
        assertEquals("http://docs.example/html/jslp/agreement.html", shadowOf(page).getLastLoadedUrl());

        // The page engine's history after the user follows a link on the page.
        shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl());
        shadowOf(page).pushEntryToHistory("http://docs.example/html/jslp/next.html");
        web.findViewById(R.id.iv_back).performClick();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(web.isFinishing());
        web.findViewById(R.id.iv_back).performClick();
        assertTrue(web.isFinishing());
    }

    /** A page opened with no address keeps its title bar, runs its lifecycle and closes on back. */
    @Test
    public void pageWithoutAddressOpensAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), H5WebActivity.class).putExtra("title", "帮助与反馈");
        ActivityController<H5WebActivity> web = Robolectric.buildActivity(H5WebActivity.class, intent).setup();
        assertEquals("帮助与反馈", ((TextView) web.get().findViewById(R.id.tv_title)).getText().toString());
        web.get().findViewById(R.id.iv_back).performClick();
        assertTrue(web.get().isFinishing());
        // Runs the rest of the lifecycle so teardown is also exercised for a page with no address.
        web.pause().stop().destroy();
    }

    private static MainActivity mainOnMineTab() {
        // Called before MainActivity is built.
        Host.bindServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_my).performClick();
        Host.idle(0);
        return main;
    }

    private static <T extends Activity> T build(Class<T> cls, Intent intent) {
        // Fails early if the click opened a different screen.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Types the phone, taps get_code and returns the code the stand-in issued for it. */
    private static String requestCode(LoginActivity login, String phone) {
        ((EditText) login.findViewById(R.id.phone_number)).setText(phone);
        login.findViewById(R.id.get_code).performClick();
        Host.waitFor(0, () -> "验证码发送成功！".equals(ShadowToast.getTextOfLatestToast()));
        String prefix = "code for " + phone + ": ";
        // reduce keeps the last matching line, so the newest code wins when several were issued;
        // get throws if none was printed.
        String line = serverOut.stream().filter(l -> l.startsWith(prefix)).reduce((a, b) -> b).get();
        return line.substring(prefix.length());
    }

    /**
     * Searches depth-first through nested groups and returns the first WebView found, or null.
     */
    private static WebView findWebView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof WebView) return (WebView) group.getChildAt(i);
            if (group.getChildAt(i) instanceof ViewGroup) {
                WebView found = findWebView((ViewGroup) group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
