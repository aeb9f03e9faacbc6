/*
 * An empty singleton object with no members, state or behaviour.
 */
package app.torvador.gateway.rules

public object RulesModuleMarker
