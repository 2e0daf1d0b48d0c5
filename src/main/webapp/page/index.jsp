<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Page</title></head><body>Recorded by torriRaGathererFilter.</body></html>
