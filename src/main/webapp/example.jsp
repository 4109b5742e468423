<%-- A customer's page using the library: by default the entry, action=check the remote check, action=method the entry for code --%><%@ page contentType="text/html;charset=utf-8" import="java.util.*,com.customer.entry.GezEntry,com.customer.servlet.EntryServlet"%><%
	request.setCharacterEncoding("utf-8");
	String action = request.getParameter("action");
	String patternID = request.getParameter("patternID");
	Map<String, String> params = new HashMap<String, String>();
	Enumeration<String> names = request.getParameterNames();
	while (names.hasMoreElements()) {
		String name = names.nextElement();
		if (!"action".equals(name) && !"patternID".equals(name)) {
			params.put(name, request.getParameter(name));
		}
	}
	if ("check".equals(action)) {
		out.print(new GezEntry(request, response).check(request.getParameter("username"), request.getParameter("password")));
	} else if ("method".equals(action)) {
		params.remove("username");
		out.print(EntryServlet.executeGezEntry(patternID, request.getParameter("username"), params));
	} else {
		new GezEntry(patternID, params, request, response).entry();
	}
%>
