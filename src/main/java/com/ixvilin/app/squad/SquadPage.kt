/*
 * Defines five squad page values as an enum visible only within this module.
 */
package com.ixvilin.app.squad

internal enum class SquadPage { Main, Browse, Detail, Requests, Member }
