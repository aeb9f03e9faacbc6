package app.torvador.gateway.update

import android.app.Activity
import android.content.Context
import androidx.annotation.VisibleForTesting
import app.torvador.gateway.core.Logger
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * A flexible in-app update through the store: offered when the store has a newer version, it
 * downloads in the background; [checkForUpdate]'s callback fires once it is ready to install.
 */
class AppUpdateController {
    private var manager: AppUpdateManager? = null
    private var listener: InstallStateUpdatedListener? = null

    fun checkForUpdate(context: Context, onReady: () -> Unit) {
        val manager = managerFactory(context).also { manager = it }
        val listener = InstallStateUpdatedListener { state ->
            if (state.installStatus() == InstallStatus.DOWNLOADED) onReady()
        }.also { listener = it }
        manager.registerListener(listener)
        manager.appUpdateInfo
            .addOnSuccessListener { info ->
                when {
                    info.installStatus() == InstallStatus.DOWNLOADED -> onReady()
                    info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                        info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) && context is Activity ->
                        manager.startUpdateFlow(info, context, AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE))
                }
            }
            // Without a store (or with no update) there is nothing to offer.
            .addOnFailureListener { Logger.i(LOG_TAG, "no update check: ${it.message}") }
    }

    /** Installs the downloaded update (the app restarts). */
    fun completeUpdate() {
        manager?.completeUpdate()
    }

    fun release() {
        listener?.let { manager?.unregisterListener(it) }
        listener = null
        manager = null
    }

    companion object {
        private const val LOG_TAG = "AppUpdateController"

        /** The store's update manager; tests hand in the library's fake one. */
        @VisibleForTesting
        var managerFactory: (Context) -> AppUpdateManager = AppUpdateManagerFactory::create
    }
}
