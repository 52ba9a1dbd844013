// Stands in for the banner slider library's R class: its ids are the app's (values/ids.xml), as
// the build writes R classes only for AAR packages.
package ss.com.bannerslider;

public final class R {
    public static class id extends com.welnezo.R.id {
    }
}
