/*
 * Implements a video range picker: a strip of thumbnails with two draggable pointers, a tinted
 * cover between them, time labels, and a playback indicator line. Attributes and the time labels
 * and thumbnail strip are set up in the constructor, while the indicator, cover and pointers are
 * added only after the first layout, once the widths are known. setVideoInfo starts thumbnail
 * extraction, whose frames reach the strip through MessageHandler, and stores the origin range;
 * touches are ignored until it has run. While dragging, onTouchEvent and trackTouchEvent move the
 * pointers through layout margins, and onUpdateTrackingTouch turns their positions into times for
 * the seek listener. On release, reset(int) snaps any pointer that went out of bounds back, and
 * onFinalStopTrackingTouch fixes the final times and copies the layout into the margins. The
 * onVideo* calls start and stop the indicator line during playback.
 */
package com.galsavan.superrecord.view.thumbnail;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.data.MediaUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VideoThumbnailView extends FrameLayout {

	/**
	 * Created as a field, so the Handler binds to the looper of the thread that constructs the
	 * view; frames posted by the extraction thread are handled there.
	 */
	private MessageHandler mMessageHandler = new MessageHandler(this);
	private Context mContext;
	private DisplayMetrics mDisplayMetrics;
	private RecyclerView mFrameListView;
	private View mIndicatorView;
	private ValueAnimator mIndicatorAnimator;
	private ImageView mDisableView;
	private ImageView mLeftPointer;
	private ImageView mRightPointer;
	private TextView mLeftTimeView;
	private TextView mRightTimeView;
	private RelativeLayout mFramesCover;
	/**
	 * Drag modes held in mCurrentMode: the left pointer, the whole window (a touch on the cover),
	 * or the right pointer.
	 */
	private static final int CLICK_LEFT = 0;
	private static final int CLICK_MIDDLE = 1;
	private static final int CLICK_RIGHT = 2;
	private int mScaledTouchSlop;
	/**
	 * Sentinel shared by mCurrentMode and mTouchDownX, meaning no gesture is in progress.
	 */
	private static final int NOT_START = -999;
	private boolean mIsDragging;
	private float mTouchDownX = NOT_START;
	/**
	 * True while a snap animation runs; onTouchEvent returns false for every event while it is
	 * set.
	 */
	private boolean isAnimate = false;
	/**
	 * Current selection, in the same time units passed to setVideoInfo and always measured from
	 * the content's left padding edge.
	 */
	private long mStartTime, mEndTime;
	/**
	 * mOriginEndTime minus mOriginStartTime; it is 0 until setVideoInfo, and time2leftMargin
	 * returns 0 in that case instead of dividing.
	 */
	private long mDuration = 0;
	/**
	 * Smallest allowed gap in pixels between the left pointer's left edge and the right pointer's
	 * right edge, derived from mMinMillis in setVideoInfo.
	 */
	private int mMinDistance = 0;
	private int mCurrentMode = NOT_START;
	/**
	 * Content width between the paddings, measured once in generateCoverView; every time-to-pixel
	 * conversion divides by it.
	 */
	private int mAvailableWidth = 0;
	private int mPaddingLeft = 0;
	private int mPaddingRight = 0;
	/**
	 * The range passed to setVideoInfo; selections are clamped to it and pixel positions are
	 * measured from mOriginStartTime.
	 */
	private long mOriginStartTime,mOriginEndTime;
	/**
	 * Shared with the adapter. Only MessageHandler appends to it, and reset and setVideoInfo clear
	 * it.
	 */
	private List<VideoFrameModel> mFrames = new ArrayList<>();
	private NewVideoFrameAdapter mFrameAdapter;
	/**
	 * mFrameCount is at least 1, so the division in the layout listener is safe. mFrameWidth stays
	 * 0 until that listener has run.
	 */
	private int mFrameCount = 0, mFrameWidth = 0,mFrameHeight = 0;
	/**
	 * mPointerOffset is 12dp only for the circle style, whose bar sits inside the bitmap instead
	 * of at its edge; otherwise it is 0.
	 */
	private int mCoverColor = 0, mTimeColor = 0, mPointerColor = 0,mPointerOffset = 0,mIndicatorColor=0;
	private int mPointerStyle = 0;
	private static final int POINTER_ARROW = 0;
	private static final int POINTER_SIMPLE = 1;
	private static final int POINTER_SIMPLE2 = 2;
	private static final int POINTER_CIRCLE = 3;
	/**
	 * Damping length in pixels, at least 16dp. A pointer dragged one mOSD past its bound moves
	 * only about 37% (e^-1) as far as the finger.
	 */
	private int mOSD = 0;
	/**
	 * Minimum selection length in time units, converted to mMinDistance pixels in setVideoInfo.
	 */
	private float mMinMillis = 1000;
	private boolean mShowTime = true;
	/**
	 * From the resetAfterOut attribute. When set, releasing a pointer without an overshoot, or
	 * crossing the other pointer, sends both pointers back to the ends.
	 */
	private boolean mReset = false;
	private String mVideoPath;
	private ExtractThumbThread mExtractThumbThread;
	private boolean isVideoSetted = false;
	private OnVideoSeekListener mVideoSeekListener;
	private VideoStatusCallback mVideoStatusCallback;

	public VideoThumbnailView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VideoThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Called once a drag passes the touch slop, so that a scrolling parent stops taking the
	 * gesture for the rest of it.
	 */
	private void attemptClaimDrag() {
		ViewParent parent = getParent();
		if (null != parent) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}

	/**
	 * Rounds to whole pixels. At a density of 3, dp2px(4) is 12.
	 */
	private int dp2px(float dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mDisplayMetrics));
	}

	/**
	 * Runs once, from the frame list's first global layout. Children are drawn in the order they
	 * are added, so the indicator sits over the frames, the cover over the indicator, and the
	 * pointers over everything.
	 */
	private void generateCoverView(View parent) {
		mPaddingLeft = getPaddingLeft();
		mPaddingRight = getPaddingRight();
		int containerWidth = getWidth();
		// For example, a width of 1080 with 30px padding on each side gives 1020.
		mAvailableWidth = containerWidth - mPaddingRight - mPaddingLeft;
		int leftPointMargin = dp2px(30);
		mIndicatorView = new View(mContext);
		mIndicatorView.setBackgroundColor(mIndicatorColor);
		mIndicatorView.setVisibility(View.INVISIBLE);
		// A bar 2dp wide and as tall as the frames. It stays hidden until indicatorAnim makes it
		// visible.
		LayoutParams indicatorParams = new LayoutParams(dp2px(2), mFrameHeight);
		addView(mIndicatorView, indicatorParams);

		mFramesCover = new RelativeLayout(mContext);
		mFramesCover.setBackgroundColor(mCoverColor);
		LayoutParams coverParams = new LayoutParams(LayoutParams.MATCH_PARENT, mFrameHeight);
		addView(mFramesCover, coverParams);

		mLeftPointer = new ImageView(mContext);
		mLeftPointer.setImageBitmap(getPointerBitmap(mPointerStyle,dp2px(24), mFrameHeight,true));
		// A negative padding moves the drawn image outward by mPointerOffset, so the circle
		// style's inset bar lines up with the pointer's edge.
		mLeftPointer.setPadding(-mPointerOffset, 0, 0, 0);
		LayoutParams leftPointerParams = new LayoutParams(dp2px(24), LayoutParams.WRAP_CONTENT);
		leftPointerParams.gravity = Gravity.LEFT;
		addView(mLeftPointer, leftPointerParams);

		mRightPointer = new ImageView(mContext);
		mRightPointer.setImageBitmap(getPointerBitmap(mPointerStyle,dp2px(24), mFrameHeight,false));
		mRightPointer.setPadding(0, 0, -mPointerOffset, 0);
		LayoutParams rightPointerParams = new LayoutParams(dp2px(24), LayoutParams.WRAP_CONTENT);
        rightPointerParams.gravity = Gravity.RIGHT;
		addView(mRightPointer, rightPointerParams);
	}

	/**
	 * Draws a bar aW wide on the inner edge across height + aH, plus a triangle below the frames
	 * pointing inward. At density 3 the left triangle runs from (12, height) to (36, height + 24)
	 * to (12, height + 48).
	 */
	private Bitmap getArrowPointerBitmap(int width, int height, boolean left) {
		Bitmap bitmap = null;
		int aW = dp2px(4);
		int aH = dp2px(16);
		bitmap = Bitmap.createBitmap(width, height + aH, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(mPointerColor);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		canvas.drawRect(left ? 0 : width - aW, 0, left ? aW : width, height + aH, paint);
		Path arrowPath = new Path();
		arrowPath.moveTo(left ? aW : width - aW, height);
		arrowPath.lineTo(left ? 3 * aW : width - 3 * aW, height + aH * 0.5F);
		arrowPath.lineTo(left ? aW : width - aW, height + aH);
		canvas.drawPath(arrowPath, paint);
		return bitmap;
	}

	/**
	 * Draws a bar aW wide centred aH in from the outer edge, reaching height + aH, and a circle of
	 * radius aH centred at height + aW + aH. The bitmap is height + aW + 2·aH tall, so the bottom
	 * of the circle touches its lower edge.
	 */
	private Bitmap getCirclePointerBitmap(int width, int height, boolean left) {
		Bitmap bitmap = null;
		int aW = dp2px(4);
		int aH = dp2px(8);
		bitmap = Bitmap.createBitmap(width, height + aW + aH * 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(mPointerColor);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		float cx;
		if (left) {
			canvas.drawRect(aH - aW / 2, 0, aH + aW / 2, height + aH, paint);
			cx = aH;
		} else {
			canvas.drawRect(width - aH - aW / 2, 0, width - aH - aW / 2 + aW, height + aH, paint);
			cx = width - aH;
		}
		canvas.drawCircle(cx, height + aW + aH, aH, paint);
		return bitmap;
	}

	/**
	 * Draws a horizontal three-stop gradient with solid bars aW wide at both edges. For the arrow
	 * style it is aH taller, and inward triangles are added so its shape matches the arrow
	 * pointers.
	 */
	private Bitmap getDisableViewBitmap(int width, int height) {
		Bitmap bitmap;
		int aW = dp2px(4);
		int aH = dp2px(16);
		boolean arrowPointer = mPointerStyle == POINTER_ARROW;
		bitmap = Bitmap.createBitmap(width, arrowPointer ? height + aH : height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		int startColor = Color.parseColor("#787399");
		int midColor = Color.parseColor("#3A4570");
		// The gradient runs along the width, so every row gets the same colours, from the first
		// colour through the middle colour and back.
		paint.setShader(new LinearGradient(0, height / 2, width, height / 2, new int[] { startColor, midColor, startColor }, null,
				Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, width, height, paint);

		Paint edgePaint = new Paint();
		edgePaint.setColor(Color.parseColor("#3A4570"));
		edgePaint.setStyle(Paint.Style.FILL);
		edgePaint.setAntiAlias(true);
		canvas.drawRect(0, 0, aW, arrowPointer ? height + aH : height, edgePaint);
		canvas.drawRect(width - aW, 0, width, arrowPointer ? height + aH : height, edgePaint);
		if (arrowPointer) {
			Path pathLeft = new Path();
			pathLeft.moveTo(aW, height);
			pathLeft.lineTo(3 * aW, height + aH * 0.5F);
			pathLeft.lineTo(aW, height + aH);
			canvas.drawPath(pathLeft, edgePaint);

			Path pathRight = new Path();
			pathRight.moveTo(width - aW, height);
			pathRight.lineTo(width - 3 * aW, height + aH * 0.5F);
			pathRight.lineTo(width - aW, height + aH);
			canvas.drawPath(pathRight, edgePaint);
		}
		return bitmap;
	}

	/**
	 * Any style value other than the four constants gives null, and the pointer ImageView then
	 * shows no image.
	 */
	private Bitmap getPointerBitmap(int pointerStyle, int width, int height,boolean left) {
		Bitmap bitmap;
		switch (pointerStyle) {
			case POINTER_CIRCLE:
				bitmap = getCirclePointerBitmap(width,height,left);
				break;
			case POINTER_ARROW:
				bitmap = getArrowPointerBitmap(width,height,left);
				break;
			case POINTER_SIMPLE2:
				bitmap =  getSimple2PointerBitmap(width,height,left);
				break;
			case POINTER_SIMPLE:
				bitmap =  getSimplePointerBitmap(width,height,left);
				break;
			default:
				bitmap = null;
				break;
		}

		return bitmap;
	}

	/**
	 * Draws a bar 12dp wide on the outer edge with two white grip bars between 3/8 and 5/8 of the
	 * height. With dw 36 on the left, they span x 9 to 15 and x 21 to 27.
	 */
	private Bitmap getSimple2PointerBitmap(int width, int height,boolean left) {
		Bitmap bitmap;
		int dw = dp2px(12);
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(mPointerColor);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		canvas.drawRect(left ? 0 : width - dw, 0, left ? dw : width, height, paint);
		paint.setColor(Color.WHITE);
		float startY = height *3 / 8F;
		float stopY = height * 5 / 8F;
		float rectStart1,rectStop1,rectStart2,rectStop2;
		if (left) {
			rectStart1 = dw / 4F;
			rectStop1 = dw * 5 / 12F;
			rectStart2 = dw * 7 / 12F;
			rectStop2 = dw * 3 / 4F;
		} else {
			rectStart1 = width - dw + dw / 4F;
			rectStop1 = width - dw + dw * 5 / 12F;
			rectStart2 = width - dw + dw * 7 / 12F;
			rectStop2 = width - dw + dw * 3 / 4F;
		}
		canvas.drawRect(rectStart1,startY,rectStop1,stopY,paint);
		canvas.drawRect(rectStart2,startY,rectStop2,stopY,paint);
		return bitmap;
	}

	/**
	 * Draws only a bar 4dp wide on the outer edge of the bitmap.
	 */
	private Bitmap getSimplePointerBitmap(int width, int height,boolean left) {
		Bitmap bitmap;
		int dw = dp2px(4);
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(mPointerColor);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		canvas.drawRect(left ? 0 : width - dw, 0, left ? dw : width, height, paint);
		return bitmap;
	}

	/**
	 * Slides the indicator's left margin from the pixel position of leftTime to the position of
	 * mEndTime, minus the indicator's 2dp width, at a constant rate. With origin 0, duration
	 * 10000, 30px padding and 1020px width, leftTime 2000 starts at 234.
	 */
	private void indicatorAnim(long leftTime) {
		if (mIndicatorView.getVisibility() != VISIBLE) {
			mIndicatorView.setVisibility(VISIBLE);
		}
		final LayoutParams params = (LayoutParams) mIndicatorView.getLayoutParams();
		mIndicatorAnimator = ValueAnimator.ofInt(time2leftMargin(leftTime - mOriginStartTime),
				time2leftMargin(mEndTime - mOriginStartTime) - dp2px(2));
		// The animator's duration is in milliseconds, so the line keeps pace with playback when
		// times are milliseconds. With the example above and mEndTime 8000, it runs for 6000.
		mIndicatorAnimator.setDuration(mEndTime - leftTime);
		mIndicatorAnimator.setInterpolator(new LinearInterpolator());
		mIndicatorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				params.leftMargin = (int) animation.getAnimatedValue();
				mIndicatorView.setLayoutParams(params);
			}
		});
		mIndicatorAnimator.start();
	}

	/**
	 * Attributes must be read before initView, because the views take mTimeColor, mShowTime and
	 * mFrameHeight from them.
	 */
	private void init(Context context, AttributeSet attrs) {
		mContext = context;
		mDisplayMetrics = context.getResources().getDisplayMetrics();
		initCustomAttrs(mContext, attrs);
		initView(mContext);
	}

	private void initCustomAttrs(Context context, AttributeSet attrs) {
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.VideoThumbnailView);
		// Values below 1 are raised to 1, because the layout listener divides the strip width by
		// this count.
		mFrameCount = ta.getInt(R.styleable.VideoThumbnailView_frameCount, 1);
		if (mFrameCount < 1) {
			mFrameCount = 1;
		}
		int minFrameHeight = dp2px(16);
		// The frame height and the osd distance below are each clamped to at least 16dp.
		mFrameHeight = (int) ta.getDimension(R.styleable.VideoThumbnailView_frameHeight, minFrameHeight);
		if (mFrameHeight < minFrameHeight) {
			mFrameHeight = minFrameHeight;
		}
		mCoverColor = ta.getColor(R.styleable.VideoThumbnailView_coverColor, Color.parseColor("#7f7697ff"));
		mPointerColor = ta.getColor(R.styleable.VideoThumbnailView_pointerColor, Color.parseColor("#7697ff"));
		mTimeColor = ta.getColor(R.styleable.VideoThumbnailView_timeColor, Color.parseColor("#7697ff"));
		mIndicatorColor = ta.getColor(R.styleable.VideoThumbnailView_indicatorColor, Color.parseColor("#FFFFFF"));
		int minOsd = dp2px(16);
		mOSD = (int) ta.getDimension(R.styleable.VideoThumbnailView_osd, minOsd);
		if (mOSD < minOsd) {
			mOSD = minOsd;
		}
		mShowTime = ta.getBoolean(R.styleable.VideoThumbnailView_showTime, true);
		mReset = ta.getBoolean(R.styleable.VideoThumbnailView_resetAfterOut, false);
		mPointerStyle = ta.getInt(R.styleable.VideoThumbnailView_pointerStyle,0);
		mPointerOffset = mPointerStyle == POINTER_CIRCLE ? dp2px(12) : 0;
		// Recycling is required once the values have been copied out. The TypedArray must not be
		// used after this line.
		ta.recycle();
	}

	/**
	 * Builds the two time labels and the horizontal thumbnail strip. The strip cannot scroll: its
	 * layout is frozen and an item listener claims every touch, so only onTouchEvent reacts to
	 * gestures.
	 */
	private void initView(Context context) {
		mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mLeftTimeView = new TextView(context);
		mLeftTimeView.setId(R.id.leftTime);
		mLeftTimeView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		mLeftTimeView.setTextColor(mTimeColor);
		mLeftTimeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		LayoutParams leftTimeParams = new LayoutParams(dp2px(55), dp2px(16));
		leftTimeParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		leftTimeParams.topMargin = dp2px(70);
		addView(mLeftTimeView, leftTimeParams);
		mLeftTimeView.setVisibility(mShowTime ? VISIBLE : GONE);

		mRightTimeView = new TextView(context);
		mRightTimeView.setId(R.id.rightTime);
		mRightTimeView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		mRightTimeView.setTextColor(mTimeColor);
		mRightTimeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		LayoutParams rightTimeParams = new LayoutParams(dp2px(55), dp2px(16));
		rightTimeParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		rightTimeParams.topMargin = dp2px(70);
		addView(mRightTimeView, rightTimeParams);
		mRightTimeView.setVisibility(mShowTime ? VISIBLE : GONE);

		mFrameListView = new RecyclerView(context);
		mFrameListView.setId(R.id.frameList);
		mFrameListView.setBackgroundColor(Color.parseColor("#9F9F9F"));
		mFrameListView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
		mFrameListView.setVerticalScrollBarEnabled(false);
		LayoutParams frameListParams = new LayoutParams(LayoutParams.MATCH_PARENT,mFrameHeight);
		addView(mFrameListView, frameListParams);
		mFrameListView.setLayoutFrozen(true);
		mFrameListView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
			@Override public boolean onInterceptTouchEvent(RecyclerView rv,MotionEvent e) {
				return true;
			}
		});
		mFrameListView.setHasFixedSize(true);
		mFrameListView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
		// Waits for the first layout so that real widths exist. The listener removes itself first,
		// so the cover and pointers are added only once.
		mFrameListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override public void onGlobalLayout() {
				mFrameListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				generateCoverView(mFrameListView);
				// Integer division; a 1020px strip with 10 frames gives 102px frames. The adapter
				// is created only here, so frames that arrive earlier are dropped by
				// MessageHandler.
				mFrameWidth = mFrameListView.getWidth() / mFrameCount;
				mFrameAdapter = new NewVideoFrameAdapter(context, mFrameWidth,mFrameHeight,mFrames);
				mFrameListView.setAdapter(mFrameAdapter);
			}
		});
	}

	/**
	 * Compares raw screen coordinates with the view's global visible rect. For pointers, the rect
	 * is resized to a width equal to its height around its centre. A pointer spanning x 0 to 72
	 * and y 0 to 300 becomes hittable from x -114 to 186.
	 */
	private boolean isTouchPointInView(View view, float x, float y,boolean targetView) {
		if (view == null) {
			return false;
		}
		Rect localRect = new Rect();
		view.getGlobalVisibleRect(localRect);
		if (targetView) {
			int centerX = (localRect.left + localRect.right) / 2;
			int radius = (localRect.bottom - localRect.top) / 2;
			localRect.left = centerX - radius;
			localRect.right = centerX + radius;
		}
		return localRect.contains(Math.round(x), Math.round(y));
	}

	/**
	 * NOT_START matches no case, so a gesture that never hit a target computes no final times.
	 */
	private void reset(int currentMode) {
		switch (currentMode) {
			case CLICK_LEFT:
				resetLeft();
				break;
			case CLICK_MIDDLE:
				resetMiddle();
				break;
			case CLICK_RIGHT:
				resetRight();
				break;
			default:
				break;
		}
	}

	/**
	 * On release, slides the left pointer back if it passed the left padding or came closer than
	 * mMinDistance to the right pointer's right edge. The second check runs last, so its distance
	 * wins. Example: padding 30, pointer left at 10 gives a 20px animation back to 30.
	 */
	private void resetLeft() {
		boolean toLeft = false;
		boolean fixPosition = false;
		final int originLeftPosition = mLeftPointer.getLeft();
		int distance = 0;
		if (originLeftPosition < mPaddingLeft) {
			distance = mPaddingLeft - originLeftPosition;
		}
		if (originLeftPosition > mRightPointer.getRight() - mMinDistance) {
			toLeft = true;
			distance = originLeftPosition - (mRightPointer.getRight() - mMinDistance);
			// With mReset, the pointer is not animated. It is placed right at the limit, and
			// resetToBothSides then takes over.
			if (mReset) {
				fixPosition = true;
				distance = 0;
			}
		}
		if (distance <= 0) {
			if (mReset) {
				if (fixPosition) {
					mLeftPointer.layout(mRightPointer.getRight() - mMinDistance, mLeftPointer.getTop(),
							mRightPointer.getRight() - mMinDistance + mLeftPointer.getMeasuredWidth(), mLeftPointer.getBottom());
				}
				resetToBothSides();
			} else {
				onFinalStopTrackingTouch();
			}
			return;
		}
		isAnimate = true;
		ValueAnimator animator = ValueAnimator.ofInt(0, distance);
		animator.setDuration(250);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		final boolean finalToLeft = toLeft;
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override public void onAnimationUpdate(ValueAnimator animation) {
				int value = (int) animation.getAnimatedValue();
				int currentPosition = finalToLeft ? originLeftPosition - value : originLeftPosition + value;
				mLeftPointer.layout(currentPosition, mLeftPointer.getTop(), currentPosition + mLeftPointer.getMeasuredWidth(),
						mLeftPointer.getBottom());
				// The cover follows the moving left pointer and keeps its right edge at the right
				// pointer.
				mFramesCover.layout(currentPosition, mFramesCover.getTop(), mRightPointer.getRight(), mFramesCover.getBottom());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation) {
				isAnimate = false;
				if (mReset && finalToLeft) {
					int resetDistance = originLeftPosition - mPaddingLeft < 0 ? originLeftPosition - mPaddingLeft : 0;
					onFinalStopTrackingTouch(resetDistance, 0);
				} else {
					onFinalStopTrackingTouch();
				}
			}
		});
		animator.start();
	}

	/**
	 * Slides the whole window back inside the content area. The right overshoot is checked second,
	 * so it wins if both edges overshoot. Example: right edge at 1070 with a content right of 1050
	 * gives 20px to the left.
	 */
	private void resetMiddle() {
		boolean toLeft = false;
		final int originLeftPosition = mLeftPointer.getLeft();
		int distance = 0;
		if (originLeftPosition < mPaddingLeft) {
			distance = mPaddingLeft - originLeftPosition;
		}
		final int originRightPosition = mRightPointer.getRight();
		if (originRightPosition > mPaddingLeft + mAvailableWidth) {
			distance = originRightPosition - (mPaddingLeft + mAvailableWidth);
			toLeft = true;
		}
		if (distance <= 0) {
			onFinalStopTrackingTouch();
			return;
		}
		isAnimate = true;
		ValueAnimator animator = ValueAnimator.ofInt(0, distance);
		animator.setDuration(250);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		final boolean finalToLeft = toLeft;
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override public void onAnimationUpdate(ValueAnimator animation) {
				int value = (int) animation.getAnimatedValue();
				int offset = finalToLeft ? -value : value;
				mLeftPointer.layout(originLeftPosition + offset, mLeftPointer.getTop(),
						originLeftPosition + offset + mLeftPointer.getMeasuredWidth(), mLeftPointer.getBottom());
				// Both pointers and the cover shift by the same offset, so the window keeps its
				// width while it slides back.
				mRightPointer.layout(originRightPosition + offset - mRightPointer.getMeasuredWidth(), mRightPointer.getTop(),
						originRightPosition + offset, mRightPointer.getBottom());
				mFramesCover.layout(originLeftPosition + offset, mFramesCover.getTop(), originRightPosition + offset,
						mFramesCover.getBottom());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation) {
				isAnimate = false;
				onFinalStopTrackingTouch();
			}
		});
		animator.start();
	}

	/**
	 * Mirrors resetLeft. A right edge past the content's right side slides back left, and an edge
	 * closer than mMinDistance to the left pointer's left edge slides right.
	 */
	private void resetRight() {
		boolean toLeft = true;
		boolean fixPosition = false;
		final int originRightPosition = mRightPointer.getRight();
		int distance = 0;
		if (originRightPosition > mPaddingLeft + mAvailableWidth) {
			distance = originRightPosition - (mPaddingLeft + mAvailableWidth);
		}
		if (originRightPosition < mLeftPointer.getLeft() + mMinDistance) {
			toLeft = false;
			distance = mLeftPointer.getLeft() + mMinDistance - originRightPosition;
			if (mReset) {
				fixPosition = true;
				distance = 0;
			}
		}
		if (distance <= 0) {
			if (mReset) {
				if (fixPosition) {
					mRightPointer.layout(mLeftPointer.getLeft() + mMinDistance - mRightPointer.getMeasuredWidth(),
							mRightPointer.getTop(), mLeftPointer.getLeft() + mMinDistance, mRightPointer.getBottom());
				}
				resetToBothSides();
			} else {
				onFinalStopTrackingTouch();
			}
			return;
		}
		isAnimate = true;
		ValueAnimator animator = ValueAnimator.ofInt(0, distance);
		animator.setDuration(250);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		final boolean finalToLeft = toLeft;
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override public void onAnimationUpdate(ValueAnimator animation) {
				int value = (int) animation.getAnimatedValue();
				int currentPosition = finalToLeft ? originRightPosition - value : originRightPosition + value;
				mRightPointer.layout(currentPosition - mRightPointer.getMeasuredWidth(), mRightPointer.getTop(),
						currentPosition, mRightPointer.getBottom());
				mFramesCover.layout(mLeftPointer.getLeft(), mFramesCover.getTop(), currentPosition, mFramesCover.getBottom());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation) {
				isAnimate = false;
				if (mReset && !finalToLeft) {
					onFinalStopTrackingTouch(0, 0);
				} else {
					onFinalStopTrackingTouch();
				}
			}
		});
		animator.start();
	}

	/**
	 * leftSpace is the gap from the left padding to the left pointer, and rightSpace the gap from
	 * the right pointer to the content's right edge. Over 250 ms the left pointer's left goes from
	 * leftSpace to 0, and the right pointer's right goes to the content's right edge.
	 */
	private void resetToBothSides() {
		final int leftSpace = mLeftPointer.getLeft() - mPaddingLeft, rightSpace = mAvailableWidth - mRightPointer.getRight() + mPaddingLeft;
		if (leftSpace == 0 && rightSpace == 0) {
			onFinalStopTrackingTouch();
			return;
		}
		isAnimate = true;
		ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
		animator.setDuration(250);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = (float) animation.getAnimatedValue();
				if (leftSpace != 0) {
					int currentPosition = Math.round((1F - fraction) * leftSpace);
					mLeftPointer.layout(currentPosition, mLeftPointer.getTop(), currentPosition + mLeftPointer.getMeasuredWidth(),
							mLeftPointer.getBottom());
				}
				if (rightSpace != 0) {
					int currentPosition = mPaddingLeft + mAvailableWidth - Math.round((1F - fraction) * rightSpace);
					mRightPointer.layout(currentPosition - mRightPointer.getMeasuredWidth(), mRightPointer.getTop(),
							currentPosition, mRightPointer.getBottom());
				}
				mFramesCover.layout(mLeftPointer.getLeft(), mFramesCover.getTop(), mRightPointer.getRight(),
						mFramesCover.getBottom());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation) {
				isAnimate = false;
				// The final times come from the gaps measured before the animation, not from where
				// the pointers end up.
				onFinalStopTrackingTouch(leftSpace, rightSpace);
			}
		});
		animator.start();
	}

	/**
	 * Animations and setInterval move views with layout(), which the next layout pass would undo.
	 * This copies the positions into the margins so they persist, and trackTouchEvent reads the
	 * margins. Example: content right 1050, right pointer right 1000 gives a rightMargin of 50.
	 */
	private void saveLayout2Margin() {
		if (mLeftPointer != null) {
			LayoutParams leftParams = (LayoutParams) mLeftPointer.getLayoutParams();
			leftParams.leftMargin = Math.abs(mLeftPointer.getLeft());
			mLeftPointer.setLayoutParams(leftParams);
		}
		if (mRightPointer != null) {
			LayoutParams rightParams = (LayoutParams) mRightPointer.getLayoutParams();
			rightParams.rightMargin = mPaddingLeft + mAvailableWidth - mRightPointer.getRight();
			mRightPointer.setLayoutParams(rightParams);
		}
		if (mFramesCover != null) {
			LayoutParams params = (LayoutParams) mFramesCover.getLayoutParams();
			params.leftMargin = mLeftPointer.getLeft();
			params.rightMargin = mPaddingLeft + mAvailableWidth - mRightPointer.getRight();
			mFramesCover.setLayoutParams(params);
		}
	}

	private int sp2px(float sp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, mDisplayMetrics));
	}

	/**
	 * Order matters: onStartTrackingTouch sets mIsDragging, so later moves go straight to
	 * trackTouchEvent, and the parent is told not to intercept.
	 */
	private void startDrag(MotionEvent event) {
		mFrameListView.setPressed(true);
		onStartTrackingTouch();
		trackTouchEvent(event);
		attemptClaimDrag();
	}

	/**
	 * Long arithmetic with truncating division, counted from the left padding. For time 2000,
	 * width 1020 and duration 10000: 2040000 / 10000 = 204, so 30 + 204 = 234.
	 */
	private int time2leftMargin(long time) {
		return mDuration <= 0 ? 0 : mPaddingLeft + Math.round(time * mAvailableWidth / mDuration);

	}

	/**
	 * Works on the change in raw X since the previous event, ignoring changes under 1px. The left
	 * mode starts from the left pointer's margin, and the right mode from its laid-out right edge.
	 */
	private void trackTouchEvent(MotionEvent event) {
		float touchX = event.getRawX();
		float intervalX = touchX - mTouchDownX;
		if (Math.abs(intervalX) < 1)
			return;
		int prevLeft, prevRight, nextLeft, nextRight, offset;
		float prevPos, nextPos;
		LayoutParams leftParams, rightParams, coverParams;
		// Beyond a bound the movement is damped exponentially; a move damped to almost nothing is dropped
		switch (mCurrentMode) {
			case CLICK_LEFT:
				leftParams = (LayoutParams) mLeftPointer.getLayoutParams();
				prevLeft = leftParams.leftMargin;
				nextPos = prevLeft + intervalX;
				if (intervalX < 0) {
					if (nextPos < mPaddingLeft) {
						// The overshoot is negative, so the factor is below 1. With mOSD 48, a
						// margin of 30 at padding 30, and a drag of -24: nextPos is 6, the factor
						// is e^-0.5 ≈ 0.61, and the move becomes about -14.6, rounded to -15.
						intervalX = (float) (intervalX * Math.exp((nextPos - mPaddingLeft) / mOSD));
						if (Math.abs(intervalX) <= 0.8) {
							break;
						}
					}

				} else {
					if (nextPos > mRightPointer.getRight() - mMinDistance) {
						intervalX = (float) (intervalX * Math.exp((mRightPointer.getRight() - mMinDistance - nextPos) / mOSD));
						if (Math.abs(intervalX) <= 0.8) {
							break;
						}
					}
				}
				nextLeft = prevLeft + Math.round(intervalX);
				leftParams.leftMargin = nextLeft;
				mLeftPointer.setLayoutParams(leftParams);
				rightParams = (LayoutParams) mRightPointer.getLayoutParams();
				prevRight = rightParams.rightMargin;
				// The cover's left margin follows only while the two pointers' margins still fit
				// in the content width; beyond that, only the pointer moves.
				if (0 + nextLeft + prevRight <= mAvailableWidth) {
					coverParams = (LayoutParams) mFramesCover.getLayoutParams();
					coverParams.leftMargin = nextLeft;
					mFramesCover.setLayoutParams(coverParams);
				}
				onUpdateTrackingTouch(mCurrentMode, intervalX, nextLeft);
				break;
			case CLICK_MIDDLE:
				if (intervalX < 0) {
					prevPos = mLeftPointer.getLeft();
					nextPos = prevPos + intervalX;
					if (nextPos < mPaddingLeft) {
						intervalX = (float) (intervalX * Math.exp((nextPos - mPaddingLeft) / mOSD));
						if (Math.abs(intervalX) <= 0.8) {
							break;
						}
					}
				} else {
					prevPos = mRightPointer.getRight();
					nextPos = prevPos + intervalX;
					if (nextPos > (mPaddingLeft + mAvailableWidth)) {
						intervalX = (float) (intervalX * Math.exp((mPaddingLeft + mAvailableWidth - nextPos) / mOSD));
						if (Math.abs(intervalX) <= 0.8) {
							break;
						}
					}
				}
				// The listener is told before the margins change, using the damped position the
				// moving edge will reach.
				onUpdateTrackingTouch(mCurrentMode, intervalX, prevPos + intervalX);
				// The same rounded offset is added to the left margins and taken from the right
				// margins, so the pointers and cover move as one block.
				offset = Math.round(intervalX);
				leftParams = (LayoutParams) mLeftPointer.getLayoutParams();
				leftParams.leftMargin += offset;
				mLeftPointer.setLayoutParams(leftParams);
				rightParams = (LayoutParams) mRightPointer.getLayoutParams();
				rightParams.rightMargin -= offset;
				mRightPointer.setLayoutParams(rightParams);
				coverParams = (LayoutParams) mFramesCover.getLayoutParams();
				coverParams.leftMargin += offset;
				coverParams.rightMargin -= offset;
				mFramesCover.setLayoutParams(coverParams);
				break;
			case CLICK_RIGHT:
				prevRight = mRightPointer.getRight();
				nextPos = prevRight + intervalX;
				if (intervalX < 0) {
					if (nextPos < mLeftPointer.getLeft() + mMinDistance) {
						intervalX = (float) (intervalX * Math.exp((nextPos - mLeftPointer.getLeft() - mMinDistance) / mOSD));
						if (Math.abs(intervalX) <= 0.8) {
							break;
						}
					}
				} else {
					if (nextPos > (mPaddingLeft + mAvailableWidth)) {
						intervalX = (float) (intervalX * Math.exp((mPaddingLeft + mAvailableWidth - nextPos) / mOSD));
						if (Math.abs(intervalX) <= 0.8) {
							break;
						}
					}
				}
				nextRight = prevRight + Math.round(intervalX);
				rightParams = (LayoutParams) mRightPointer.getLayoutParams();
				// The new right edge is stored as a margin from the content's right edge; in
				// pixels, rightMargin equals mPaddingLeft + mAvailableWidth − right.
				int rightSpace = mPaddingLeft + mAvailableWidth - nextRight;
				rightParams.rightMargin = rightSpace;
				mRightPointer.setLayoutParams(rightParams);
				leftParams = (LayoutParams) mLeftPointer.getLayoutParams();
				prevLeft = leftParams.leftMargin;
				if (0 + rightSpace + prevLeft <= mAvailableWidth) {
					coverParams = (LayoutParams) mFramesCover.getLayoutParams();
					coverParams.rightMargin = rightSpace;
					mFramesCover.setLayoutParams(coverParams);
				}
				onUpdateTrackingTouch(mCurrentMode, intervalX, nextRight);
				break;
		}
		// Updated even when a damped move was dropped, so that movement is used up and not carried
		// into the next event.
		mTouchDownX = touchX;
	}

	/**
	 * Returns a new two-element array each call: start, then end, in the time units given to
	 * setVideoInfo.
	 */
	public long[] getCutInterval() {
		return new long[]{mStartTime,mEndTime};
	}

	/**
	 * Posted so it runs after pending layout, once getLeft and getRight hold the settled
	 * positions. The start truncates. The end adds half a pixel and rounds: a right edge of
	 * padding + 1000 on 1000px of 10000 gives 10005, which is then clamped to mOriginEndTime.
	 */
	void onFinalStopTrackingTouch() {
		post(new Runnable() {
			@Override public void run() {
				mStartTime = mOriginStartTime + mDuration * (mLeftPointer.getLeft() - mPaddingLeft) / mAvailableWidth;
				mEndTime = mOriginStartTime + Math.round(mDuration * (mRightPointer.getRight() - mPaddingLeft + 0.5) / mAvailableWidth);
				if (mEndTime > mOriginEndTime) {
					mEndTime = mOriginEndTime;
				}
				if (mStartTime < mOriginStartTime) {
					mStartTime = mOriginStartTime;
				}
				// The margins must be saved before the labels and the listener are updated, so the
				// next layout pass keeps the pointers where the times say they are.
				saveLayout2Margin();
				setLeftTime(MediaUtils.formatTime(mStartTime));
				setRightTime(MediaUtils.formatTime(mEndTime));
				if (isVideoSetted && mVideoSeekListener != null) {
					if (!isVideoSetted && mCurrentMode == CLICK_MIDDLE) {
						return;
					}
					mVideoSeekListener.onSeekStop();
				}
			}
		});

	}

	/**
	 * Runs at once, with gaps in pixels from the content's left and right edges, and clamps
	 * nothing. With gaps of 100 and 200 on 1000px of 10000 from origin 0, the start is 1000 and
	 * the end round(8005.0) = 8005.
	 */
	void onFinalStopTrackingTouch(int xLeft, int xRight) {
		mStartTime = xLeft * mDuration / mAvailableWidth + mOriginStartTime;
		mEndTime = mOriginStartTime + Math.round(mDuration * (mAvailableWidth - xRight + 0.5) / mAvailableWidth);
		saveLayout2Margin();
		if (isVideoSetted) {
			setLeftTime(MediaUtils.formatTime(mStartTime));
			setRightTime(MediaUtils.formatTime(mEndTime));
			if (!TextUtils.isEmpty(mVideoPath)) {
				// When a path is known, the new range is passed to setVideoInfo. That restarts
				// extraction and makes this range the new origin.
				setVideoInfo(mVideoPath, mStartTime, mEndTime);
			}
			if(mVideoSeekListener != null) {
				mVideoSeekListener.onSeekStop();
			}
		}
	}

	/**
	 * Sets mIsDragging, which onTouchEvent checks to tell a drag from a tap that has not passed
	 * the slop.
	 */
	void onStartTrackingTouch() {
		mIsDragging = true;
		if (isVideoSetted) {
			if(mVideoSeekListener != null) {
				mVideoSeekListener.onSeekStart();
			}
		}
	}

	/**
	 * Snaps back according to the mode that was active, then clears the mode so the next gesture
	 * must hit a target again.
	 */
	void onStopTrackingTouch() {
		mIsDragging = false;
		reset(mCurrentMode);
		mCurrentMode = NOT_START;
	}

	/**
	 * Ignored while a snap animation runs, before setVideoInfo or while disabled. A drag starts
	 * only once the finger passes the touch slop.
	 */
	@Override public boolean onTouchEvent(MotionEvent event) {
		if (isAnimate || !isVideoSetted || !isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Raw coordinates are used because isTouchPointInView tests against global visible
				// rects.
				float downX = event.getRawX();
				float downY = event.getRawY();
				Rect leftFrame = new Rect();
				Rect rightFrame = new Rect();
				mLeftPointer.getGlobalVisibleRect(leftFrame);
				mRightPointer.getGlobalVisibleRect(rightFrame);
				boolean touchPrior = false;
				// When the pointers overlap near the end, the left pointer takes priority
				if (leftFrame.right > rightFrame.left) {
					// The left pointer is tried first only when the start lies beyond two thirds
					// of the origin range. With a duration of 9000, the start must be more than
					// 6000 past the origin.
					if (mStartTime - mOriginStartTime > mDuration * 2 / 3) {
						if (isTouchPointInView(mLeftPointer, downX, downY,true)) {
							touchPrior = true;
							mTouchDownX = downX;
							mCurrentMode = CLICK_LEFT;
						} else if (isTouchPointInView(mRightPointer, downX, downY,true)) {
							mTouchDownX = downX;
							mCurrentMode = CLICK_RIGHT;
						}
					}
				}
				// Default order: right pointer, then left pointer, then cover. A touch outside all
				// three leaves NOT_START, so later moves and the release are ignored.
				if (!touchPrior) {
					if (isTouchPointInView(mRightPointer, downX, downY,true)) {
						mTouchDownX = downX;
						mCurrentMode = CLICK_RIGHT;
					} else if (isTouchPointInView(mLeftPointer, downX, downY,true)) {
						mTouchDownX = downX;
						mCurrentMode = CLICK_LEFT;
					} else if (isTouchPointInView(mFramesCover, downX, downY,false)) {
						mTouchDownX = downX;
						mCurrentMode = CLICK_MIDDLE;
					} else {
						mTouchDownX = NOT_START;
						mCurrentMode = NOT_START;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mCurrentMode == NOT_START) {
					return true;
				}
				if (mIsDragging) {
					trackTouchEvent(event);
				} else {
					// The drag begins only once the finger moves more than the touch slop from the
					// down point.
					if (Math.abs(event.getRawX() - mTouchDownX) > mScaledTouchSlop) {
						startDrag(event);
					}
				}
				return true;
			case MotionEvent.ACTION_UP:
				Log.d("SPA", "ACTION_UP");
				if (mCurrentMode == NOT_START) {
					return true;
				}
				// A release that never passed the slop still applies the remaining movement and
				// snaps back. The pressed state was never set, so it is not cleared here.
				if (!mIsDragging) {
					onStartTrackingTouch();
					trackTouchEvent(event);
					onStopTrackingTouch();
					return true;
				}
				trackTouchEvent(event);
				onStopTrackingTouch();
				mFrameListView.setPressed(false);
				mTouchDownX = NOT_START;
				break;
			case MotionEvent.ACTION_CANCEL:
				Log.d("SPA", "ACTION_CANCEL");
				if(mCurrentMode == NOT_START){
					return true;
				}
				// A cancelled drag snaps back without applying the cancel event's position. A
				// cancel before the slop changes nothing.
				if(mIsDragging){
					onStopTrackingTouch();
					mFrameListView.setPressed(false);
					mTouchDownX = NOT_START;
				}
				break;
		}
		return true;
	}

	/**
	 * Turns an edge position into times, updates the labels and reports the moving edge's time to
	 * the seek listener. Moves under 1.5px are ignored. For the left mode, curPos 280 with padding
	 * 30 on 1000px of 10000 gives a start of origin + 2500.
	 */
	synchronized void onUpdateTrackingTouch(int currentMode, float intervalX, float curPos) {
		long offset;
		long targetPos = 0;
		if (Math.abs(intervalX) < 1.5) {
			return;
		}
		switch (currentMode) {
			case CLICK_LEFT:
				float realPos = curPos - mPaddingLeft;
				if (realPos < 0) {
					realPos = 0;
				}
				mStartTime = mOriginStartTime + Math.round(mDuration * realPos / mAvailableWidth);
				targetPos = mStartTime;
				String leftTime = MediaUtils.formatTime(mStartTime);
				setLeftTime(leftTime);
				break;
			case CLICK_MIDDLE:
				boolean moveEnd = false;
				// Turns the pixel move into a time offset and clamps it so the window stays inside
				// the origin range. With 12px on 1000px of 10000 it is 120; with an end of 9950
				// and an origin end of 10000, it is cut to 50.
				offset = Math.round(mDuration * intervalX / mAvailableWidth);
				if (offset > 0) {
					if (mEndTime + offset > mOriginEndTime) {
						offset = mOriginEndTime - mEndTime;
					}
					moveEnd = true;
				} else {
					if (mStartTime + offset < mOriginStartTime) {
						offset = mOriginStartTime - mStartTime;
					}
				}
				// A window already at the edge gives a zero offset, and the method returns without
				// notifying the listener.
				if (offset == 0) {
					return;
				}
				mEndTime += offset;
				mStartTime += offset;
				if (mStartTime < 0) {
					mStartTime = 0;
				}
				targetPos = moveEnd ? mEndTime : mStartTime;
				leftTime = MediaUtils.formatTime(mStartTime);
				String rightTime = MediaUtils.formatTime(mEndTime);
				setLeftTime(leftTime);
				setRightTime(rightTime);
				break;
			case CLICK_RIGHT:
				realPos = curPos - mPaddingLeft;
				if (realPos < 0) {
					realPos = 0;
				}
				// The end is clamped to mOriginEndTime but not against the start. Keeping the two
				// apart is left to mMinDistance during the drag.
				mEndTime = mOriginStartTime + Math.round(mDuration * realPos / mAvailableWidth);
				if (mEndTime > mOriginEndTime) {
					mEndTime = mOriginEndTime;
				}
				targetPos = mEndTime;
				rightTime = MediaUtils.formatTime(mEndTime);
				setRightTime(rightTime);
				break;
		}
		// The time is cast to int for the listener.
		if(isVideoSetted && mVideoSeekListener != null){
			mVideoSeekListener.onSeekUpdate((int) targetPos);
		}
	}

	/**
	 * Hides the indicator and stops its animator. Cancelling leaves the margin where it was, and
	 * onVideoStart starts a new animator.
	 */
	public void onVideoComplete() {
		if (mIndicatorView.getVisibility() == VISIBLE) {
			mIndicatorView.setVisibility(INVISIBLE);
		}
		mIndicatorView.clearAnimation();
		if (mIndicatorAnimator != null && mIndicatorAnimator.isRunning()) {
			mIndicatorAnimator.cancel();
		}
	}

	public void onVideoPause() {
		if (mIndicatorView.getVisibility() == VISIBLE) {
			mIndicatorView.setVisibility(INVISIBLE);
		}
		mIndicatorView.clearAnimation();
		if (mIndicatorAnimator != null && mIndicatorAnimator.isRunning()) {
			mIndicatorAnimator.cancel();
		}
	}

	/**
	 * Only leftTime is read. Once playback reaches the selection end, the status callback is asked
	 * to pause.
	 */
	public void onVideoProgressUpdate(long leftTime, long duration,int percent) {
		if(leftTime >= mEndTime){
			if(mVideoStatusCallback != null){
				mVideoStatusCallback.onNeedVideoPause();
			}
		}
	}

	/**
	 * Any running indicator animation is cancelled first, so two animators never drive the same
	 * margin. A new one starts only if playback is before the selection end.
	 */
	public void onVideoStart(long leftTime) {
		mIndicatorView.clearAnimation();
		if (mIndicatorAnimator != null && mIndicatorAnimator.isRunning()) {
			mIndicatorAnimator.cancel();
		}
		if (leftTime < mEndTime) {
			indicatorAnim(leftTime);
		}
	}

	/**
	 * Stops a running extraction, clears frames and pending frame messages, puts the pointers at
	 * both ends by layout and by margins, and zeros all times. Touches are ignored until
	 * setVideoInfo runs again.
	 */
	public void reset() {
		mLeftTimeView.setText("");
		mRightTimeView.setText("");
		if (mExtractThumbThread != null) {
			mExtractThumbThread.exit = true;
			mExtractThumbThread = null;
		}
		mMessageHandler.removeMessages(ExtractThumbThread.MSG_SAVE_A_THUMB_SUCCESS);
		mFrames.clear();
		if (mFrameAdapter != null) {
			mFrameAdapter.notifyDataSetChanged();
		}
		if (mIndicatorView != null) {
			LayoutParams indicatorParams = (LayoutParams)mIndicatorView.getLayoutParams();
			indicatorParams.leftMargin = 0;
			mIndicatorView.setLayoutParams(indicatorParams);
			mIndicatorView.setVisibility(INVISIBLE);
		}
		if (mLeftPointer != null) {
			// Both the layout and the margin are set: layout() moves the view now, and the margin
			// keeps it there after the next layout pass.
			mLeftPointer.layout(0, mLeftPointer.getTop(), mLeftPointer.getMeasuredWidth(), mLeftPointer.getBottom());
			LayoutParams leftParams = (LayoutParams) mLeftPointer.getLayoutParams();
			leftParams.leftMargin = 0;
			mLeftPointer.setLayoutParams(leftParams);
		}
		if (mRightPointer != null) {
			mRightPointer.layout(mPaddingLeft + mAvailableWidth, mRightPointer.getTop(),
					mPaddingLeft + mAvailableWidth + mRightPointer.getMeasuredWidth(), mRightPointer.getBottom());
			LayoutParams rightParams = (LayoutParams) mRightPointer.getLayoutParams();
			rightParams.rightMargin = 0;
			mRightPointer.setLayoutParams(rightParams);
		}
		if (mFramesCover != null) {
			mFramesCover.layout(0, mFramesCover.getTop(), mRightPointer.getRight(), mFramesCover.getBottom());
			LayoutParams params = (LayoutParams) mFramesCover.getLayoutParams();
			params.leftMargin = 0;
			params.rightMargin = 0;
			mFramesCover.setLayoutParams(params);
		}
		mStartTime = 0;
		mEndTime = 0;
		mOriginStartTime = 0;
		mOriginEndTime = 0;
		mDuration = 0;
		mMinDistance = 0;
		// Clearing this flag makes onTouchEvent return false until setVideoInfo runs again.
		isVideoSetted = false;
	}

	/**
	 * Calls super first so isEnabled() is correct. When disabled, the overlay is shown and
	 * consumes every touch, and visible time labels are cleared.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if(mDisableView == null){
			return;
		}
		mDisableView.setVisibility(enabled ? GONE : VISIBLE);
		mDisableView.setOnTouchListener(enabled ? null : new OnTouchListener() {
			@Override public boolean onTouch(View v,MotionEvent event) {
				return true;
			}
		});
		if(!enabled){
			if(mLeftTimeView != null && mLeftTimeView.getVisibility() == VISIBLE){
				mLeftTimeView.setText("");
			}
			if(mRightTimeView != null && mRightTimeView.getVisibility() == VISIBLE){
				mRightTimeView.setText("");
			}
		}
	}

	/**
	 * Ignored before setVideoInfo, when mDuration is 0. Long division truncates: 2500 from origin
	 * 0 on 1000px of 10000 gives 250, counted from the left padding. Times are not clamped.
	 */
	public void setInterval(long startTime,long endTime){
		if(!isVideoSetted){
			return;
		}
		mStartTime = startTime;
		mEndTime = endTime;
		int xLeft = mPaddingLeft + Math.round((mStartTime - mOriginStartTime) * mAvailableWidth / mDuration);
		int xRight = mPaddingLeft + Math.round((mEndTime - mOriginStartTime) * mAvailableWidth / mDuration);
		mLeftPointer.layout(xLeft,mLeftPointer.getTop(),xLeft + mLeftPointer.getMeasuredWidth(),mLeftPointer.getBottom());
		mRightPointer.layout(xRight - mRightPointer.getMeasuredWidth(),mRightPointer.getTop(),xRight,mRightPointer.getBottom());
		mFramesCover.layout(xLeft,mFramesCover.getTop(),xRight,mFramesCover.getBottom());
		setLeftTime(MediaUtils.formatTime(mStartTime));
		setRightTime(MediaUtils.formatTime(mEndTime));
		// The direct layout() calls above would be undone by the next layout pass unless they are
		// copied into the margins.
		saveLayout2Margin();
	}

	/**
	 * Does nothing when showTime is false. The same holds for setRightTime.
	 */
	public void setLeftTime(String time) {
		if (mShowTime) {
			mLeftTimeView.setText(time);
		}
	}

	public void setOnVideoSeekListener(OnVideoSeekListener callback) {
		mVideoSeekListener = callback;
	}

	public void setRightTime(String time) {
		if (mShowTime) {
			mRightTimeView.setText(time);
		}
	}

	/**
	 * Must run after the first layout, because mFrameWidth and mAvailableWidth are computed there.
	 * Before that, extraction gets a frame width of 0 and mMinDistance comes out as 0.
	 */
	public void setVideoInfo(String videoPath, long startTime, long endTime) {
		// The old thread is only asked to stop through its exit flag. Its queued frame messages
		// and the shown frames are discarded so they do not mix with the new video.
		if (mExtractThumbThread != null) {
			mExtractThumbThread.exit = true;
			mExtractThumbThread = null;
			mMessageHandler.removeMessages(ExtractThumbThread.MSG_SAVE_A_THUMB_SUCCESS);
			mFrames.clear();
			mFrameAdapter.notifyDataSetChanged();
		}
		mVideoPath = videoPath;
		mExtractThumbThread = new ExtractThumbThread(mFrameWidth, mFrameHeight, mMessageHandler, videoPath, startTime, endTime,
				mFrameCount);
		mExtractThumbThread.start();
		mStartTime = startTime;
		mEndTime = endTime;
		mOriginStartTime = startTime;
		mOriginEndTime = endTime;

		mDuration = mEndTime - mStartTime;
		// With 1000px for a duration of 10000 and mMinMillis 1000, the minimum gap is 100px. A
		// duration of 1000 or less makes the gap the whole width.
		mMinDistance = mDuration <= mMinMillis ? mAvailableWidth : Math.round(mAvailableWidth * mMinMillis / mDuration);
		setLeftTime(MediaUtils.formatTime(mStartTime));
		setRightTime(MediaUtils.formatTime(mEndTime));
		// Set last, so touches are accepted only once the origin range, duration and mMinDistance
		// are all set.
		isVideoSetted = true;
	}

	/**
	 * Holds the view weakly so queued frames do not keep it alive. Each MSG_SAVE_A_THUMB_SUCCESS
	 * message carries one VideoFrameModel. Frames that arrive before the adapter exists, or past
	 * mFrameCount, are dropped.
	 */
	private static class MessageHandler extends Handler {
		private final WeakReference<VideoThumbnailView> mView;

		MessageHandler(VideoThumbnailView view) {
			mView = new WeakReference<>(view);
		}

		/**
		 * Each accepted frame is appended and announced as a single insert, so the strip fills
		 * from left to right in the order frames arrive.
		 */
		@Override public void handleMessage(Message msg) {
			VideoThumbnailView view = mView.get();
			if (view == null) {
				return;
			}
			if (msg.what == ExtractThumbThread.MSG_SAVE_A_THUMB_SUCCESS) {
				if (view.mFrameAdapter != null && view.mFrames.size() < view.mFrameCount) {
					VideoFrameModel model = (VideoFrameModel) msg.obj;
					view.mFrames.add(model);
					view.mFrameAdapter.notifyItemInserted(view.mFrames.size() - 1);
				}
			}
		}
	}

	/**
	 * Asked for a pause by onVideoProgressUpdate once playback reaches the selection end.
	 */
	public interface VideoStatusCallback {
		void onNeedVideoPause();
	}

	/**
	 * onSeekStart is called when a drag begins, onSeekUpdate with the moving edge's time during
	 * it, and onSeekStop after the final times are fixed.
	 */
	public interface OnVideoSeekListener {

		void onSeekStart();

		void onSeekStop();

		void onSeekUpdate(int progress);
	}
}
