/*
 * The README's example: the caller's part, with its own storage kept in memory, running every job
 * of OpenApi in the order of the real flow against the stand-in for WeChat's servers in stubs/.
 */
import com.welmenia.api.ComponentApi;
import com.welmenia.api.OpenApi;
import com.welmenia.api.impl.OpenApiImpl;
import com.welmenia.constants.OpenApiExpireConstants;
import com.welmenia.model.AuthToken;
import com.welmenia.model.Component;
import com.welmenia.model.ComponentMp;
import com.welmenia.util.DateUtil;
import com.welmenia.util.json.JSONStringer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Example {

	// the platform, an account and one of its users, as in stubs/weixin.properties
	static final String COMPONENT_APPID = "wx5c1e7a3f9b2d4e60";
	static final String COMPONENT_APPSECRET = "3f35d686cc2d19f4cb70095e43ceaabe";
	static final String COMPONENT_VERIFY_TICKET = "ticket@@@Xq2pL9vN4tR7wK1mZ8sB3dF6gH0jC5yU";
	static final String APPID = "wx8a2b4c6d8e0f1a3b";
	static final String OPENID = "oA1b2C3d4E5f6G7h8I9j0K1l2M3n";
	/**
	 * Already percent-encoded because it is joined into query strings unchanged; the stub decodes
	 * the query once and redirects to the plain URI.
	 */
	static final String REDIRECT_URI = "https%3A%2F%2Fwww.welmenia.com%2Fweixin%2Fcallback";

	/** The caller's own storage, in memory. */
	static class MemoryComponentApi implements ComponentApi {
		private Map<String, Component> components = new HashMap<String, Component>();
		/**
		 * Keyed by account appid, so saving a refreshed record for the same appid replaces the
		 * older one.
		 */
		private Map<String, ComponentMp> componentMps = new HashMap<String, ComponentMp>();

		public void saveOrUpdateComponent(Component component) {
			components.put(component.getComponentAppid(), component);
		}

		public Component findComponent(String componentAppid) {
			return components.get(componentAppid);
		}

		public void saveOrUpdateComponentMp(ComponentMp componentMp) {
			componentMps.put(componentMp.getAppid(), componentMp);
		}

		public ComponentMp findComponentMpByAppid(String appid) {
			return componentMps.get(appid);
		}

		/**
		 * Scans the stored accounts and returns the first match, or null when none matches; a null
		 * merchantId throws NullPointerException from equals.
		 */
		public ComponentMp findComponentMpByMerchantId(String merchantId) {
			for (ComponentMp componentMp : componentMps.values()) {
				if (merchantId.equals(componentMp.getMerchantId())) {
					return componentMp;
				}
			}
			return null;
		}

		/**
		 * Always looks up COMPONENT_APPID, so it returns null until main has saved that component.
		 */
		public Component getComponent() {
			return findComponent(COMPONENT_APPID);
		}
	}

	/**
	 * Each step's output feeds the next: the component token before the pre-auth code, the
	 * pre-auth code spent on the admin's consent page, and the account's tokens from the resulting
	 * auth code. Web authorization for the user comes last, because the stub refuses it until the
	 * account is authorized.
	 */
	public static void main(String[] args) throws Exception {
		ComponentApi componentApi = new MemoryComponentApi();
		// the component_verify_ticket that WeChat pushes to the platform every ten minutes
		Component component = new Component();
		component.setComponentAppid(COMPONENT_APPID);
		component.setComponentVerifyTicket(COMPONENT_VERIFY_TICKET);
		// rollDate counts the constant in seconds from now; the tests show getComponent refusing a
		// ticket whose expiry has passed.
		component.setVerifyTickExpire(DateUtil.rollDate(new Date(), OpenApiExpireConstants.COMPONENT_VERIFY_TICKET_EXPIRE));
		componentApi.saveOrUpdateComponent(component);
		// OpenApiImpl reads and writes credentials through the storage passed here, so the
		// component must be saved before this point.
		OpenApi openApi = new OpenApiImpl(COMPONENT_APPID, COMPONENT_APPSECRET, componentApi);

		// No token is stored yet, so getComponent renews it with the saved ticket and saves the
		// record back through saveOrUpdateComponent.
		String componentAccessToken = print("getComponent", openApi.getComponent()).getComponentAccessToken();
		String preAuthCode = print("getPreAuthCode", openApi.getPreAuthCode(componentAccessToken));
		// The stub spends the pre-auth code on this page and redirects with an auth_code, which
		// consent pulls out of the Location header.
		String authCode = consent("https://mp.weixin.qq.com/cgi-bin/componentloginpage?component_appid=" + COMPONENT_APPID
				+ "&pre_auth_code=" + preAuthCode + "&redirect_uri=" + REDIRECT_URI + "&authorizer_appid=" + APPID, "auth_code");
		ComponentMp componentMp = print("getAuthorizerAccessToken", openApi.getAuthorizerAccessToken(authCode));
		componentApi.saveOrUpdateComponentMp(componentMp);
		print("getAuthorizerInfo", openApi.getAuthorizerInfo(APPID));
		// A refresh gives a new record with a new token pair, and the stub drops the old pair, so
		// the record saved above is stale and is replaced below.
		componentMp = print("refreshAuthorizerAccessToken", openApi.refreshAuthorizerAccessToken(APPID, componentMp.getAuthorizerRefreshToken()));
		componentApi.saveOrUpdateComponentMp(componentMp);

		String userConsent = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=" + APPID + "&redirect_uri=" + REDIRECT_URI
				+ "&response_type=code&scope=snsapi_userinfo&state=example&component_appid=" + COMPONENT_APPID + "&openid=" + OPENID;
		// Each web code is good once, so getUserInfoByCode below opens the consent page again for
		// a fresh code.
		AuthToken authToken = print("getAccessTokenByCode", openApi.getAccessTokenByCode(APPID, consent(userConsent, "code")));
		print("refreshToken", openApi.refreshToken(APPID, authToken.getRefreshToken()));
		// Uses the refreshed record's token, because the first one stopped working when the
		// refresh replaced it.
		print("getUserInfo", openApi.getUserInfo(componentMp.getAuthorizerAccessToken(), OPENID));
		print("getUserInfoByCode", openApi.getUserInfoByCode(APPID, consent(userConsent, "code")));
	}

	/** Prints {"job": result}, a bean as its properties. */
	static <T> T print(String job, T result) {
		// A String is written as a JSON string, and anything else through new JSONObject(result),
		// which reads its getters. For example, print("getPreAuthCode", "ab12") prints
		// {"getPreAuthCode":"ab12"}.
		System.out.println(new JSONStringer().object().key(job).value(result instanceof String ? result : new JSONObject(result)).endObject());
		return result;
	}

	/** Opens a consent page as the party who confirms, and reads the parameter from the 302's Location without following it. */
	static String consent(String url, String name) throws Exception {
		// openConnection sends nothing yet; asking for the Location header below sends the GET.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Without this the connection follows the 302 to redirect_uri, and the headers read would
		// belong to that page.
		connection.setInstanceFollowRedirects(false);
		// Example: a Location of ...callback?auth_code=ab12&expires_in=3600 with name auth_code
		// gives ab12, because the group stops at the next '&'.
		Matcher matcher = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(connection.getHeaderField("Location"));
		// The result of find is not checked, so a Location without the parameter makes group(1)
		// throw IllegalStateException.
		matcher.find();
		return matcher.group(1);
	}

}
