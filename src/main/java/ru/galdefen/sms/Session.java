package ru.galdefen.sms;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/** The JSON objects that the app keeps in its private preferences, one under each name. */
final class Session {
  static JSONObject read(Context context, String name) {
    String kept = context.getSharedPreferences("session", Context.MODE_PRIVATE).getString(name, null);
    try { return kept == null ? new JSONObject() : new JSONObject(kept); } catch (JSONException e) { return new JSONObject(); }
  }
}
