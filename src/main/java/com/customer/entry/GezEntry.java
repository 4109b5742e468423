/*
 * Builds a signed internal forward to /entry and checks credentials against a remote service.
 * entry() copies the caller's parameters, takes username from the session when it is absent, signs
 * them with SecInfoUtils and forwards. check() posts username and password to the configured URL
 * and stores the username in the session, where later entry() calls on that session read it back.
 */
package com.customer.entry;

import com.customer.config.ConfigUtils;
import com.customer.security.SecInfoUtils;
import com.customer.utils.CommonUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONException;
import org.json.JSONObject;

public class GezEntry {

	private String patternID;
	private Map<String, String> paramMap = null;
	private HttpServletRequest request;
	private HttpServletResponse response;

	public GezEntry(String patternID, Map<String, String> paramMap, HttpServletRequest request, HttpServletResponse response) {
		this.patternID = patternID;
		this.paramMap = paramMap;
		this.request = request;
		this.response = response;
	}

	/**
	 * Leaves patternID and paramMap null, so an instance built this way suits check() but not
	 * entry(), which copies paramMap and encodes patternID.
	 */
	public GezEntry(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	public void entry() throws ServletException, IOException {
		// Works on a copy so adding username does not change the caller's map.
		Map<String, String> paramTmpMap = new HashMap<String, String>(paramMap);
		if(!paramTmpMap.containsKey("username")) {
			String sessionGezUserName  = (String) request.getSession().getAttribute(CommonUtils.KEY_GEZ_USERNAME);
			if((sessionGezUserName != null) && !("".equals(sessionGezUserName))) {
				paramTmpMap.put("username", sessionGezUserName);				
			}			
		}
		
		StringBuilder buildUrl = new StringBuilder("/entry?");
		// secInfo is computed from the same map that is appended below, so the signed values match
		// the forwarded parameters.
		buildUrl.append("patternID=").append(URLEncoder.encode(patternID, "UTF-8"))
				.append("&secInfo=").append(URLEncoder.encode(SecInfoUtils.generate(request, paramTmpMap), "UTF-8"));
		for (Map.Entry<String, String> entry : paramTmpMap.entrySet()) {
			buildUrl.append("&").append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		request.getRequestDispatcher(buildUrl.toString()).forward(request,
				response);
	}

	public JSONObject check(String username, String password) {
		HttpClient hc = new HttpClient();
		PostMethod post = new PostMethod(ConfigUtils.getUrl() + "/check.url");
		post.setRequestHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		NameValuePair[] postData = new NameValuePair[] {
				new NameValuePair("username", username),
				new NameValuePair("password", password) };
		post.addParameters(postData);
		try {
			// The session attribute is set before the remote call, so it holds the username even
			// when the check fails or errors.
			if(request != null) {
				HttpSession session = request.getSession();
				session.setAttribute(CommonUtils.KEY_GEZ_USERNAME, username);
			}
			hc.executeMethod(post);
			return new JSONObject(post.getResponseBodyAsString());
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			post.releaseConnection();
		}
		// Reached after any HTTP, I/O or JSON error, so callers get null rather than an exception.
		return null;
	}
}
