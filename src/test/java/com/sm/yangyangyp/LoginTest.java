/*
 * Drives LoginActivity under Robolectric while a MockWebServer plays the backend, whose address
 * goes into Url.BaseUrl before each launch. Tests type into fields, click, and then idle the main
 * looper so posted work runs. Network replies come back on other threads, so waitFor polls with
 * short sleeps and idling until a toast or state appears. Each test checks the requests the server
 * recorded, toasts, started screens, and the session left in MyApplication and shared preferences.
 */
package com.sm.yangyangyp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sm.yangyangyp.activity.FindPwdActivity;
import com.sm.yangyangyp.activity.HomeActivity;
import com.sm.yangyangyp.activity.LoginActivity;
import com.sm.yangyangyp.activity.WebActivity;
import com.sm.yangyangyp.activity.WebActivity2;
import com.sm.yangyangyp.fragment.MessLoginFragment;
import com.sm.yangyangyp.fragment.PwsLoginFragment;
import com.sm.yangyangyp.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Each job from the launcher, as the app hosts the two login fragments, against a MockWebServer.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private MockWebServer server;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        // Must be set before the activity starts, since pages and request paths are joined onto
        // it; server.url("/") ends in the slash those paths expect.
        Url.BaseUrl = server.url("/").toString();
        // setupActivity runs create, start and resume, so the SMS fragment is already in the
        // container when a test begins.
        activity = Robolectric.setupActivity(LoginActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Listeners run at once on click, but fragment commits and posted messages wait on the
        // main looper; idling flushes them so the next assertion sees the new state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void answer(String json) {
        // Queued responses are handed out in order, one per request, and a request with nothing
        // queued waits until one is enqueued.
        server.enqueue(new MockResponse().setBody(json));
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s, before the final assert fails; idling each round
        // lets callbacks posted back to the main thread run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private Intent assertStarted(Class<? extends Activity> screen) {
        // Takes the next started intent not yet consumed, so successive calls check successive
        // screens; with none left this gives null and fails on getComponent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void launcherSwitchesBetweenTheTwoLogins() {
        assertTrue(current() instanceof MessLoginFragment);
        click(R.id.tab_pws);
        assertTrue(current() instanceof PwsLoginFragment);
        click(R.id.tab_mess);
        assertTrue(current() instanceof MessLoginFragment);
    }

    private Object current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void requestCodeStripsSpacesAndCountsDown() throws Exception {
        answer("{\"status\":0,\"msg\":\"验证码已发送\"}");
        TextView code = activity.findViewById(R.id.code);
        type(R.id.phone, "138 0013 8000");
        click(R.id.code);
        // Looper time is faked here, so idleFor advances the countdown without real waiting and
        // before the reply is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("59秒", code.getText().toString());
        assertFalse(code.isClickable());
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/auth/login/request_code_login", request.getPath());
        // The spaces typed in "138 0013 8000" must be gone from the form body.
        assertEquals("phone=13800138000", request.getBody().readUtf8());
        waitForToast("验证码已发送");
        // Another 60 s of fake time runs the count out, after which the label must reset and the
        // view take clicks again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("重新获取", code.getText().toString());
        assertTrue(code.isClickable());
    }

    @Test
    public void wrongPhoneIsRefusedInBothLogins() {
        // Ten digits is too short; later 12800138000 has eleven digits but a second digit of 2,
        // and it is refused too.
        type(R.id.phone, "1380013800");
        click(R.id.code);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(R.id.code_et, "1234");
        // Clears the earlier toast so the next assertion cannot pass on a message left from the
        // code button.
        ShadowToast.reset();
        click(R.id.btn_next);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        click(R.id.tab_pws);
        type(R.id.phone, "12800138000");
        type(R.id.password, "123456");
        ShadowToast.reset();
        click(R.id.btn_next);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        // None of the three refusals may reach the network.
        assertEquals(0, server.getRequestCount());
    }

    /**
     * Queues a token answer, clicks login and checks the path, the User-Agent header and the exact
     * form body. It then waits for the activity to finish and checks that HomeActivity opened and
     * that token, phone, type and expiry were stored in MyApplication and in the preferences file.
     */
    private void assertLogin(String path, String form) throws Exception {
        answer("{\"status\":0,\"msg\":\"ok\",\"data\":{\"new_token\":\"t1\",\"token_type\":\"Bearer\","
                + "\"expires_time\":\"1700000000\"}}");
        click(R.id.btn_next);
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals(path, request.getPath());
        assertEquals("Zuyu_Android", request.getHeader("User-Agent"));
        assertEquals(form, request.getBody().readUtf8());
        // The reply is handled off the main thread, so finishing is polled and not checked at
        // once.
        waitFor(activity::isFinishing);
        assertStarted(HomeActivity.class);
        assertEquals("t1", MyApplication.token);
        assertEquals("13800138000", MyApplication.phone);
        SharedPreferences sp = activity.getSharedPreferences(SPUtils.FILE_NAME, Context.MODE_PRIVATE);
        assertEquals("t1", sp.getString("token", null));
        assertEquals("13800138000", sp.getString("phone", null));
        assertEquals("Bearer", sp.getString("tokenType", null));
        assertEquals("1700000000", sp.getString("expiresTime", null));
    }

    @Test
    public void smsLoginStoresTheSessionAndOpensHome() throws Exception {
        MyApplication.channelsCode = "c1";
        type(R.id.phone, "13800138000");
        type(R.id.code_et, "654321");
        // The SMS code travels in the password field, and the non-empty channelsCode c1 becomes
        // channels_code.
        assertLogin("/api/auth/login/index", "phone=13800138000&password=654321&channels_code=c1");
    }

    @Test
    public void passwordLoginFallsBackToChannelsCode2AndOpensHome() throws Exception {
        // With channelsCode null, channels_code must come from channelsCode2.
        MyApplication.channelsCode = null;
        MyApplication.channelsCode2 = "c2";
        click(R.id.tab_pws);
        type(R.id.phone, "13800138000");
        type(R.id.password, "pa ss");
        // The space in "pa ss" must be percent-encoded as %20 in the body.
        assertLogin("/api/auth/login/loginbypwd", "phone=13800138000&password=pa%20ss&channels_code=c2");
    }

    @Test
    public void smsLoginRefusals() throws Exception {
        type(R.id.phone, "13800138000");
        // With the code field empty, login is refused before any request is queued or sent.
        click(R.id.btn_next);
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
        answer("{\"status\":1,\"msg\":\"验证码错误\"}");
        type(R.id.code_et, "000000");
        click(R.id.btn_next);
        waitForToast("验证码错误");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void passwordLoginRefusals() throws Exception {
        click(R.id.tab_pws);
        type(R.id.phone, "13800138000");
        click(R.id.btn_next);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        type(R.id.password, "wrong");
        answer("{\"status\":1,\"msg\":\"手机号或密码错误\"}");
        click(R.id.btn_next);
        waitForToast("手机号或密码错误");
        // A body that is not JSON must end in the general failure toast, with the login screen
        // still open.
        answer("<html>502</html>");
        click(R.id.btn_next);
        waitForToast("登录失败，请稍后再试");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void answersAfterLeavingTheLoginAreDropped() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Routes crashes on background threads into the list, so a reply handled for a fragment
        // that has been replaced shows up as a failure.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            type(R.id.phone, "13800138000");
            leaveThenAnswer(R.id.code, R.id.tab_mess, "{\"status\":0,\"msg\":\"验证码已发送\"}");
            type(R.id.phone, "13800138000");
            type(R.id.code_et, "000000");
            leaveThenAnswer(R.id.btn_next, R.id.tab_pws, "{\"status\":1,\"msg\":\"验证码错误\"}");
            type(R.id.phone, "13800138000");
            type(R.id.password, "wrong");
            leaveThenAnswer(R.id.btn_next, R.id.tab_mess, "{\"status\":1,\"msg\":\"手机号或密码错误\"}");
            // An empty list prints as [], and comparing strings puts any caught crash into the
            // failure message.
            assertEquals("[]", crashes.toString());
            assertFalse(activity.isFinishing());
        } finally {
            // Restored in finally so that later tests do not collect into this list.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    /** The server holds its answer until the tab has replaced the fragment that asked. */
    private void leaveThenAnswer(int button, int tab, String json) throws Exception {
        click(button);
        // Waits until the request has arrived, so the tab switch happens while it is still
        // unanswered.
        server.takeRequest(5, TimeUnit.SECONDS);
        click(tab);
        answer(json);
        // Gives the reply real time to arrive and be handled on its thread; idling then runs
        // whatever it posted to the main thread.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void forgetOpensFindPwd() {
        click(R.id.tab_pws);
        click(R.id.forget);
        assertStarted(FindPwdActivity.class);
    }

    @Test
    public void agreementLinksShowTheirPages() {
        assertPage(R.id.protocal, WebActivity.class, "agreement.html");
        assertPage(R.id.protocal2, WebActivity2.class, "privacy.html");
    }

    private void assertPage(int link, Class<? extends Activity> screen, String page) {
        click(link);
        // Builds the screen from the very intent the click produced, so the test sees what the app
        // actually started.
        Activity web = Robolectric.buildActivity(screen, assertStarted(screen)).setup().get();
        // WebActivity sets a bare WebView as its content, so the WebView is the first child of
        // android.R.id.content.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Url.BaseUrl + page, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void circleTogglesInBothLogins() {
        // The second pass runs after switching to password login, so both fragments must start on
        // circle2 and flip to circle1 and back.
        for (int i = 0; i < 2; i++) {
            ImageView circle = activity.findViewById(R.id.circle);
            assertEquals(R.mipmap.circle2, shadowOf(circle.getDrawable()).getCreatedFromResId());
            circle.performClick();
            assertEquals(R.mipmap.circle1, shadowOf(circle.getDrawable()).getCreatedFromResId());
            circle.performClick();
            assertEquals(R.mipmap.circle2, shadowOf(circle.getDrawable()).getCreatedFromResId());
            click(R.id.tab_pws);
        }
    }
}
