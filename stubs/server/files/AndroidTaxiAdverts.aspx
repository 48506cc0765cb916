<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Adverts</title></head>
<body style="margin:0"><img src="adverts/advert1.png" alt="Advert" style="width:100%"></body></html>
