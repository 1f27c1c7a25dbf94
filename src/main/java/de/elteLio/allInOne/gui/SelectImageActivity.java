/*
 * Shows this app's private PNG background images for the current watch type in a grid, each entry
 * drawn from an UPPER file and the LOWER file whose name differs only in that word. fillFileList
 * scans the private files, deletes pairs it rejects, and refills filePaths, which ImageAdapter
 * reads for counts and views; if nothing is listed on Basalt or Chalk, bundled example assets are
 * copied in and the scan repeats. Tapping an entry stores its upper file name under the watch
 * type's preference key and asks PebbleConnection to send the image, and a long press deletes the
 * pair. The add button opens the gallery picker once write-storage permission is held or granted,
 * and the picked file's path is passed to ImageActivity.
 */
package de.elteLio.allInOne.gui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.connection.PebbleConnection;
import de.elteLio.allInOne.control.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SelectImageActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code for the gallery pick; onActivityResult handles only results that carry it.
     */
    private static final int RESULT_LOAD_IMG = 1;
    /**
     * Request code sent with the storage permission request and matched again in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_WRITE_STORAGE = 0;
    /**
     * Upper-part file names in private storage for the current watch type, in fileList order. Grid
     * positions index this list, and it is cleared and refilled in place, so the adapter always
     * reads the same list object.
     */
    private final List<String> filePaths = new ArrayList<>();
    private SharedPreferences prefs;
    private Activity activity;
    private ImageAdapter adapter;
    /**
     * Set while the list is rebuilt after the examples were copied, so that an empty result does
     * not copy them again.
     */
    private boolean extractingExamples = false;

    @Override
    public void onResume() {
        super.onResume();
        // Rescans on every resume, so files added or removed while another activity was in front
        // are listed on return.
        fillFileList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_image);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        final Activity activity = this;
        this.activity = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.floatingAdd);
        GridView gridView = (GridView) findViewById(R.id.imageGrid);

        adapter = new ImageAdapter();
        gridView.setAdapter(adapter);
        // The adapter is created before this scan so the notifyDataSetChanged at the end of
        // fillFileList reaches it; onResume, which follows onCreate, scans once more.
        fillFileList();

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On Aplite the button does nothing. Otherwise the picker opens at once if the
                // permission is held; if the system asks for a rationale, a dialog explains it and
                // requests the permission only on OK; else it is requested directly.
                // onRequestPermissionsResult opens the picker after a grant.
                if (Util.getWatchType(activity) != Util.WatchType.Aplite) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(i, RESULT_LOAD_IMG);
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        new MaterialDialog.Builder(activity)
                                .positiveText(R.string.ok)
                                .negativeText(R.string.cancel)
                                .content(R.string.write_external_storage_rationale)
                                .title(R.string.allow_permission)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
                                    }
                                })
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
                    }
                }
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Saves the tapped upper file name as the current background under the key for the
                // watch type; other types save nothing but still send. Redrawing afterwards moves
                // the violet highlight in getView to this entry.
                if (Util.getWatchType(activity) == Util.WatchType.Basalt) {
                    prefs.edit().putString(Util.backgroundImageBasaltKey, filePaths.get(position)).apply();
                } else if (Util.getWatchType(activity) == Util.WatchType.Chalk) {
                    prefs.edit().putString(Util.backgroundImageChalkKey, filePaths.get(position)).apply();
                }
                PebbleConnection.getInstance(activity).sendImage();
                adapter.notifyDataSetChanged();
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                new MaterialDialog.Builder(activity)
                        .title(R.string.deleteImageTitle)
                        .content(R.string.deleteImage)
                        .positiveText(R.string.yes)
                        .negativeText(R.string.no)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                // Deletes the upper file, then derives the lower name by replacing
                                // UPPER with LOWER, e.g. RECT_UPPER_1.png becomes
                                // RECT_LOWER_1.png, and deletes that too if present. The rescan
                                // afterwards keeps grid positions in step with the files on disk.
                                deleteFile(filePaths.get(position));
                                String lowerFile = filePaths.get(position).replace("UPPER", "LOWER");
                                if (getFileStreamPath(lowerFile).exists()) {
                                    deleteFile(lowerFile);
                                }
                                fillFileList();
                                adapter.notifyDataSetChanged();
                            }
                        })
                        .show();
                // Returning true consumes the long press, so the item click listener does not also
                // fire for it.
                return true;
            }
        });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only a successful gallery pick with data. The content URI is resolved through
        // the MediaStore DATA column of its first row to a file path, whose absolute form goes to
        // ImageActivity under the extra "imagePath"; any exception is logged and the pick dropped.
        if (requestCode == RESULT_LOAD_IMG && resultCode == Activity.RESULT_OK && null != data) {
            try {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath;
                    try {
                        picturePath = cursor.getString(columnIndex);
                    } finally {
                        // The cursor is closed even when reading the column throws.
                        cursor.close();
                    }
                    Log.d(Util.LOG_TAG, picturePath + " Path");
                    File file = new File(picturePath);
                    Intent intent = new Intent(this, ImageActivity.class);
                    intent.putExtra("imagePath", file.getAbsolutePath());
                    startActivity(intent);
                }
            } catch (Exception e) {
                Log.d(Util.LOG_TAG, "Error while handling Activity Result");
            }
        }
    }


    /**
     * Grid adapter over the shared filePaths list; item ids are the positions, and getItem wraps
     * the stored name in a File.
     */
    private class ImageAdapter extends BaseAdapter {

        public ImageAdapter() {
        }

        @Override
        public int getCount() {
            return filePaths.size();
        }

        @Override
        public Object getItem(int position) {
            return new File(filePaths.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Reuses the recycled view when one is given, otherwise inflates a new entry layout.
            if (convertView == null) {
                view = inflater.inflate(R.layout.image_entry, null);
            } else {
                view = convertView;
            }
            ImageView upperImageView = (ImageView) view.findViewById(R.id.image_entry_upper_image);
            ImageView lowerImageView = (ImageView) view.findViewById(R.id.image_entry_lower_image);
            LinearLayout ll = (LinearLayout) view.findViewById(R.id.image_entry_layout);
            // Only Basalt and Chalk have a stored background name; on other types currentImage
            // stays empty. The entry matching the stored name gets the violet background, all
            // others a transparent one.
            String currentImage = "";
            if (Util.getWatchType(activity) == Util.WatchType.Basalt) {
                currentImage = prefs.getString(Util.backgroundImageBasaltKey, "");
            } else if (Util.getWatchType(activity) == Util.WatchType.Chalk) {
                currentImage = prefs.getString(Util.backgroundImageChalkKey, "");
            }
            if (filePaths.get(position).equals(currentImage)) {
                ll.setBackgroundColor(ContextCompat.getColor(activity, R.color.my_violet));
            } else {
                ll.setBackgroundColor(Color.TRANSPARENT);
            }

            FileInputStream in = null;
            FileInputStream in2 = null;
            try {
                in = openFileInput(filePaths.get(position));
                // The lower half is found by swapping UPPER for LOWER in the upper name; if that
                // file is missing only a log line is written.
                String lowerFileName = filePaths.get(position).replace("UPPER", "LOWER");

                if (getFileStreamPath(lowerFileName).exists()) {
                    in2 = openFileInput(lowerFileName);
                } else {
                    Log.e(Util.LOG_TAG, "Lower Part did not exist");
                }

                // Both halves must be open before anything is decoded or shown.
                if (in != null && in2 != null) {
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    Bitmap bmp2 = BitmapFactory.decodeStream(in2);

                    upperImageView.setImageBitmap(bmp);
                    lowerImageView.setImageBitmap(bmp2);

                    if (bmp != null && bmp2 != null) {
                        // Scales both halves by the factor that makes the upper bitmap a third of
                        // the grid width, and stacks their heights. E.g. grid 900 px, upper
                        // 150x60, lower 150x40: factor 900/3/150 = 2, width 300, height (60+40)*2
                        // = 200.
                        float factor = parent.getWidth() / 3f / bmp.getWidth();
                        int height = (int) ((bmp.getHeight() + bmp2.getHeight()) * factor);
                        int width = (int) (bmp.getWidth() * factor);
                        AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, height);
                        view.setLayoutParams(params);
                        view.requestLayout();
                    } else {
                        // If either half fails to decode, both files are deleted from storage; the
                        // name stays in filePaths until the next fillFileList.
                        deleteFile(filePaths.get(position));
                        String lowerFile = filePaths.get(position).replace("UPPER", "LOWER");
                        if (getFileStreamPath(lowerFile).exists()) {
                            deleteFile(lowerFile);
                        }
                    }
                } else {
                    Log.d(Util.LOG_TAG, "Not available or null");
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Both streams are closed whatever happened above, each only if it was opened.
                try {
                    if (in != null) in.close();
                    if (in2 != null) in2.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return view;

        }
    }

    /**
     * Rebuilds filePaths from the app's private files; only names ending in .png are examined, and
     * other files are never touched.
     */
    private void fillFileList() {
        filePaths.clear();
        // This local array shadows the field, so additions below go through this.filePaths.
        String[] filePaths = fileList();
        for (String file : filePaths) {
            if (file.endsWith(".png")) {
                // An upper file of the current type is listed only if it is at most 5800 bytes
                // long and its lower partner exists; otherwise it and any partner are deleted.
                // E.g. on Basalt, a 4000-byte RECT_UPPER_a.png with RECT_LOWER_a.png present is
                // listed.
                if (Util.getWatchType(this) == Util.WatchType.Basalt && file.startsWith("RECT_UPPER")) {
                    String lowerFile = file.replace("UPPER", "LOWER");
                    if (getFileStreamPath(file).length() > 5800L || !getFileStreamPath(lowerFile).exists()) {
                        deleteFile(file);
                        if (getFileStreamPath(lowerFile).exists()) {
                            deleteFile(lowerFile);
                        }
                    } else {
                        this.filePaths.add(file);
                    }
                } else if (Util.getWatchType(this) == Util.WatchType.Chalk && file.startsWith("ROUND_UPPER")) {
                    String lowerFile = file.replace("UPPER", "LOWER");
                    if (getFileStreamPath(file).length() > 5800L || !getFileStreamPath(lowerFile).exists()) {
                        Log.d(Util.LOG_TAG, "Delete Upper File");
                        deleteFile(file);
                        if (getFileStreamPath(lowerFile).exists()) {
                            Log.d(Util.LOG_TAG, "Delete Lower File");
                            deleteFile(lowerFile);
                        }
                    } else {
                        this.filePaths.add(file);
                    }
                } else if (file.startsWith("RECT_") || file.startsWith("ROUND_")) {
                    // Keep lower parts and images of the other platform
                } else {
                    deleteFile(file);
                }
            }
        }
        // When nothing is listed on Basalt or Chalk, the bundled examples are copied in, and
        // extractExampleImages then rebuilds this list once, even if that still lists none.
        if (this.filePaths.size() == 0 && !extractingExamples) {
            if (Util.getWatchType(this) == Util.WatchType.Basalt || Util.getWatchType(this) == Util.WatchType.Chalk) {
                extractExampleImages();
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies each asset under exampleImages whose name starts with ROUND on Chalk or RECT on
     * Basalt into private storage under its bare file name, 1 KB at a time; a failed copy is
     * logged and the rest still proceed. The flag set around the rescan stops fillFileList from
     * calling back here, so an empty result after copying ends the recursion.
     */
    private void extractExampleImages() {
        AssetManager assetManager = getResources().getAssets();
        try {
            String[] files = assetManager.list("exampleImages");
            for (String file : files) {
                if (file.startsWith("ROUND") && Util.getWatchType(this) == Util.WatchType.Chalk
                        || file.startsWith("RECT") && Util.getWatchType(this) == Util.WatchType.Basalt) {
                    try {
                        File file1 = new File(file);
                        FileOutputStream out = openFileOutput(file1.getName(), MODE_PRIVATE);
                        InputStream in = assetManager.open("exampleImages" + "/" + file);
                        byte[] buffer = new byte[1024];
                        int size;
                        while ((size = in.read(buffer)) != -1) {
                            out.write(buffer, 0, size);
                        }
                        out.close();
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            extractingExamples = true;
            fillFileList();
            extractingExamples = false;
        } catch (IOException e) {
            Log.e(Util.LOG_TAG, "Failed to get asset file list.", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Only the first grant result is checked. A grant for REQUEST_WRITE_STORAGE opens the
        // picker as the add button does, while a denial or an empty result array shows an error
        // dialog.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE:
                    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, RESULT_LOAD_IMG);
                    break;
            }
        } else {
            new MaterialDialog.Builder(this)
                    .title(R.string.error)
                    .content(R.string.write_external_storage_denied)
                    .positiveText(R.string.ok).show();
        }
    }
}
