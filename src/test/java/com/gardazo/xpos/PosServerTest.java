/*
 * Runs the HTTP helpers, the post task, the config file and the device-fact helpers against a
 * local HttpServer and Robolectric's Android environment. Before each test a server starts on a
 * free loopback port and the xpos.server system property is set to its base URL; both are undone
 * after. The handler records every request line and answers with that same line, except that a
 * POST under /rpush gets a JSON OK. The post test decrypts the recorded path to show the report
 * went out DES-encrypted.
 */
package com.gardazo.xpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** X11: HTTP post and get and the post task against a server on this machine; config file; device facts. */
@RunWith(RobolectricTestRunner.class)
public class PosServerTest {

    private HttpServer server;
    private String base;
    /**
     * Synchronized because the server adds to it from its own thread while the test reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            requests.add(request);
            // Echoing the method and URI lets postsAndGets compare the exact request the helper
            // made.
            byte[] reply = (request.startsWith("POST /rpush") ? "{\"rpush\":\"OK\"}" : request)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("xpos.server", base);
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clearing the property keeps one test's port from reaching the next test.
        System.clearProperty("xpos.server");
    }

    /** Runs the post task as the app does; the message it shows last. */
    private static String post(DeviceInfo2 report) throws Exception {
        List<String> messages = new ArrayList<>();
        // The subclass collects each shown message instead of displaying it.
        PostRequestTask task = new PostRequestTask(report, "rpush", "/D1800/") {
            @Override
            public void showMessage(String str) {
                messages.add(str);
            }
        };
        // execute runs the background work and get waits up to 30 s for it; idling the main looper
        // then runs the step that shows the message.
        task.execute(new String[0]);
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Throws an index error if no message was shown.
        return messages.get(messages.size() - 1);
    }

    @Test
    public void postsTheDeviceReportToTheServerTheSettingNames() throws Exception {
        DeviceInfo2 report = new DeviceInfo2();
        report.setPosId("51500000000000000001");
        report.setCommunicationMode("UART");
        assertEquals("  \n测试结果提交成功\n  ", post(report));
        String request = requests.get(0);
        assertTrue(request, request.startsWith("POST /rpush/D1800/"));

        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        // The DES key is the first 8 characters of brand, model and a fixed suffix, taken as GBK
        // bytes. ECB with no padding may leave fill bytes after the text, so only the start is
        // compared.
        String key = (Build.BRAND + Build.MODEL + "20150719").substring(0, 8);
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("GBK"), "DES"));
        // 18 is the length of "POST /rpush/D1800/", so the rest of the request line is the hex
        // cipher text.
        String sent = new String(des.doFinal(PosUtils.hexToBytes(request.substring(18))), "GBK");
        assertTrue(sent, sent.startsWith(report.toString()));

        // With the server stopped the task shows its other message.
        server.stop(0);
        assertEquals("  \n异常！！请检查网络\n  ", post(report));
    }

    @Test
    public void aRawExecuteOfTheTwoArgumentTaskPostsToItsPath() throws Exception {
        // The two-argument form, run with no arguments, posts straight to its path with no action
        // in front.
        PostRequestTask task = new PostRequestTask(new DeviceInfo2(), "/D1800/");
        task.execute();
        task.get(30, TimeUnit.SECONDS);
        String request = requests.get(0);
        assertTrue(request, request.startsWith("POST /D1800/"));
    }

    @Test
    public void postsAndGets() {
        assertEquals("POST /echo/abc", HttpRequestUtil.httpPost(base + "/echo/", "token", "abc", String.class));
        assertEquals("GET /echo?id=7", HttpRequestUtil.httpGet(base + "/echo", "token", "?id=7", String.class));
        server.stop(0);
        // With no server, post answers an empty string but get answers null.
        assertEquals("", HttpRequestUtil.httpPost(base + "/echo/", "token", "abc", String.class));
        assertNull(HttpRequestUtil.httpGet(base + "/echo", "token", "?id=7", String.class));
    }

    @Test
    public void keepsValuesInTheConfigFile() {
        ConfigFile config = new ConfigFile("xpos.cfg");
        config.putValue("mode", "UART");
        config.putValue("node", "/dev/ttyS1");
        // A second ConfigFile on the same name sees the value, so putValue reaches the file; an
        // absent key reads as an empty string.
        assertEquals("/dev/ttyS1", new ConfigFile("xpos.cfg").getValue("node"));
        assertEquals("", config.getValue("absent"));
        File pair = new File(Environment.getExternalStorageDirectory(), "xpos-package.cfg");
        // writeConfig and readConfig keep a string array in a file given by path, here under
        // external storage.
        ConfigFile.writeConfig(pair, new String[]{"com.gardazo.app", "3"});
        assertArrayEquals(new String[]{"com.gardazo.app", "3"}, ConfigFile.readConfig(pair));
    }

    @Test
    public void keepsTheLastValueSetAndFreesTheFile() throws Exception {
        ConfigFile config = new ConfigFile("xpos-last.cfg");
        config.putValue("node", "/dev/ttyS1");
        config.putValue("node", "/dev/ttyS2");
        // An empty value followed by a real one must leave the real one.
        config.putValue("mode", "");
        config.putValue("mode", "UART");
        // Twenty reads in a row each give the last value set for node.
        for (int i = 0; i < 20; i++) {
            assertEquals("/dev/ttyS2", config.getValue("node"));
        }
        assertEquals("UART", config.getValue("mode"));
        String path = new File(Environment.getExternalStorageDirectory(), "xpos-last.cfg").getCanonicalPath();
        int open = 0;
        // Counts this process's open descriptors that point at the config file; zero means every
        // put and get closed it.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            open += path.equals(fd.getCanonicalPath()) ? 1 : 0;
        }
        assertEquals(0, open);
    }

    @Test
    public void givesTheDeviceFacts() {
        Context context = RuntimeEnvironment.getApplication();
        // setContext on a new service is what hands DeviceInfo its context.
        new QPOSService(QPOSService.CommunicationMode.UART).setContext(context);
        assertEquals(context, DeviceInfo.getContext());
        assertEquals(Build.BRAND, DeviceInfo.getBrand());
        assertEquals(Build.MODEL, DeviceInfo.getModel());
        Hashtable<String, Object> decode = DeviceInfo.getDecodeConfig();
        // Default decode settings, with the key names spelled as the code spells them.
        assertEquals(0, decode.get("audio_decode_config_index"));
        assertEquals(200, decode.get("positive"));
        assertEquals(50, decode.get("negatvie"));
        AudioManager audio = context.getSystemService(AudioManager.class);
        // Volume is set to 1 first so adjustVolume has room to raise it; afterwards it must sit at
        // the stream maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        assertTrue(DeviceInfo.adjustVolume());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // isNetworkConnected answers false in this environment.
        assertEquals(false, DeviceInfo.isNetworkConnected());
    }

    @Test
    public void givesThePhoneFactsWithoutNeighbouringCells() {
        new QPOSService(QPOSService.CommunicationMode.UART).setContext(RuntimeEnvironment.getApplication());
        // getPhoneInfo must finish without neighbouring cell data and gives roaming as the text
        // "false".
        assertEquals("false", new DeviceInfo().getPhoneInfo().get("isNetworkRoaming"));
    }
}
