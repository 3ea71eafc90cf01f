<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Account activation</title></head>
<body>
<p>An error occurred during the activation. Please try again later.</p>
</body>
</html>
