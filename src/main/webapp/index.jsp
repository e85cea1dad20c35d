<form id="f">User <input name="username"> Password <input name="password" type="password"> Woreda <input name="woreda">
<select name="lang"><option>en-us<option>am-et<option>om-et<option>ti-et</select> <button>Login</button></form><p id="e"></p>
<script>f.onsubmit=function(){fetch('api/login',{method:'POST',body:new URLSearchParams(new FormData(f))}).then(r=>r.json())
.then(j=>{if(j.error)e.textContent=j.error;else location='dashboard.jsp'});return false}</script>
