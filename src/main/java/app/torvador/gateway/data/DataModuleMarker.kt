/*
 * Keeps an empty, deprecated marker object that points to DataModule.
 */
package app.torvador.gateway.data

@Deprecated("Replaced by DataModule", ReplaceWith("DataModule"))
internal object DataModuleMarker
