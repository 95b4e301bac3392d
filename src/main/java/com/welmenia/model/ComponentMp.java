/*
 * Holds one account that has granted the platform access, stored by appid in the caller's
 * ComponentApi, together with its authorizer tokens and the access token's expiry.
 */
package com.welmenia.model;

import java.util.Date;

/**
 * 授权给组件的公众号及其令牌
 */
public class ComponentMp {

	private String appid;

	private String componentAppid;

	/**
	 * Never sent by the stub, so the caller must set it; the example's findComponentMpByMerchantId
	 * searches on it.
	 */
	private String merchantId;

	/**
	 * getAuthorizerAccessToken fills it with the code it was given; the test shows that a record
	 * from refreshAuthorizerAccessToken leaves it null.
	 */
	private String authCode;

	private String authorizerAccessToken;

	/**
	 * The stub issues a new pair on every refresh and drops the old one, so only the newest
	 * refresh token works.
	 */
	private String authorizerRefreshToken;

	private Date authorizerAccessTokenExpire;

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getComponentAppid() {
		return componentAppid;
	}

	public void setComponentAppid(String componentAppid) {
		this.componentAppid = componentAppid;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getAuthorizerAccessToken() {
		return authorizerAccessToken;
	}

	public void setAuthorizerAccessToken(String authorizerAccessToken) {
		this.authorizerAccessToken = authorizerAccessToken;
	}

	public String getAuthorizerRefreshToken() {
		return authorizerRefreshToken;
	}

	public void setAuthorizerRefreshToken(String authorizerRefreshToken) {
		this.authorizerRefreshToken = authorizerRefreshToken;
	}

	public Date getAuthorizerAccessTokenExpire() {
		return authorizerAccessTokenExpire;
	}

	public void setAuthorizerAccessTokenExpire(Date authorizerAccessTokenExpire) {
		this.authorizerAccessTokenExpire = authorizerAccessTokenExpire;
	}

}
