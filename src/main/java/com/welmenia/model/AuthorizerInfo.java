/*
 * Holds an authorized account's profile as getAuthorizerInfo returns it, with the feature flags in
 * a nested BusinessInfo. The stub sends the service and verify types as objects holding an id, and
 * they arrive here as plain Integers. The test reads 0 and -1 for its sample account.
 */
package com.welmenia.model;

/**
 * 授权方的帐号基本信息
 */
public class AuthorizerInfo {

	private String appid;

	private String nickName;

	private String headImg;

	/**
	 * Integer rather than int, so a reply without the field leaves null here instead of 0.
	 */
	private Integer serviceTypeInfo;

	private Integer verifyTypeInfo;

	private String userName;

	private String alias;

	private String qrcodeUrl;

	private BusinessInfo businessInfo;

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getHeadImg() {
		return headImg;
	}

	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}

	public Integer getServiceTypeInfo() {
		return serviceTypeInfo;
	}

	public void setServiceTypeInfo(Integer serviceTypeInfo) {
		this.serviceTypeInfo = serviceTypeInfo;
	}

	public Integer getVerifyTypeInfo() {
		return verifyTypeInfo;
	}

	public void setVerifyTypeInfo(Integer verifyTypeInfo) {
		this.verifyTypeInfo = verifyTypeInfo;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getQrcodeUrl() {
		return qrcodeUrl;
	}

	public void setQrcodeUrl(String qrcodeUrl) {
		this.qrcodeUrl = qrcodeUrl;
	}

	public BusinessInfo getBusinessInfo() {
		return businessInfo;
	}

	public void setBusinessInfo(BusinessInfo businessInfo) {
		this.businessInfo = businessInfo;
	}

}
