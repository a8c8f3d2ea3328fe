// Stand-in for the Start.io SDK (see StartAppSDK.kt): the ad that listeners receive.
package com.startapp.sdk.adsbase

open class Ad
