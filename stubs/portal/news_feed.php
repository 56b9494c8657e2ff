{"lang": "en", "items": [
  {"id": 3, "title": "New smoking programs for PRW4", "date": "2026-12-01", "url": "/news.php?id=3", "image": "/news/img/smoker.png"},
  {"id": 2, "title": "Distiller firmware 0.18", "date": "2026-11-12", "url": "https://other.example/", "image": "/news/img/smoker.png"}
]}
