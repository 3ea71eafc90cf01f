<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Change password</title></head>
<body>
<p>Invalid change password code.</p>
</body>
</html>
