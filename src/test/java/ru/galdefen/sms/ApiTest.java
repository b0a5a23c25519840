/*
 * Drives Api against a local Served server with a stored session for device d1 and token t1,
 * checking each request's path, Authorization header and body, and how refused or oversized
 * replies surface.
 */
package ru.galdefen.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private Served served;

  @Before public void serve() throws Exception { served = new Served(); JournalTest.storeSession(app, "{\"deviceId\":\"d1\",\"token\":\"t1\"}"); }
  @After public void stop() { served.close(); }

  /**
   * Returns "code reason" from an Api.Failure, or the message of any other exception; fail()
   * throws an AssertionError, which is not an Exception, so a post that succeeds still fails the
   * test.
   */
  private String failure(int status, String reply) {
    served.status = status; served.reply = reply;
    try { Api.post(app, "events", new JSONObject(), false); fail(); return null; }
    catch (Api.Failure e) { return e.code + " " + e.reason; }
    catch (Exception e) { return e.getMessage(); }
  }

  @Test public void postsJsonWithTheSessionToken() throws Exception {
    served.reply = "{\"ok\":true}";
    assertEquals(true, Api.post(app, "events", new JSONObject().put("text", "Привет"), false).getBoolean("ok"));
    Api.post(app, "pair", new JSONObject(), true);
    // With the last argument false the token goes out as a Bearer header; with true no
    // Authorization header is sent, recorded as null.
    assertEquals(List.of("/native-sms/v1/events|Bearer t1|{\"text\":\"Привет\"}", "/native-sms/v1/pair|null|{}"), served.requests);
  }

  @Test public void deviceCallStopsWhenTheDeviceChanged() throws Exception {
    Api.postForDevice(app, "jobs", new JSONObject(), "d1");
    try { Api.postForDevice(app, "jobs", new JSONObject(), "d2"); fail(); }
    catch (Api.Failure e) { assertEquals("409 device_changed", e.code + " " + e.reason); }
    // The d2 call, while the session holds d1, is refused with 409 before any request leaves.
    assertEquals(1, served.requests.size());
  }

  @Test public void otherRepliesFail() {
    assertEquals("403 device_revoked", failure(403, "{\"error\":\"device_revoked\"}"));
    assertEquals("500 server_error", failure(500, "{}"));
    assertEquals("302 server_error", failure(302, "{}"));
    // Three posts give three requests, so the 302 is not followed to its Location.
    assertEquals(3, served.requests.size());
    // The reply here exceeds 32768 characters, and the error has no code prefix, so it is not an
    // Api.Failure.
    assertEquals("response_too_large", failure(200, "{\"a\":\"" + "x".repeat(32768) + "\"}"));
  }
}
