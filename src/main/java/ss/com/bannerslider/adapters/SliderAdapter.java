/*
 * Contract that supplies the slide count, the slide type at each position, and the binding of a
 * slide into its view holder.
 */
package ss.com.bannerslider.adapters;

import androidx.recyclerview.widget.RecyclerView;

import ss.com.bannerslider.SlideType;

public abstract class SliderAdapter {
    public abstract int getItemCount();

    public abstract void onBindSlide(int position, RecyclerView.ViewHolder viewHolder);

    public abstract SlideType getSlideType(int position);
}
