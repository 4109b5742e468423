/*
 * Creates and checks a secInfo token that binds request parameters to a user and a creation time.
 * generate sorts the parameters into JSON together with userId and secTime, turns that text into a
 * code through encrypt, and returns the code, the -_- separator and the Base64 of the JSON.
 * validate decodes the JSON, rebuilds it from the live request values, the current user and the
 * original secTime, and accepts it only if the code matches within the time limit.
 */
package com.customer.security;

import com.customer.config.ConfigUtils;
import com.customer.user.UserContext;
import com.customer.utils.Base64Util;
import com.customer.utils.CommonUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class SecInfoUtils {
	public static final String SEC_KEY = "secInfo";
	private static final String SEC_TIMEKEY = "secTime";
	private static final String SEC_USERKEY = "userId";//登陆用户的用户编号
	private static final Integer SEC_TIMELIMIT = 120;//缓冲时间，单位为分钟
	private static final String SEC_SPLIT = "-_-";//安全码与数据的分隔符
	/**
	 * This is only the initial value; the static block replaces it with the configured key, and
	 * EntryServlet may set it again.
	 */
	private static String secretKey = "111111112222222233333333";

	static {
		setSecretKey(ConfigUtils.getSecretKey());
	}
	
	/**
	 * @param restrictParams 允许作为键值对存在的特殊参数，key为参数名，value为参数值
	 * @return 安全码
	 */
	public static String generate(HttpServletRequest request, Map<String, String> restrictParams) {
		String userId = UserContext.getUserName(request);
		Map<String, String> map = new TreeMap<String, String>();
		if (restrictParams != null && !restrictParams.isEmpty()) {
			Set<String> keys = restrictParams.keySet();
			for (String key : keys) {
				map.put(key, restrictParams.get(key));//放入TreeMap会自动利用Comparable接口进行排序，这里不需要CompareTo方法的排序规则
			}
		}
		JSONObject jsonObj = new JSONObject(map);
		try {
			return generate(userId, jsonObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 使用{@link SecInfoUtils#generate(HttpServletRequest, Map)}
	 */
	public static String generate(String userId, JSONObject json) throws Exception {
		Map<String, Object> map = new TreeMap<String, Object>(json.toMap());//与checkCode同样由排好序的键值对建JSONObject，两边文本才一致
		// userId and secTime are put after the caller's entries, so they overwrite any parameters
		// with those names.
		map.put(SEC_USERKEY, userId);//加入userID
		map.put(SEC_TIMEKEY, String.valueOf(System.currentTimeMillis()));//加入当前系统时间的毫秒数，调用权限判断方法时检查时限是否过期
		JSONObject jsonObj = new JSONObject(map);
		String jsonStr = jsonObj.toString();
		String code = encrypt(jsonStr);//生成安全编码
		// The JSON travels as readable Base64 so the checker can recover which parameter names and
		// which secTime were signed.
		return code + SEC_SPLIT + Base64Util.Base64Encode(jsonStr);//安全编码与Base64加密后的原始数据

	}

	public static boolean validate(HttpServletRequest request) {
		// Order matters: the first two checks guarantee that secInfo exists and splits into two
		// parts before checkCode relies on it.
		if( checkPatternID(request) && checkSecInfo(request) && checkCode(request) )
			return true;
		return false;		
	}

	
	public static void setSecretKey(String secretKey) {
		SecInfoUtils.secretKey = secretKey;
	}

	private static boolean checkCode(HttpServletRequest request) {
		String[] infos = request.getParameter(SEC_KEY).split(SEC_SPLIT, 2);// 分解出安全码与BASE64原始数据
		String oldCode = infos[0];
		String jsonStr = Base64Util.Base64Decode(infos[1]);// 解码出JSONObject
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(jsonStr);
		} catch (JSONException e) {
			// "请求信息数字签名错误"
			return false;
		}
		if (checkTimeLimit(jsonObj)) {// 检查常规时间限制时效
			Map<String, String> params = new TreeMap<String, String>();
			// Names come from the signed JSON, and their values are read from the current request,
			// so a name absent from the request maps to null; userId and secTime are then
			// overwritten below.
			String[] names = JSONObject.getNames(jsonObj);
			for (String name : names) {// 参数键值对存入TreeMap中
				params.put(name, request.getParameter(name));
			}
			String userId = UserContext.getUserName(request);
			params.put(SEC_USERKEY, userId);//加入当前user
			String preTimeMillis = "";
			try {
				preTimeMillis = jsonObj.getString(SEC_TIMEKEY);
			} catch (JSONException e) {
				// "请求信息生成时间"
				return false;
			}
			// Reusing the signed time instead of the current time lets the recomputed code equal
			// the original; only checkTimeLimit looks at the clock.
			params.put(SEC_TIMEKEY, preTimeMillis);//重新加入原生产时间
			jsonObj = new JSONObject(params);//利用参数键值对新建JSONObject并计算编码
			String newCode = encrypt(jsonObj.toString());
			// Any changed parameter value, different user or altered time gives a different code
			// and false.
			return oldCode.equals(newCode);
		}  else {
			return false;
		}

	}

	private static boolean checkTimeLimit(JSONObject jsonObj) {
		long preTimeMillis = 0;
		try {
			preTimeMillis = jsonObj.getLong(SEC_TIMEKEY);
		} catch (JSONException e) {
			// "请求信息生成时间"
			return false;
		}
		long currentTimeMillis = System.currentTimeMillis();
		// Age is truncated to whole minutes, so 120 min 59 s gives 120 and passes, while 121 min
		// fails; a future secTime gives a negative age and passes.
		if ((currentTimeMillis - preTimeMillis) / 1000 / 60 > SEC_TIMELIMIT) {
			return false;
		}
		return true;
	}

	private static boolean checkSecInfo(HttpServletRequest request) {
		String secInfo = request.getParameter(SEC_KEY);
		if (CommonUtils.isEmpty(secInfo)) {
			// "请求参数没有安全校验信息,401"
			return false;
		} else {
			// The limit of 2 splits at the first separator only, and a value without the separator
			// gives one part and fails.
			String[] infos = secInfo.split(SEC_SPLIT, 2);
			if (infos.length != 2) {
				// "请求参数安全信息无效"
				return false;
			}
		}
		return true;
	}

	private static boolean checkPatternID(HttpServletRequest request) {
		String patternID = request.getParameter("patternID");
		if (CommonUtils.isEmpty(patternID)) {
			// "模块编号错误，请检查配置是否正确"
			return false;
		} 
		return true;
	}

	private static String encrypt(String jsonStr) {
		// The code is the MD5 hex of the DESUtils.encrypt output, so the generating and checking
		// sides must share secretKey.
		return getMD5(DESUtils.encrypt(jsonStr, secretKey));
	}

	/**
	 * 计算MD5摘要
	 * 
	 * @param inStr
	 *            String：待计算摘要的数据
	 * @return String：十六进制表示的MD5摘要
	 */
	private static String getMD5(String inStr) {
		MessageDigest md5 = null;
		String outStr = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest(inStr.getBytes());
			outStr = DESUtils.byte2hex(digest);// 十六进制的摘要
		} catch (NoSuchAlgorithmException e) {
			outStr = "default";
			System.err.println("MD5加密失败！加密内容[" + inStr + "]");
			e.printStackTrace();
		}
		return outStr;
	}

}
