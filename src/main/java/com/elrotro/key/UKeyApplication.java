/*
 * Application subclass that stores itself as a static instance on creation. It then initializes
 * certificate utilities, crash reporting and the Volley helper, and reads the stored password type
 * from preferences.
 */
package com.elrotro.key;

import com.elrotro.key.utils.CertUtils;
import com.elrotro.key.utils.VolleyIkeyUtils;
import com.elrotro.key.view.Config;
import com.kingggg.AppApplication;
import com.kingggg.utils.SharedPreferenceUtils;
import com.tencent.bugly.crashreport.CrashReport;

public class UKeyApplication extends AppApplication {
	private static UKeyApplication instance;

	/**
	 * Returns null until onCreate has run.
	 */
	public static UKeyApplication getInstance() {
		return instance;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the init calls, which receive this instance.
		instance = this;
		CertUtils.initESA(instance);

		/***bugly***/
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);

		/**ikey用的**/
		VolleyIkeyUtils.initialize(this);
	}

	/**
	 * 获取 ukey密码类型
	 */
	public String getPWDType(){
		// With no type stored yet, the type is Config.IS_PASSWORD.
		return SharedPreferenceUtils.getString(getApplicationContext(), "config", "pwd_type", Config.IS_PASSWORD);
	}
}
