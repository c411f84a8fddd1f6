/*
 * Shows the splash layout with a version label, then may import a face image before handing off to
 * ActivityConversion. When started with the INTENT_MANGA action, it reads FILE_NAME from the
 * private files of the package named on the intent. It accepts that image only at exactly 480x640
 * and saves it as face.jpg in the app's default storage. Any failure shows a toast and finishes
 * without going on. Otherwise it clears the image tone setting, starts the conversion screen and
 * finishes itself, so back navigation skips this screen.
 */
package jp.co.vellato.android.mangagenerator;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.uiframework.GuiHelper;
import jp.co.vellato.android.extension.SystemUtil;

public class ActivityImport extends SherlockActivity {
    /**
     * Only launches whose action equals this string try the import; any other action goes straight
     * to the conversion hand-off.
     */
    private static final String INTENT_MANGA = "jp.co.vellato.android.action.manganization";
    /**
     * Name looked up with openFileInput in the calling package's context, so it must be a plain
     * file name in that package's files directory.
     */
    private static final String FILE_NAME = "soda_manganization.jpg";

    /**
     * Shows the toasts for every failure path below.
     */
    private GuiHelper mGuiHelper = new GuiHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initActionBar requests a window feature, which must happen before setContentView, so
        // this call has to stay first.
        initActionBar();
        setContentView(R.layout.activity_splash);

        // An empty version gives "Version unknown", and "1.2" gives "Version 1.2". In debug builds
        // the label is always replaced by "debugging...".
        String version = new SystemUtil(this).getVersion();
        if (version.equals("")) {
            version = "Version unknown";
        } else {
            version = "Version " + version;
        }
        if (AppConfig.DEBUG) {
            version = "debugging...";
        }
        TextView tvVersion = (TextView) findViewById(R.id.textView_versionName);
        tvVersion.setText(version);

        Intent intent = getIntent();
        if (intent.getAction().equals(INTENT_MANGA)) {

            try {
                // Builds a Context for the package set on the intent, with
                // CONTEXT_IGNORE_SECURITY, and opens the file from that package's private storage.
                // An uninstalled or unknown package throws NameNotFoundException.
                FileInputStream fis = createPackageContext(intent.getPackage(), Context.CONTEXT_IGNORE_SECURITY).
                        openFileInput(FILE_NAME);
                Bitmap bm = BitmapFactory.decodeStream(fis);
                fis.close();
                // decodeStream returns null for data it cannot decode, so the null is turned into
                // an IOException and handled by the same catch as a read error.
                if (bm == null) {
                    throw new IOException("cannot decode " + FILE_NAME);
                }

                int width = bm.getWidth();
                int height = bm.getHeight();
                // Only the exact size passes. A rotated 640x480 image is rejected just like any
                // other size, and the toast reports the actual width and height.
                if (width != 480 || height !=640) {
                    mGuiHelper.raiseToast("invalid pixel size w:" +width+" h:" +height);
                    finish();
                    return;
                } else {
                    File file = new File(FileEx.getDefaultStoragePath(this, false), "face.jpg");
                    // The accepted bitmap is saved as JPEG at quality 100 under the fixed name
                    // face.jpg.
                    FileEx.writeBitmapAsJpeg(bm, file.getAbsolutePath(), 100);
                }

            } catch (PackageManager.NameNotFoundException e) {
                // Each catch below does the same thing: toast, trace, finish and return, so a
                // failed import never reaches the conversion hand-off.
                mGuiHelper.raiseToast(e.getMessage());
                e.printStackTrace();
                finish();
                return;
            } catch (FileNotFoundException e) {
                mGuiHelper.raiseToast(e.getMessage());
                e.printStackTrace();
                finish();
                return;
            } catch (IOException e) {
                mGuiHelper.raiseToast(e.getMessage());
                e.printStackTrace();
                finish();
                return;
            }
        }
        // Reached after a successful import and also for launches with any other action.
        SettingManager.getInstance(this).clearImageTone();

        Intent conversionIntent;
        conversionIntent = new Intent();
        conversionIntent.setClass(this, ActivityConversion.class);
        // The conversion screen reads this flag; it is always true from here.
        conversionIntent.putExtra("no_appc", true);
        startActivity(conversionIntent);
        // Finishing here removes the splash from the back stack once conversion starts.
        finish();
    }

    /**
     * Hides the action bar for the splash while still requesting the feature, so
     * getSupportActionBar returns a bar to hide.
     */
    private void initActionBar() {
        // action bar window feature
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        ActionBar actionbar = getSupportActionBar();
        actionbar.hide();
    }
}
