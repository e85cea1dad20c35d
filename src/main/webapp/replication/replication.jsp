<%@include file="/h.jspf"%><%@page import="com.elrelio.nrlais.replication.*"%><%
ReplicationFacade f = new ReplicationFacade(Startup.getSessionByRequest(request));
ReplicationAction a = f.getLastReplicationAction();
%><p><%=h(request.getParameter("msg"))%></p>
<form method="post" action="../api/replication_upload" enctype="multipart/form-data"><input type="file" name="file"> <button>Upload</button></form>
<table><tr><th>Woreda<th>Replication no<th>Last<% for (WoredaItem w : f.getAllWoredas()) { %>
<tr><td><%=h(w.woredaID)%><td><%=w.replicationNo%><td><%=w.lastRepTime < 0 ? "" : new Date(w.lastRepTime)%><% } %></table>
<% if (a != null) { %><p>Last action: <%=h(a.op)%>, <%=h(a.data)%>, <%=h(a.user)%>, <%=new Date(a.time)%></p><% } %>
