<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Change password</title></head>
<body>
<p>Your password has been changed.</p>
</body>
</html>
