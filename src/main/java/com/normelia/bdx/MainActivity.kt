package com.normelia.bdx

import android.os.Bundle
import android.widget.TextView
import com.facebook.react.ReactActivity
import com.peldevia.ads.StartupSplashHost
import ui.SplashIds
import ui.SplashLayouts

/** Hosts the React screens; on a cold start the splash artwork stays on top in StartupSplashHost. */
class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (savedInstanceState == null) {
      val artwork = layoutInflater.inflate(SplashLayouts.splash, null)
      intent.getStringExtra(StartupSplashActivity.EXTRA_STARTUP_DOMAIN)?.let { domain ->
        artwork.findViewById<TextView>(SplashIds.domainLabel)?.apply {
          text = domain
          visibility = TextView.VISIBLE
        }
      }
      StartupSplashHost.install(this, artwork)
    }
  }
}
