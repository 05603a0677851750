package com.elvator.support.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.elvator.phoneapp.SpeechStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * The form POST behind the login and bookstore screens: the fields go to the server as a form and
 * the body comes back to the task; a server that cannot be reached ends in onFail and the spoken
 * connection error.
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncPostDialogTest {
    private HttpServer server;
    private Activity activity;
    private String body;
    private Boolean succeeded;

    @Before
    public void setUp() throws Exception {
        SpeechStandIn.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login.do", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = ("{\"code\":200,\"form\":\"" + URLDecoder.decode(form, "UTF-8") + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private AsyncPostDialog.IAsyncPostTask task() {
        return new AsyncPostDialog.IAsyncPostTask() {
            @Override
            public int handleResponse(String response) {
                body = response;
                return response.contains("\"code\":200") ? 200 : 500;
            }

            @Override
            public boolean onSuccess() {
                succeeded = true;
                return true;
            }

            @Override
            public boolean onFail() {
                succeeded = false;
                return false;
            }
        };
    }

    private void waitForResult() throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        while (succeeded == null && System.currentTimeMillis() < until) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void postsTheFieldsAsAFormAndHandsBackTheBody() throws InterruptedException {
        AsyncPostDialog dialog = new AsyncPostDialog(activity, null, "登录");
        dialog.setHeader("loginname", "张三");
        dialog.setHeader("app", "1");
        dialog.request("http://127.0.0.1:" + server.getAddress().getPort() + "/login.do", task());
        waitForResult();

        assertEquals(Boolean.TRUE, succeeded);
        assertTrue(body, body.contains("loginname=张三&app=1"));
    }

    @Test
    public void anUnreachableServerFailsWithTheConnectionError() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        new AsyncPostDialog(activity, null, "登录").request("http://127.0.0.1:" + port + "/login.do", task());
        waitForResult();

        assertEquals(Boolean.FALSE, succeeded);
        assertTrue(SpeechStandIn.spoken().contains("登录失败,无法连接服务器,或者服务器返回超时"));
    }
}
