/*
 * Supplies an IUserService that returns an empty user name for every request.
 */
package com.customer.user;

import com.customer.interfaces.IUserService;

import javax.servlet.http.HttpServletRequest;

public class CusUser implements IUserService {

    @Override
    public String getUserName(HttpServletRequest request) {
        return "";
    }
}
