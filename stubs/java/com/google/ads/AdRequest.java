// Stand-in for AdMob's legacy SDK class com.google.ads.AdRequest (not rebuilt): a plain request object; no ad is fetched.
package com.google.ads;

public class AdRequest {
}
