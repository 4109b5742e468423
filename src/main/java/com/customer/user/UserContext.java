/*
 * Resolves the current user's name by delegating the request to a configured IUserService class;
 * with no class configured, it returns an empty string.
 */
package com.customer.user;

import com.customer.config.ConfigUtils;
import com.customer.interfaces.IUserService;
import com.customer.utils.CommonUtils;

import javax.servlet.http.HttpServletRequest;

public class UserContext {

    public static String getUserName(HttpServletRequest request) {
        String userName = "";
        String userInterfaceStr = ConfigUtils.getUserInterface();
        // A null, empty or whitespace-only setting skips the lookup.
        if (!CommonUtils.isEmpty(userInterfaceStr)) {
            // Instantiate the configured IUserService implementation by class name
            IUserService userInterface = null;
            try {
                Class<?> clazz = Class.forName(ConfigUtils.getUserInterface());
                // A fresh instance is built on each call with its no-argument constructor; any
                // failure is rethrown as a RuntimeException.
                userInterface = (IUserService) clazz.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("实例化权限判断接口类时出错");
            }
            userName = userInterface.getUserName(request);
        }
        return userName;
    }
}
