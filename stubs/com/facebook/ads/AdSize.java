// Stand-in for the Audience Network banner sizes: only the size the app asks for.
package com.facebook.ads;

public enum AdSize {
	BANNER_HEIGHT_50
}
