<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Account activation</title></head>
<body>
<p>Invalid activation code.</p>
</body>
</html>
