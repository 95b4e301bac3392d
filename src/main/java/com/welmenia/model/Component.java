/*
 * Holds the platform's credentials as ComponentApi stores them: the ticket pushed by WeChat with
 * its expiry, and the component access token with its expiry. The tests show getComponent keeping
 * a stored token while its expiry is ahead, and otherwise renewing it with a ticket that is
 * neither blank nor expired, then saving the record back. They also show that it refuses with
 * result_null when no record is found.
 */
package com.welmenia.model;

import java.util.Date;

/**
 * 公众平台组件(第三方平台)的凭据
 */
public class Component {

	private String componentAppid;

	private String componentVerifyTicket;

	private Date verifyTickExpire;

	private String componentAccessToken;

	private Date componentAccessTokenExpire;

	public String getComponentAppid() {
		return componentAppid;
	}

	public void setComponentAppid(String componentAppid) {
		this.componentAppid = componentAppid;
	}

	public String getComponentVerifyTicket() {
		return componentVerifyTicket;
	}

	public void setComponentVerifyTicket(String componentVerifyTicket) {
		this.componentVerifyTicket = componentVerifyTicket;
	}

	public Date getVerifyTickExpire() {
		return verifyTickExpire;
	}

	public void setVerifyTickExpire(Date verifyTickExpire) {
		this.verifyTickExpire = verifyTickExpire;
	}

	public String getComponentAccessToken() {
		return componentAccessToken;
	}

	public void setComponentAccessToken(String componentAccessToken) {
		this.componentAccessToken = componentAccessToken;
	}

	public Date getComponentAccessTokenExpire() {
		return componentAccessTokenExpire;
	}

	public void setComponentAccessTokenExpire(Date componentAccessTokenExpire) {
		this.componentAccessTokenExpire = componentAccessTokenExpire;
	}

}
