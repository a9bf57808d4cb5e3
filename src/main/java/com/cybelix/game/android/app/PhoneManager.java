/*
 * Static getters and actions that native code calls through JNI to read device, app and network
 * details, or to vibrate and open a URL. Most of them delegate to AppUtils, AppConfig or
 * CommonSettings and take the application context from AppConfig, so AppConfig must be initialized
 * before they are called. Numeric values that native code expects as text, such as the version
 * code, are converted to strings here.
 */
package com.cybelix.game.android.app;

import android.content.Context;
import android.text.TextUtils;

import com.cybelix.game.android.annotation.CalledByJNI;
import com.cybelix.game.android.utils.SecurityUtil;

@CalledByJNI
public class PhoneManager {

  // 设备ID
  public static String getDeviceId() {
	  Context context = AppConfig.getInstance().getAppContext();
	  return AppUtils.getDeviceId(context);
  }
  
  // SIM卡IMSI，取不到时返回"0"
  public static String getPhoneNumber() {
	  String phoneNumber = AppUtils.getSIMIMSI();
	  if(TextUtils.isEmpty(phoneNumber)){
		  phoneNumber = "0";
	  }
	  return phoneNumber;
  }

  public static String getDeviceModel() {
	  return AppUtils.getDeviceModel();
  }
  
  public static String getLanguage() {
	  return AppUtils.getDeviceLanguage();
  }
  
  // version name
  public static String getVersionName() {
	  Context context = AppConfig.getInstance().getAppContext();
	  return AppUtils.getVersionName(context);
  }
  
  // version code
  public static String getVersionCode() {
	  Context context = AppConfig.getInstance().getAppContext();
	  return String.valueOf(AppUtils.getVersionCode(context));
  }
  
  // android os version
  public static String getAndroidVersion() {
	  return AppUtils.getAndroidVersion();
  }
  
  // channel id
  public static String getChannelId() {
	  return CommonSettings.getSharedInstance().getChannelId();
  }
  
  // resolution
  public static String getResolution() {
	  Context context = AppConfig.getInstance().getAppContext();
	  // Joins the first and second values with an asterisk; for example, {720, 1280} gives
	  // 720*1280.
	  int[] wh = AppUtils.getScreenWH(context);
	  return String.format("%d*%d", wh[0], wh[1]);
  }
  
  // 内存空闲
  public static long getAvailableInternalMemorySize() {
	  return AppUtils.getAvailableInternalMemorySize();
  }
  
  // 内存总量
  public static long getTotalInternalMemorySize() {
	  return AppUtils.getTotalInternalMemorySize();
  }
  
  // 唯一标识
  public static String getClientGUID() {
	  return AppConfig.getInstance().getClientGUID();
  }
  
  // Android id
  public static String getAndroidId() {
	return AppConfig.getInstance().getAndroidIdHash();
  }

  // push device token
  // md5(device id)
  public static String getPushDeviceToken() {
	  // Built on getDeviceId, so the token changes whenever the device id does.
	  return SecurityUtil.md5Hash(getDeviceId());
  }
  
  // 包名
  public static String getPackageName() {
	  return AppConfig.getInstance().getAppContext().getPackageName();
  }
  
  // 震动
  public static void vibrate() {
	  // Vibrates only when the DeviceShake setting is on, which it counts as being when absent.
	  if(AppConfig.getInstance().getValue("DeviceShake", true)){
		  Context context = AppConfig.getInstance().getAppContext();
		  AppUtils.vibrate(context);
	  }
  }
  
  // 打开网页
  public static void openUrl(String url) {
	  Context context = AppConfig.getInstance().getAppContext();
	  AppUtils.openBrowser(context, url);
  }
  
  // 网络制式
  public static String getNetworkTypeName() {
	  Context context = AppConfig.getInstance().getAppContext();
	  return AppUtils.getNetworkTypeName(context);
  }
  
  // 运营商
  public static String getOperatorName() {
	  return AppUtils.getOperatorName();
  }
  
  // 应用名
  public static String getAppName(){
	  // Reads the title of the activity registered in GameActivityBase.onCreate, so it needs that
	  // activity to have been created.
	  return GameActivityBase.getInstance().getTitle().toString();
  }

  /**
   * Unlike the other members this is an instance method, so a caller needs a PhoneManager object.
   */
  public String getShopItemFilter(){
        return CommonSettings.getSharedInstance().getShopItemFilter();
  }
  
}
