<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>User manual</title></head>
<body>
<h1>User manual</h1>
<h2>Starting a shift</h2>
<p>Tap <b>Login</b>, enter your driver password (and the vehicle's mileage when asked) and confirm.
When the dispatcher accepts the login, the app shows that you are available.</p>
<h2>Jobs</h2>
<p>A new job shows its address and a countdown: tap <b>Accept</b> (choosing the minutes to the pickup
where offered) or <b>Refuse</b>. While driving to the customer, tap <b>At location</b> on arrival,
or report no customer or cancel with a reason.</p>
<h2>The ride</h2>
<p>The taximeter starts and ends the ride. When the meter stops, enter the fare and the payment method;
an invoice is issued and printed where a fiscal register and printer are set up.</p>
<h2>Pauses, stands and messages</h2>
<p>Use <b>Pause</b> to become unavailable for a while, register at a taxi stand from the stand view,
and read or send messages to the call centre from the menu.</p>
<h2>Ending a shift</h2>
<p>Tap <b>Logout</b> (or End shift) and, when asked, enter the vehicle's mileage.</p>
</body></html>
