/*
 * Allows access by default. When a privilege class name is configured, it loads that class by
 * reflection through its no-argument constructor on every call and delegates the decision to it.
 * Any load or cast failure becomes a RuntimeException.
 */
package com.customer.privilege;

import com.customer.config.ConfigUtils;
import com.customer.interfaces.IPrivilege;
import com.customer.utils.CommonUtils;

import javax.servlet.http.HttpServletRequest;

public class PrivilegeContext {
	public static boolean getPrivValue(HttpServletRequest request) {
		boolean hasPriv = true; // 默认为true，允许访问
		
		String privInterfaceStr = ConfigUtils.getPrivilegeInterface();
		if (! CommonUtils.isEmpty(privInterfaceStr)) {
			IPrivilege privInterface = null;
			try {
				Class<?> clazz = Class.forName(privInterfaceStr);
				privInterface = (IPrivilege) clazz.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("实例化权限判断接口类时出错");
			}
			hasPriv = privInterface.getPrivValue(request);
		}
		return hasPriv;
	}
}
