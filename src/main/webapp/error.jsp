<%@page isErrorPage="true" import="org.apache.commons.lang3.StringEscapeUtils"%>Error: <%=StringEscapeUtils.escapeHtml4(String.valueOf(exception.getMessage()))%>
