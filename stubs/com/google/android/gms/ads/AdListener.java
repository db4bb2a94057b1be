// Stand-in for the ads SDK's AdListener, which no registry here serves: only what Utils calls.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
