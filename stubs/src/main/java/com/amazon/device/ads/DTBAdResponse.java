package com.amazon.device.ads;

/** Stand-in for Amazon APS's DTBAdResponse, which is not served: the type only, as the SDK holds it. */
public final class DTBAdResponse {
}
