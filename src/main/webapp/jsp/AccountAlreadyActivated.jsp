<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Account activation</title></head>
<body>
<p>This account is already activated.</p>
</body>
</html>
