<%@include file="/h.jspf"%><%
DashboardViewController c = new DashboardViewController(request, response);
%><p><%=h(c.session.userName)%>, <%=h(c.mainFacade.getSystemLevel())%></p>
<p><a href="holding_search.jsp">Holding search</a> <a href="map_print.jsp">Map print</a> <a href="replication/replication.jsp">Replication</a></p>
<table><% for (KebeleInfo k : c.mainFacade.getAllKebeles()) { %>
<tr><td><a href="data_browser.jsp?kebele=<%=h(k.kebeleID)%>"><%=h(k.kebeleID)%></a><td><%=h(k.name.text(c.session.lang()))%><% } %></table>
