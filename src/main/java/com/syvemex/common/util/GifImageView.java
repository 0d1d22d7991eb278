/*
 * Plays a GIF resource as a looping animation, scaled to fit inside the padding and centred, or
 * shows it as a Drawable when it does not decode into a movie with a positive size.
 * setGifImageResource fills either movie or stillImage and resets the clock. onMeasure sizes the
 * view from whichever of the two is set. onDraw picks the frame from elapsed uptime and schedules
 * the next draw. The movie takes precedence in both places, and after a set call at most one of
 * the two fields is non-null.
 */
package com.syvemex.common.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays an animated GIF resource in a loop, scaled to fit and centred. Where the GIF cannot be
 * decoded as a movie, its first frame is drawn as a still image; where nothing decodes, the view
 * stays empty.
 */
public class GifImageView extends View {

    /**
     * Decoded animation; when non-null it is measured and drawn instead of stillImage.
     */
    private Movie movie;
    private Drawable stillImage;
    /**
     * Uptime in milliseconds of the first draw since the last resource change; 0 means not started
     * yet, and onDraw then stores the current time here.
     */
    private long movieStart;

    public GifImageView(Context context) {
        this(context, null);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The two shorter constructors delegate here, so every instance gets the software layer.
     */
    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Movie drawing is only supported on a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setGifImageResource(int resourceId) {
        movie = decodeMovie(resourceId);
        // Cleared so that a drawable from an earlier resource never survives a successful movie
        // decode.
        stillImage = null;
        if (movie == null) {
            try {
                // Reached only when decoding gave no usable movie; a resource the drawable loader
                // rejects throws, and the view is left empty.
                stillImage = ContextCompat.getDrawable(getContext(), resourceId);
            } catch (RuntimeException e) {
                stillImage = null;
            }
        }
        // Restarting the clock makes the new animation begin at its first frame on the next draw.
        movieStart = 0;
        // The content size can change with the resource, so both a new layout and a redraw are
        // requested.
        requestLayout();
        invalidate();
    }

    private Movie decodeMovie(int resourceId) {
        try (InputStream stream = getResources().openRawResource(resourceId)) {
            Movie decoded = Movie.decodeStream(stream);
            // A zero-sized movie is rejected like a failed decode, because onDraw divides by width
            // and height to get its scale.
            if (decoded == null || decoded.width() <= 0 || decoded.height() <= 0) {
                return null;
            }
            return decoded;
        } catch (IOException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth = 0;
        int contentHeight = 0;
        if (movie != null) {
            contentWidth = movie.width();
            contentHeight = movie.height();
        } else if (stillImage != null) {
            // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables without an
            // intrinsic size, so the result is clamped to 0.
            contentWidth = Math.max(stillImage.getIntrinsicWidth(), 0);
            contentHeight = Math.max(stillImage.getIntrinsicHeight(), 0);
        }
        // resolveSize applies the parent's spec. For example, content 100 plus padding 10 and 10
        // gives 120, which becomes 80 under AT_MOST 80 and 200 under EXACTLY 200.
        setMeasuredDimension(
                resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // When the padding takes up the whole view there is nothing to draw into, and the scale
        // below stays positive.
        if (availableWidth <= 0 || availableHeight <= 0) {
            return;
        }

        if (movie != null) {
            long now = SystemClock.uptimeMillis();
            if (movieStart == 0) {
                movieStart = now;
            }
            int duration = movie.duration();
            // Position within the loop. For example, a 1000 ms duration at 2350 ms since start
            // shows time 350. A movie reporting no duration stays on its first frame.
            movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);

            // The smaller ratio keeps both sides inside the space. For example, a 100x50 GIF in
            // 300x300 gives min(3, 6) = 3 and is drawn at 300x150.
            float scale = Math.min((float) availableWidth / movie.width(),
                    (float) availableHeight / movie.height());
            // Centring offsets: in the same example, left is the padding plus 0, and top is the
            // padding plus (300 - 150) / 2 = 75.
            float left = getPaddingLeft() + (availableWidth - movie.width() * scale) / 2f;
            float top = getPaddingTop() + (availableHeight - movie.height() * scale) / 2f;
            // Save and restore keep the translate and scale from affecting anything drawn
            // afterwards.
            canvas.save();
            canvas.translate(left, top);
            canvas.scale(scale, scale);
            movie.draw(canvas, 0, 0);
            canvas.restore();

            // Keep animating while shown.
            if (duration > 0 && getVisibility() == VISIBLE) {
                // Each draw schedules the next one. A zero-duration movie or a non-VISIBLE view
                // ends the chain, and a later invalidate restarts it.
                postInvalidateOnAnimation();
            }
        } else if (stillImage != null) {
            // The still image is stretched over the whole padded area rather than fitted like the
            // movie.
            stillImage.setBounds(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + availableWidth, getPaddingTop() + availableHeight);
            stillImage.draw(canvas);
        }
    }
}
