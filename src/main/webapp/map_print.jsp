<%@include file="/h.jspf"%><%
MapPrintController c = new MapPrintController(request, response);
%><form>Kebele <input name="kebele" value="<%=h(c.kebele())%>"> <select name="type"><option>land_use_type<option>household_head_type</select> <button>Map</button></form>
<% if (c.getLegend() != null) { %><p>Map <%=h(c.getId())%>: <%=h(c.getLegend().getTitle())%></p>
<table><% for (com.elrelio.nrlais.repo.ParcelMapper.ParcelClass k : c.getLegend().getClasses()) { %>
<tr><td style="background:<%=h(k.getWebColor())%>"><%=k.getClassID()%><td><%=h(k.getClassName())%><% } %></table><% } %>
