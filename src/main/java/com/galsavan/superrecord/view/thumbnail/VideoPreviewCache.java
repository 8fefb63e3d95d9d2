/*
 * Provides video thumbnails to ImageViews, first from an in-memory LruCache keyed by video path
 * and time, and otherwise by queuing a VideoThumbnailTask. One worker loop on a single-thread
 * executor takes tasks, runs their frame extraction off the main thread and emits them, and each
 * task's onFrameLoaded then runs on the main thread. The pending queue is a LinkedList guarded by
 * mLock: getThumbnailAt adds and signals, while the worker waits on mCondition when the queue is
 * empty. A non-null mTaskObservable marks the worker as started.
 */
package com.galsavan.superrecord.view.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.galsavan.superrecord.view.VideoPreviewImageHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VideoPreviewCache {

    /**
     * Keeps the worker loop running; getThumbnailAt sets it to true on each request.
     */
    private boolean isReady = true;
    private Lock mLock;
    private Condition mCondition;
    private Context mContext;
    private LruCache<String, BitmapDrawable> mThumbnailsCache;
    /**
     * Soft references to bitmaps of entries that left the cache, filled by entryRemoved.
     */
    private Set<SoftReference<Bitmap>> mBitmapSoftRefs;
    private List<VideoThumbnailTask> mThumbnailTasks;
    private VideoPreviewImageHelper mVPHelper;
    private Observable<VideoThumbnailTask> mTaskObservable;

    public VideoPreviewCache(Context context, VideoPreviewImageHelper vpHelper) {
        mContext = context;
        mVPHelper = vpHelper;

        float percent = 0.5f;
        // The cache budget is counted in kilobytes as half the maximum heap: a 256 MB heap gives
        // 131072 KB.
        int maxSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        mThumbnailsCache = new LruCache<String, BitmapDrawable>(maxSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Each entry costs its bitmap's bytes in KB, with at least 1 so tiny bitmaps still
                // count: a 100x60 ARGB_8888 bitmap is 24000 bytes, or 23 KB.
                int size = getBitmapDrawableByteCount(value);
                size = size / 1024;
                if (size == 0) {
                    size = 1;
                }
                return size;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                if (oldValue != null) {
                    mBitmapSoftRefs.add(new SoftReference<>(oldValue.getBitmap()));
                }
            }
        };
        // Synchronized because entryRemoved runs on whatever thread writes to the cache.
        mBitmapSoftRefs = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
        mThumbnailTasks = new LinkedList<>();
        mLock = new ReentrantLock();
        mCondition = mLock.newCondition();
    }

    public static boolean isBitmapValid(Bitmap bitmap) {
        boolean res = false;
        if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            res = true;
        }
        return res;
    }

    public static boolean canGetBitmap(Drawable drawable) {
        boolean res = false;
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                res = isBitmapValid(bitmap);
            }
        }
        return res;
    }

    /**
     * Replaces any entry already under key, which passes the old drawable to entryRemoved.
     */
    public void addBitmapToCache(String key, BitmapDrawable drawable) {
        mThumbnailsCache.put(key, drawable);
    }

    public void getThumbnailAt(String videoPath, int width, int height, long time, ImageView thumbnailView) {
        if (TextUtils.isEmpty(videoPath) || thumbnailView == null) {
            return;
        }

        // Width and height are not part of the key, so requests for the same path and time at
        // different sizes share one entry.
        Drawable cacheDrawable = mThumbnailsCache.get(videoPath + "/" + time);

        boolean canGetBitmap = canGetBitmap(cacheDrawable);
        if (canGetBitmap) {
            thumbnailView.setImageDrawable(cacheDrawable);
            return;
        }
        isReady = true;
        VideoThumbnailTask thumbnailTask = new VideoThumbnailTask(videoPath, width, height, time, thumbnailView);
        mLock.lock();
        try {
            // Signalling wakes a worker blocked in getThumbnailTask. When an eleventh task is
            // pending, the oldest at index 0 is dropped, so at most 10 wait.
            mThumbnailTasks.add(thumbnailTask);
            mCondition.signal();
            if (mThumbnailTasks.size() > 10) {
                mThumbnailTasks.remove(0);
            }
        } finally {
            mLock.unlock();
        }

        // The worker is built once and runs until it errors or completes; both end callbacks clear
        // mTaskObservable, so a later request starts a new worker.
        if (mTaskObservable == null) {
            mTaskObservable = Observable.create(new ObservableOnSubscribe<VideoThumbnailTask>() {
                @Override
                public void subscribe(ObservableEmitter<VideoThumbnailTask> emitter) throws Exception {

                    // When the queue is empty, each pass blocks up to 500 ms in getThumbnailTask,
                    // so an idle loop wakes about twice a second.
                    while (isReady) {
                        VideoThumbnailTask task = getThumbnailTask();
                        if (task != null) {
                            try {
                                task.getFrameAtTime(VideoPreviewCache.this);
                            } catch (Throwable throwable) {
                            }
                            // A throw from extraction is swallowed and the task is emitted anyway,
                            // so onFrameLoaded runs for failed tasks too.
                            emitter.onNext(task);
                        }
                    }
                }
            });

            // Every newly built worker gets a fresh single-thread executor to run its blocking
            // loop.
            mTaskObservable.subscribeOn(Schedulers.from(Executors.newSingleThreadExecutor()))
                    .observeOn(AndroidScheduler.mainThread())
                    .subscribe(new Consumer<VideoThumbnailTask>() {
                        @Override
                        public void accept(VideoThumbnailTask videoThumbnailTask) throws Exception {
                            if (videoThumbnailTask != null) {
                                videoThumbnailTask.onFrameLoaded(VideoPreviewCache.this);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            mTaskObservable = null;
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {
                            mTaskObservable = null;
                        }
                    });
        }
    }

    /**
     * Waits once, up to 500 ms, when the queue is empty, and returns null if it is still empty.
     * With more than 5 tasks pending it takes the newest, so with 7 pending the seventh runs next;
     * otherwise it takes the oldest. An interrupted wait is caught and also returns null.
     */
    private VideoThumbnailTask getThumbnailTask() {
        VideoThumbnailTask thumbnailTask;
        mLock.lock();
        try {
            if (mThumbnailTasks.size() == 0) {
                mCondition.await(500, TimeUnit.MILLISECONDS);
            }
            if (mThumbnailTasks.size() > 5) {
                // last in first out
                thumbnailTask = mThumbnailTasks.remove(mThumbnailTasks.size() - 1);
            } else if (mThumbnailTasks.size() > 0) {
                // first in first out
                thumbnailTask = mThumbnailTasks.remove(0);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            mLock.unlock();
        }
        return thumbnailTask;
    }

    /**
     * API 19 and up report the allocated size. Below API 12 it tries getByteCount through
     * reflection. All other cases, including a failed reflective call, use row bytes times height:
     * 400 bytes per row for a 100-wide ARGB_8888 bitmap, times 60 rows, gives 24000.
     */
    public static int getBitmapDrawableByteCount(BitmapDrawable drawable) {
        if (drawable == null || drawable.getBitmap() == null) {
            return 0;
        }
        Bitmap bitmap = drawable.getBitmap();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // API 19
            return bitmap.getAllocationByteCount();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) { // API 12
            try {
                Method method = Bitmap.class.getMethod("getByteCount");
                if (method != null) {
                    return (int) method.invoke(bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

}
