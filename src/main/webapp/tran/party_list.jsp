<%@include file="/h.jspf"%><%@page import="com.elrelio.nrlais.controller.tran.*,com.elrelio.nrlais.model.tran.*"%><%
PartyListViewController c = new PartyListViewController(request, response);
PartyListViewController.Settings s = c.setting;
%><table><tr><th>Name<th>Sex<th>Age<th>Marital status<th>Role<%=s.guardian ? "<th>Guardian" : ""%><%=s.share ? "<th>Share" : ""%><%=s.idDoc ? "<th>ID type<th>ID" : ""%>
<% for (PartyItem i : c.items()) { %><tr><td><%=h(c.itemName(i))%><td><%=h(c.itemSex(i))%><td><%=h(c.itemAge(i))%><td><%=h(c.itemMaritalStatus(i))%><td><%=h(c.itemFamilyRole(i))%>
<% if (s.guardian) { %><td><%=h(c.itemGuardian(i))%><% } if (s.share) { %><td><%=h(c.itemShare(i))%><% } if (s.idDoc) { %><td><%=h(c.itemIDType(i))%><td><%=h(c.itemIDRef(i))%><% } } %></table>
