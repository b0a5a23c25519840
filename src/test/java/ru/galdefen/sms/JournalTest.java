/*
 * Covers Journal, a SQLite store in sms-journal.db: jobs move from prepared to attempted, per-part
 * send and delivery results become outbox events, the outbox shows only the current session's
 * device and at most 50 events until acked, and a version 1 database is upgraded in place.
 */
package ru.galdefen.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JournalTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final Journal journal = new Journal(app);

  /**
   * Writes the session JSON under key "session" in the private "session" preferences, the file
   * Session.read reads; commit is synchronous, so the next read sees it, and ApiTest uses this
   * too.
   */
  static void storeSession(Context context, String session) { context.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("session", session).commit(); }
  /**
   * Formats each pending event as "id kind reason"; optString gives an empty string for a missing
   * key, hence trailing spaces such as "e0  ".
   */
  private List<String> pending() throws Exception { List<String> events = new ArrayList<>(); for (JSONObject event : journal.pending()) events.add(event.getString("id") + " " + event.optString("kind") + " " + event.optString("reason")); return events; }

  /**
   * Only a prepared job can be attempted, and only once: an unknown job is refused, and preparing
   * again after the attempt neither resets the state nor allows a second attempt.
   */
  @Test public void jobsArePreparedAndAttemptedOnce() {
    assertEquals("", journal.state("a"));
    assertFalse(journal.attempt("a", 1));
    journal.prepare("a");
    assertEquals("prepared", journal.state("a"));
    assertTrue(journal.attempt("a", 2));
    journal.prepare("a");
    assertFalse(journal.attempt("a", 3));
    assertEquals("attempted", journal.state("a"));
  }

  @Test public void partResultsBecomeEvents() throws Exception {
    // Both jobs are attempted with two parts, so valid part indexes are 0 and 1.
    for (String job : new String[] {"a", "b"}) { journal.prepare(job); journal.attempt(job, 2); }
    journal.result("a", "sent", 0, -1);
    journal.result("a", "sent", 2, 5);
    journal.result("a", "sent", -1, 5);
    journal.result("unknown", "sent", 0, 5);
    // Nothing yet: a lone successful part (-1), part indexes 2 and -1 outside the two parts, and
    // an unknown job all produce no event.
    assertEquals(List.of(), pending());
    journal.result("a", "sent", 0, 9);
    journal.result("a", "sent", 1, -1);
    journal.result("a", "delivered", 1, 4);
    journal.result("b", "sent", 1, 6);
    // Part 0 keeps its first result (-1), so with part 1 also -1 job a is sent; a delivered code 4
    // gives a review event and b's sent code 6 fails at once, each id being job:kind:outcome.
    assertEquals(List.of("a:sent:sent sent ", "a:delivered:review review android_delivered_result_4", "b:sent:failed failed android_sent_result_6"), pending());
  }

  @Test public void outboxKeepsTheCurrentDevicesEventsUntilAcked() throws Exception {
    journal.queue(new JSONObject().put("id", "old"));
    storeSession(app, "{\"deviceId\":\"d1\"}");
    // The event queued before the session named device d1 is not shown for d1.
    assertEquals(List.of(), pending());
    for (int i = 0; i < 51; i++) journal.queue(new JSONObject().put("id", "e" + i));
    journal.queue(new JSONObject().put("id", "e0").put("kind", "again"));
    List<String> events = pending();
    assertEquals(50, events.size());
    // 51 queued events give only the 50 oldest, and re-queuing e0 with a new kind leaves the first
    // e0 unchanged.
    assertEquals("e0  ", events.get(0));
    journal.ack("e0");
    journal.ack("e1");
    journal.queue(new JSONObject().put("id", "e0").put("kind", "again"));
    events = pending();
    // After e0 and e1 are acked, e0 queued again counts as new and comes last: e2 to e50 are 49
    // events, so it sits at index 49.
    assertEquals(List.of("e2  ", "e0 again "), List.of(events.get(0), events.get(49)));
  }

  /**
   * Builds the version 1 schema by hand, with no deviceId anywhere, then opening Journal must
   * raise the version to 2 and keep both the attempted job and the outbox row.
   */
  @Test public void versionOneDatabaseIsUpgraded() throws Exception {
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("sms-journal.db"), null);
    old.execSQL("CREATE TABLE jobs(id TEXT PRIMARY KEY,state TEXT NOT NULL,parts INTEGER NOT NULL DEFAULT 0)");
    old.execSQL("CREATE TABLE parts(job TEXT,kind TEXT,part INTEGER,code INTEGER,PRIMARY KEY(job,kind,part))");
    old.execSQL("CREATE TABLE outbox(id TEXT PRIMARY KEY,payload TEXT NOT NULL)");
    old.execSQL("INSERT INTO jobs VALUES('j','attempted',1)");
    old.execSQL("INSERT INTO outbox VALUES('o','{\"id\":\"o\"}')");
    old.setVersion(1);
    old.close();
    assertEquals(2, journal.getReadableDatabase().getVersion());
    assertEquals("attempted", journal.state("j"));
    assertEquals(List.of("o  "), pending());
  }
}
