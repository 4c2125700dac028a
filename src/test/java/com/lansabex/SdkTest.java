/*
 * Tests SDK.call's commands and HttpUtil against servers on this machine. The login check goes out
 * over HTTPS, so before each test a TLS server starts on a free loopback port with the build's
 * key, HTTPS is made to trust that key, and the JVM's HTTPS proxy points at a loopback tunnel into
 * that server; the @After method undoes all of it.
 */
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
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.cocos2dx.lib.Cocos2dxLuaJavaBridge.calls;

/**
 * The calls that Lua makes through SDK.call, answered on the engine stand-in's bridge.
 */
public class SdkTest extends GameTest {

    /**
     * Capacity 8: the handler uses add, which throws once eight requests sit unread.
     */
    private final BlockingQueue<String> requests = new ArrayBlockingQueue<String>(8);
    /**
     * Read on the server's thread while tests write it, hence volatile; "0" lets the login check
     * pass and "1" has it rejected.
     */
    private volatile String reply = "0";
    private HttpsServer checkServer;
    private ServerSocket proxy;
    private SSLSocketFactory defaultTls;

    /** A server on this machine that hands each request's URI and body to the test. */
    private HttpServer serve(HttpServer server) {
        // Context "/" catches every path; each request is logged as "<URI> <body>", e.g. "/form
        // name=a+b%26c", and answered 200 with the current reply.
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

    /**
     * The login check's host resolves to this machine: a proxy there tunnels its HTTPS to a server
     * whose key the build made for that host, and the client trusts that key.
     */
    @Before
    public void startCheckServer() throws Exception {
        // One keystore serves as both key and trust material, so the client trusts exactly the
        // server's own key.
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream("target/check.p12"), pass);
        KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509");
        km.init(keys, pass);
        TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX");
        tm.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        checkServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        checkServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        serve(checkServer);
        defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The default factory is JVM-wide, so the SDK's HttpsURLConnection uses it without change.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        proxy = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    BufferedReader connect = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // Reads and drops the CONNECT request's lines up to the blank one, so whatever
                    // host the client named, the tunnel goes to checkServer.
                    while (!connect.readLine().isEmpty()) {
                    }
                    // A 200 reply opens the tunnel; the client then runs its TLS handshake with
                    // checkServer through the pipes, one thread per direction.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes("UTF-8"));
                    Socket server = new Socket(InetAddress.getLoopbackAddress(), checkServer.getAddress().getPort());
                    pipe(client, server);
                    pipe(server, client);
                }
            } catch (IOException e) {
                // The proxy was closed.
            }
        }).start();
        // These standard Java properties make HttpURLConnection send HTTPS requests through the
        // proxy with CONNECT.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + proxy.getLocalPort());
    }

    private static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException e) {
                // One side closed.
            }
        }).start();
    }

    @After
    public void stopCheckServer() throws Exception {
        // Properties and the TLS factory are restored first; closing the proxy makes accept throw,
        // ending its loop, and the server stops without delay.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls);
        proxy.close();
        checkServer.stop(0);
    }

    /** Lets the check's reply reach the UI thread until Lua has had n calls. */
    private void awaitCalls(int n) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 seconds, each idling the main looper so answers
        // posted there from the check's thread run; on timeout it returns and the next assertion
        // fails.
        for (int i = 0; i < 200 && calls.size() < n; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String nextStarted() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void loginAnswersUserBringsGameBackAndPostsCheck() throws Exception {
        // The helper will report this user as signed in; uin 12_34 reaches Lua as 12A34.
        SFOnlineHelper.signedIn = new SFOnlineUser("ch", "prod", "12_34", "tok");
        SDK.call("login", "[]", 7);
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(NotisActivity.class.getName(), back.getComponent().getClassName());
        // The query carries sdk, app, uin and sess from the user, and the body is fd=fd; poll
        // waits up to 10 s.
        assertEquals("/login/check.html?sdk=ch&app=prod&uin=12_34&sess=tok fd=fd", requests.poll(10, TimeUnit.SECONDS));
        // Lua is answered only after the check's reply reaches the main looper.
        awaitCalls(2);
        assertEquals(Arrays.asList("function 7: [\"12A34\"]", "release 7"), calls);

        NotisActivity notis = Robolectric.buildActivity(NotisActivity.class, back).setup().get();
        assertEquals(Main.class.getName(), shadowOf(notis).getNextStartedActivity().getComponent().getClassName());
        assertTrue(notis.isFinishing());
    }

    @Test
    public void loginFailureRejectedCheckLogoutAndIdZeroCallRelogin() throws Exception {
        // Without a signed-in user, the failure calls the Lua global relogin with an empty string,
        // and handle 1 is never answered.
        SDK.call("login", "[]", 1);
        assertEquals(Arrays.asList("global relogin: "), calls);
        assertEquals(NotisActivity.class.getName(), nextStarted());

        reply = "1";
        SFOnlineHelper.signedIn = new SFOnlineUser("ch", "prod", "12_34", "tok");
        SDK.call("login", "[]", 2);
        awaitCalls(2);
        // reply is back to "0", so the third relogin comes from the uin being 0 alone.
        reply = "0";
        SFOnlineHelper.signedIn = new SFOnlineUser("ch", "prod", "0", "tok");
        SDK.call("login", "[]", 3);
        awaitCalls(3);
        // logoff also ends in relogin; handles 2 to 4 get no answer of their own.
        SDK.call("logoff", "[]", 4);
        assertEquals(Arrays.asList("global relogin: ", "global relogin: ", "global relogin: ", "global relogin: "), calls);
    }

    @Test
    public void successWithoutPendingLoginIsKeptForTheNextLogin() throws Exception {
        // A success with no login pending still calls relogin but keeps the user.
        SFOnlineHelper.loginListener.onLoginSuccess(new SFOnlineUser("ch", "prod", "5_6", "tok"), null);
        awaitCalls(1);
        assertEquals(Arrays.asList("global relogin: "), calls);
        calls.clear();
        // The kept user is answered at once, already in calls when SDK.call returns, with 5_6 as
        // 5A6.
        SDK.call("login", "[]", 4);
        assertEquals(Arrays.asList("function 4: [\"5A6\"]", "release 4"), calls);
    }

    @Test
    public void payHandsOrderToHelperAndBringsGameBack() {
        // [3, 1, 650, {uid: 9}] gives price 650, count 1 and order info 3_9_1_650_pg1, ending with
        // what platform answers; without a uid nothing reaches the helper.
        SDK.call("pay", "[3,1,650,{\"uid\":\"9\"}]", 5);
        assertEquals(Arrays.asList("650|钻石x1200|1|3_9_1_650_pg1"), SFOnlineHelper.payments);
        assertEquals(NotisActivity.class.getName(), nextStarted());

        SDK.call("pay", "[3,1,650,{}]", 6);
        assertEquals(1, SFOnlineHelper.payments.size());
    }

    @Test
    public void exitAsksAndCancelKeepsGame() {
        // Since the helper's exit reports no exiter, this dialog is SDK's own; Cancel closes only
        // it.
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
        // zoneId goes in as the number 2 and reaches the helper as the string "2", and post sends
        // createrole, levelup and enterServer in that order.
        assertEquals("r1|hero|5|2|east", SFOnlineHelper.roleData);
        assertEquals(3, SFOnlineHelper.data.size());
        assertTrue(SFOnlineHelper.data.get(0).startsWith("createrole={\"roleId\":\"r1\",\"roleName\":\"hero\",\"roleLevel\":\"5\",\"zoneId\":\"2\",\"zoneName\":\"east\""));
        assertTrue(SFOnlineHelper.data.get(1).startsWith("levelup="));
        assertTrue(SFOnlineHelper.data.get(2).startsWith("enterServer="));
    }

    @Test
    public void httpUtilPostsFormAndHandsBackReply() throws Exception {
        // The callback runs on HttpUtil's own thread, so the reply is handed over through a queue.
        final BlockingQueue<String> replies = new ArrayBlockingQueue<String>(4);
        reply = "reply body";
        HttpServer server = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        try {
            HashMap<String, String> form = new HashMap<String, String>();
            form.put("name", "a b&c");
            HttpUtil.post("http://127.0.0.1:" + server.getAddress().getPort() + "/form", form, new HttpUtilCallback() {
                @Override
                public void call(String str) {
                    replies.add(str);
                }
            });
            // Each poll gives null after 10 seconds, failing the assertion instead of hanging.
            assertEquals("/form name=a+b%26c", requests.poll(10, TimeUnit.SECONDS));
            assertEquals("reply body", replies.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }
}
