// Stand-in for the Google Maps SDK's CameraUpdate (the map renderer is not rebuilt).
package com.google.android.gms.maps;

public final class CameraUpdate {
	CameraUpdate() {
	}
}
