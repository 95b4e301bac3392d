/*
 * An unchecked exception that carries a string error code beside its message, so callers can tell
 * failures apart through getCode.
 */
package com.welmenia;

/**
 * 业务异常: code 表示错误类型, message 为错误描述
 */
public class BizException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private String code;

	public BizException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}

}
