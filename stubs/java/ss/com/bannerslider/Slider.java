// Stands in for the banner slider library's Slider: a ViewPager2 of the adapter's slides (image
// pages are ImageViews, video pages a VideoView with fullscreen and mute buttons). Without an
// exact height it takes half its width.
package ss.com.bannerslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import ss.com.bannerslider.adapters.SliderAdapter;
import ss.com.bannerslider.event.OnSlideClickListener;
import ss.com.bannerslider.viewholder.ImageSlideViewHolder;
import ss.com.bannerslider.viewholder.VideoSlideViewHolder;

public class Slider extends FrameLayout {
    private static ImageLoadingService imageLoadingService;
    private final ViewPager2 pager;
    private OnSlideClickListener listener;
    private int current = -1;

    public Slider(Context context) {
        this(context, null);
    }

    /**
     * No XML attributes are read, and there are no slide indicators, no looping and no automatic
     * sliding, all of which the library's Slider provides.
     */
    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager2(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                stopVideoIfPossible();
                current = position;
                playVideoIfPossible();
            }
        });
    }

    public static void init(ImageLoadingService service) {
        imageLoadingService = service;
    }

    public static ImageLoadingService getImageLoadingService() {
        return imageLoadingService;
    }

    public void setAdapter(SliderAdapter slides) {
        stopVideoIfPossible();
        current = -1;
        pager.setAdapter(new Pages(slides));
    }

    public void setOnSlideClickListener(OnSlideClickListener listener) {
        this.listener = listener;
    }

    public void playVideoIfPossible() {
        RecyclerView.ViewHolder holder = holderAt(current);
        if (holder instanceof VideoSlideViewHolder)
            ((VideoSlideViewHolder) holder).playVideo();
    }

    public void stopVideoIfPossible() {
        RecyclerView.ViewHolder holder = holderAt(current);
        if (holder instanceof VideoSlideViewHolder)
            ((VideoSlideViewHolder) holder).stopVideo();
    }

    private RecyclerView.ViewHolder holderAt(int position) {
        return position < 0 ? null : ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) / 2, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private static ImageButton button(Context context, int id, int icon, int gravity) {
        ImageButton button = new ImageButton(context);
        button.setId(id);
        button.setImageResource(icon);
        button.setBackground(null);
        button.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return button;
    }

    private class Pages extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final SliderAdapter slides;

        Pages(SliderAdapter slides) {
            this.slides = slides;
        }

        @Override
        public int getItemCount() {
            return slides.getItemCount();
        }

        @Override
        public int getItemViewType(int position) {
            return slides.getSlideType(position).ordinal();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            ViewGroup.LayoutParams match = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            if (viewType == SlideType.IMAGE.ordinal()) {
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(match);
                return new ImageSlideViewHolder(imageView);
            }
            FrameLayout page = new FrameLayout(context);
            page.setLayoutParams(match);
            VideoView videoView = new VideoView(context);
            videoView.setId(R.id.video_view);
            page.addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            page.addView(button(context, R.id.fullscreen_button, android.R.drawable.ic_menu_crop, Gravity.TOP | Gravity.END));
            page.addView(button(context, R.id.mute_button, android.R.drawable.ic_lock_silent_mode_off, Gravity.BOTTOM | Gravity.END));
            page.addView(button(context, R.id.unmute_button, android.R.drawable.ic_lock_silent_mode, Gravity.BOTTOM | Gravity.END));
            page.findViewById(R.id.mute_button).setVisibility(View.INVISIBLE);
            return new VideoSlideViewHolder(page);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            slides.onBindSlide(position, holder);
            holder.itemView.setOnClickListener(v -> {
                if (listener != null)
                    listener.onSlideClick(holder.getBindingAdapterPosition());
            });
        }
    }
}
