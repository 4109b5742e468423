/*
 * Serves one entry endpoint that either stores or reads a username in the session, or validates a
 * signed request and sends the browser to the configured gezEntry.url through a self-submitting
 * form. The static executeGezEntry lets other modules build the same signed parameters and a ready
 * URL without a request. Both entry paths add callTime and, when encryption is enabled, fold the
 * parameters into one encrypted params value.
 */
package com.customer.servlet;

import com.customer.config.ConfigUtils;
import com.customer.privilege.PrivilegeContext;
import com.customer.security.DESUtils;
import com.customer.security.SecInfoUtils;
import com.customer.utils.CommonUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 入口Servlet，以javascript的同步跳转方式进入
 */
public class EntryServlet extends HttpServlet {

    private static final String ACTION_SET_GEZUSERNAME_SESSION = "_setGezUserName_";
    private static final String ACTION_GET_GEZUSERNAME_SESSION = "_getGezUserName_";
    /**
     * Shared by all instances, so a static call made before init() still applies the configured
     * key to SecInfoUtils.
     */
    private static boolean NeedInitFlag = true;

    public void init() throws ServletException {
    	SecInfoUtils.setSecretKey(ConfigUtils.getSecretKey());
    	NeedInitFlag = false;
    }   
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Must run before the first getParameter call, or the request body is decoded with the
		// container default.
		request.setCharacterEncoding("utf-8");
        response.setCharacterEncoding("utf-8");
        response.setContentType("text/html;charset=utf-8");
        PrintWriter out = response.getWriter();		

		String patternID = request.getParameter("patternID");
		// patternID doubles as an action selector: the two reserved values skip validation and
		// answer with JSON text.
		if (ACTION_SET_GEZUSERNAME_SESSION.equals(patternID)) {
			out.print(setUsernameToSession(request));
		} else if (ACTION_GET_GEZUSERNAME_SESSION.equals(patternID)) {
			out.print(getUsernameFromSession(request));
		} else {
			//entry
			executeGezEntry(request , out);
		}
	}

	private void executeGezEntry(HttpServletRequest request, PrintWriter out) {
		// The signature check runs first, so PrivilegeContext only sees requests with a valid
		// secInfo.
		if(!SecInfoUtils.validate(request)) {
			out.print("无权访问此页面！");
			return;
		}
		if(!PrivilegeContext.getPrivValue(request)) {
			out.print("此用户不具备操作该资源的权限！");
			return;
		}
		Map<String, String> paramMap = new HashMap<String, String>();
		Enumeration<String> paramNames = request.getParameterNames();
		while (paramNames != null && paramNames.hasMoreElements()) {
			String paramName = paramNames.nextElement();
			// Only secInfo is dropped; patternID and all other original parameters go on to the
			// target.
			if(paramName.equals(SecInfoUtils.SEC_KEY)) {
				continue;
			}
			paramMap.put(paramName, request.getParameter(paramName));
		}
		// A session username is added only when the request has none, and an empty session value
		// is ignored.
		if(!paramMap.containsKey("username")) {
			String username  = (String) request.getSession().getAttribute(CommonUtils.KEY_GEZ_USERNAME);
			if((username != null) && !("".equals(username))) {
				paramMap.put("username", username);				
			}			
		}
		paramMap.put("callTime", String.valueOf(System.currentTimeMillis()));
		
		// With encryption on, the whole map, including patternID, username and callTime, becomes a
		// single params value.
		if(ConfigUtils.isEncryptEnable()) {
			JSONObject jsonObj = new JSONObject(paramMap);
			String paramsValue = DESUtils.encrypt(jsonObj.toString(), ConfigUtils.getSecretKey());
			paramMap.clear();
			paramMap.put("params", paramsValue);
		}
		//redirect
		redirect(out, paramMap);
		out.close();
	}
	

	/**
	 * 其它模块以方法调用方式进入
	 */
	public static JSONObject executeGezEntry(String patternID, String username, Map<String, String> patternParams) {
		// Always returns an object: status success with url, params and href, or status error with
		// the exception message.
		JSONObject rlt = new JSONObject();
		
		try {
			// Sets the key when no servlet init() has run, since this method can be called without
			// any request.
			if(NeedInitFlag) {
				SecInfoUtils.setSecretKey(ConfigUtils.getSecretKey());
				NeedInitFlag = false;
			}
			JSONObject paramJSON = new JSONObject();			
			paramJSON.put("patternID", patternID);
			// An entry named username in patternParams overwrites this one, but generate below
			// still signs with the username argument.
			paramJSON.put("username", username);
			
			Iterator<String> paramNames = patternParams.keySet().iterator();
			while (paramNames != null && paramNames.hasNext()) {
				String paramName = paramNames.next();
				if(paramName.equals(SecInfoUtils.SEC_KEY)) {
					continue;
				}
				paramJSON.put(paramName, patternParams.get(paramName));
			}		
			paramJSON.put("callTime", String.valueOf(System.currentTimeMillis()));
			// The signature covers every key added so far, including patternID and callTime.
			String secInfo = SecInfoUtils.generate(username, paramJSON);
			paramJSON.put(SecInfoUtils.SEC_KEY, secInfo);
			
			if(ConfigUtils.isEncryptEnable()) {
				String paramsValue = DESUtils.encrypt(paramJSON.toString(), ConfigUtils.getSecretKey());

				// With encryption on, only patternID stays readable beside params.
				paramJSON = new JSONObject();			
				paramJSON.put("patternID", patternID);			
				paramJSON.put("params", paramsValue);			
			}
			
			String url = ConfigUtils.getUrl() + "/gezEntry.url";
			rlt.put("status", "success");
			rlt.put("url", url);
			rlt.put("params", paramJSON);
			
			// href repeats params as a query string, with keys in JSONObject iteration order and
			// only the values URL-encoded.
			Iterator<String> iter = paramJSON.keys();
			boolean firstFlag = true;
			while (iter.hasNext()) {
				String key = iter.next();
				if(firstFlag) {
					url += "?" + key + "=" + URLEncoder.encode(paramJSON.getString(key), "UTF-8");
					firstFlag = false;
				} else {
					url += "&" + key + "=" + URLEncoder.encode(paramJSON.getString(key), "UTF-8");
				}
			}
			rlt.put("href", url);
			
		} catch (Exception e) {			
			try {
				rlt.put("status", "error");
				rlt.put("message", e.getMessage());
			} catch (JSONException e1) {
				// do nothing..
			}
			e.printStackTrace();
			
		}
		
		return rlt;
	}

	/**
	 * 从session中获取username
	 */
	@SuppressWarnings({ "deprecation" ,"unchecked"})
	private String getUsernameFromSession(HttpServletRequest request) {
		JSONObject rtnJSON = new JSONObject();
        try {
        	String username = (String) request.getSession().getAttribute(CommonUtils.KEY_GEZ_USERNAME);
        	if((username != null) && !("".equals(username))) {
        		rtnJSON.put("status", "success");
        		rtnJSON.put("username", username);
        	} else {
        		rtnJSON.put("status", "fail");
        		rtnJSON.put("msg", "没有在session中找到当前username");
        	}            	
        } catch (Exception e) {
            //do nothing...
        }
        return rtnJSON.toString();
	}

	/**
	 * 將前台傳入的username寫入session供后面调用
	 */
	@SuppressWarnings({ "deprecation" ,"unchecked"})
	private String setUsernameToSession(HttpServletRequest request) {
		
		JSONObject rtnJSON = new JSONObject();
		try {
			String username = request.getParameter("username");
			if((username != null) && !("".equals(username))) {
				// This is how the browser sets the username that later entry calls read from the
				// session.
				request.getSession().setAttribute(CommonUtils.KEY_GEZ_USERNAME, username);
				rtnJSON.put("status", "success");
        	} else {
        		rtnJSON.put("status", "fail");
        		rtnJSON.put("msg", "没有接受到username参数");
        	}   
		} catch (Exception e) {
			// do nothing...
		}
		return rtnJSON.toString();
	}

	// 转向
	private void redirect(PrintWriter out, Map<String, String> paramMap) {
		out.print("<script type='text/javascript'>");
		// Values pass through escapeHtml because they sit in single-quoted attributes inside a
		// double-quoted JS string.
		out.print("document.write(\"<form id='url' method='post' action='" + ConfigUtils.getUrl() + "/gezEntry.url" + "'>\");");
		for (Map.Entry<String, String> entry : paramMap.entrySet()) {
			out.print("document.write(\"<input type='hidden' name='" + escapeHtml(entry.getKey()) + "' value='" + escapeHtml(entry.getValue()) + "' />\");");	
		}
		out.print("document.write('</form>');");
		// The form is submitted as soon as the script runs.
		out.print("document.getElementById('url').submit();");
		out.print("</script>");		
	}

	// 转义为HTML实体，使其可安全放入JS字符串中的HTML属性
	private static String escapeHtml(String value) {
		// A null value is written as the literal text null.
		if (value == null) {
			return "null";
		}
		// & is replaced first so the entities added later are not escaped twice; quotes,
		// backslash, line breaks and U+2028/U+2029 would otherwise end or break the JS string.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;").replace("\\", "&#92;")
				.replace("\r", "&#13;").replace("\n", "&#10;")
				.replace("\u2028", "&#8232;").replace("\u2029", "&#8233;");
	}

}
