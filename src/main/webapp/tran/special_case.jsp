<%@include file="/h.jspf"%><%@page import="com.elrelio.nrlais.controller.tran.*,com.elrelio.nrlais.model.tran.*"%><%
SpecialCaseViewController c = new SpecialCaseViewController(request, response, true);
String lang = c.session.lang();
%><p>Special case <%=c.tran.seqNo%>/<%=c.tran.year%>, status <%=c.tran.status%>, kebele <%=c.kebele == null ? "" : h(c.kebele.name.text(lang))%>, woreda <%=c.woreda == null ? "" : h(c.woreda.name.text(lang))%></p>
<table><% for (PartyItem i : c.applicants()) { %><tr><td>Applicant<td><%=h(i.party == null ? i.existingPartyUID : i.party.getFullName())%><% }
for (LADM.Parcel p : c.data.parcels) { %><tr><td>Parcel<td><%=h(c.parcelNo(p))%><td><%=p.areaGeom%><% } %></table>
<p>Claim resolution: <%=h(c.claimResolutionText())%> <%=c.claimResolutionLink()%></p>
<p>Land holding book: <%=h(c.landHoldingText())%> <%=c.landHoldingLink()%></p>
