package com.ixvilin.app.run

/**
 * What the OS can currently tell us about a permission.
 */
enum class PermissionOfferStatus {
    /** May still be offered. */
    NotDetermined,
    /** Granted - nothing to offer. */
    Authorized,
    /** The platform will not ask again. */
    Denied,

    /**
     * The platform cannot grant this on this device at all. Distinct from [Denied], but not
     * offered either.
     */
    Unavailable,
}
