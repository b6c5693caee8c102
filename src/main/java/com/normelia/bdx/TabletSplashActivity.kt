/*
 * Tablet entry point that inherits all startup splash behaviour unchanged.
 */
package com.normelia.bdx

class TabletSplashActivity : StartupSplashActivity()
