// Stand-in for the ads SDK's AdRequest, which is not served and not rebuilt here: only the members
// that Player calls. It carries no targeting and asks no server.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
