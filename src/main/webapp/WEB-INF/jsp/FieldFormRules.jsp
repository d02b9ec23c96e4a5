<%@ page contentType="text/plain; charset=UTF-8" import="java.util.Enumeration" %><%
for (Enumeration<String> names = request.getAttributeNames(); names.hasMoreElements();)
{
    String name = names.nextElement();
    if (name.indexOf('.') < 0)
    {
        out.println(name + " = " + request.getAttribute(name));
    }
}
%>
