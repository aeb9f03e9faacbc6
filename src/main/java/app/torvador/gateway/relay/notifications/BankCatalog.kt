package app.torvador.gateway.relay.notifications

/** The apps whose notifications the user chose to forward. */
object BankCatalog {
    /** How many of the selected [packages] are installed, i.e. can be shown in the selection. */
    fun visibleSelectionCount(packages: Set<String>, isInstalled: (String) -> Boolean): Int =
        packages.count(isInstalled)
}
