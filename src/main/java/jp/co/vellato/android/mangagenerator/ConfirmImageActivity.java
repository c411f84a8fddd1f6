/*
 * Decodes the picture file named by the intent extra "image_file_absolute_path" and shows it in
 * one image view.
 */
package jp.co.vellato.android.mangagenerator;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Shows a saved picture, given by the extra "image_file_absolute_path".
 */
public class ConfirmImageActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_image);
		// The whole file is decoded at full size on the UI thread each time the activity is
		// created.
		String path = getIntent().getStringExtra("image_file_absolute_path");
		((ImageView) findViewById(R.id.imageView)).setImageBitmap(BitmapFactory.decodeFile(path));
	}
}
