<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Account activation</title></head>
<body>
<p>Your account has been activated.</p>
</body>
</html>
