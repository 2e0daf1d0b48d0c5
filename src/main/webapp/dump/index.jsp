<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Dump</title></head><body>Recorded and copied by torriRaGathererFilterExt.</body></html>
