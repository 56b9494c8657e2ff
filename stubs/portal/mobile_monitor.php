{"devices": [
  {"key": "cloud-prw4-1", "allowed": true, "online": true, "status": {
    "device": "PRW4", "device_id": "PRW4:C0FFEE01", "running": true, "stage": "SMOKING", "alarm": {"level": 0},
    "sensors": {"rows": [
      {"role": 0, "name": "Chamber", "value": 64.5, "valid": true, "target": 65},
      {"role": 1, "name": "Meat", "value": 52.0, "valid": true, "target": 68}
    ]}}},
  {"key": "cloud-prd4-2", "allowed": false, "online": true, "status": {}}
]}
