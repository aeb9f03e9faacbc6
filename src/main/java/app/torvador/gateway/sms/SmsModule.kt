package app.torvador.gateway.sms

import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.sms.internal.AndroidSmsDispatcher
import app.torvador.gateway.sms.internal.ISmsDispatcher
import app.torvador.gateway.sms.internal.SmsSendTracker
import app.torvador.gateway.sms.routing.DeviceTokenProvider
import app.torvador.gateway.sms.routing.HttpRoutingApi
import app.torvador.gateway.sms.routing.RoutingApi
import app.torvador.gateway.sms.routing.RoutingConfig
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.json.json
import javax.inject.Singleton
import kotlinx.serialization.json.Json

/** The SMS layer's bindings: the radio, the send tracker, the HTTP client and SIM routing. */
@Module
@InstallIn(SingletonComponent::class)
object SmsModule {

    @Provides
    internal fun provideDeviceTokenProvider(tokenStore: DeviceTokenStore): DeviceTokenProvider =
        object : DeviceTokenProvider {
            override suspend fun currentToken(): String? = tokenStore.token()
        }

    /** The app's one HttpClient: JSON bodies, and websockets for the relay link. */
    @Provides
    @Singleton
    internal fun provideHttpClient(): HttpClient = HttpClient(OkHttp) {
        install(WebSockets)
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
    }

    @Provides
    @Singleton
    internal fun provideRoutingApi(
        httpClient: HttpClient,
        config: RoutingConfig,
        deviceTokenProvider: DeviceTokenProvider,
    ): RoutingApi = HttpRoutingApi(httpClient, config, deviceTokenProvider)

    /** The routing API lives on the cloud server that the server URL setting names. */
    @Provides
    internal fun provideRoutingConfig(tokenStore: DeviceTokenStore): RoutingConfig =
        RoutingConfig(baseUrl = tokenStore.serverUrl())

    @Provides
    @Singleton
    internal fun provideSmsDispatcher(): ISmsDispatcher = AndroidSmsDispatcher()

    /** One tracker, shared by SmsSender and SmsGatewayService. */
    @Provides
    @Singleton
    internal fun provideSmsSendTracker(): SmsSendTracker = SmsSendTracker()
}
