<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>ACME mobile_recipes</title></head>
<body><h1>mobile_recipes</h1><p><a href="/sklep/">Shop</a> <a href="/news.php?id=3">News</a></p></body></html>
