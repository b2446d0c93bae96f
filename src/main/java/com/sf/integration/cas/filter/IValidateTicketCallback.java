package com.sf.integration.cas.filter;

import com.sf.integration.cas.filter.error.DynamicPasswordError;
import com.sf.integration.cas.filter.error.UserNotFoundError;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* @description : validate ticket回调接口
*/
public interface IValidateTicketCallback {

	/**
	 * 当认证成功后的回调方法
	 * @param req
	 * @param resp
	 * @param userName
	 * @return 返回为true，则pass通过。返回为false，则pass失败。也可以直接在参数resp中返回不同的错误信息。
	 * @throws UserNotFoundError 
	 * @throws DynamicPasswordError 
	 */
	boolean onSuccessfulValidation(HttpServletRequest req, HttpServletResponse resp, String userName, Locale locale, ValidateAttribute attribute)
			throws UserNotFoundError, DynamicPasswordError;
}
