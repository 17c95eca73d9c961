package com.velvalia.hcicloudsdk.common;

/**
 * When the stored authorization expires, in seconds since 1970; 0 without one.
 */
public class AuthExpireTime {

	private long expireTime;

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}
}
