package com.velvalia.hcicloudsdk.api;

import android.content.Context;

import com.velvalia.hcicloudsdk.common.AuthExpireTime;

/**
 * Stand-in for the speech engine's system API and its licence server, which can't be had here. It
 * answers as a licence server that grants nothing: hciInit accepts its config (101, already
 * initialized, after the first time), no authorization is stored, and hciCheckAuth always refuses.
 */
public class HciCloudSys {

	private static boolean initialized;

	public static synchronized int hciInit(String config, Context context) {
		if (initialized) {
			return 101;
		}
		initialized = true;
		return 0;
	}

	/**
	 * No authorization is stored: the expiry time is 0, and the answer 111 (no authorization file).
	 */
	public static int hciGetAuthExpireTime(AuthExpireTime expireTime) {
		expireTime.setExpireTime(0);
		return 111;
	}

	/**
	 * Always 112: the server refuses the cloud authorization.
	 */
	public static int hciCheckAuth() {
		return 112;
	}
}
