/*
 * Successful banner result holding the loaded ad unit, printed as Success(banner=...).
 */
package pellevan.saykit.ads

data class BannerSuccess(val banner: AdUnit) : BannerResult() {
    override fun toString(): String = "Success(banner=$banner)"
}
