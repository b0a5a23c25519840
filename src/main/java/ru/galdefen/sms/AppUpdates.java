package ru.galdefen.sms;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class AppUpdates {
  /**
   * code is 0 when there is nothing to announce.
   */
  static final class Release { final int code; final String name; final String notes; Release(int code,String name,String notes){this.code=code;this.name=name;this.notes=notes;}}
  /**
   * versionCode must lie in 1..Integer.MAX_VALUE so the int cast is exact. sha must be 40
   * lowercase hex characters even when not notifying. Name and notes are checked only when notify
   * (default true) is set and the release is newer than this build.
   */
  static Release available() throws Exception { HttpURLConnection c=(HttpURLConnection)new URL(BuildConfig.SERVER_ORIGIN+"/sms-app/release.json").openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(5000); c.setReadTimeout(5000); c.setUseCaches(false); c.setRequestProperty("Cache-Control","no-cache"); try { if(c.getResponseCode()!=200) throw new Exception("update_unavailable"); ByteArrayOutputStream raw=new ByteArrayOutputStream(); try(InputStream input=c.getInputStream()){byte[] b=new byte[1024];int n;while((n=input.read(b))!=-1){if(raw.size()+n>4096)throw new Exception("invalid_release");raw.write(b,0,n);}} JSONObject j=new JSONObject(raw.toString("UTF-8")); long code=j.getLong("versionCode"); if(code<1||code>Integer.MAX_VALUE||!j.optString("sha").matches("[a-f0-9]{40}")) throw new Exception("invalid_release"); boolean notify=j.optBoolean("notify",true)&&code>BuildConfig.VERSION_CODE; String name=j.optString("versionName",""),notes=j.optString("releaseNotes",""); if(notify&&(!name.matches("[0-9]+\\.[0-9]+\\.[0-9]+")||notes.trim().isEmpty()||notes.length()>1000)) throw new Exception("invalid_release"); return new Release(notify?(int)code:0,name,notes);} finally{c.disconnect();}}
}
