package app.torvador.gateway.relay.ui

/** An installed app's package name and display label. */
internal data class InstalledApp(val packageName: String, val label: String)
