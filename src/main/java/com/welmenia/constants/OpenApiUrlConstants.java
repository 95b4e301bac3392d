/*
 * Holds the fixed endpoint addresses of the WeChat open platform as public string constants, in
 * two groups: the third-party platform calls for component tokens, pre-authorization codes and
 * authorizer information and options, and the web authorization steps for exchanging a code,
 * refreshing a token and fetching user information. The class has no state or behaviour; callers
 * read the addresses directly.
 */
package com.welmenia.constants;

/**
 * Every field is a static final String set from a literal, so the Java compiler copies the value
 * into each class that reads it; after changing an address, recompile all users, or they keep the
 * old one.
 */
public class OpenApiUrlConstants {

    //--------------------------------------------------------------------------------
    //    第三方平台相关
    //    access_token: 第三方平台的 access_token
    //    component_verify_ticket: 公众号平台确认授权时微信POST到第三方事先的ticket
    //--------------------------------------------------------------------------------

        /** component_access_token 接口 */
        public static final String API_COMPONENT_TOKEN = "https://api.weixin.qq.com/cgi-bin/component/api_component_token";

        /** pre_auth_code接口 */
        public static final String API_CREATE_PREAUTHCODE = "https://api.weixin.qq.com/cgi-bin/component/api_create_preauthcode";

        /** 使用授权码获取授权信息 */
        public static final String API_QUERY_AUTH = "https://api.weixin.qq.com/cgi-bin/component/api_query_auth";

        /** 获取（刷新）授权公众号的令牌 */
        public static final String API_AUTHORIZER_TOKEN = "https://api.weixin.qq.com/cgi-bin/component/api_authorizer_token";

        /** 获取授权方的帐号基本信息 */
        public static final String API_GET_AUTHORIZER_INFO = "https://api.weixin.qq.com/cgi-bin/component/api_get_authorizer_info";

        /** 获取授权方的选项设置信息 */
        public static final String API_GET_AUTHORIZER_OPTION = "https://api.weixin.qq.com/cgi-bin/component/api_get_authorizer_option";

        /** 设置授权方的选项信息 */
        public static final String API_SET_AUTHORIZER_OPTION = "https://api.weixin.qq.com/cgi-bin/component/api_set_authorizer_option";


    //--------------------------------------------------------------------------------
    //    网页授权获取用户基本信息
    //--------------------------------------------------------------------------------

            /** 第二步：通过code换取网页授权access_token */
            public static final String ACCESS_TOKEN = "https://api.weixin.qq.com/sns/oauth2/component/access_token";

            /** 第四步：刷新access_token（如果需要） */
            public static final String REFRESH_TOKEN = "https://api.weixin.qq.com/sns/oauth2/component/refresh_token";

            /** 第五步：拉取用户信息(需scope为 snsapi_userinfo) */
            public static final String USER_INFO = "https://api.weixin.qq.com/sns/userinfo";

            /** 以uuid方式获取用户信息 */
            public static final String USER_INFO_UNION = "https://api.weixin.qq.com/cgi-bin/user/info";

}
