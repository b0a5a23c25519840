/*
 * Sends JSON POST requests to the server's native-sms v1 routes and returns the parsed JSON reply.
 * Both entry points share one private worker: it sends the session token unless the request is
 * anonymous, and for postForDevice it first requires the given device id to match the session's
 * device id.
 */
package ru.galdefen.sms;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class Api {
  static JSONObject post(Context context, String route, JSONObject body, boolean anonymous) throws Exception { return post(context, route, body, anonymous, null); }
  static JSONObject postForDevice(Context context, String route, JSONObject body, String deviceId) throws Exception { return post(context, route, body, false, deviceId); }

  private static JSONObject post(Context context, String route, JSONObject body, boolean anonymous, String deviceId) throws Exception {
    JSONObject session = Session.read(context, "session");
    // This check runs before any network I/O, so a session re-paired to another device fails
    // locally with 409 device_changed and nothing is sent under the new token.
    if (deviceId != null && !deviceId.equals(session.optString("deviceId"))) throw new Failure(409, "device_changed");
    HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.SERVER_ORIGIN + "/native-sms/v1/" + route).openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(12_000); connection.setReadTimeout(20_000);
    connection.setRequestMethod("POST"); connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    if (!anonymous) connection.setRequestProperty("Authorization", "Bearer " + session.optString("token"));
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    // Fixed-length mode needs the byte count of the UTF-8 body, which can differ from its
    // character count.
    connection.setFixedLengthStreamingMode(bytes.length);
    try {
      try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
      int code = connection.getResponseCode();
      // Statuses of 400 and up are read from the error stream; if there is no body, raw stays
      // empty and the JSON parse throws.
      InputStream source = code < 400 ? connection.getInputStream() : connection.getErrorStream();
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      try (InputStream input = source) { if (input != null) { byte[] chunk = new byte[4096]; int count; while ((count = input.read(chunk)) != -1) { if (raw.size() + count > 32768) throw new Exception("response_too_large"); raw.write(chunk, 0, count); } } }
      JSONObject response = new JSONObject(raw.toString("UTF-8"));
      // Any status but 200 fails, including other 2xx; for example, 404 with {"error":"x"} gives
      // Failure(404, "x"), and a body without an error field gives server_error.
      if (code != 200) throw new Failure(code, response.optString("error", "server_error"));
      return response;
    } finally { connection.disconnect(); }
  }

  /**
   * code is the HTTP status, or 409 for the local device check.
   */
  static final class Failure extends Exception { final int code; final String reason; Failure(int code, String reason) { super(reason); this.code = code; this.reason = reason; } }
}
