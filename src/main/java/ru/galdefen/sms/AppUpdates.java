/*
 * Fetches the server's release.json and decides whether to offer an update. available() validates
 * the manifest and returns a Release whose code is the new version code when the user should be
 * told, or 0 when not.
 */
package ru.galdefen.sms;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class AppUpdates {
  static final class Release { final int code; final String name; final String notes; Release(int code,String name,String notes){this.code=code;this.name=name;this.notes=notes;}}
  /**
   * The sha must always be 40 lowercase hex digits, but name and notes are checked only when
   * notifying: versionName like 1.2.3 and non-blank notes of at most 1000 characters. For example,
   * a versionCode equal to VERSION_CODE gives code 0 without checking name or notes; non-200
   * replies and bodies over 4096 bytes throw.
   */
  static Release available() throws Exception { HttpURLConnection connection=(HttpURLConnection)new URL(BuildConfig.SERVER_ORIGIN+"/sms-app/release.json").openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(5000); connection.setReadTimeout(5000); connection.setUseCaches(false); connection.setRequestProperty("Cache-Control","no-cache"); try { if(connection.getResponseCode()!=200) throw new Exception("update_unavailable"); ByteArrayOutputStream raw=new ByteArrayOutputStream(); try(InputStream input=connection.getInputStream()){byte[] chunk=new byte[1024];int count;while((count=input.read(chunk))!=-1){if(raw.size()+count>4096)throw new Exception("invalid_release");raw.write(chunk,0,count);}} JSONObject json=new JSONObject(raw.toString("UTF-8")); long code=json.getLong("versionCode"); if(code<1||code>Integer.MAX_VALUE||!json.optString("sha").matches("[a-f0-9]{40}")) throw new Exception("invalid_release"); boolean notify=json.optBoolean("notify",true)&&code>BuildConfig.VERSION_CODE; String name=json.optString("versionName",""),notes=json.optString("releaseNotes",""); if(notify&&(!name.matches("[0-9]+\\.[0-9]+\\.[0-9]+")||notes.trim().isEmpty()||notes.length()>1000)) throw new Exception("invalid_release"); return new Release(notify?(int)code:0,name,notes);} finally{connection.disconnect();}}
}
