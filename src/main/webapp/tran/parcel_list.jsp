<%@include file="/h.jspf"%><%@page import="com.elrelio.nrlais.controller.tran.*,com.elrelio.nrlais.model.tran.*"%><%
ParcelListViewController c = new ParcelListViewController(request, response);
%><table><tr><th>No<th>Area<th>Land use<th>Acquisition<th>Year<% for (ParcelItem i : c.items()) { %>
<tr><td><%=h(c.itemSeqNo(i))%><td><%=h(c.itemArea(i))%><td><%=h(c.itemLandUse(i))%><td><%=h(c.itemAcqusitionType(i))%><td><%=h(c.itemAcqusitionYear(i))%><% } %></table>
