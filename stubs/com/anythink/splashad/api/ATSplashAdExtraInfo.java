// Stand-in for the ad SDK's ATSplashAdExtraInfo (com.anythink; see README): how a splash ad ended.
package com.anythink.splashad.api;

public class ATSplashAdExtraInfo {
}
