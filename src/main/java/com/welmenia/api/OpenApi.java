package com.welmenia.api;

import com.welmenia.model.AuthToken;
import com.welmenia.model.AuthorizerInfo;
import com.welmenia.model.Component;
import com.welmenia.model.ComponentMp;
import com.welmenia.model.UserInfo;

/**
 * Calls to the WeChat Open Platform component endpoints: platform token, pre-auth code, authorizer
 * tokens and info, and web authorization for authorized accounts.
 */
public interface OpenApi {

	/**
	 * 获取component_access_token
	 * @return Component
	 * */
	public Component getComponent();

	/**
	 * 获取预授权码
	 * @param componentAccessToken
	 * @return String
	 * */
	public String getPreAuthCode(String componentAccessToken);

	/**
	 * 获取authorizer_access_token
	 * @param authorizationCode
	 * @return ComponentMp
	 * */
	public ComponentMp getAuthorizerAccessToken(String authorizationCode);

	/**
	 * 刷新authorizer_access_token
	 * @param authorizerAppid
	 * @param authorizerRefreshToken
	 * @return ComponentMp
	 * */
	public ComponentMp refreshAuthorizerAccessToken(String authorizerAppid, String authorizerRefreshToken);

	/**
	 * 获取授权方的帐号基本信息
	 * @param authorizerAppid
	 * @return AuthorizerInfo
	 * */
	public AuthorizerInfo getAuthorizerInfo(String authorizerAppid);

	/**
	 * 通过code 获得网页access_token
	 * @param appid
	 * @param code
	 * @return  AuthToken
	 * */
	public AuthToken getAccessTokenByCode(String appid, String code);

	/**
	 * 通过refreshToken 更新access_token 有效期
	 * @param appid
	 * @param refreshToken
	 * @return AuthToken
	 * */
    public AuthToken refreshToken(String appid, String refreshToken);

    /**
     * 得到用户信息
     * @param accessToken
     * @param openid
     * @return UserInfo
     * */
	public UserInfo getUserInfo(String accessToken, String openid);

	/**
	 * Exchanges a web authorization code for a token, then reads the user profile with that token,
	 * in one call.
	 */
	public UserInfo getUserInfoByCode(String appid, String code);
}
