/* Stand-in for the StartApp ads SDK (an ad service, not rebuilt): an ad as its listeners see it. */
package com.startapp.sdk.adsbase;

public class Ad {
}
