package com.velvalia.hcicloudsdk.common;

/**
 * An engine session, whose id the engine sets when the session starts.
 */
public class Session {

	private int sessionId;

	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}
}
