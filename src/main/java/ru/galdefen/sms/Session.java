package ru.galdefen.sms;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/** The JSON objects that the app keeps in its private preferences, one under each name. */
final class Session {
  static JSONObject read(Context context, String name) {
    try { return new JSONObject(context.getSharedPreferences("session", Context.MODE_PRIVATE).getString(name, "{}")); } catch (JSONException e) { return new JSONObject(); }
  }
}
