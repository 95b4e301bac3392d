/*
 * Holds a user's profile, filled either by getUserInfo with the account's token or by
 * getUserInfoByCode with a web code. The tests show the two replies filling different fields: the
 * first carries subscribe, the second carries privilege and no subscribe. An unsubscribed user
 * yields only openid and subscribe 0.
 */
package com.welmenia.model;

import org.json.JSONArray;

/**
 * 用户基本信息
 */
public class UserInfo {

	private String openid;

	private String nickname;

	/**
	 * Integer, so it stays null when the reply lacks it, as with getUserInfoByCode.
	 */
	private Integer subscribe;

	private String headimgurl;

	private Integer sex;

	private String province;

	private String city;

	private String country;

	/**
	 * The test expects an empty array here, not null, from getUserInfo, although the stub's reply
	 * carries no privilege.
	 */
	private JSONArray privilege;

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public Integer getSubscribe() {
		return subscribe;
	}

	public void setSubscribe(Integer subscribe) {
		this.subscribe = subscribe;
	}

	public String getHeadimgurl() {
		return headimgurl;
	}

	public void setHeadimgurl(String headimgurl) {
		this.headimgurl = headimgurl;
	}

	public Integer getSex() {
		return sex;
	}

	public void setSex(Integer sex) {
		this.sex = sex;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public JSONArray getPrivilege() {
		return privilege;
	}

	public void setPrivilege(JSONArray privilege) {
		this.privilege = privilege;
	}

}
