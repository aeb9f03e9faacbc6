package app.torvador.gateway.relay.ui

import app.torvador.gateway.relay.api.ForwarderDto

/**
 * Delete one forwarder.
 *
 * Delegates directly to [RelaySettingsStateHolder.removeForwarder] so the
 * caller need not unpack [ForwarderDto.id].
 *
 * @param holder relay settings state holder that owns the forwarder list.
 * @param forwarder forwarder row to remove, identified by its id.
 */
suspend fun removeForwarder(
    holder: RelaySettingsStateHolder,
    forwarder: ForwarderDto,
) {
    // Only the id is passed on; how a missing or already removed id is handled is up to the
    // holder.
    holder.removeForwarder(forwarder.id)
}
