/*
 * Keeps SMS job progress and server-bound events in a local SQLite database so they survive
 * restarts. prepare inserts a job; attempt moves it once to attempted and stores its part count;
 * result then records per-part outcomes and queues outcome events in the outbox. pending reads
 * queued events for the current device scope, and ack deletes one by id. Rows are tagged with the
 * session's deviceId when they are written.
 */
package ru.galdefen.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/** Durable journal of SMS jobs, their part results and outgoing events, scoped by device. */
final class Journal extends SQLiteOpenHelper {
  /**
   * Kept as the application context so the long-lived helper does not hold a shorter-lived one.
   */
  private final Context context;
  /**
   * Version 2 adds the scope columns; write-ahead logging lets reads proceed alongside writes.
   */
  Journal(Context context){super(context,"sms-journal.db",null,2);this.context=context.getApplicationContext();setWriteAheadLoggingEnabled(true);}
  /**
   * The session is read on every call, so scope follows re-pairing immediately; with no deviceId
   * it is the empty string, the same scope that pre-upgrade rows received.
   */
  private String scope(){return Session.read(context,"session").optString("deviceId","");}
  @Override public void onCreate(SQLiteDatabase database){database.execSQL("CREATE TABLE jobs(id TEXT PRIMARY KEY,state TEXT NOT NULL,parts INTEGER NOT NULL DEFAULT 0,scope TEXT NOT NULL)");database.execSQL("CREATE TABLE parts(job TEXT,kind TEXT,part INTEGER,code INTEGER,PRIMARY KEY(job,kind,part))");database.execSQL("CREATE TABLE outbox(id TEXT PRIMARY KEY,payload TEXT NOT NULL,scope TEXT NOT NULL)");}
  /**
   * Only the 1-to-2 upgrade is handled; any other version path throws migration_required instead
   * of opening.
   */
  @Override public void onUpgrade(SQLiteDatabase database,int previous,int next){if(previous==1&&next==2){database.execSQL("ALTER TABLE jobs ADD COLUMN scope TEXT NOT NULL DEFAULT ''");database.execSQL("ALTER TABLE outbox ADD COLUMN scope TEXT NOT NULL DEFAULT ''");return;}throw new IllegalStateException("migration_required");}

  /**
   * An unknown job returns an empty string.
   */
  String state(String id){try(Cursor cursor=getReadableDatabase().rawQuery("SELECT state FROM jobs WHERE id=?",new String[]{id})){return cursor.moveToFirst()?cursor.getString(0):"";}}
  /**
   * INSERT OR IGNORE leaves an existing row untouched, so preparing an attempted job again does
   * not reset it to prepared.
   */
  void prepare(String id){getWritableDatabase().execSQL("INSERT OR IGNORE INTO jobs(id,state,scope) VALUES(?,'prepared',?)",new Object[]{id,scope()});}
  /**
   * Only the call that moves a prepared job returns true, so a retry with the same id returns
   * false; until this runs, parts is 0 and result() drops every part.
   */
  boolean attempt(String id,int parts){ContentValues values=new ContentValues();values.put("state","attempted");values.put("parts",parts);return getWritableDatabase().update("jobs",values,"id=? AND state='prepared'",new String[]{id})==1;}

  void queue(JSONObject payload)throws Exception{queue(payload,scope());}
  /**
   * A random id is added when missing, which changes the caller's payload; a repeated id keeps the
   * first stored payload, so event ids like job:kind:outcome are queued at most once.
   */
  private void queue(JSONObject payload,String eventScope)throws Exception{if(!payload.has("id"))payload.put("id",UUID.randomUUID().toString());ContentValues values=new ContentValues();values.put("id",payload.getString("id"));values.put("payload",payload.toString());values.put("scope",eventScope);getWritableDatabase().insertWithOnConflict("outbox",null,values,SQLiteDatabase.CONFLICT_IGNORE);}
  /**
   * Events come oldest first by rowid, at most 50; events queued under another deviceId are not
   * returned.
   */
  List<JSONObject> pending()throws Exception{ArrayList<JSONObject> events=new ArrayList<>();try(Cursor cursor=getReadableDatabase().rawQuery("SELECT payload FROM outbox WHERE scope=? ORDER BY rowid LIMIT 50",new String[]{scope()})){while(cursor.moveToNext())events.add(new JSONObject(cursor.getString(0)));}return events;}
  /**
   * Deleting an unknown id does nothing.
   */
  void ack(String id){getWritableDatabase().delete("outbox","id=?",new String[]{id});}

  /**
   * Results for unknown jobs or parts outside 0..parts-1 are dropped, and the first code per part
   * wins. -1 means success. For example, with parts=3, three -1 sent results queue sent. Any other
   * code queues failed at once, or review for other kinds, once per job and kind, with that first
   * failing code as its reason; later results queue nothing, even after the event is acked.
   */
  void result(String job,String kind,int part,int code)throws Exception{SQLiteDatabase database=getWritableDatabase();database.beginTransaction();try{int parts;String eventScope;try(Cursor cursor=database.rawQuery("SELECT parts,scope FROM jobs WHERE id=?",new String[]{job})){if(!cursor.moveToFirst())return;parts=cursor.getInt(0);eventScope=cursor.getString(1);}if(part<0||part>=parts)return;database.execSQL("INSERT OR IGNORE INTO parts VALUES(?,?,?,?)",new Object[]{job,kind,part,code});if(DatabaseUtils.longForQuery(database,"SELECT changes()",null)==0)return;int finished,failures;try(Cursor cursor=database.rawQuery("SELECT COUNT(*),SUM(CASE WHEN code=-1 THEN 0 ELSE 1 END) FROM parts WHERE job=? AND kind=?",new String[]{job,kind})){cursor.moveToFirst();finished=cursor.getInt(0);failures=cursor.getInt(1);}if(code!=-1?failures==1:failures==0&&finished==parts){String outcome=failures>0?(kind.equals("sent")?"failed":"review"):kind;queue(new JSONObject().put("id",job+":"+kind+":"+outcome).put("messageId",job).put("kind",outcome).put("reason",failures>0?"android_"+kind+"_result_"+code:""),eventScope);}database.setTransactionSuccessful();}finally{database.endTransaction();}}
}
