package app.torvador.gateway.sms
