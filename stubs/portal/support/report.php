<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>ACME support</title></head>
<body><h1>Service report</h1><form method="post"><textarea id="report" name="report"></textarea><button>Send</button></form></body></html>
