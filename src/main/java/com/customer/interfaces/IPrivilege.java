/*
 * Contract for deciding from a request whether access is granted.
 */
package com.customer.interfaces;

import javax.servlet.http.HttpServletRequest;

public interface IPrivilege {
	boolean getPrivValue(HttpServletRequest request);
}
