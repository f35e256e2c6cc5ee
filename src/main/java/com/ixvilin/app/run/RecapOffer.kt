package com.ixvilin.app.run

/**
 * One thing the recap may put in front of the user.
 */
enum class RecapOffer { Squad, Health, Notifications }
