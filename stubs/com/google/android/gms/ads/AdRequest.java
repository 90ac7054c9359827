package com.google.android.gms.ads;

/** Plain stand-in for Google's ad service: an ad request that carries nothing and is sent nowhere. */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
