// Stand-in for the ad SDK's ATNativePrepareExInfo (com.anythink; see README): the stand-in needs no
// extra prepare settings.
package com.anythink.nativead.api;

public class ATNativePrepareExInfo {}
