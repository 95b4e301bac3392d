/*
 * The stub server runs as a separate process, started once for the class and killed after the last
 * test. Each test gets a fresh mock and a stored component with a live ticket, but the stub keeps
 * its codes and tokens across tests, so every test gets new ones through authCode and webCode.
 * Most tests first authorize the account with authCode and getAuthorizerAccessToken, because the
 * stub refuses account and user calls until then. Failures are checked through the BizException
 * code, using assertRefused.
 */
package com.welmenia.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.welmenia.BizException;
import com.welmenia.api.ComponentApi;
import com.welmenia.api.OpenApi;
import com.welmenia.model.AuthToken;
import com.welmenia.model.AuthorizerInfo;
import com.welmenia.model.Component;
import com.welmenia.model.ComponentMp;
import com.welmenia.model.UserInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * Every job of OpenApiImpl against the stand-in for WeChat's servers in stubs/, which the tests
 * start; the caller's ComponentApi is mocked.
 */
public class OpenApiImplTest {

	// the platform, an account and one of its users, as in stubs/weixin.properties
	private static final String COMPONENT_APPID = "wx5c1e7a3f9b2d4e60";
	private static final String COMPONENT_APPSECRET = "3f35d686cc2d19f4cb70095e43ceaabe";
	private static final String APPID = "wx9d7c5b3a1f0e2d4c";
	private static final String OPENID = "oB3c5D7e9F1g3H5i7J9k1L3m5N7o";
	private static final String REDIRECT_URI = "https%3A%2F%2Fwww.welmenia.com%2Fweixin%2Fcallback";

	/**
	 * Static because startStub and stopStub are class-level hooks that share it.
	 */
	private static Process stub;

	/**
	 * JUnit builds a new instance for each test, so the mock, the component and the OpenApiImpl
	 * start fresh every time.
	 */
	private ComponentApi componentApi = mock(ComponentApi.class);
	/**
	 * A plain bean that the mock hands back, so changes OpenApiImpl makes to it can be read here
	 * afterwards.
	 */
	private Component component = new Component();
	private OpenApi openApi = new OpenApiImpl(COMPONENT_APPID, COMPONENT_APPSECRET, componentApi);

	@BeforeClass
	public static void startStub() throws IOException {
		// Runs the stub source file with this JVM's own java launcher; the path is relative, so
		// the tests must run from the project root. Merging stderr lets a startup failure's first
		// line reach the assertion message.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WeixinStub.java").redirectErrorStream(true).start();
		// Blocks until the stub's first line. The stub prints it only after server.start(), so no
		// test connects too early; null means the process ended without output.
		String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		assertTrue("the stand-in did not start: " + line, line != null && line.startsWith("WeixinStub listening"));
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	@Before
	public void storeComponent() {
		component.setComponentAppid(COMPONENT_APPID);
		component.setComponentVerifyTicket("ticket@@@Xq2pL9vN4tR7wK1mZ8sB3dF6gH0jC5yU");
		// 600000 ms puts the ticket ten minutes ahead, so it is live unless a test changes it.
		component.setVerifyTickExpire(new Date(System.currentTimeMillis() + 600000));
		// Only this appid is stubbed; the mock answers null for any other, which the refusal test
		// relies on.
		when(componentApi.findComponent(COMPONENT_APPID)).thenReturn(component);
	}

	@Test
	public void getComponentRenewsAnExpiredTokenWithTheTicket() {
		component.setComponentAccessToken("expired");
		component.setComponentAccessTokenExpire(new Date(System.currentTimeMillis() - 1000));
		assertSame(component, openApi.getComponent());
		// The stub answers expires_in 7200, and the expiry is expected about 6600 seconds ahead,
		// within 5 seconds.
		assertEquals(6600, (component.getComponentAccessTokenExpire().getTime() - System.currentTimeMillis()) / 1000.0, 5);
		verify(componentApi).saveOrUpdateComponent(component);
		// 32 is the length of a UUID with its four hyphens removed, which is how the stub makes
		// every token.
		assertEquals(32, component.getComponentAccessToken().length());
	}

	@Test
	public void getPreAuthCodeIsTakenByTheConsentPage() throws IOException {
		// authCode runs getComponent, getPreAuthCode and the consent page; the stub issues an
		// auth_code only after taking a live pre-auth code.
		assertEquals(32, authCode().length());
	}

	@Test
	public void getAuthorizerAccessToken() throws IOException {
		String authCode = authCode();
		ComponentMp componentMp = openApi.getAuthorizerAccessToken(authCode);
		assertEquals(APPID, componentMp.getAppid());
		assertEquals(COMPONENT_APPID, componentMp.getComponentAppid());
		assertEquals(authCode, componentMp.getAuthCode());
		// Reaching the nickname proves that the authorizer access token just issued is accepted.
		assertEquals("李华", openApi.getUserInfo(componentMp.getAuthorizerAccessToken(), OPENID).getNickname());
	}

	@Test
	public void refreshAuthorizerAccessToken() throws IOException {
		ComponentMp old = openApi.getAuthorizerAccessToken(authCode());
		ComponentMp componentMp = openApi.refreshAuthorizerAccessToken(APPID, old.getAuthorizerRefreshToken());
		assertNull(componentMp.getAuthCode());
		// The stub issues a new pair on each refresh and drops the old one.
		assertNotEquals(old.getAuthorizerRefreshToken(), componentMp.getAuthorizerRefreshToken());
		assertEquals(OPENID, openApi.getUserInfo(componentMp.getAuthorizerAccessToken(), OPENID).getOpenid());
	}

	@Test
	public void getAuthorizerInfo() throws IOException {
		// Authorization comes first; without it the stub answers 61003.
		openApi.getAuthorizerAccessToken(authCode());
		AuthorizerInfo info = openApi.getAuthorizerInfo(APPID);
		assertEquals(APPID, info.getAppid());
		assertEquals("Welmenia Books", info.getNickName());
		assertEquals("gh_6f5e4d3c2b1a", info.getUserName());
		assertEquals(Integer.valueOf(0), info.getServiceTypeInfo());
		assertEquals(Integer.valueOf(-1), info.getVerifyTypeInfo());
		// Joins all five flags so that one assertion checks them together.
		assertEquals("0 1 0 0 1", info.getBusinessInfo().getOpenStore() + " " + info.getBusinessInfo().getOpenScan() + " "
				+ info.getBusinessInfo().getOpenPay() + " " + info.getBusinessInfo().getOpenCard() + " " + info.getBusinessInfo().getOpenShake());
	}

	@Test
	public void getAccessTokenByCode() throws IOException {
		openApi.getAuthorizerAccessToken(authCode());
		AuthToken authToken = openApi.getAccessTokenByCode(APPID, webCode());
		assertEquals(OPENID, authToken.getOpenid());
		assertEquals("snsapi_userinfo", authToken.getScope());
		assertEquals(6600, (authToken.getAccessTokenExpire().getTime() - System.currentTimeMillis()) / 1000.0, 5);
	}

	@Test
	public void refreshTokenGivesTheNewRefreshToken() throws IOException {
		openApi.getAuthorizerAccessToken(authCode());
		AuthToken old = openApi.getAccessTokenByCode(APPID, webCode());
		AuthToken authToken = openApi.refreshToken(APPID, old.getRefreshToken());
		assertEquals(OPENID, authToken.getOpenid());
		// Refreshes with the token from the first refresh, since the stub spends each web refresh
		// token once.
		assertEquals(OPENID, openApi.refreshToken(APPID, authToken.getRefreshToken()).getOpenid());
	}

	@Test
	public void getUserInfo() throws IOException {
		String accessToken = openApi.getAuthorizerAccessToken(authCode()).getAuthorizerAccessToken();
		UserInfo userInfo = openApi.getUserInfo(accessToken, OPENID);
		assertEquals(OPENID, userInfo.getOpenid());
		assertEquals(Integer.valueOf(1), userInfo.getSubscribe());
		assertEquals(Integer.valueOf(2), userInfo.getSex());
		assertEquals("浙江 杭州 中国", userInfo.getProvince() + " " + userInfo.getCity() + " " + userInfo.getCountry());
		assertEquals(0, userInfo.getPrivilege().length());
		// a user who has not subscribed: the reply holds subscribe and openid alone
		UserInfo unsubscribed = openApi.getUserInfo(accessToken, "oY8e1U3w0S7m8H1n9V6s1O8b4N6u");
		assertEquals(Integer.valueOf(0), unsubscribed.getSubscribe());
		assertNull(unsubscribed.getNickname());
	}

	@Test
	public void getUserInfoByCode() throws IOException {
		openApi.getAuthorizerAccessToken(authCode());
		UserInfo userInfo = openApi.getUserInfoByCode(APPID, webCode());
		assertEquals(OPENID, userInfo.getOpenid());
		assertEquals("李华", userInfo.getNickname());
		// The sns userinfo reply carries no subscribe field.
		assertNull(userInfo.getSubscribe());
		assertEquals("[\"chinaunicom\",\"chinamobile\"]", userInfo.getPrivilege().toString());
	}

	@Test
	public void getComponentKeepsAnUnexpiredTokenWithoutACall() {
		component.setComponentAccessToken("stored");
		component.setComponentAccessTokenExpire(new Date(System.currentTimeMillis() + 60000));
		// A null ticket would make any renewal fail, so success shows that the stored token was
		// kept.
		component.setComponentVerifyTicket(null);
		assertEquals("stored", openApi.getComponent().getComponentAccessToken());
		verify(componentApi, never()).saveOrUpdateComponent(any(Component.class));
	}

	@Test
	public void getComponentRefusesWithoutARecordOrALiveTicket() {
		// An unknown appid gets null from the mock, which gives result_null.
		assertRefused("result_null", () -> new OpenApiImpl("wx0000000000000000", COMPONENT_APPSECRET, componentApi).getComponent());
		component.setComponentVerifyTicket(" ");
		// A whitespace-only ticket counts as missing.
		assertRefused("result_error", () -> openApi.getComponent());
		// Restores a valid ticket first, so that only the expiry is at fault in the next case.
		storeComponent();
		component.setVerifyTickExpire(new Date(System.currentTimeMillis() - 1000));
		assertRefused("result_error", () -> openApi.getComponent());
	}

	@Test
	public void errcodeRepliesArePostErrors() throws IOException {
		// A wrong secret makes the stub answer errcode 40125, which arrives as post_error with the
		// reply text in the message.
		String message = assertRefused("post_error", () -> new OpenApiImpl(COMPONENT_APPID, "wrong", componentApi).getComponent());
		assertTrue(message, message.contains("\"errcode\":40125"));
		String authCode = authCode();
		// This first use spends the code, so the same code is refused on the next line.
		openApi.getAuthorizerAccessToken(authCode);
		assertTrue(assertRefused("post_error", () -> openApi.getAuthorizerAccessToken(authCode)).contains("\"errcode\""));
	}

	/**
	 * Returns the message so that callers can check the reply text in it.
	 */
	private static String assertRefused(String code, ThrowingRunnable call) {
		BizException e = assertThrows(BizException.class, call);
		assertEquals(code, e.getCode());
		return e.getMessage();
	}

	/** An authorization code for the account, from the admin's consent page. */
	private String authCode() throws IOException {
		return consent("https://mp.weixin.qq.com/cgi-bin/componentloginpage?component_appid=" + COMPONENT_APPID + "&pre_auth_code="
				+ openApi.getPreAuthCode(openApi.getComponent().getComponentAccessToken()) + "&redirect_uri=" + REDIRECT_URI
				+ "&authorizer_appid=" + APPID, "auth_code");
	}

	/** A web authorization code for the user, from the user's consent page; the account must be authorized. */
	private String webCode() throws IOException {
		return consent("https://open.weixin.qq.com/connect/oauth2/authorize?appid=" + APPID + "&redirect_uri=" + REDIRECT_URI
				+ "&response_type=code&scope=snsapi_userinfo&state=test&component_appid=" + COMPONENT_APPID + "&openid=" + OPENID, "code");
	}

	private static String consent(String url, String name) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		// String.valueOf turns a missing Location into "null", so the assertion below fails with
		// its message instead of throwing NullPointerException.
		Matcher matcher = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(String.valueOf(connection.getHeaderField("Location")));
		assertTrue("no " + name + " in the redirect", matcher.find());
		return matcher.group(1);
	}

}
