/*
 * Chooses the SIM subscription that an outbound SMS uses and lists the active SIMs, using
 * SubscriptionManager queries gated by READ_PHONE_STATE. resolveForSend keeps a requested id only
 * while it is in the active list. Otherwise it falls back to resolveDefaultSubscriptionId, which
 * prefers the platform default SMS subscription and then the first active one. The class holds no
 * state, so each call queries the platform again. Failures return INVALID_SUBSCRIPTION_ID, false
 * or an empty list instead of throwing.
 */
package app.torvador.gateway.sms

import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import app.torvador.gateway.core.Logger
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Resolves multi-SIM send targets: device default, subscription by slot, or explicit subscription id.
 */
@Singleton
class MultiSimSelector @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val logTag = "MultiSimSelector"

    /** Default outbound subscription (first active subscription when no default is set, else -1). */
    fun resolveDefaultSubscriptionId(): Int {
        // A missing SubscriptionManager returns before the default is read, so even a valid
        // platform default is lost in that case.
        val subscriptionManager = systemService() ?: return SubscriptionManager.INVALID_SUBSCRIPTION_ID
        // The default needs no permission check here and takes priority over the order of the
        // active list.
        val defaultSubId = SmsManager.getDefaultSmsSubscriptionId()
        if (defaultSubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            return defaultSubId
        }

        // Without READ_PHONE_STATE the platform refuses the list, so there is no SIM to pick.
        if (!hasReadPhoneState()) {
            return SubscriptionManager.INVALID_SUBSCRIPTION_ID
        }

        val active = subscriptionManager.activeSubscriptionInfoList ?: return SubscriptionManager.INVALID_SUBSCRIPTION_ID
        // With no default and subscriptions 3 and 5 listed in that order, this returns 3.
        return active.firstOrNull()?.subscriptionId ?: SubscriptionManager.INVALID_SUBSCRIPTION_ID
    }

    /**
     * Resolves the best subscription id for a send call, falling back to default when the
     * requested id is invalid or inactive.
     */
    fun resolveForSend(requestedSubscriptionId: Int): Int {
        // An invalid request skips the active check and goes straight to the default.
        if (requestedSubscriptionId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            return resolveDefaultSubscriptionId()
        }

        // If 5 is requested but only 3 is active, the default is used, so an inactive id never
        // reaches the send.
        return if (isSubscriptionActive(requestedSubscriptionId)) {
            requestedSubscriptionId
        } else {
            resolveDefaultSubscriptionId()
        }
    }

    fun listActiveSims(): List<SimInfo> {
        if (!hasReadPhoneState()) {
            // Only this method logs the missing permission; the others return silently.
            Logger.w(logTag, "READ_PHONE_STATE not granted \u2014 returning empty SIM list")
            return emptyList()
        }

        val subscriptionManager = systemService() ?: return emptyList()
        val active = subscriptionManager.activeSubscriptionInfoList ?: return emptyList()
        // isActive is always true because only the active list is mapped. Null carrier and display
        // names become empty strings, while number and countryIso stay nullable.
        return active.map { info ->
            SimInfo(
                subscriptionId = info.subscriptionId,
                slotIndex = info.simSlotIndex,
                carrierName = info.carrierName?.toString().orEmpty(),
                displayName = info.displayName?.toString().orEmpty(),
                number = info.number,
                countryIso = info.countryIso,
                isActive = true,
            )
        }
    }

    fun subscriptionIdForSlot(slot: Int): Int {
        // Negative slots are rejected before any permission or platform query.
        if (slot < 0) {
            return SubscriptionManager.INVALID_SUBSCRIPTION_ID
        }

        if (!hasReadPhoneState()) {
            return SubscriptionManager.INVALID_SUBSCRIPTION_ID
        }

        val subscriptionManager = systemService() ?: return SubscriptionManager.INVALID_SUBSCRIPTION_ID
        val active = subscriptionManager.activeSubscriptionInfoList ?: return SubscriptionManager.INVALID_SUBSCRIPTION_ID
        // If several entries report the same slot, the first one wins.
        return active.firstOrNull { it.simSlotIndex == slot }?.subscriptionId ?: SubscriptionManager.INVALID_SUBSCRIPTION_ID
    }

    /**
     * An empty list comes through unchanged when the permission is missing; otherwise slots [1, 0]
     * become [0, 1].
     */
    fun activeSlots(): List<Int> =
        listActiveSims().map(SimInfo::slotIndex).sorted()

    private fun isSubscriptionActive(subId: Int): Boolean {
        if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            return false
        }

        if (!hasReadPhoneState()) {
            return false
        }

        val subscriptionManager = systemService() ?: return false
        val active = subscriptionManager.activeSubscriptionInfoList ?: return false
        return active.any { it.subscriptionId == subId }
    }

    private fun systemService(): SubscriptionManager? =
        ContextCompat.getSystemService(context, SubscriptionManager::class.java)

    /**
     * Any result other than granted, such as an app-op denial reported by PermissionChecker,
     * counts as not granted.
     */
    private fun hasReadPhoneState(): Boolean =
        PermissionChecker.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
}
