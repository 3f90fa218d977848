// Stand-in for the AMap search SDK's GeocodeResult (com.amap.api.services.geocoder), written from the app's callers.
package com.amap.api.services.geocoder;

/** The answer to a forward geocode; the app only receives it in OnGeocodeSearchListener, never asks for one. */
public class GeocodeResult {
}
