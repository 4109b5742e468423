/*
 * Contract for resolving a user name from an incoming request.
 */
package com.customer.interfaces;

import javax.servlet.http.HttpServletRequest;

public interface IUserService {
	String getUserName(HttpServletRequest request);
}
