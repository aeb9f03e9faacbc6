package app.torvador.gateway.server.routes.smsru

import io.ktor.util.AttributeKey

/** Application attribute key for the sms.ru credentials store. */
val SmsRuAuthKey = AttributeKey<SmsRuCredentialsStore>("torvador.smsru.credentials")
