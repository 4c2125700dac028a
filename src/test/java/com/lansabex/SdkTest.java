package com.lansabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineUser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.cocos2dx.lib.Cocos2dxLuaJavaBridge.calls;

/**
 * The jobs that Lua runs through SDK.call, answered on the engine stand-in's bridge.
 */
public class SdkTest extends GameTest {

    /** A server on this machine that hands each request's URI and body to the test. */
    private static HttpServer serve(final BlockingQueue<String> requests, final String reply) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream is = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            is.transferTo(body);
            requests.add(exchange.getRequestURI() + " " + body.toString("UTF-8"));
            byte[] out = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        });
        server.start();
        return server;
    }

    private String nextStarted() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void loginAnswersUserBringsGameBackAndPostsCheck() throws Exception {
        BlockingQueue<String> requests = new ArrayBlockingQueue<String>(4);
        HttpServer server = serve(requests, "ok");
        // The check's host resolves to this machine; this proxy takes its request.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        try {
            SFOnlineHelper.signedIn = new SFOnlineUser("ch", "prod", "12_34", "tok");
            SDK.call("login", "[]", 7);
            assertTrue(calls.contains("function 7: [\"12A34\"]"));
            Intent back = shadowOf(main).getNextStartedActivity();
            assertEquals(NotisActivity.class.getName(), back.getComponent().getClassName());
            String check = requests.poll(10, TimeUnit.SECONDS);
            assertEquals("http://sync.1sdk.cn/login/check.html?sdk=ch&app=prod&uin=12_34&sess=tok fd=fd", check);

            NotisActivity notis = Robolectric.buildActivity(NotisActivity.class, back).setup().get();
            assertEquals(Main.class.getName(), shadowOf(notis).getNextStartedActivity().getComponent().getClassName());
            assertTrue(notis.isFinishing());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    @Test
    public void loginFailureLogoutAndIdZeroCallRelogin() {
        SDK.call("login", "[]", 1);
        assertEquals(Arrays.asList("global relogin: "), calls);
        assertEquals(NotisActivity.class.getName(), nextStarted());

        SFOnlineHelper.signedIn = new SFOnlineUser("ch", "prod", "0", "tok");
        SDK.call("login", "[]", 2);
        SDK.call("logoff", "[]", 3);
        assertEquals(Arrays.asList("global relogin: ", "global relogin: ", "global relogin: "), calls);
    }

    @Test
    public void successWithoutPendingLoginIsKeptForTheNextLogin() {
        SFOnlineHelper.loginListener.onLoginSuccess(new SFOnlineUser("ch", "prod", "5_6", "tok"), null);
        assertEquals(Arrays.asList("global relogin: "), calls);
        calls.clear();
        SDK.call("login", "[]", 4);
        assertEquals(Arrays.asList("function 4: [\"5A6\"]", "release 4"), calls);
    }

    @Test
    public void payHandsOrderToHelperAndBringsGameBack() {
        SDK.call("pay", "[3,1,650,{\"uid\":\"9\"}]", 5);
        assertEquals(Arrays.asList("650|钻石x1200|1|3_9_1_650_pg1"), SFOnlineHelper.payments);
        assertEquals(NotisActivity.class.getName(), nextStarted());

        SDK.call("pay", "[3,1,650,{}]", 6);
        assertEquals(1, SFOnlineHelper.payments.size());
    }

    @Test
    public void exitAsksAndCancelKeepsGame() {
        SDK.call("exit", "[]", 8);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("你是否退出游戏", shadowOf(dialog).getTitle());
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void initDataAndPlatformAnswer() {
        SDK.call("initData", "[{\"server\":1}]", 9);
        SDK.call("platform", "[]", 10);
        assertEquals(Arrays.asList("function 9: {\"isExit\":true}", "release 9", "function 10: pg1", "release 10"), calls);
    }

    @Test
    public void postReportsRoleThatLuaSetThroughDataEyeInfo() throws Exception {
        LuaCall.call("DataEyeInfo", "setRole",
                "[{\"roleId\":\"r1\",\"roleName\":\"hero\",\"roleLevel\":\"5\",\"zoneId\":2,\"zoneName\":\"east\"}]", 11);
        SDK.call("post", "[{}]", 12);
        assertEquals("r1|hero|5|2|east", SFOnlineHelper.roleData);
        assertEquals(3, SFOnlineHelper.data.size());
        assertTrue(SFOnlineHelper.data.get(0).startsWith("createrole={\"roleId\":\"r1\",\"roleName\":\"hero\",\"roleLevel\":\"5\",\"zoneId\":\"2\",\"zoneName\":\"east\""));
        assertTrue(SFOnlineHelper.data.get(1).startsWith("levelup="));
        assertTrue(SFOnlineHelper.data.get(2).startsWith("enterServer="));
    }

    @Test
    public void httpUtilPostsFormAndHandsBackReply() throws Exception {
        BlockingQueue<String> requests = new ArrayBlockingQueue<String>(4);
        final BlockingQueue<String> replies = new ArrayBlockingQueue<String>(4);
        HttpServer server = serve(requests, "reply body");
        try {
            HashMap<String, String> form = new HashMap<String, String>();
            form.put("name", "a b&c");
            HttpUtil.post("http://127.0.0.1:" + server.getAddress().getPort() + "/form", form, new HttpUtilCallback() {
                @Override
                public void call(String str) {
                    replies.add(str);
                }
            });
            assertEquals("/form name=a+b%26c", requests.poll(10, TimeUnit.SECONDS));
            assertEquals("reply body", replies.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }
}
