<%@include file="/h.jspf"%><%@page import="org.apache.commons.lang3.math.NumberUtils"%><%
HoldingSearchViewController c = new HoldingSearchViewController(request, response);
SearchHoldingPars p = new SearchHoldingPars();
p.name1 = request.getParameter("name1"); p.name2 = request.getParameter("name2"); p.name3 = request.getParameter("name3");
p.kebele = request.getParameter("kebele"); p.uhid = request.getParameter("uhid"); p.adjudicationID = request.getParameter("adjudicationID");
p.holdingSeqNo = NumberUtils.toInt(request.getParameter("holdingSeqNo")); p.parcelSeqNo = NumberUtils.toInt(request.getParameter("parcelSeqNo"));
%><script>var container = <%=c.objectID()%>;</script>
<form><input type="hidden" name="setting" value="<%=h(request.getParameter("setting"))%>"><% for (String n : new String[]{"name1", "name2", "name3", "kebele", "holdingSeqNo", "parcelSeqNo", "uhid", "adjudicationID"}) { %>
<%=n%> <input name="<%=n%>" value="<%=h(request.getParameter(n))%>"><% } %> <button>Search</button></form>
<table><% for (LADM l : c.mainFacade.searchHolding(p, 0, 20)) { LADM.Holding x = l.holding;
if (c.setting.pickHolding) { %><tr><td>Holding<td><%=h(x.uhid)%><td><% for (LADM.Right r : x.getHolders()) { %><%=h(r.party.getFullName())%>; <% } }
if (c.setting.pickParcel) for (LADM.Parcel y : x.parcels) { %><tr><td>Parcel<td><%=h(y.upid)%><td><%=y.areaGeom%><% }
if (c.setting.pickParty) for (LADM.Right r : x.getHolders()) { %><tr><td>Party<td><%=h(r.party.getFullName())%><td><%=h(x.uhid)%><% } } %></table>
