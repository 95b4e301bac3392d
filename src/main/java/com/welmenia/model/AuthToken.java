/*
 * Holds one user's web authorization as OpenApiImpl returns it: the access and refresh token, the
 * access token's expiry, the user's openid and the granted scope. The tests expect the expiry
 * about 6600 seconds ahead when the stub answers with a 7200-second token, so the stored expiry
 * comes 600 seconds early.
 */
package com.welmenia.model;

import java.util.Date;

/**
 * 网页授权access_token
 */
public class AuthToken {

	private String accessToken;

	private String refreshToken;

	private Date accessTokenExpire;

	private String openid;

	private String scope;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public Date getAccessTokenExpire() {
		return accessTokenExpire;
	}

	public void setAccessTokenExpire(Date accessTokenExpire) {
		this.accessTokenExpire = accessTokenExpire;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

}
