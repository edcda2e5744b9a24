package com.bririvan.android.imclient.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.List;

/**
 * 
 * Extends View and manages all touch events on View.
 * Touch coordinates are also passed on to the WhiteBoard.
 */

public class CanvasView extends View implements ColorPickerDialog.OnColorChangedListener {

    private static final String LOG_TAG = "CanvasView";//Tag used for logging
    private static final int MAX_DISTANCE = 100; //Maximum deviation across the swipe direction (100 pixels)
    private static final int MIN_DISTANCE = 150; //Minimum distance along the swipe direction (150 pixels)
    private List<Stroke> content = null; //List of strokes containing the content to be displayed
    private boolean isToBeCleared = false; //Flag to check if screen is to be cleared or not
    private boolean isScaling = false; //Flag for pinch-zoom gesture

    /**
     * Holds the coordinates of the current touch event so the scale callbacks can read where a
     * multi-touch gesture began and ended.
     */
    private float[] buffer = new float[2];

    private ScaleGestureDetector mDetector;

    private WhiteBoard mWhiteBoard; //WhiteBoard class object to access underlying data

    public CanvasView(Context c, WhiteBoard activity) {
        super(c);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(8);

        mDetector = new ScaleGestureDetector(getContext(), new GestureListener());

        mWhiteBoard = activity;
    }

    //Clears the existing screen contents
    public void clearCanvas() {
        // Needs onSizeChanged to have run first, since mCanvas is only created there.
        mCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
    }

    private float mX, mY; //Coords of last touched co-ordinates
    private Path mPath = new Path(); //the current stroke to be painted is formed
    private Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG); //Paint used to draw the bitmap onto the screen
    private Bitmap mBitmap; //the bitmap to modify
    private Canvas mCanvas; //canvas that draws into mBitmap
    private Paint mPaint = new Paint(); //a base paint including different properties to draw strokes onto the screen
    private static final float TOUCH_TOLERANCE = 4; //minimum difference threshold to form a bezier curve

    /**
     * Needs mBitmap to exist. After this call mCanvas is null, so any later draw or touch_up fails
     * until onSizeChanged runs again.
     */
    public void destroy() {
        mBitmap.recycle();
        mBitmap = null;
        mCanvas = null;
        if (content != null) {
            content.clear();
            content = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        buffer[0] = x;
        buffer[1] = y;

        // The detector is fed before the isScaling check, so onScaleBegin can set the flag and
        // stop this same event from being drawn as a stroke.
        mDetector.onTouchEvent(event);

        if (isScaling == false) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    mWhiteBoard.putStartDim(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    mWhiteBoard.putMoveDim(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    mWhiteBoard.putEndDim(x, y);
                    invalidate();
                    break;
            }
        }
        // Returning true keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }

    //Called whenever the size of the view changes
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        // A fresh bitmap is made on every size change, so anything drawn before is lost and must
        // come back through setContent.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        mCanvas = new Canvas(mBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        mCanvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);

        // Clear request: wipe the bitmap, show the path in progress this one time, then reset it
        // and redraw so the view ends up empty.
        if (isToBeCleared == true) {
            mCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
            canvas.drawPath(mPath, mPaint);
            mPath.reset();
            invalidate();
            isToBeCleared = false;
        } else {
            // Replay: the bitmap is wiped and every stroke is redrawn from its points. Remote
            // strokes are blue, local ones red.
            if (content != null) {
                int colour = mPaint.getColor();
                mCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
                for (Stroke stroke : content) {
                    boolean remote = stroke.getmRemote();
                    if (remote) {
                        mPaint.setColor(Color.BLUE);
                    } else if (!remote) {
                        mPaint.setColor(Color.RED);
                    }
                    int numMoves = stroke.numOfMoves;
                    float[] start = stroke.getStart();
                    touch_start(start[0], start[1]);

                    List<Float> move = stroke.getMove();
                    // The move list holds flat x,y pairs, so numMoves pairs take 2*numMoves
                    // entries. For example, numMoves 3 reads indices 0 to 5, and the list must be
                    // at least that long.
                    for (int i = 0; i < numMoves * 2; i = i + 2) {
                        float x = move.get(i);
                        float y = move.get(i + 1);
                        touch_move(x, y);
                    }
                    touch_up();
                }
                canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
                canvas.drawPath(mPath, mPaint);
                mPath.reset();
                invalidate();
                // The colour goes back to the one in use before the replay, so a colour picked with
                // colorChanged stays. Clearing content makes the replay happen only once.
                mPaint.setColor(colour);
                content = null;
            } else {
                canvas.drawPath(mPath, mPaint);
            }
        }
    }

    /**
     * Called when some other strokes need to be displayed
     *
     * @param strokeBuffer A List of stroke objects to be displayed
     */
    public void setContent(List<Stroke> strokeBuffer) {
        // A null list is ignored, so any content already waiting still gets drawn.
        if (strokeBuffer == null) return;
        content = strokeBuffer;
    }

    public void setClearFlag(boolean flag) {
        isToBeCleared = flag;
    }

    /**
     * Called on Touch Down event
     *
     * @param x X-coordinate
     * @param y Y-coordinated
     */
    public void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    /**
     * Called on Touch Move event
     *
     * @param x X-coordinate
     * @param y Y-coordinated
     */
    public void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Moves under 4 px on both axes are skipped. mX and mY stay put, so small moves add up
        // until they pass the threshold.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The curve ends at the midpoint, with the last point as control. For example, from
            // (10,10) to (20,10) it ends at (15,10).
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    /**
     * Called on Touch Up event
     * also draws the completed path onto the bitmap
     */
    public void touch_up() {
        // Joins the curve to the last accepted point left after the midpoint, then commits the
        // stroke to the bitmap.
        mPath.lineTo(mX, mY);
        mCanvas.drawPath(mPath, mPaint);
        mPath.reset();
    }

    /**
     * Implementation of the ColorPickerListener interface
     *
     * @param color Selected colour in the ColorPicker tool
     */
    @Override
    public void colorChanged(int color) {
        // Any stroke in progress is dropped, so the new colour starts with a fresh path.
        mPath.reset();
        mPaint.setColor(color);
    }

    /**
     * Starts the ColorPicker Dialog
     *
     * @param context Context used to show the dialog
     */
    public void colorChangeSelected(Context context) {
        new ColorPickerDialog(context, this, mPaint.getColor()).show();
    }


    /**
     * Returns the live Paint, so changes made by the caller affect all later drawing.
     */
    public Paint getPaint() {
        return mPaint;
    }


    /*
    * Inner class that implements a listener to catch scale events
    */
    private class GestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        float[] mStart = new float[2];
        float[] mEnd = new float[2];

        public void clearData() {
            mStart[0] = 0;
            mStart[1] = 0;
            mEnd[0] = 0;
            mEnd[1] = 0;
        }

        public void setStartCoords(float[] start) {
            mStart[0] = start[0];
            mStart[1] = start[1];
        }

        public void setEndCoords(float[] end) {
            mEnd[0] = end[0];
            mEnd[1] = end[1];
        }

        public boolean onScale(ScaleGestureDetector detector) {
            return true;
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            isScaling = true;
            clearData();
            setStartCoords(buffer);
            return true;
        }

        /**
         * Used to monitor end of a multi-touch gesture. The distance between the start and
         * end coordinates is checked: a swipe to the right starts preparing, a swipe upwards
         * opens a new whiteboard.
         */
        public void onScaleEnd(ScaleGestureDetector detector) {
            setEndCoords(buffer);
            // A right swipe of over 150 px with under 100 px vertical drift starts preparing. An
            // upward swipe of over 150 px with under 100 px horizontal drift opens a new
            // whiteboard. For example, (100,500) to (300,540) gives dx 200 and dy 40, which starts
            // preparing.
            if (mEnd[0] - mStart[0] > MIN_DISTANCE && Math.abs(mEnd[1] - mStart[1]) < MAX_DISTANCE) {
                mWhiteBoard.startPreparing();
            } else if (mStart[1] - mEnd[1] > MIN_DISTANCE && Math.abs(mEnd[0] - mStart[0]) < MAX_DISTANCE) {
                mWhiteBoard.openNewWhiteboard();
            }
            isScaling = false;
        }
    }
}
