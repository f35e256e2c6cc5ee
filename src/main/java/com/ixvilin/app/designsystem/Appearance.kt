/*
 * Three appearance choices: follow the system, or force light or dark.
 */
package com.ixvilin.app.designsystem

enum class Appearance { System, Light, Dark }
