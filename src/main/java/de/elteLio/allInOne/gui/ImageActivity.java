/*
 * Lets the user move and pinch-zoom a picture behind a watch frame overlay, then crops the part
 * under the watch screen and saves it. onCreate loads the frame for the watch type, sizes the
 * frame view once its parent has been laid out, decodes the picture from the imagePath extra at
 * reduced size and installs a touch listener. That listener edits the shared matrix, and
 * processImage reads the same matrix when the done menu item is chosen. processImage maps the
 * screen area of the frame into view coordinates, crops the original bitmap, scales it to the
 * watch resolution, and on a worker thread encodes it into two PNG slices that it writes to
 * private files.
 */
package de.elteLio.allInOne.gui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.control.ImageUtils;
import de.elteLio.allInOne.control.Util;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Activity where the user can move and scale an image onto the watch frame
 */
public class ImageActivity extends AppCompatActivity {
    /**
     * Touch position at ACTION_DOWN; drag offsets are measured from here.
     */
    private final PointF start = new PointF();
    /**
     * Midpoint between the first two fingers, used as the pivot for pinch zoom.
     */
    private final PointF mid = new PointF();
    /**
     * Current transform of the picture; processImage reads its scale and translation.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Snapshot of matrix taken when a gesture starts; every move rebuilds from it, so changes
     * don't stack up event after event.
     */
    private final Matrix savedMatrix = new Matrix();
    private Activity activity;
    /**
     * Current gesture state, one of NONE, DRAG or ZOOM.
     */
    private int mode = NONE;
    /**
     * Finger distance at the start of a pinch; the zoom factor is the new distance divided by
     * this.
     */
    private float oldDist = 1f;
    // Bitmap image from original file
    private Bitmap originalBitmap;
    // frame of pebble where image should be placed on
    private Bitmap frame;
    private ImageView pebbleImage;

    private Switch ditherSwitch;

    // mode for image matrix
    private static final int NONE = 0;
    /**
     * DRAG moves the picture with one finger; ZOOM scales it with two.
     */
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        activity = this;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final ImageView imageView = (ImageView) findViewById(R.id.imageView);
        pebbleImage = (ImageView) findViewById(R.id.pebbleView);
        ditherSwitch = (Switch) findViewById(R.id.ditherSwitch);

        // load pebble's frame
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes without density scaling, so the frame keeps its raw pixel size and the screen
        // coordinates in processImage match it.
        options.inScaled = false;
        // choose frame for the watch type
        switch (Util.getWatchType(this)) {
            // Only Basalt and Chalk load a frame; any other watch type leaves frame unset.
            case Basalt:
                frame = BitmapFactory.decodeResource(getResources(),
                        R.drawable.pebble_time_steel,
                        options);
                break;
            case Chalk:
                frame = BitmapFactory.decodeResource(getResources(),
                        R.drawable.pebble_round,
                        options);
                break;
            default:
                break;
        }

        ((View) pebbleImage.getParent()).addOnLayoutChangeListener(
                new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top,
                                               int right, int bottom,
                                               int leftWas, int topWas,
                                               int rightWas, int bottomWas) {
                        // should now have the real size
                        pebbleImage.setImageBitmap(frame);
                        int parentWidth = ((View) pebbleImage.getParent()).getWidth();
                        int parentHeight = ((View) pebbleImage.getParent()).getHeight();
                        // Height-to-width ratio of the frame, used to fit it to the parent width
                        // without distorting it.
                        float widthHeightRatio = (float) frame.getHeight() / (float) frame.getWidth();
                        RelativeLayout.LayoutParams params
                                = new RelativeLayout.LayoutParams(parentWidth, (int) (parentWidth * widthHeightRatio));
                        // Top margin centres the frame vertically; for example, a 1080 px wide and
                        // 1920 px high parent with a 500x600 frame gives height 1296 and margin
                        // (1920 - 1296) / 2 = 312.
                        params.setMargins(0, (parentHeight - (int) (parentWidth * widthHeightRatio)) / 2, 0, 0);
                        pebbleImage.setLayoutParams(params);
                        pebbleImage.requestLayout();
                        ((View) pebbleImage.getParent()).removeOnLayoutChangeListener(this);
                    }
                });

        // Path of the picture to edit, supplied by the starting intent.
        String imagePath = getIntent().getStringExtra("imagePath");

        // decode picture. only get the image size
        options = new BitmapFactory.Options();
        // First pass reads only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        // image shouldn't be too big
        options.inSampleSize = calculateInSampleSize(options, 720, 840);

        // now really decode
        options.inJustDecodeBounds = false;
        // Second pass decodes the pixels using the chosen inSampleSize.
        originalBitmap = BitmapFactory.decodeFile(imagePath, options);
        imageView.setImageBitmap(originalBitmap);

        // outWidth stays 0 or below when the file couldn't be read, and then the activity closes
        // instead of editing.
        if (options.outWidth > 0) {
            float matrixScale = imageView.getWidth() / options.outWidth;
            // set scale of matrix
            matrix.setScale(matrixScale, matrixScale);
            // set position of matrix
            matrix.setTranslate(imageView.getX(), imageView.getY());

            // touch listener to move and zoom the image
            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    ImageView view = (ImageView) v;
                    view.setScaleType(ImageView.ScaleType.MATRIX);
                    float scale;

                    // Masking removes the pointer index bits, so secondary finger events compare
                    // equal to ACTION_POINTER_DOWN and ACTION_POINTER_UP.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            savedMatrix.set(matrix);
                            // set starting point
                            start.set(event.getX(), event.getY());
                            mode = DRAG;
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // Pinch starts only when the fingers are more than 5 px apart, so a
                            // near-zero oldDist can't blow up the scale later.
                            oldDist = spacing(event);
                            // pinch zoom
                            if (oldDist > 5f) {
                                savedMatrix.set(matrix);
                                midPoint(mid, event);
                                mode = ZOOM;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            mode = NONE;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // moving image
                            if (mode == DRAG) {
                                // Rebuilds from the snapshot and applies the total offset since
                                // ACTION_DOWN, so moving 30 px right gives a translation of +30
                                // however many move events came in.
                                matrix.set(savedMatrix);
                                if (view.getLeft() >= -392) {
                                    matrix.postTranslate(event.getX() - start.x, event.getY()
                                            - start.y); // create the transformation in the matrix of points

                                }
                            } else if (mode == ZOOM) {
                                // pinch zooming
                                float newDist = spacing(event);
                                if (newDist > 5f) {
                                    matrix.set(savedMatrix);
                                    // For example, fingers starting 100 px apart and now 150 px
                                    // apart give scale 1.5 around mid.
                                    scale = newDist / oldDist; // setting the scaling of the
                                    // matrix...if scale > 1 means
                                    // zoom in...if scale < 1 means
                                    // zoom out
                                    if (scale > 0) {
                                        matrix.postScale(scale, scale, mid.x, mid.y);
                                    }
                                }
                            }
                            break;
                    }

                    // Applied after every event, so the view always shows the current matrix.
                    view.setImageMatrix(matrix); // display the transformation on screen
                    return true; // indicate event was handled
                }

                // calculate the distance between two points in the event
                private float spacing(MotionEvent event) {
                    // Reads pointers 0 and 1, so it is only called where a second finger is down:
                    // in POINTER_DOWN and in ZOOM mode.
                    float x = event.getX(0) - event.getX(1);
                    float y = event.getY(0) - event.getY(1);
                    return (float) Math.sqrt(x * x + y * y);
                }

                // calculate the mid point of the first two fingers
                private void midPoint(PointF point, MotionEvent event) {
                    float x = event.getX(0) + event.getX(1);
                    float y = event.getY(0) + event.getY(1);
                    point.set(x / 2, y / 2);
                }
            });
        } else {
            Log.d(Util.LOG_TAG, "Was not able to get Image. Width was zero");
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_activity, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Done triggers the crop and save; the event still goes on to the superclass.
            case R.id.menu_image_done:
                processImage();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Doubles inSampleSize while both halved sides stay above the target. For example, a 4000x3000
     * image with a 720x840 target gives halves 2000x1500; at 1 both exceed the target, so the
     * value becomes 2; 1500/2 = 750 is not above 840, so 2 is returned and the decoded bitmap is
     * 2000x1500. Images already within the target return 1.
     */
    private int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Checks that the moved and scaled picture covers the watch screen area of the frame, crops
     * the covered part from originalBitmap, scales it to the watch resolution and encodes and
     * saves it in the background; otherwise it shows a does-not-fit dialog.
     */
    private void processImage() {
        // bounds of the watch screen inside the frame bitmap,
        // so we can calculate the position of the image in relation to the frame
        float horizontalStart = 0;
        float verticalStart = 0;
        float horizontalEnd = 0;
        float verticalEnd = 0;

        // ratio between the displayed frame and the frame bitmap
        float frameRatio = (float) pebbleImage.getWidth() / (float) frame.getWidth();

        // Corners of the watch screen in frame bitmap pixels, chosen per watch type to match the
        // frame loaded in onCreate.
        switch (Util.getWatchType(this)) {
            case Basalt:
                horizontalStart = 61;
                verticalStart = 56;
                horizontalEnd = 188;
                verticalEnd = 204;
                break;
            case Chalk:
                horizontalStart = 156;
                verticalStart = 120;
                horizontalEnd = 516;
                verticalEnd = 534;
                break;
            default:
                break;
        }

        // screen bounds of the frame in view coordinates
        int positionRectLeft = (int) (frameRatio * horizontalStart) + (int) pebbleImage.getX();
        int positionRectTop = (int) (frameRatio * verticalStart) + (int) pebbleImage.getY();
        int positionRectRight = (int) (frameRatio * horizontalEnd) + (int) pebbleImage.getX();
        int positionRectBottom = (int) (frameRatio * verticalEnd) + (int) pebbleImage.getY();

        // matrix.values[0] = scale
        // matrix.values[2] = offsetPictureLeft
        // matrix.values[5] = offsetPictureTop
        float[] values = new float[9];
        // The matrix only receives uniform scaling and translation, so values[0] is the scale and
        // values[2] and values[5] are the left and top offsets of the picture.
        matrix.getValues(values);
        float scaleImage = values[0];
        int positionLeftImage = (int) values[2];
        int positionTopImage = (int) values[5];
        // Right and bottom edges follow from the bitmap size times the scale.
        int positionRightImage = positionLeftImage + (int) (originalBitmap.getWidth() * scaleImage);
        int positionBottomImage = positionTopImage + (int) (originalBitmap.getHeight() * scaleImage);

        // check if selected image in frame
        if (positionLeftImage <= positionRectLeft
                && positionTopImage <= positionRectTop
                && positionRightImage >= positionRectRight
                && positionBottomImage >= positionRectBottom) {
            // go over the original image from 0-1 to get the rect which has to be cut
            float ratioDestImageLeftHorizontal = (positionRectLeft - positionLeftImage)
                    / (float) (positionRightImage - positionLeftImage);
            float ratioDestImageRightHorizontal = (positionRectRight - positionLeftImage)
                    / (float) (positionRightImage - positionLeftImage);
            float ratioDestImageLeftVertical = (positionRectTop - positionTopImage)
                    / (float) (positionBottomImage - positionTopImage);
            float ratioDestImageRightVertical = (positionRectBottom - positionTopImage)
                    / (float) (positionBottomImage - positionTopImage);

            int destImageLeftHorizontal = (int) (originalBitmap.getWidth() * ratioDestImageLeftHorizontal);
            int destImageRightHorizontal = (int) (originalBitmap.getWidth() * ratioDestImageRightHorizontal);
            int destImageLeftVertical = (int) (originalBitmap.getHeight() * ratioDestImageLeftVertical);
            int destImageRightVertical = (int) (originalBitmap.getHeight() * ratioDestImageRightVertical);

            // The cut region of the original bitmap at its own resolution, before it is scaled to
            // the watch size.
            final Bitmap destBitmap =
                    Bitmap.createBitmap(originalBitmap,
                            destImageLeftHorizontal,
                            destImageLeftVertical,
                            destImageRightHorizontal - destImageLeftHorizontal,
                            destImageRightVertical - destImageLeftVertical);

            Bitmap tempScaled = null;
            //scale to the size of the native pebble image size
            switch (Util.getWatchType(activity)) {
                case Basalt:
                    tempScaled = Bitmap.createScaledBitmap(destBitmap, 144, 168, true);
                    break;
                case Chalk:
                    tempScaled = Bitmap.createScaledBitmap(destBitmap, 156, 180, true);
                    break;
                default:
                    break;
            }
            final Bitmap scaledBitmap = tempScaled;

            //creating the image takes a while
            final MaterialDialog progDialog = new MaterialDialog.Builder(this)
                    .title(R.string.please_wait)
                    .content(R.string.creating_image)
                    .theme(Theme.DARK)
                    .progress(true, 0)
                    .build();

            progDialog.show();

            //every long running work needs to be in a thread
            final Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    // On success the result holds two PNG byte arrays: index 0 is written as the
                    // upper image and index 1 as the lower one.
                    byte[][] buffer = ImageUtils.encodeToPng(scaledBitmap,
                            Util.getWatchType(activity) == Util.WatchType.Chalk,
                            ditherSwitch.isChecked(),
                            activity);

                    if (buffer != null) {
                        // save files to internal memory
                        String fileNameUpper = "";
                        String fileNameLower = "";
                        // One timestamp is used for both names, so an upper file and its lower
                        // partner share the same suffix.
                        Long currentTime = System.currentTimeMillis();

                        if (Util.getWatchType(activity) == Util.WatchType.Basalt) {
                            fileNameUpper += "RECT_UPPER_";
                            fileNameLower += "RECT_LOWER_";
                        } else if (Util.getWatchType(activity) == Util.WatchType.Chalk) {
                            fileNameUpper += "ROUND_UPPER_";
                            fileNameLower += "ROUND_LOWER_";
                        }

                        fileNameUpper += currentTime + ".png";
                        fileNameLower += currentTime + ".png";

                        // write both image slices
                        FileOutputStream outUpper = null;
                        FileOutputStream outLower = null;
                        try {
                            // Written with MODE_PRIVATE into the app's internal files directory.
                            outUpper = openFileOutput(fileNameUpper, MODE_PRIVATE);
                            outUpper.write(buffer[0]);
                            outUpper.close();

                            outLower = openFileOutput(fileNameLower, MODE_PRIVATE);
                            outLower.write(buffer[1]);
                            outLower.close();

                            Log.d(Util.LOG_TAG, "Images successfully written");

                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // The finally block closes any stream left open when a write throws.
                            if (outUpper != null) {
                                try {
                                    outUpper.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (outLower != null) {
                                try {
                                    outLower.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The dialog is dismissed and the activity finished whether or not the
                            // writes succeeded.
                            progDialog.cancel();
                            activity.finish();
                        }
                    } else {
                        // dialogs have to be shown on the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progDialog.cancel();
                                new MaterialDialog.Builder(activity)
                                        .title(R.string.error)
                                        .content(R.string.unable_handling_image)
                                        .positiveText(R.string.ok)
                                        .show();
                            }
                        });
                    }
                }
            };
            new Thread(runnable).start();

        } else {
            // Shown when the picture doesn't cover the whole watch screen; the user stays in the
            // editor to adjust it.
            new MaterialDialog.Builder(this)
                    .title(R.string.does_not_fit_title)
                    .content(R.string.does_not_fit)
                    .positiveText(R.string.ok)
                    .show();
        }
    }
}
