<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="org.apache.commons.lang3.StringEscapeUtils" %>
<html>
<head><title>Change password</title></head>
<body>
<% if (request.getAttribute("status") != null) { %>
<p>Password not changed: <%= request.getAttribute("status") %></p>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/user/changePassword">
<input type="hidden" name="code" value="<%= StringEscapeUtils.escapeHtml4(request.getParameter("code")) %>"/>
<p>New password: <input type="password" name="password"/></p>
<p>Confirm password: <input type="password" name="confirmPassword"/></p>
<p><input type="submit" value="Change password"/></p>
</form>
</body>
</html>
