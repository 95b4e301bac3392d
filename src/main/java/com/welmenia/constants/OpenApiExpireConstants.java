package com.welmenia.constants;

/**
 * All six limits share one unspecified unit, so whatever consumes them must apply that same unit.
 * Token entries (6600) last eleven times the ticket and code entries (600).
 */
public class OpenApiExpireConstants {

    /** component_verify_ticket 过期时间*/
    public static final int COMPONENT_VERIFY_TICKET_EXPIRE = 600;

    /** component_access_token 过期时间*/
    public static final int COMPONENT_ACCESS_TOKEN_EXPIRE = 6600;

    /** pre_auth_code 过期时间*/
    public static final int PRE_AUTH_CODE_EXPIRE = 600;

    /** authorization_code 过期时间*/
    public static final int AUTH_CODE_EXPIRE = 600;

    /** authorizer_access_token 过期时间*/
    public static final int AUTHORIZER_ACCESS_TOKEN_EXPIRE = 6600;

    /** access_token 过期时间*/
    public static final int ACCESS_TOKEN_EXPIRE = 6600;

}
