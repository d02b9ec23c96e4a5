<%@ page contentType="text/plain; charset=UTF-8" %>AuthError: <%= request.getAttribute("ErrorMsg") == null ? "not permitted" : request.getAttribute("ErrorMsg") %>
