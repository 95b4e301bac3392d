/*
 * Exchanges credentials with a remote open-platform token service over HTTPS and turns the JSON
 * replies into the model objects Component, ComponentMp, AuthToken, AuthorizerInfo and UserInfo.
 * The component access token sits at the centre: getComponent reads it through ComponentApi,
 * renews it from the stored verify ticket when needed, and most other calls fetch it first and put
 * it in the query string or parameter map. Each remote method posts or gets, parses the reply with
 * org.json, checks one key, and throws BizException with the raw response when that key is null or
 * missing. Expiry times are set locally by adding OpenApiExpireConstants values to the current
 * time.
 */
package com.welmenia.api.impl;

import com.welmenia.BizException;
import com.welmenia.api.ComponentApi;
import com.welmenia.api.OpenApi;
import com.welmenia.constants.OpenApiExpireConstants;
import com.welmenia.constants.OpenApiUrlConstants;
import com.welmenia.model.AuthToken;
import com.welmenia.model.AuthorizerInfo;
import com.welmenia.model.BusinessInfo;
import com.welmenia.model.Component;
import com.welmenia.model.ComponentMp;
import com.welmenia.model.UserInfo;
import com.welmenia.util.DateUtil;
import com.welmenia.util.HTTPS;
import com.welmenia.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class OpenApiImpl implements OpenApi {
	
	/**
	 * Shared logger for the whole class; several methods write raw responses to it at info or
	 * debug level.
	 */
	private static final Log log = LogFactory.getLog(OpenApiImpl.class);

	/**
	 * Sent as component_appid in every component request body or parameter map, and copied into
	 * each ComponentMp built here.
	 */
	private String componentAppid;

	/**
	 * Used only by componentAccessTokenApi, together with the verify ticket, to obtain a new
	 * component access token.
	 */
	private String componentAppsecret;

	/**
	 * Store for the component and authorized-account records; every method that calls getComponent
	 * needs it set, or the first lookup throws NullPointerException.
	 */
	private ComponentApi componentApi;

	/**
	 * Leaves all fields null, so the setters must supply appid, secret and componentApi before any
	 * remote call.
	 */
	public OpenApiImpl() {
		
	}

	/**
	 * Without a ComponentApi this instance can only run the calls that skip getComponent:
	 * componentAccessTokenApi, getPreAuthCode, getUserInfo and getComponentMp.
	 */
	public OpenApiImpl(String componentAppid, String componentAppsecret) {
		this.componentAppid = componentAppid;
		this.componentAppsecret = componentAppsecret;
	}

	public OpenApiImpl(String componentAppid, String componentAppsecret,ComponentApi componentApi) {
		this.componentAppid = componentAppid;
		this.componentAppsecret = componentAppsecret;
		this.componentApi = componentApi;
	}

	/**
	 * Returns the stored component, renewing its access token first when needed. There are three
	 * outcomes: the stored token is non-blank and DateUtil.compareDate(now, tokenExpire) holds, so
	 * the record comes back as is; otherwise the verify ticket passes the same test, so a new
	 * token is fetched, saved and returned; otherwise a result_error BizException is thrown.
	 * Because most remote methods call this first, any of them may write a renewed token to the
	 * store.
	 */
	public Component getComponent() {
		Component component = componentApi.findComponent(componentAppid); //获取本地componentAccessToken
		if (component == null) {
			throw new BizException("result_null", "获取不到公众平台的凭据");
		}
		String componentAccessToken = component.getComponentAccessToken();
		// Both conditions must hold to reuse the token; a blank token is renewed even when its
		// expiry date would still pass.
		if(StringUtil.isNotBlank(componentAccessToken) && DateUtil.compareDate(new Date(), component.getComponentAccessTokenExpire())){
			return component;
		}
		String componentVerifyTicket = component.getComponentVerifyTicket();
		// The ticket is checked against its own expiry field, getVerifyTickExpire, not against the
		// token expiry.
		if(StringUtil.isNotBlank(componentVerifyTicket) && DateUtil.compareDate(new Date(), component.getVerifyTickExpire())){
			String newComponentAccessToken = componentAccessTokenApi(componentVerifyTicket);
			component.setComponentAccessToken(newComponentAccessToken);
			// Expiry is a fixed COMPONENT_ACCESS_TOKEN_EXPIRE from now and is not read from
			// expires_in; the stored record is updated in place before saving.
			component.setComponentAccessTokenExpire(DateUtil.rollDate(new Date(), OpenApiExpireConstants.COMPONENT_ACCESS_TOKEN_EXPIRE));
			// Saving here lets later calls, which read through findComponent, reuse the token
			// instead of renewing it again.
			componentApi.saveOrUpdateComponent(component);
			return component;
		}
		throw new BizException("result_error", "componentVerifyTicket为空或失效");
    }

	/**
	 * Posts appid, secret and verify ticket and returns only the component_access_token string,
	 * ignoring expires_in. A reply without that key, for example an error object, throws
	 * post_error with the whole response as its message.
	 */
	public String componentAccessTokenApi(String componentVerifyTicket) {
		JSONObject json = new JSONObject().put("component_appid", componentAppid).put("component_appsecret",componentAppsecret)
				.put("component_verify_ticket", componentVerifyTicket);
		System.out.println("componentAppid:" + componentAppid);
		String response = HTTPS.post(OpenApiUrlConstants.API_COMPONENT_TOKEN,json.toString());
		// {"component_access_token":"XXX","expires_in":7200}
		JSONObject obj = new JSONObject(response);
		if (obj.isNull("component_access_token")) {
			throw new BizException("post_error", "getComponentAccessToken ERROR:" + response);
		}
		return obj.getString("component_access_token");
	}


	/**
	 * Uses the token passed in rather than calling getComponent, so the caller must supply a
	 * current one, such as getComponent().getComponentAccessToken().
	 */
	public String getPreAuthCode(String componentAccessToken) {
		JSONObject json = new JSONObject().put("component_appid", componentAppid);
		String response = HTTPS.post(
				OpenApiUrlConstants.API_CREATE_PREAUTHCODE + "?component_access_token="
						+ componentAccessToken, json.toString());
		// {"pre_auth_code":"XXX","expires_in":600}
		JSONObject obj = new JSONObject(response);
		if (obj.isNull("pre_auth_code")) {
			throw new BizException("post_error", "getPreAuthCode ERROR:" + response);
		}
		return obj.getString("pre_auth_code");
	}

	/**
	 * Exchanges an authorization code for the authorized account's access and refresh tokens, then
	 * builds a ComponentMp that also keeps the code. The method only builds the object and does
	 * not save it.
	 */
	public ComponentMp getAuthorizerAccessToken(String authorizationCode) {
		log.info("getAuthorizerAccessToken:authorizationCode=" + authorizationCode);
		String componentAccessToken = getComponent().getComponentAccessToken();
		JSONObject json = new JSONObject().put("component_appid", componentAppid)
				.put("authorization_code", authorizationCode);
		String response = HTTPS.post(
				OpenApiUrlConstants.API_QUERY_AUTH + "?component_access_token="
						+ componentAccessToken, json.toString());
		log.info("response:" + response);
		// {"authorization_info": {"authorizer_appid": "XXX",
		// "authorizer_access_token": "XXX",
		// "expires_in": 7200,
		// "authorizer_refresh_token": "XXX",
		// "func_info": [ {"funcscope_category":{"id": 1} }, {"funcscope_category": { "id": 2 } },{ "funcscope_category":
		// {"id": 3 } } ] }}
		JSONObject obj = new JSONObject(response);
		if (obj.isNull("authorization_info")) {
			throw new BizException("post_error", "getAuthorizerAccessToken ERROR:" + response);
		}
		// obj.get throws JSONException for a missing key, but the isNull check above has already
		// ruled that out; the three getString calls still throw if a token field is absent.
		JSONObject objInfo = (JSONObject)obj.get("authorization_info");
		String authorizer_appid = objInfo.getString("authorizer_appid");
		String authorizer_access_token = objInfo.getString("authorizer_access_token");
		String authorizer_refresh_token = objInfo.getString("authorizer_refresh_token");
		log.info("authorizer_appid:" + authorizer_appid);
		return getComponentMp(authorizer_appid, authorizationCode, 
				authorizer_access_token, authorizer_refresh_token);
	}
	
	/**
	 * Trades a stored refresh token for a new access token and refresh token; the reply's refresh
	 * token is used, so the caller should keep the returned value and not the one passed in.
	 */
	public ComponentMp refreshAuthorizerAccessToken(String authorizerAppid, String authorizerRefreshToken) {
		String componentAccessToken = getComponent().getComponentAccessToken();
		JSONObject json = new JSONObject().put("component_appid", componentAppid)
				.put("authorizer_appid", authorizerAppid).put("authorizer_refresh_token", authorizerRefreshToken);
		String response = HTTPS.post(
				OpenApiUrlConstants.API_AUTHORIZER_TOKEN + "?component_access_token="
						+ componentAccessToken, json.toString());
		// {"authorizer_access_token":"XXX","expires_in":7200,"authorizer_refresh_token":"XXX"}
		JSONObject obj = new JSONObject(response);
		if (obj.isNull("authorizer_access_token")) {
			throw new BizException("post_error", "get authorizer_access_token ERROR:" + response);
		}
		String authorizer_access_token = obj.getString("authorizer_access_token");
		String authorizer_refresh_token = obj.getString("authorizer_refresh_token");
		
		// The empty auth code makes getComponentMp skip setAuthCode, so the returned object has no
		// auth code.
		return getComponentMp(authorizerAppid, "", authorizer_access_token,
				authorizer_refresh_token);
	}

	/**
	 * Fetches the authorized account's profile. Every nested object and field read here
	 * (service_type_info, verify_type_info, business_info, nick_name, alias and so on) uses get,
	 * getInt or getString, so any one that is absent throws JSONException rather than becoming
	 * null.
	 */
	public AuthorizerInfo getAuthorizerInfo(String authorizerAppid) {
		String componentAccessToken = getComponent().getComponentAccessToken();
		JSONObject json = new JSONObject().put("component_appid", componentAppid)
				.put("authorizer_appid", authorizerAppid);
		String response = HTTPS.post(
				OpenApiUrlConstants.API_GET_AUTHORIZER_INFO + "?component_access_token="
						+ componentAccessToken, json.toString());
		log.debug("response:"+response);
		JSONObject obj = new JSONObject(response);
		if (obj.isNull("authorizer_info")) {
			throw new BizException("post_error", "get authorizer_info ERROR:" + response);
		}
		
		JSONObject authorizerObj =(JSONObject)obj.get("authorizer_info");
		JSONObject serviceTypeObj = (JSONObject)authorizerObj.get("service_type_info");
		JSONObject verifyTypeObj = (JSONObject)authorizerObj.get("verify_type_info");
		JSONObject businessObj = (JSONObject)authorizerObj.get("business_info");
		JSONObject authorizationObj = (JSONObject)obj.get("authorization_info");
		BusinessInfo businessInfo = new BusinessInfo();
		// The five business_info flags are read as ints and copied unchanged into BusinessInfo.
		businessInfo.setOpenStore(businessObj.getInt("open_store"));
		businessInfo.setOpenScan(businessObj.getInt("open_scan"));
		businessInfo.setOpenPay(businessObj.getInt("open_pay"));
		businessInfo.setOpenCard(businessObj.getInt("open_card"));
		businessInfo.setOpenShake(businessObj.getInt("open_shake"));
		AuthorizerInfo authorizerInfo = new AuthorizerInfo();
		authorizerInfo.setNickName(authorizerObj.getString("nick_name"));
		authorizerInfo.setHeadImg(authorizerObj.getString("head_img"));
		authorizerInfo.setServiceTypeInfo(serviceTypeObj.getInt("id"));
		authorizerInfo.setVerifyTypeInfo(verifyTypeObj.getInt("id"));
		authorizerInfo.setUserName(authorizerObj.getString("user_name"));
		authorizerInfo.setBusinessInfo(businessInfo);
		authorizerInfo.setAlias(authorizerObj.getString("alias"));
		authorizerInfo.setQrcodeUrl(authorizerObj.getString("qrcode_url"));
		// The appid comes from the argument, not from the reply.
		authorizerInfo.setAppid(authorizerAppid);
		return authorizerInfo;
	}

	/**
	 * Trades a page authorization code for a user access token through a GET request whose query
	 * is built from the map. The component token is fetched first because the request is made on
	 * behalf of the given appid.
	 */
	public AuthToken getAccessTokenByCode(String appid, String code) {
		String componentAccessToken = getComponent().getComponentAccessToken();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("appid", appid);
		map.put("code", code);
		map.put("grant_type", "authorization_code");
		map.put("component_appid", componentAppid);
		map.put("component_access_token", componentAccessToken);
		String response = HTTPS.get(OpenApiUrlConstants.ACCESS_TOKEN, map);
		// {"access_token":"ACCESS_TOKEN","expires_in":7200,"refresh_token":"REFRESH_TOKEN","openid":"OPENID","scope":"SCOPE"}
		JSONObject obj = new JSONObject(response);
		if (obj.isNull("access_token")) {
			throw new BizException("post_error", "get access_token ERROR:" + response);
		}
		String accessToken = obj.getString("access_token");
		String refreshToken = obj.getString("refresh_token");
		String openid = obj.getString("openid");
		String scope = obj.getString("scope");
		AuthToken authToken = new AuthToken();
		authToken.setAccessToken(accessToken);
		authToken.setRefreshToken(refreshToken);
		// Expiry is a fixed ACCESS_TOKEN_EXPIRE from now and is not read from expires_in.
		authToken.setAccessTokenExpire(DateUtil.rollDate(new Date(), OpenApiExpireConstants.ACCESS_TOKEN_EXPIRE));
		authToken.setOpenid(openid);
		authToken.setScope(scope);
		return authToken;
	}

	/**
	 * Same flow as getAccessTokenByCode, but sends grant_type refresh_token and reads the rotated
	 * refresh token back from the reply.
	 */
	@Override
	public AuthToken refreshToken(String appid, String refreshToken) {
		String componentAccessToken = getComponent().getComponentAccessToken();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("appid", appid);
		map.put("grant_type", "refresh_token");
		map.put("component_appid", componentAppid);
		map.put("component_access_token", componentAccessToken);
		map.put("refresh_token", refreshToken);
		String response = HTTPS.get(OpenApiUrlConstants.REFRESH_TOKEN, map);
		// {"access_token":"ACCESS_TOKEN","expires_in":7200,"refresh_token":"REFRESH_TOKEN","openid":"OPENID","scope":"SCOPE"}
		JSONObject obj = new JSONObject(response);
		if (obj.isNull("access_token")) {
			throw new BizException("post_error", "get access_token ERROR:" + response);
		}
		String accessToken = obj.getString("access_token");
		String scope = obj.getString("scope");
		// The parameter is overwritten so the AuthToken carries the refresh token from the reply,
		// not the one sent.
		refreshToken = obj.getString("refresh_token");
		String openid = obj.getString("openid");
		AuthToken authToken = new AuthToken();
		authToken.setAccessToken(accessToken);
		authToken.setRefreshToken(refreshToken);
		// The new expiry is counted from the refresh time, for example a refresh made now yields
		// now plus ACCESS_TOKEN_EXPIRE.
		authToken.setAccessTokenExpire(DateUtil.rollDate(new Date(), OpenApiExpireConstants.ACCESS_TOKEN_EXPIRE));
		authToken.setOpenid(openid);
		authToken.setScope(scope);
		return authToken;
	}

	/**
	 * Uses only the given user access token; no component token is needed, so this works without
	 * componentApi.
	 */
	public UserInfo getUserInfo(String accessToken, String openid) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("access_token", accessToken);
		map.put("openid", openid);
		map.put("lang", "zh_CN");
		String response = HTTPS.get(OpenApiUrlConstants.USER_INFO_UNION, map);
		// {"subscribe":1,"openid":"xxx","nickname":"xxx","sex":2,"language":"zh_CN","city":"xxx","province":"xxx","country":"xxx","headimgurl":"xxx","subscribe_time":xxx}
		log.info("userInfo:" + response);
		JSONObject obj = new JSONObject(response);
		if (obj.isNull("openid")) {
			throw new BizException("post_error", "get UserInfo ERROR:" + response);
		}
		// subscribe is read with getInt and so must be present; every other profile field below is
		// optional.
		int subscribe = obj.getInt("subscribe");
		// a user who has not subscribed gets no profile fields in the reply; they stay null
		String headimgurl = obj.optString("headimgurl", null);
		String nickname = obj.optString("nickname", null);
		Integer sex = obj.optIntegerObject("sex", null);
		String province = obj.optString("province", null);
		String city = obj.optString("city", null);
		String country = obj.optString("country", null);
		// Defaults to an empty array so setPrivilege never receives null.
		JSONArray privilege = new JSONArray();
		if(obj.has("privilege")){
			privilege = obj.getJSONArray("privilege");
		}		
		UserInfo userInfo = new UserInfo();
		// The openid comes from the argument; the reply's openid is only checked for presence.
		userInfo.setOpenid(openid);
		userInfo.setNickname(nickname);
		userInfo.setSubscribe(subscribe);
		userInfo.setHeadimgurl(headimgurl);
		userInfo.setSex(sex);
		userInfo.setProvince(province);
		userInfo.setCity(city);
		userInfo.setCountry(country);
		userInfo.setPrivilege(privilege);
		return userInfo;
	}

	
	/**
	 * Runs getAccessTokenByCode and then a user-info request in one step. Unlike getUserInfo,
	 * every profile field including privilege is read with get methods that throw JSONException
	 * when a key is absent, and subscribe is never set.
	 */
	public UserInfo getUserInfoByCode(String appid, String code){
		AuthToken authToken = getAccessTokenByCode(appid,code);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("access_token", authToken.getAccessToken());
		map.put("openid", authToken.getOpenid());
		map.put("lang", "zh_CN");
		String response = HTTPS.get(OpenApiUrlConstants.USER_INFO, map);
		//{"openid":"OPENID","nickname":"NICKNAME","sex":1,"province":"PROVINCE","city":"CITY","country":"COUNTRY","headimgurl":"HEADIMGURL"}
		log.info("userInfo:" + response);
		JSONObject obj = new JSONObject(response);
		if (obj.isNull("openid")) {
			throw new BizException("post_error", "get UserInfo ERROR:" + response);
		}
		String headimgurl = obj.getString("headimgurl");
		String nickname = obj.getString("nickname");
		Integer sex = obj.getInt("sex");
		String province = obj.getString("province");
		String city = obj.getString("city");
		String country = obj.getString("country");
		JSONArray privilege = obj.getJSONArray("privilege");
		UserInfo userInfo = new UserInfo();
		userInfo.setOpenid(authToken.getOpenid());
		userInfo.setNickname(nickname);
		userInfo.setHeadimgurl(headimgurl);
		userInfo.setSex(sex);
		userInfo.setProvince(province);
		userInfo.setCity(city);
		userInfo.setCountry(country);
		userInfo.setPrivilege(privilege);
		return userInfo;
	}

	/**
	 * Builds an authorized-account record from fresh tokens, setting its expiry to now plus
	 * AUTHORIZER_ACCESS_TOKEN_EXPIRE. A blank authCode, as passed by refreshAuthorizerAccessToken,
	 * leaves the auth code unset.
	 */
	public ComponentMp getComponentMp(String authorizer_appid, String authCode, String authorizer_access_token,
			String authorizer_refresh_token) {
		ComponentMp componentMp = new ComponentMp();
		componentMp.setAppid(authorizer_appid);
		componentMp.setComponentAppid(componentAppid);
		if(StringUtil.isNotBlank(authCode)){
			componentMp.setAuthCode(authCode);
		}	
		componentMp.setAuthorizerAccessToken(authorizer_access_token);
		componentMp.setAuthorizerRefreshToken(authorizer_refresh_token);
		componentMp.setAuthorizerAccessTokenExpire(DateUtil.rollDate(new Date(), OpenApiExpireConstants.AUTHORIZER_ACCESS_TOKEN_EXPIRE));
		return componentMp;
	}

	public String getComponentAppid() {
		return componentAppid;
	}

	public void setComponentAppid(String componentAppid) {
		this.componentAppid = componentAppid;
	}

	public String getComponentAppsecret() {
		return componentAppsecret;
	}

	public void setComponentAppsecret(String componentAppsecret) {
		this.componentAppsecret = componentAppsecret;
	}

	public ComponentApi getComponentApi() {
		return componentApi;
	}

	/**
	 * Must be called before any method that goes through getComponent when the no-arg or
	 * two-argument constructor was used.
	 */
	public void setComponentApi(ComponentApi componentApi) {
		this.componentApi = componentApi;
	}

}
