/*
 * Draws an augmented-reality overlay that places vote locations over a camera view. The
 * constructor builds the point list once from the main activity's clustered vote items. Each point
 * gets either the shared safe marker or an unsafe bitmap that is cached by vote type.
 * updateCurrentLocation stores the device position, recomputes the nearest and farthest point
 * distances, and requests a redraw. updateRotatedProjectionMatrix swaps in a new camera matrix and
 * also redraws. onDraw projects each point through ECEF, ENU and the matrix into screen space,
 * then draws labelled stems for points on screen and edge arrows for points off screen; it draws
 * nothing until a location has been supplied.
 */
package com.ralrador.ralrador.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.opengl.Matrix;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.ralrador.ralrador.MainActivity;
import com.ralrador.ralrador.R;
import com.ralrador.ralrador.ar.helper.LocationHelper;
import com.ralrador.ralrador.ar.model.ARPoint;
import com.ralrador.ralrador.maps.MapItem;
import com.ralrador.ralrador.maps.Vote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AROverlayView extends View {

    private Context context;
    /**
     * A 4x4 matrix in the layout android.opengl.Matrix expects. It starts as all zeros, so until
     * updateRotatedProjectionMatrix runs every projected vector is zero, its z is not below 0, and
     * no point is drawn.
     */
    private float[] rotatedProjectionMatrix = new float[16];
    private Location currentLocation;

    private List<ARPoint> arPoints;

    private LatLng currentlatLng;
    /**
     * Boxed so that null can mean "not computed". The list is scanned again on every location
     * update.
     */
    private Float maxDistance;
    private Float minDistance;

    /**
     * Decoded bitmaps keyed by the vote's type string, so each type's drawable is decoded only
     * once per view.
     */
    private final Map<String, Bitmap> unsafeMarkers = new HashMap<>();
    private Bitmap safeMarker;
    private Bitmap upArrow;
    private Bitmap downArrow;
    private Bitmap leftArrow;
    private Bitmap rightArrow;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint backgroundPaint = new Paint();

    public AROverlayView(Context context) {
        super(context);

        this.context = context;

        safeMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.pin_safe);
        upArrow = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_up);
        downArrow = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_down);
        leftArrow = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_left);
        rightArrow = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_right);

        arPoints = new ArrayList<>();

        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            // Runs only if the activity instance exists; otherwise arPoints stays empty and onDraw
            // draws only nothing.
            for (MapItem item : activity.getVotesMap().getClusterManager().getAlgorithm().getItems()) {
                Vote vote = (Vote) item;
                Bitmap bmp = safeMarker;
                String name = "Safe";
                if (!vote.getSafe()) {
                    name = vote.getType();
                    if (name.isEmpty())
                        name = "Unsafe";
                    // The lookup uses the raw type even when the label fell back to "Unsafe". A
                    // type's first vote decides the bitmap that every later vote of that type
                    // reuses, whatever their data holds.
                    bmp = unsafeMarkers.get(vote.getType());
                    if (bmp == null) {
                        bmp = BitmapFactory.decodeResource(context.getResources(), activity.getVotesMap().getDrawableId(vote.getData()));
                        unsafeMarkers.put(vote.getType(), bmp);
                    }
                }

                // Altitude is fixed at 0 for every point.
                ARPoint arpoint = new ARPoint(name, vote.getLocation().latitude, vote.getLocation().longitude, 0);
                arpoint.setSafe(vote.getSafe());
                arpoint.setBitmap(bmp);
                arPoints.add(arpoint);
            }
        }
    }

    /**
     * Needs currentlatLng, which updateCurrentLocation sets first. Both bounds are reset to null
     * and then widened point by point; with no points they stay null.
     */
    protected void calculateDistances() {
        if (currentLocation == null)
            return;
        minDistance = null;
        maxDistance = null;
        for (ARPoint pt : arPoints) {
            Float distance = (float) SphericalUtil.computeDistanceBetween(currentlatLng, pt.getLatLng());
            if (maxDistance == null || distance > maxDistance) {
                maxDistance = distance;
            }
            if (minDistance == null || distance < minDistance) {
                minDistance = distance;
            }
        }
    }
    /**
     * Scales by physical horizontal dpi over the 160 dpi baseline rather than by the display's
     * logical density. For example, at xdpi 320, 10 dp gives 20 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (currentLocation == null) {
            return;
        }

        // These pixel sizes are recomputed on every frame from dpToPx.
        final float bottomMargin = dpToPx(50);
        final float margin = dpToPx(10);
        final float offscreenMargin = dpToPx(100);
        final int radius = dpToPx(200);
        final int minRadius = dpToPx(50);
        final float pointRadius = dpToPx(3);
        final int minLabel = dpToPx(100);
        final int labelHeight = dpToPx(25);
        final int padding = dpToPx(10);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);

        textPaint.setColor(Color.WHITE);
        textPaint.setShadowLayer(10f, 10f, 10f, Color.BLACK);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        textPaint.setTextSize(60);

        // The device position is converted to ECEF once per frame. Each point is then converted
        // and expressed as east-north-up offsets relative to the device.
        float[] currentLocationInECEF = LocationHelper.WGS84toECEF(currentLocation);
        float[] pointInECEF = new float[4];
        float[] pointInENU = new float[4];

        float[] cameraCoordinateVector = new float[4];
        Rect textRect = new Rect();
        paint.setStrokeWidth(5);
        Rect rect = new Rect();
        backgroundPaint.setColor(context.getResources().getColor(R.color.ar_bg));

        boolean need_down_arrow = false;
        boolean need_up_arrow = false;
        boolean need_left_arrow = false;
        boolean need_right_arrow = false;

        // draw points
        for (int i = 0; i < arPoints.size(); i ++) {
            ARPoint arPoint = arPoints.get(i);
            LatLng location = arPoint.getLatLng();

            Float distance = (float) SphericalUtil.computeDistanceBetween(currentlatLng, location);

            pointInECEF = LocationHelper.WGS84toECEF(arPoint.getLocation());
            pointInENU = LocationHelper.ECEFtoENU(currentLocation, currentLocationInECEF, pointInECEF);

            cameraCoordinateVector = new float[4];
            // Maps the ENU offset into clip space, leaving w in element 3 for the perspective
            // divide below.
            Matrix.multiplyMV(cameraCoordinateVector, 0, rotatedProjectionMatrix, 0, pointInENU, 0);


            // cameraCoordinateVector[2] is z, which must be less than 0 for the point to be in front of the camera
            // if z > 0, the point would display on the opposite side
            if (cameraCoordinateVector[2] < 0) {

                // Divides by w and shifts by half the screen, so a ratio of 0 lands at the centre
                // and 0.5 at the right edge. y is subtracted because screen y grows downward.
                float x  = (0.5f + cameraCoordinateVector[0]/cameraCoordinateVector[3]) * this.getWidth();
                float y = (0.5f - cameraCoordinateVector[1]/cameraCoordinateVector[3]) * this.getHeight();

                // Left and top use a fixed -100 px bound, while right and bottom allow
                // offscreenMargin past the edge. A single point can raise two arrow flags, for
                // example both left and up.
                boolean offscreen = false;
                // check whether the point is off screen
                if (x < -100) {
                    offscreen = true;
                    need_left_arrow = true;
                }
                if (x > (this.getWidth() + offscreenMargin)) {
                    offscreen = true;
                    need_right_arrow = true;
                }
                if (y < -100) {
                    offscreen = true;
                    need_up_arrow = true;
                }
                if (y > (this.getHeight() + offscreenMargin)) {
                    offscreen = true;
                    need_down_arrow = true;
                }
                if (!offscreen) {
                    // Height of the label stem scales inversely with distance: stemHeight = (minD*radius +
                    // maxD*minRadius)/distance, capped at radius. The nearest point (distance = minD) always
                    // hits the cap; the farthest gets radius*minD/maxD + minRadius. Example with
                    // radius 200, minRadius 50, minD 10, maxD 100: a point at 100 m gets 20 + 50 =
                    // 70. Assumes calculateDistances has already run, since minDistance and
                    // maxDistance are unboxed here.
                    float stemHeight = Math.min(radius, (minDistance*radius + maxDistance*minRadius)/distance);
                    // Text follows the same inverse rule between 30 and 60. The nearest point gets
                    // 60; with minD 10 and maxD 100, a point at 100 m gets 6 + 30 = 36.
                    float textSize = Math.min(60f, (minDistance*60f + maxDistance*30f)/distance);

                    Bitmap bmp = arPoint.getBitmap();

                    // The stem starts just above the marker's vertical center and rises to the
                    // label underline at y - stemHeight + padding.
                    canvas.drawCircle (x, y - (float)bmp.getHeight()/2 - 5, pointRadius, paint);
                    canvas.drawLine (x, y - (float) bmp.getHeight() / 2 - 5, x, y - stemHeight + padding, paint);
                    canvas.drawLine (x - 20, y - stemHeight + padding, x + 20, y - stemHeight + padding, paint);

                    textPaint.setTextSize(textSize);
                    textPaint.getTextBounds(arPoint.getName(), 0, arPoint.getName().length(), textRect);

                    // The background box is at least minLabel wide, so short names still get a
                    // consistent plate.
                    float halfWidth = Math.max(minLabel, textRect.width()) / 2f;
                    rect.left = (int)(x - halfWidth - padding);
                    // The box top leaves room for the name's current text size above the label
                    // height, measured from the stem top.
                    rect.top = (int)(y - labelHeight - textPaint.getTextSize() - stemHeight - padding);
                    rect.right = (int)(x + halfWidth + padding);
                    rect.bottom = (int)(y - 30 - stemHeight + padding);

                    canvas.drawRect(rect, backgroundPaint);

                    canvas.drawText(arPoint.getName(), x - textRect.width()/2f, y - 80 - stemHeight, textPaint);
                    // intValue truncates, so 12.9 m shows as "12 m".
                    String msg = distance.intValue() + " m";
                    // The distance line uses a fixed size; the next point resets the size for its
                    // name.
                    textPaint.setTextSize(30);
                    textPaint.getTextBounds(msg, 0, msg.length(), textRect);
                    canvas.drawText(msg, x - textRect.width()/2f, y - 30 - stemHeight, textPaint);

                    // The marker is drawn last so it covers the start of the stem and the dot.
                    canvas.drawBitmap(bmp, x - (bmp.getWidth() / 2f), y - (bmp.getHeight() / 2f), paint);
                }
            }

        }

        // Each arrow is drawn at most once per frame, however many points are off that side. Each
        // one is centred along its edge.
        if (need_down_arrow) {
            canvas.drawBitmap(downArrow, getWidth()/2f - downArrow.getWidth()/2f, getHeight() - downArrow.getHeight() - bottomMargin, paint);
        }
        if (need_up_arrow) {
            canvas.drawBitmap(upArrow, getWidth()/2f - upArrow.getWidth()/2f, margin, paint);
        }
        if (need_left_arrow) {
            canvas.drawBitmap(leftArrow, margin, getHeight()/2f - leftArrow.getHeight()/2f, paint);
        }
        if (need_right_arrow) {
            canvas.drawBitmap(rightArrow, getWidth() - margin - rightArrow.getWidth(), getHeight()/2f - rightArrow.getHeight()/2f, paint);
        }
    }

    /**
     * currentLocation must not be null, since its coordinates are read at once. currentlatLng is
     * set before calculateDistances because that method reads it.
     */
    public void updateCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
        this.currentlatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        calculateDistances();
        invalidate();
    }

    /**
     * Keeps the caller's array reference, so later writes to that array by the caller take effect
     * on the next draw.
     */
    public void updateRotatedProjectionMatrix(float[] rotatedProjectionMatrix) {
        this.rotatedProjectionMatrix = rotatedProjectionMatrix;
        this.invalidate();
    }

}
