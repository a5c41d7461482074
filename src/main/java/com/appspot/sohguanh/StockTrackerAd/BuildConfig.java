package com.appspot.sohguanh.StockTrackerAd;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
