<%@include file="/h.jspf"%><%
DataBrowserViewController c = new DataBrowserViewController(request, response);
SearchApplicationPars p = new SearchApplicationPars();
p.kebele = request.getParameter("kebele");
%><form>Kebele <input name="kebele" value="<%=h(p.kebele)%>"><button>Show</button></form>
<table><tr><th>No<th>Type<th>Status<th>Date<% if (p.kebele != null && !p.kebele.isEmpty())
for (LATransaction t : c.mainFacade.searchTransaction(p, false, 0, 100)) { %>
<tr><td><%=t.seqNo%>/<%=t.year%><td><%=t.transactionType == 8 ? "<a href=\"tran/special_case.jsp?tran_uid=" + h(t.transactionUID) + "\">8</a>" : t.transactionType%><td><%=t.status%><td><%=new Date(t.time)%><% } %></table>
