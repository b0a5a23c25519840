/*
 * Inspects the phone's readiness to send SMS, for reporting to the server and for display.
 * subscription() picks the SIM used for SMS. report() runs ordered permission, SIM and
 * airplane-mode checks that yield one reason code, and adds per-SIM and power and notification
 * facts. text() turns a reason code into the Russian message shown to the user.
 */
package ru.galdefen.sms;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Health {
  static int subscription(Context context) {
    // -1 here is the same value as SubscriptionManager.INVALID_SUBSCRIPTION_ID, so a caller cannot
    // tell a missing permission from no SIM without checking the permission itself.
    if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED) return -1;
    SubscriptionManager manager=context.getSystemService(SubscriptionManager.class); List<SubscriptionInfo> active=manager.getActiveSubscriptionInfoList();
    if(active==null||active.isEmpty()) return SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    // The system default SMS subscription is preferred when it is active; otherwise a lone active
    // SIM is used, and several SIMs with none matching the default give -2. For example, two SIMs
    // and a default pointing to neither returns -2.
    int selected=SubscriptionManager.getDefaultSmsSubscriptionId();
    for(SubscriptionInfo info:active) if(info.getSubscriptionId()==selected) return selected;
    return active.size()==1?active.get(0).getSubscriptionId():-2;
  }

  /**
   * Builds the status JSON, whose reason is one of ok, permission_sms, permission_phone, no_sim or
   * no_mobile_service. A -2 from subscription() passes the no_sim check.
   */
  static JSONObject report(Context context) throws Exception {
    String reason="ok";
    // The first failing check sets the reason. Phone permission is already held by the no_sim
    // check, so INVALID_SUBSCRIPTION_ID there means no active subscription.
    if(context.checkSelfPermission(Manifest.permission.SEND_SMS)!=PackageManager.PERMISSION_GRANTED||context.checkSelfPermission(Manifest.permission.RECEIVE_SMS)!=PackageManager.PERMISSION_GRANTED) reason="permission_sms";
    else if(context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED) reason="permission_phone";
    else if(subscription(context)==SubscriptionManager.INVALID_SUBSCRIPTION_ID) reason="no_sim";
    else if(Settings.Global.getInt(context.getContentResolver(),Settings.Global.AIRPLANE_MODE_ON,0)!=0) reason="no_mobile_service";
    // Lists every active SIM with a 1-based slot and marks the one subscription() chose; without
    // phone permission the array stays empty, and after -2 no entry is selected.
    JSONArray sims=new JSONArray(); if(context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_GRANTED){List<SubscriptionInfo>active=context.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList();int sms=subscription(context);if(active!=null)for(SubscriptionInfo info:active)sims.put(new JSONObject().put("subscriptionId",info.getSubscriptionId()).put("slot",info.getSimSlotIndex()+1).put("name",String.valueOf(info.getCarrierName())).put("selected",sms==info.getSubscriptionId()));}
    // Background restriction can only be queried from API 28 (Android 9); older versions report
    // false.
    boolean restricted=Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && context.getSystemService(ActivityManager.class).isBackgroundRestricted();
    boolean batteryExempt=context.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(context.getPackageName());
    boolean notifications=context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    return new JSONObject().put("reason",reason).put("version",BuildConfig.VERSION_NAME).put("sims",sims).put("backgroundRestricted",restricted).put("batteryExempt",batteryExempt).put("notifications",notifications);
  }

  /**
   * Covers reason codes from report() and from other callers in one table; any code not listed
   * falls back to the connecting-to-server message.
   */
  static String text(String reason){ return switch(reason){case "ok"->"Всё в порядке. Телефон принимает задания GALDEFEN.";case "device_revoked"->"Телефон отключён в GALDEFEN. Подключите его заново по QR.";case "permission_sms"->"Нет разрешения на отправку или получение SMS.";case "permission_phone"->"Нужно разрешение на проверку SIM-карты.";case "sim_changed"->"Рабочая SIM-карта отключена или заменена. Выберите доступную SIM в GALDEFEN на компьютере.";case "no_sim"->"SIM-карта не найдена или отключена.";case "no_mobile_service"->"Нет связи с мобильной сетью. Проверьте SIM и авиарежим.";case "background_restricted"->"Android ограничивает работу в фоне. Нажмите «Разрешить работу без сна».";case "choose_sim"->"Две SIM-карты. Выберите SIM для SMS по умолчанию в настройках телефона.";case "offline"->"Нет связи с сервером. Проверяем интернет и автоматически подключаемся снова.";case "qr_expired"->"QR-код истёк или уже использован. Создайте новый в GALDEFEN.";case "phone_already_connected"->"У организации уже есть телефон. Сначала отключите его в GALDEFEN.";case "storage"->"Не удалось сохранить данные. Проверьте свободное место.";case "sim_setup"->"Выберите SIM-карты в GALDEFEN на компьютере. На телефоне ничего вводить не нужно.";default->"Подключаемся к серверу GALDEFEN…";}; }
}
