/*
 * A stand-in for WeChat's servers (api.weixin.qq.com, mp.weixin.qq.com and open.weixin.qq.com),
 * for the tests and the README's example only. JDK only; run from the project root with
 * `java stubs/WeixinStub.java [data file]` (default stubs/weixin.properties). It listens on
 * 127.0.0.1:443 with the key in stubs/weixin.p12, routes by path alone, and keeps every code and
 * token that it issues in memory with its expiry. A failed check answers {"errcode","errmsg"}.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WeixinStub {

	/** Data file keys whose values are numbers in the replies. */
	static final List<String> NUMBERS = Arrays.asList("subscribe", "sex", "open_store", "open_scan", "open_pay", "open_card", "open_shake");

	static final Properties data = new Properties();

	/** Every live code and token that was issued, by its value. */
	static final Map<String, Issued> issued = new HashMap<String, Issued>();

	/** "component_appid appid" of each authorized account -> its current access and refresh token. */
	static final Map<String, String[]> authorized = new HashMap<String, String[]>();

	/** A code or token: what it is, the platform, account and user it was issued for, and its expiry. */
	static class Issued {
		final String kind, cid, appid, openid, scope;
		final long expires;

		Issued(String kind, String cid, String appid, String openid, String scope, int seconds) {
			this.kind = kind;
			this.cid = cid;
			this.appid = appid;
			this.openid = openid;
			this.scope = scope;
			this.expires = System.currentTimeMillis() + seconds * 1000L;
		}
	}

	static class Refused extends RuntimeException {
		final int code;

		Refused(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	public static void main(String[] args) throws Exception {
		data.load(new InputStreamReader(new FileInputStream(args.length > 0 ? args[0] : "stubs/weixin.properties"), "UTF-8"));
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("stubs/weixin.p12"), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", WeixinStub::handle);
		server.start();
		System.out.println("WeixinStub listening on https://127.0.0.1:443");
	}

	static void handle(HttpExchange exchange) throws IOException {
		// a parameter that is missing reads as "", which matches nothing that was issued
		Map<String, String> q = new HashMap<String, String>() {
			@Override
			public String get(Object key) {
				return getOrDefault(key, "");
			}
		};
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		// a POST body is a flat JSON object of strings
		Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"\\\\]*)\"").matcher(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
		while (m.find()) {
			q.put(m.group(1), m.group(2));
		}
		Object reply;
		try {
			reply = route(exchange.getRequestURI().getPath(), q);
		} catch (Refused e) {
			reply = map("errcode", e.code, "errmsg", e.getMessage());
		}
		if (reply instanceof String) {
			exchange.getResponseHeaders().set("Location", (String) reply);
			exchange.sendResponseHeaders(302, -1);
		} else {
			byte[] body = json(reply).getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	/** The reply: a Map for JSON, or a String for the Location of a redirect. */
	static Object route(String path, Map<String, String> q) throws IOException {
		String cid = q.get("component_appid");
		switch (path) {
		case "/cgi-bin/component/api_component_token":
			check(q.get("component_appsecret").equals(data.getProperty("component." + cid + ".secret")), 40125, "invalid appsecret");
			check(q.get("component_verify_ticket").equals(data.getProperty("component." + cid + ".ticket")), 61006, "component ticket is invalid");
			return map("component_access_token", issue("component_access_token", cid, null, null, null, 7200), "expires_in", 7200);
		case "/cgi-bin/component/api_create_preauthcode":
			component(q);
			return map("pre_auth_code", issue("pre_auth_code", cid, null, null, null, 600), "expires_in", 600);
		// WeChat shows this page to an administrator, who must confirm the grant; the stub
		// confirms at once and answers the 302 straight away.
		case "/cgi-bin/componentloginpage": {
			String appid = q.get("authorizer_appid");
			take("pre_auth_code", q.get("pre_auth_code"), cid, null, true);
			check(data.getProperty("account." + appid + ".nick_name") != null, 40013, "invalid appid");
			return redirect(q.get("redirect_uri"), "auth_code=" + issue("authorization_code", cid, appid, null, null, 3600) + "&expires_in=3600");
		}
		case "/cgi-bin/component/api_query_auth": {
			component(q);
			Issued code = take("authorization_code", q.get("authorization_code"), cid, null, true);
			String[] tokens = authorize(cid, code.appid);
			// WeChat's reply also carries func_info, the permission sets that were granted; the
			// stub leaves it out.
			return map("authorization_info", map("authorizer_appid", code.appid, "authorizer_access_token", tokens[0], "expires_in", 7200,
					"authorizer_refresh_token", tokens[1]));
		}
		case "/cgi-bin/component/api_authorizer_token": {
			component(q);
			take("authorizer_refresh_token", q.get("authorizer_refresh_token"), cid, q.get("authorizer_appid"), false);
			String[] tokens = authorize(cid, q.get("authorizer_appid"));
			return map("authorizer_access_token", tokens[0], "expires_in", 7200, "authorizer_refresh_token", tokens[1]);
		}
		case "/cgi-bin/component/api_get_authorizer_info": {
			component(q);
			String appid = q.get("authorizer_appid"), a = "account." + appid + ".";
			check(authorized.containsKey(cid + " " + appid), 61003, "component is not authorized by this account");
			Map<String, Object> info = read(a, "nick_name", "head_img", "user_name", "alias", "qrcode_url");
			info.put("service_type_info", map("id", Integer.valueOf(data.getProperty(a + "service_type"))));
			info.put("verify_type_info", map("id", Integer.valueOf(data.getProperty(a + "verify_type"))));
			info.put("business_info", read(a, "open_store", "open_scan", "open_pay", "open_card", "open_shake"));
			return map("authorizer_info", info, "authorization_info", map("authorizer_appid", appid));
		}
		case "/connect/oauth2/authorize": {
			// WeChat's page takes no openid and knows the user from the signed-in WeChat client;
			// the stub picks the user from this openid parameter and grants the scope without
			// asking.
			String appid = q.get("appid"), openid = q.get("openid");
			check(authorized.containsKey(cid + " " + appid), 61003, "component is not authorized by this account");
			check(appid.equals(data.getProperty("user." + openid + ".appid")), 46004, "user not exist");
			return redirect(q.get("redirect_uri"), "code=" + issue("code", cid, appid, openid, q.get("scope"), 300) + "&state="
					+ URLEncoder.encode(q.get("state"), "UTF-8"));
		}
		case "/sns/oauth2/component/access_token":
			component(q);
			return webTokens(take("code", q.get("code"), cid, q.get("appid"), true));
		case "/sns/oauth2/component/refresh_token":
			component(q);
			return webTokens(take("refresh_token", q.get("refresh_token"), cid, q.get("appid"), true));
		case "/cgi-bin/user/info": {
			Issued token = take("authorizer_access_token", q.get("access_token"), null, null, false);
			String openid = q.get("openid"), u = "user." + openid + ".";
			check(token.appid.equals(data.getProperty(u + "appid")), 46004, "user not exist");
			// a user who has not subscribed is answered with subscribe and openid alone
			Map<String, Object> user = read(u, "subscribe");
			if (Integer.valueOf(1).equals(user.get("subscribe"))) {
				user.putAll(read(u, "nickname", "sex", "city", "province", "country", "headimgurl"));
				user.put("language", q.get("lang"));
			}
			user.put("openid", openid);
			return user;
		}
		case "/sns/userinfo": {
			String openid = q.get("openid"), u = "user." + openid + ".";
			check(openid.equals(take("access_token", q.get("access_token"), null, null, false).openid), 40003, "invalid openid");
			Map<String, Object> user = read(u, "nickname", "sex", "province", "city", "country", "headimgurl");
			user.put("openid", openid);
			String privilege = data.getProperty(u + "privilege");
			user.put("privilege", privilege.isEmpty() ? new ArrayList<String>() : Arrays.asList(privilege.split(",")));
			return user;
		}
		default:
			throw new Refused(40066, "invalid url");
		}
	}

	static void check(boolean ok, int errcode, String errmsg) {
		if (!ok) {
			throw new Refused(errcode, errmsg);
		}
	}

	static String issue(String kind, String cid, String appid, String openid, String scope, int seconds) {
		String value = UUID.randomUUID().toString().replace("-", "");
		issued.put(value, new Issued(kind, cid, appid, openid, scope, seconds));
		return value;
	}

	/** A live code or token of that kind, issued to that platform and account (null: any); a code is good once. */
	static Issued take(String kind, String value, String cid, String appid, boolean once) {
		Issued i = issued.get(value);
		// Every failed lookup answers 40001 here, while WeChat uses other codes for some kinds,
		// such as 40029 for an invalid code.
		check(i != null && i.kind.equals(kind) && (cid == null || cid.equals(i.cid)) && (appid == null || appid.equals(i.appid))
				&& i.expires > System.currentTimeMillis(), 40001, "invalid " + kind);
		if (once) {
			issued.remove(value);
		}
		return i;
	}

	/** The platform token in the query must be live and issued to the component_appid. */
	static void component(Map<String, String> q) {
		take("component_access_token", q.get("component_access_token"), q.get("component_appid"), null, false);
	}

	/** New access and refresh tokens for the account, which replace the old ones. */
	static String[] authorize(String cid, String appid) {
		String[] old = authorized.get(cid + " " + appid);
		if (old != null) {
			issued.remove(old[0]);
			issued.remove(old[1]);
		}
		String[] tokens = { issue("authorizer_access_token", cid, appid, null, null, 7200),
				issue("authorizer_refresh_token", cid, appid, null, null, 7200) };
		authorized.put(cid + " " + appid, tokens);
		return tokens;
	}

	static Map<String, Object> webTokens(Issued i) {
		// Both tokens last 7200 seconds here, while WeChat keeps a web refresh_token for thirty
		// days.
		return map("access_token", issue("access_token", i.cid, i.appid, i.openid, i.scope, 7200), "expires_in", 7200,
				"refresh_token", issue("refresh_token", i.cid, i.appid, i.openid, i.scope, 7200), "openid", i.openid, "scope", i.scope);
	}

	static String redirect(String uri, String query) {
		return uri + (uri.contains("?") ? "&" : "?") + query;
	}

	/** The named values from the data file under the prefix. */
	static Map<String, Object> read(String prefix, String... names) {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (String name : names) {
			String value = data.getProperty(prefix + name);
			values.put(name, NUMBERS.contains(name) ? (Object) Integer.valueOf(value) : value);
		}
		return values;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			values.put((String) kv[i], kv[i + 1]);
		}
		return values;
	}

	static String json(Object value) {
		if (value instanceof Number) {
			return value.toString();
		}
		if (value instanceof Map || value instanceof List) {
			boolean isMap = value instanceof Map;
			StringBuilder b = new StringBuilder(isMap ? "{" : "[");
			for (Object item : isMap ? ((Map<?, ?>) value).entrySet() : (List<?>) value) {
				b.append(b.length() > 1 ? "," : "");
				b.append(isMap ? json(((Map.Entry<?, ?>) item).getKey()) + ":" + json(((Map.Entry<?, ?>) item).getValue()) : json(item));
			}
			return b.append(isMap ? "}" : "]").toString();
		}
		return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

}
