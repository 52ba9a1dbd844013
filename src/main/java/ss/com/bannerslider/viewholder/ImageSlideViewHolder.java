/*
 * Shows one image slide by passing a source (Uri, string or resource int) to the image loading
 * service that Slider provides statically. The service then fills the held ImageView.
 */
package ss.com.bannerslider.viewholder;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import ss.com.bannerslider.Slider;

public class ImageSlideViewHolder extends RecyclerView.ViewHolder {

    public ImageView imageView;

    /**
     * The item view itself must be an ImageView, because any other view fails this cast.
     */
    public ImageSlideViewHolder(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView;
    }

    public void bindImageSlide(Uri url) {
        // A null Uri loads nothing, so the ImageView keeps whatever image the recycled view last
        // showed.
        if (url != null) {
            Slider.getImageLoadingService().loadImage(url.toString(), imageView);
        }
    }

    public void bindImageSlide(String url) {
        if (url != null) {
            Slider.getImageLoadingService().loadImage(url, imageView);
        }
    }

    public void bindImageSlide(int url) {
        Slider.getImageLoadingService().loadImage(url, imageView);
    }

    public void bindImageSlide(String url, int placeholder, int errorDrawable) {
        Slider.getImageLoadingService().loadImage(url, placeholder, errorDrawable, imageView);
    }
}
