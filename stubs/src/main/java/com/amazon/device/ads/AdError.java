package com.amazon.device.ads;

/** Stand-in for Amazon APS's AdError, which is not served: the type only, as the SDK holds it. */
public final class AdError {
}
