<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>ACME news</title></head>
<body><h1>news</h1><p><a href="/sklep/">Shop</a> <a href="/news.php?id=3">News</a></p></body></html>
