// Stands in for the banner slider library's SlideType: what a slide shows.
package ss.com.bannerslider;

public enum SlideType {
    IMAGE, VIDEO
}
