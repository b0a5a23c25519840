/*
 * Checks AppUpdates.available against Served: a valid release newer than BuildConfig.VERSION_CODE
 * comes back with its code, a valid one that is not newer comes back with code 0, and a refused or
 * invalid one throws with the reason as its message.
 */
package ru.galdefen.sms;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
  /**
   * A long, so adding one cannot overflow int arithmetic.
   */
  private static final long NEWER = BuildConfig.VERSION_CODE + 1L;
  private Served served;

  @Before public void serve() throws Exception { served = new Served(); }
  @After public void stop() { served.close(); }

  private String available(int status, String reply) {
    served.status = status; served.reply = reply;
    try { AppUpdates.Release release = AppUpdates.available(); return release.code + " " + release.name + " " + release.notes; }
    catch (Exception e) { return e.getMessage(); }
  }

  @Test public void announcesOnlyANewerRelease() {
    assertEquals(NEWER + " 0.3.0 Fixes", available(200, Served.release(NEWER, "0.3.0", "Fixes")));
    assertEquals("0 0.2.0 Same", available(200, Served.release(BuildConfig.VERSION_CODE, "0.2.0", "Same")));
    // With notify false the release gives code 0 even though it is newer, and the name "bad" comes
    // back as is.
    assertEquals("0 bad ", available(200, Served.release(NEWER, "bad", "").replace("}", ",\"notify\":false}")));
  }

  @Test public void refusesInvalidReleases() {
    assertEquals("update_unavailable", available(404, "{}"));
    // Each reply must be refused: code 0, code 2^31 beyond int range, an uppercase sha, a two-part
    // version name, blank notes, and notes of 1001 and of 4096 characters; the reply's first 30
    // characters label a failing assertion.
    for (String reply : new String[] {Served.release(0, "0.3.0", "Fixes"), Served.release(1L << 31, "0.3.0", "Fixes"), Served.release(NEWER, "0.3.0", "Fixes").replace("0123", "ABCD"),
        Served.release(NEWER, "0.3", "Fixes"), Served.release(NEWER, "0.3.0", " "), Served.release(NEWER, "0.3.0", "x".repeat(1001)), Served.release(NEWER, "0.3.0", "x".repeat(4096))})
      assertEquals(reply.substring(0, 30), "invalid_release", available(200, reply));
  }
}
