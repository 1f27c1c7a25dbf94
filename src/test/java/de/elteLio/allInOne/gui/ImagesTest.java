/*
 * Robolectric tests for choosing and making the watch background images. Helpers store a watch
 * type before starting the main activity, open the image selection activity, and draw a test
 * picture into a PNG in the cache directory. The tests cover several cases: the grid of stored
 * images, sending one to the watch in chunks and deleting it with a long press, and example images
 * that cannot be copied. They also cover the storage permission and gallery pick that lead to the
 * editor, and the editor either cutting a picture into two files or refusing one that is too
 * small.
 */
package de.elteLio.allInOne.gui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.GridView;

import com.afollestad.materialdialogs.DialogAction;
import com.getpebble.android.kit.util.PebbleDictionary;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.connection.PebbleConnection;
import de.elteLio.allInOne.stubs.Host;
import de.elteLio.allInOne.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Bitmap drawing and PNG compression produce real pixels and bytes, and
 * the file-size checks below depend on them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());

    /**
     * The type must be in the preferences before the main activity starts. The tests use 1, whose
     * saved files begin with RECT_, and 2, whose saved files begin with ROUND_.
     */
    private void startOn(int watchType) {
        prefs.edit().putInt("watchTypeKey", watchType).apply();
        Host.startMain();
    }

    private static SelectImageActivity select() {
        // setup() takes the activity through create, start and resume, and Host.idle() runs after
        // it before the grid is read.
        SelectImageActivity select = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        Host.idle();
        return select;
    }

    private static String name(GridView grid, int position) {
        // Grid items are File objects; the cast would fail for anything else.
        return ((File) grid.getAdapter().getItem(position)).getName();
    }

    /** A picture as a camera leaves it: a colour ramp with a disc. */
    private static File picture(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int y = 0; y < height; y++) {
            // Red rises and blue falls with y. For height 500 at y = 250, red is 255 × 250 / 500 =
            // 127 by integer division, and blue is 128.
            canvas.drawLine(0, y, width, y, paint(Color.rgb(255 * y / height, 120, 255 - 255 * y / height)));
        }
        canvas.drawCircle(width / 2f, height / 2f, width / 4f, paint(Color.YELLOW));
        // The width is part of the name, so pictures of different widths do not overwrite each
        // other.
        File file = new File(Host.app().getCacheDir(), "picture" + width + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the format ignores the quality argument of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    @Test
    public void examplesAreListedATapSendsOneInChunksAndALongPressDeletesIt() {
        // Type 2 is used here; the assertions read the Basalt/Chalk background key and expect the
        // Chalk chunk count.
        startOn(2);
        SelectImageActivity select = select();
        GridView grid = (GridView) select.findViewById(R.id.imageGrid);
        // Two example images are listed.
        assertEquals(2, grid.getAdapter().getCount());
        // Drawing a cell again and again leaves no file open.
        int open = new File("/proc/self/fd").list().length;
        for (int draw = 0; draw < 60; draw++) {
            grid.getAdapter().getView(0, null, grid);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 20);
        Host.watch.forget();

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Host.watch.settle();

        // The stored name is the upper half, and replacing UPPER with LOWER gives the file name of
        // the other half.
        String upper = name(grid, 0);
        assertEquals(upper, prefs.getString("backgroundImageBasaltChalkKey", ""));
        // The chosen cell is drawn with the my_violet background.
        assertEquals(Host.app().getResources().getColor(R.color.my_violet),
                ((ColorDrawable) grid.getAdapter().getView(0, null, grid).findViewById(R.id.image_entry_layout).getBackground()).getColor());
        List<Long> begins = new ArrayList<>();
        int chunks = 0;
        // Collects the announced size of each transfer and counts the messages that carry data.
        for (PebbleDictionary message : Host.watch.received()) {
            if (message.contains(PebbleConnection.NETDL_BEGIN_KEY)) {
                begins.add(message.getUnsignedIntegerAsLong(PebbleConnection.NETDL_BEGIN_KEY));
            }
            chunks += message.contains(PebbleConnection.NETDL_DATA_KEY) ? 1 : 0;
        }
        // The begin sizes must equal the file lengths, lower half first and then upper, as in
        // "[lowerLength, upperLength]".
        assertEquals("[" + select.getFileStreamPath(upper.replace("UPPER", "LOWER")).length() + ", "
                + select.getFileStreamPath(upper).length() + "]", begins.toString());
        // Each half fits in one 1500-byte chunk on Chalk.
        assertEquals(2, chunks);

        // A long press asks for confirmation, and the positive button deletes both half files and
        // removes the entry.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        Ui.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(select.getFileStreamPath(upper).exists());
        assertFalse(select.getFileStreamPath(upper.replace("UPPER", "LOWER")).exists());
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void examplesThatCannotBeCopiedLeaveTheListEmpty() throws Exception {
        startOn(1);
        // The app's storage takes no files.
        File files = Host.app().getFilesDir();
        // Each deletion is asserted, because a leftover file would keep the directory from being
        // deleted.
        for (File file : files.listFiles()) {
            assertTrue(file.delete());
        }
        // A plain file now takes the directory's place under the same name, so nothing can be
        // copied into it.
        assertTrue(files.delete() && files.createNewFile());

        assertEquals(0, ((GridView) select().findViewById(R.id.imageGrid)).getAdapter().getCount());
    }

    @Test
    public void addAsksForStorageThenTheGalleryPictureOpensTheEditor() throws Exception {
        startOn(1);
        SelectImageActivity select = select();

        select.findViewById(R.id.floatingAdd).performClick();
        // The first add asks for WRITE_EXTERNAL_STORAGE, and a denial shows the explanation
        // dialog.
        String[] asked = shadowOf(select).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        select.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(select.getString(R.string.write_external_storage_denied), Ui.dialog().getContentView().getText().toString());

        // Once the permission is granted, the same button starts the gallery pick on external
        // images.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select.findViewById(R.id.floatingAdd).performClick();
        Intent pick = shadowOf(select).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        File picture = picture(400, 500);
        // The picked image comes back as a content URI registered for the PNG, and the editor must
        // receive the file's absolute path.
        shadowOf(select).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(MediaStoreProvider.register(picture)));
        Intent edit = shadowOf(select).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(picture.getAbsolutePath(), edit.getStringExtra("imagePath"));
    }

    /**
     * Opens the editor with the picture path in the imagePath extra, the same extra the selection
     * activity passes.
     */
    private static ImageActivity edit(File picture) {
        ImageActivity edit = Robolectric.buildActivity(ImageActivity.class,
                new Intent(Host.app(), ImageActivity.class).putExtra("imagePath", picture.getAbsolutePath())).setup().get();
        Host.idle();
        return edit;
    }

    @Test
    public void doneCutsScalesAndSavesBothHalvesThatThenAreListed() throws Exception {
        // Runs once for each watch type, 1 and then 2, each time with a 720 × 900 picture.
        for (int watchType = 1; watchType <= 2; watchType++) {
            startOn(watchType);
            ImageActivity edit = edit(picture(720, 900));
            ((android.widget.Switch) edit.findViewById(R.id.ditherSwitch)).setChecked(watchType == 2);

            shadowOf(edit).clickMenuItem(R.id.menu_image_done);
            // Waits for the editor to finish, polling every 25 ms for at most 400 rounds, which is
            // about 10 seconds.
            for (int wait = 0; wait < 400 && !edit.isFinishing(); wait++) {
                Thread.sleep(25);
            }
            Host.idle();

            String prefix = watchType == 1 ? "RECT_" : "ROUND_";
            List<String> saved = new ArrayList<>();
            for (String file : Host.app().fileList()) {
                if (file.startsWith(prefix)) {
                    saved.add(file);
                    // Each saved half may be at most 5800 bytes.
                    assertTrue(Host.app().getFileStreamPath(file).length() <= 5800);
                }
            }
            // Exactly two files are saved per type, one for each half, and the grid then lists
            // them as a single entry.
            assertEquals(2, saved.size());
            GridView grid = (GridView) select().findViewById(R.id.imageGrid);
            assertEquals(1, grid.getAdapter().getCount());
            assertTrue(saved.contains(name(grid, 0)));
        }
    }

    @Test
    public void aPictureThatDoesNotCoverTheScreenDoesNotFit() throws Exception {
        startOn(1);
        // A 40 × 40 picture is too small, so done shows the does-not-fit dialog.
        ImageActivity edit = edit(picture(40, 40));

        shadowOf(edit).clickMenuItem(R.id.menu_image_done);

        assertEquals(edit.getString(R.string.does_not_fit_title), Ui.dialog().getTitleView().getText().toString());
        // Not a single file is left in the app's storage.
        assertEquals(0, Host.app().fileList().length);
    }
}
