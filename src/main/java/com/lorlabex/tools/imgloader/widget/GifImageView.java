/*
 * Plays an android.graphics.Movie inside an ImageView, or shows a plain bitmap when no movie is
 * given. setGifResource stores the movie and derives a scale and offset from the scale type and
 * size; onDraw sets the movie time from the elapsed-realtime clock, draws that frame and, while
 * visible, requests the next frame. counts caps how many full loops play before the frame stops.
 */
package com.lorlabex.tools.imgloader.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.support.annotation.FloatRange;
import android.view.View;
import android.widget.ImageView;

/**
 * gif
 */
public class GifImageView extends ImageView {

    private static final int DEFAULT_DURATION = 1000;
    /**
     * A counts value meaning loop without end; any other value stops playback after that many full
     * loops.
     */
    private static final int CYCLE_PLAY = -1;

    private String mSrcPath;
    private Movie mMovie;
    private long mMovieStart;
    private long offsetTime;
    private int movieDuration;
    /**
     * Offsets are in movie pixels, since drawMovieFrame applies them after the canvas is scaled.
     */
    private float mOffsetX;
    private float mOffsetY;
    private volatile boolean mPaused;
    private volatile boolean hasStart;
    private float mScaleX = 1.0f;
    private float mScaleY = 1.0f;
    private int counts = CYCLE_PLAY;

    @FloatRange(from = 0f, to = 1f)
    float percent;

    /**
     * Whether the view is visible; new frames are only requested while visible.
     */
    private boolean mVisible = true;

    public GifImageView(Context context) {
        super(context);
    }

    public void setGifResource(Movie movie, String srcPath, Bitmap src, int width, int height) {
        // The same path keeps the running clock so playback is not restarted, though duration and
        // scale are still recomputed below.
        if (this.mSrcPath != null && this.mSrcPath.equals(srcPath)) {
            // already has set this gif image
        } else {
            reset();
        }

        // Without a movie, gif state is cleared and the bitmap is shown as an ordinary image, so
        // onDraw draws nothing extra.
        if (movie == null) {
            this.mSrcPath = null;
            this.mMovie = null;
            movieDuration = 0;
            mScaleX = 1.0f;
            mScaleY = 1.0f;
            setImageBitmap(src);
        } else {
            this.mSrcPath = srcPath;
            this.mMovie = movie;
            // A zero duration falls back to DEFAULT_DURATION so the frame time math never divides
            // by zero.
            movieDuration = this.mMovie.duration() == 0 ? DEFAULT_DURATION : this.mMovie.duration();
            calGifScale(width, height);
            setImageBitmap(null);
        }
        postInvalidate();
    }

    public Movie getMovieIfFromSrcPath(String srcPath) {
        // Lets a caller reuse the movie already decoded for the same path; any mismatch or null
        // argument gives null.
        if (mMovie != null && this.mSrcPath != null && srcPath != null && this.mSrcPath.equals(srcPath)) {
            return mMovie;
        }
        return null;
    }

    private void calGifScale(int viewWidth, int viewHeight) {
        final int movieWidth = mMovie.width();
        final int movieHeight = mMovie.height();
        ScaleType scaleType = getScaleType();
        if (scaleType == ScaleType.FIT_START) {
            // x,y scale is equal,and show gif by left-top.
            mScaleX = 1;
            mScaleY = 1;
            mOffsetX = 0;
            mOffsetY = 0;
        } else if (scaleType == ScaleType.FIT_XY) {
            // x,y scale is NOT equal,and show gif by full view.
            mScaleX = viewWidth * 1.0f / movieWidth;
            mScaleY = viewHeight * 1.0f / movieHeight;
            mOffsetX = 0;
            mOffsetY = 0;
        } else if (scaleType == ScaleType.FIT_CENTER) {
            // x,y scale is equal,and the whole gif is shown centered in the view.
            float xScale = viewWidth * 1.0f / movieWidth;
            float yScale = viewHeight * 1.0f / movieHeight;
            mScaleX = Math.min(xScale, yScale);
            mScaleY = mScaleX;

            float showWidth = movieWidth * mScaleX;
            float showHeight = movieHeight * mScaleY;
            float spaceX = viewWidth - showWidth;
            float spaceY = viewHeight - showHeight;
            // Example: view 200x100 and movie 100x100 give scales 2 and 1, so the scale is 1,
            // spaceX is 100 and mOffsetX is 50; dividing by the scale turns view pixels into movie
            // pixels.
            mOffsetX = spaceX / 2 / mScaleX;
            mOffsetY = spaceY / 2 / mScaleY;
        } else if (scaleType == ScaleType.CENTER_CROP) {
            // x,y scale is equal,and the gif fills the view, centered and cropped.
            float xScale = viewWidth * 1.0f / movieWidth;
            float yScale = viewHeight * 1.0f / movieHeight;
            mScaleX = Math.max(xScale, yScale);
            mScaleY = mScaleX;

            float showWidth = movieWidth * mScaleX;
            float showHeight = movieHeight * mScaleY;
            float spaceX = viewWidth - showWidth;
            float spaceY = viewHeight - showHeight;
            // Spaces are negative here, so the offsets shift the movie up or left; for view
            // 200x100 and movie 100x100 the scale is 2, spaceY is -100 and mOffsetY is -25 movie
            // pixels, cropping 50 view pixels at top and bottom.
            mOffsetX = spaceX / 2 / mScaleX;
            mOffsetY = spaceY / 2 / mScaleY;
        } else {
            throw new IllegalArgumentException("Unsupported types: " + scaleType);
        }
    }

    public void play(int counts) {
        this.counts = counts;
        reset();
        invalidate();
    }

    private void reset() {
        mMovieStart = SystemClock.elapsedRealtime();
        mPaused = false;
        hasStart = true;
        movieDuration = 0;
        offsetTime = 0;
        mScaleX = 1.0f;
        mScaleY = 1.0f;
        mOffsetX = 0;
        mOffsetY = 0;
    }


    private int getCurrentFrameTime() {
        if (movieDuration == 0) {
            return 0;
        }
        long now = SystemClock.elapsedRealtime() - offsetTime;
        // Example: duration 1000 and 2500 ms elapsed give loadTimes 2; with counts 2 playback
        // stops and frame 0 is returned, while with CYCLE_PLAY the frame is 500 and percent is
        // 0.5.
        int loadTimes = (int) ((now - mMovieStart) / movieDuration);
        if (counts != CYCLE_PLAY) {
            if (loadTimes >= counts) {
                hasStart = false;
                return 0;
            }
        }
        long deltaTime = now - mMovieStart;
        float currentFrameTime = deltaTime % movieDuration;

        percent = currentFrameTime / movieDuration;

        return (int) currentFrameTime;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final Movie movie = mMovie;
        if (movie != null) {
            // While playing, each draw schedules the next one, forming the animation loop; a
            // paused or finished view draws its last set frame once.
            if (!mPaused && hasStart) {
                movie.setTime(getCurrentFrameTime());
                drawMovieFrame(canvas, movie);
                invalidateView();
            } else {
                drawMovieFrame(canvas, movie);
            }
        }
    }


    private void drawMovieFrame(Canvas canvas, Movie movie) {
        canvas.save();
        canvas.scale(mScaleX, mScaleY);
        movie.draw(canvas, mOffsetX, mOffsetY);
        canvas.restore();
    }

    private void invalidateView() {
        // Hidden views stop requesting frames; a later visibility callback restarts the loop
        // through onDraw.
        if (mVisible) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Calls {@link #invalidateView()}.
     */
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // The three visibility callbacks share mVisible, so the most recent one decides whether
        // frames are requested.
        mVisible = screenState == SCREEN_STATE_ON;
        invalidateView();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        mVisible = visibility == VISIBLE;
        invalidateView();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        mVisible = visibility == VISIBLE;
        invalidateView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the movie stops onDraw from drawing or scheduling frames until setGifResource
        // supplies one again.
        mMovie = null;
    }

}
