/*
 * Tests the log upload queue against a local HttpServer on a free port. The server URL-decodes
 * each posted body, passes it through c.a and then Helper.dneulret, parses the result into a
 * JSONArray and adds it to uploads. It answers with whatever status currently holds. The endpoint
 * reaches the code through the nis.log.endpoint system property. queue builds entries
 * {"n":i,"rt":rt}, passes them to b.a and waits on a_2.EXECUTOR. The tests call b.a with "OFF",
 * "ERROR" or "ALL" first and then compare the uploaded n values.
 */
package cn.com.chinatelecom.account.nis.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.com.chinatelecom.account.nis.api.Helper;
import cn.com.chinatelecom.account.nis.api.d.a_2;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogQueueTest {

    private final List<JSONArray> uploads = new ArrayList<>();
    private int status = 200;
    private HttpServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and the real port is read back when the
        // property is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/log", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String body = URLDecoder.decode(new String(in.readAllBytes(), "UTF-8"), "UTF-8");
                uploads.add(new JSONArray(new String(Helper.dneulret(
                        cn.com.chinatelecom.account.nis.api.a.c.a(body)))));
            } catch (Exception e) {
                // A body that cannot be decoded or parsed adds nothing to uploads.
                throw new RuntimeException(e);
            }
            // status is read at reply time, so a test can switch it between queue calls. A length
            // of -1 sends no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("nis.log.endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/log");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void queue(int from, int count, int rt) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = from; i < from + count; i++) {
            list.add("{\"n\":" + i + ",\"rt\":" + rt + "}");
        }
        b.a(context, list);
        // Waiting on an empty task queued after b.a is how the helper lets that work finish before
        // the test looks at uploads.
        a_2.EXECUTOR.submit(() -> { }).get();
    }

    private List<Integer> numbers(JSONArray upload) throws Exception {
        List<Integer> numbers = new ArrayList<>();
        for (int i = 0; i < upload.length(); i++) {
            numbers.add(upload.getJSONObject(i).getInt("n"));
        }
        return numbers;
    }

    @Test
    public void levelDecidesWhatIsUploaded() throws Exception {
        b.a(context, "OFF");
        // Under "OFF" neither entry is sent.
        queue(0, 2, 1);
        assertTrue(uploads.isEmpty());

        b.a(context, "ERROR");
        // Under "ERROR" the entry with rt 0 is not sent, while the one with rt 3 goes out alone.
        // Under "ALL" an rt 0 entry is sent.
        queue(0, 1, 0);
        queue(1, 1, 3);
        assertEquals(1, uploads.size());
        assertEquals(List.of(1), numbers(uploads.get(0)));

        b.a(context, "ALL");
        queue(2, 1, 0);
        assertEquals(List.of(2), numbers(uploads.get(1)));
    }

    @Test
    public void failedUploadIsKeptAndSentFirstWithinLastTen() throws Exception {
        b.a(context, "ALL");
        // Entries 0 to 3 go out under status 500, and that attempt is still recorded as
        // uploads[0]. Entries 4 to 11 then succeed, and the second upload holds 2 to 11: the last
        // ten of 0 to 11, with the kept failures 2 and 3 first and 0 and 1 dropped.
        status = 500;
        queue(0, 4, 1);
        status = 200;
        queue(4, 8, 1);
        assertEquals(2, uploads.size());
        assertEquals(List.of(2, 3, 4, 5, 6, 7, 8, 9, 10, 11), numbers(uploads.get(1)));

        // After a successful upload nothing is kept, so the next upload carries only 12.
        queue(12, 1, 1);
        assertEquals(List.of(12), numbers(uploads.get(2)));
    }
}
