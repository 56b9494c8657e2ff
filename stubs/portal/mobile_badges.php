{"news": 2, "messages": 1, "devices": 1}
