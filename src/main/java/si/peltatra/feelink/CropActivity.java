/*
 * Lets the user crop a picture to a fixed square and returns the path of the saved JPEG. getExtras
 * reads the source URI, a user ID, and a width and height from the launching intent. bindControls
 * resolves the URI to a file path, passes it with the width-to-height ratio to BitmapWorker, and
 * wires the rotate, cancel and done buttons. On done, the cropped bitmap is written by saveImage
 * under the app's files directory in a folder named after the user ID. The path goes back as the
 * "croppedImg" extra with RESULT_OK, set on the parent activity when there is one.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;

public class CropActivity extends Activity{
    private static final int ON_TOUCH = 1;
    /**
     * Static, so it always refers to the cropper of the most recently created instance of this
     * activity.
     */
    public static CropImageView cropImageView;

    Button btnDone, btnCancel, btnRotate;

    int height, width, userID;
    Uri uri;

    private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
    private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";

    private static final int DEFAULT_ASPECT_RATIO_X = 1;
    private static final int DEFAULT_ASPECT_RATIO_Y = 1;

    private int mAspectRatioX = DEFAULT_ASPECT_RATIO_X;
    private int mAspectRatioY = DEFAULT_ASPECT_RATIO_Y;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        // getExtras must run first, because bindControls reads uri, width and height from the
        // fields it sets.
        getExtras();
        try {
            bindControls();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void getExtras(){

        Bundle extras = getIntent().getExtras();
        // Without extras the fields keep their defaults: uri stays null, and width, height and
        // userID stay 0.
        if (extras != null) {
            uri = Uri.parse(extras.getString("uri"));
            userID = extras.getInt("user_id");
            width = extras.getInt("width");
            height = extras.getInt("height");
        }
    }

    public void bindControls() throws IOException {

        cropImageView = (CropImageView) findViewById(R.id.CropImageView);
        // The cropper's own image view; it stays empty when no picture could be read
        final ImageView picture = (ImageView) findViewById(com.edmodo.cropper.R.id.ImageView_image);
        // Equal ratio values with the ratio fixed keep the crop frame square.
        cropImageView.setAspectRatio(7,7);
        cropImageView.setFixedAspectRatio(true);

        // Double division, so a height of 0 gives Infinity or NaN instead of throwing. For
        // example, 1200 by 800 gives 1.5.
        double ratio = (double)width / height;

		// The path comes from getRealPathFromURI and may be null when the provider has no DATA
		// column.
		new BitmapWorker(cropImageView, ratio).execute(getRealPathFromURI(uri));

        final Intent data = new Intent();
        Typeface regular = Settings.GetAppTypeface("regular");

        btnRotate = (Button) findViewById(R.id.btnRotate);
        btnRotate.setTypeface(regular);
        btnRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press turns the image a further 90 degrees. An empty cropper (no picture
                // could be read) has nothing to turn or crop.
                if (picture.getDrawable() == null) return;
                cropImageView.rotateImage(90);
            }
        });

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setTypeface(regular);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.Log("Cancel pressed");
                // Goes through normal back handling, which finishes without setting a result, so
                // the caller receives RESULT_CANCELED.
                onBackPressed();
            }
        });

        btnDone = (Button) findViewById(R.id.btnDone);
        btnDone.setTypeface(regular);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.Log("Done pressed");
                if (picture.getDrawable() == null) return;

                // Cropped to the current frame, after any turns applied by the rotate button.
                Bitmap bitmap = cropImageView.getCroppedImage();

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                try {
                    bytes.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String imgPath = saveImage(bitmap);

                data.putExtra("croppedImg", imgPath);

                // getParent is non-null when this activity is embedded in another one, and the
                // result must then be set on that parent to reach the caller.
                if (getParent() == null) {
                    setResult(Activity.RESULT_OK, data);
                } else {
                    getParent().setResult(Activity.RESULT_OK, data);
                }

                finish();
            }
        });
    }

    public String saveImage(Bitmap bitmap){
		/* Create Root Directories */
        String timestamp = Long.toString(System.currentTimeMillis() / 1000);

        // The file goes to the app files directory, then userPhotos, then the user ID. mkdirs
        // creates any missing folders and changes nothing when they already exist.
        File photoDirectory = new File(getApplicationContext().getFilesDir()+"/userPhotos/"+ userID);
        photoDirectory.mkdirs();

        // The name is the time in whole seconds, so two saves within the same second write the
        // same file, and the later one replaces the earlier.
        String imageName = timestamp + ".jpg";
        File image = new File(photoDirectory, imageName);

		/* Convert to jpg and save */
        try {
            FileOutputStream outStream = new FileOutputStream(image);
            // Quality 100 is the highest JPEG quality. Write errors are only printed, and the path
            // is returned in every case.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("Image saved to  : " + image.getAbsolutePath());

        return image.getAbsolutePath();
    }

    private String getRealPathFromURI(Uri contentURI) {
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        // A content URI yields the file path from the DATA column, or null when the provider has
        // none. A null cursor falls back to the URI's own path.
        if (cursor == null) { // No content provider row, use the URI path directly
            return contentURI.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            // getColumnIndex returns -1 when the DATA column is absent. That case is mapped to
            // null rather than passed to getString.
            String result = idx < 0 ? null : cursor.getString(idx);
            cursor.close();
            return result;
        }
    }
}
