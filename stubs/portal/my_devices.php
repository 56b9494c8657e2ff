<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>ACME my_devices</title></head>
<body><h1>my_devices</h1><p><a href="/sklep/">Shop</a> <a href="/news.php?id=3">News</a></p></body></html>
