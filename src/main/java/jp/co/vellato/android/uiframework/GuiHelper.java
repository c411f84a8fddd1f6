/*
 * Wraps one Activity to build common Android UI pieces: toasts, alert, progress, selection, date
 * and input dialogs, popup image windows, state-based drawables, pixel conversions, and intents
 * for gallery, mail and sharing. The activity bound in the constructor is the only shared state,
 * and nearly every builder uses it as its context. Several dialogs also record it as their owner.
 * Dialog and popup builders return unshown objects that the caller must show, while toast methods
 * post to the UI thread and intent methods start activities at once. The short alert helpers all
 * pass through the eight-argument createAlertDialog, and the image and text view builders reuse
 * createStatesDrawable.
 */
package jp.co.vellato.android.uiframework;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GuiHelper {
	/**
	 * Context for every view, dialog, resource lookup and intent launch here, except
	 * getPixelFromDip, which takes its own context.
	 */
	private Activity mActivity;
	public static final String TYPE_JPEG = "image/jpeg";
	public static final String TYPE_PNG = "image/png";

	public GuiHelper(Activity bindActivity) {
		this.mActivity = bindActivity;
	}
	/**
	 * Posting through runOnUiThread lets worker threads call this method. On the UI thread the
	 * toast is shown immediately.
	 */
	public void raiseToast(final String errMessage) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(mActivity, errMessage, Toast.LENGTH_SHORT).show();
			}
		});
	}
	public void raiseLongToast(final String errMessage) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(mActivity, errMessage, Toast.LENGTH_LONG).show();
			}
		});
	}
	/**
	 * A long toast with the icon left of the text; posted to the UI thread like raiseToast.
	 */
	public void raiseImageToast(final String message, final int iconRid) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The toast is created with the message, but setView replaces its default look, so
				// the text is shown again by the TextView added below.
				Toast toast = Toast.makeText(mActivity, message, Toast.LENGTH_LONG);
				LinearLayout layout = new LinearLayout(mActivity);
				layout.setGravity(Gravity.CENTER_VERTICAL);
				ImageView icon = new ImageView(mActivity);
				icon.setImageResource(iconRid);
				TextView text = new TextView(mActivity);
				text.setText(message);
				layout.addView(icon);
				layout.addView(text);
				toast.setView(layout);
				toast.show();
			}
		});
	}
	public Dialog createCustomProgressDialog() {
		return createCustomProgressDialog(null, true);
	}

	/**
	 * A full-screen indeterminate spinner rather than a titled dialog. isCancel decides whether
	 * Back closes it, and the dismiss listener may be null.
	 */
	public Dialog createCustomProgressDialog(DialogInterface.OnDismissListener dismissListener, boolean isCancel) { 
		ProgressBar progressBar = new ProgressBar(mActivity);
		progressBar.setIndeterminate(true);
		LinearLayout layout = new LinearLayout(mActivity);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(0xAAAAAAAA);
		layout.addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// The translucent no-title theme lets the tinted layout cover the whole activity, with the
		// spinner centered by the layout's gravity.
		Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		dialog.setCancelable(isCancel);
		dialog.setOnDismissListener(dismissListener);
		return dialog;
	}

	/**
	 * Horizontal bar running from 0 to maxCount. It cannot be cancelled, so the caller must
	 * dismiss it, which then triggers dismissListener.
	 */
	public ProgressDialog createProgressDialog2(String title, String msg,
			DialogInterface.OnDismissListener dismissListener, int maxCount) {
		ProgressDialog progressDialog = new ProgressDialog(mActivity);
		progressDialog.setTitle(title);
		progressDialog.setMessage(msg);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(maxCount);
		progressDialog.incrementProgressBy(0);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setOwnerActivity(mActivity);
		progressDialog.setOnDismissListener(dismissListener);
		return progressDialog;
	}
	
	/**
	 * Makes the view focusable in both key and touch modes. If requestFocus is refused, it retries
	 * with requestFocusFromTouch, which can enter touch mode first.
	 */
	public void forceSetFocus(View v) {
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		if (!v.requestFocus()) {
			v.requestFocusFromTouch();
		}
	}
	/**
	 * Sets the window's soft-input state so the keyboard is shown whenever the window gains focus,
	 * not only on request.
	 */
	public void alwaysKeybordShow() {
		mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	public void setBackLightAlwaysOn(boolean on) {
		if(on) {
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}else {
			mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	/**
	 * Requires the view's drawable to be a BitmapDrawable, otherwise the cast throws
	 * ClassCastException. Despite the name, nothing is written anywhere.
	 */
	public Bitmap saveBitmapFromImageView(ImageView view) {
		BitmapDrawable bd = (BitmapDrawable)view.getDrawable();
		return bd.getBitmap();
	}

	public AlertDialog createSimpleAlertDialog(String title, String message,
			String buttonText) {
		// The null listener means buttonText only dismisses. The eight-argument form also adds a
		// platform Cancel button.
		return createAlertDialog(title, message, null, buttonText);
	}
	public AlertDialog createSimpleAlertDialogWithCallback(String title, String message,
			DialogInterface.OnDismissListener onDismiss) {
		// OK has no listener, so all handling belongs in onDismiss, which runs on every close,
		// including Back.
		AlertDialog.Builder adb = new AlertDialog.Builder(mActivity)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null);
		AlertDialog dialog = adb.create();
		dialog.setOnDismissListener(onDismiss);
		return dialog;
	}
	/** Only an OK button, which dismisses. */
	public AlertDialog createAlertDialogWithSingleButton(String title, String message) {
		// Delegates to createSimpleAlertDialog, which also adds the platform Cancel button through
		// the eight-argument createAlertDialog.
		return createSimpleAlertDialog(title, message, mActivity.getString(android.R.string.ok));
	}
	/** buttonText runs l; the other button is the platform Cancel and only dismisses. */
	public AlertDialog createAlertDialogWithTwoButtons(String title, String message,
			OnClickListener l, String buttonText) {
		return createAlertDialog(title, message, l, buttonText);
	}
	public AlertDialog createAlertDialog(String title, String message,
			OnClickListener l, String buttonText) {
		// Fixes the negative button to the platform Cancel with no listener, and makes the dialog
		// non-cancelable, so Back does nothing and l3 is null.
		return this.createAlertDialog(title,message,l,buttonText,null,mActivity.getString(android.R.string.cancel),false,null);
	}

	/**
	 * All arguments are resource ids. The message is prefixed with "Version x.y" and a blank line,
	 * or shown bare if the package cannot be found.
	 */
	public Dialog createInfoDialog(int iconRid, int appNameRid, int messageRid, 
			int mailRid, int mailAddressRid, int subjectRid, int chooserRid) {
		String message;
		try {
			PackageInfo info = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
			message = "Version " + info.versionName + "\n\n" + mActivity.getString(messageRid);
		} catch (NameNotFoundException e1) {
			message = mActivity.getString(messageRid);
		}
		AlertDialog.Builder adb = new AlertDialog.Builder(mActivity)
		.setIcon(iconRid)
		.setTitle(appNameRid)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .setNeutralButton(mActivity.getString(mailRid),
				new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// The version is looked up again at click time, and the mail body says "unknown"
            	// if the lookup fails.
            	String versionName = "unknown";
            	try {
    				PackageManager packageManager = mActivity.getPackageManager();
    				PackageInfo packageInfo = packageManager.getPackageInfo(mActivity.getPackageName(), 0);
    				versionName = packageInfo.versionName;
    			} catch (PackageManager.NameNotFoundException e) {
    				e.printStackTrace();
    			}
    			// The three leading newlines leave room above the diagnostics for the user's own
    			// text. The diagnostics are app version, device, model and SDK level, one per
    			// line.
    			StringBuilder sb = new StringBuilder("\n\n\n");
    			sb.append("APP VERSION: ").append(versionName).append("\n");
    			sb.append("DEVICE: ")     .append(android.os.Build.DEVICE).append("\n");
    			sb.append("MODEL: ")      .append(android.os.Build.MODEL).append("\n");
    			sb.append("OS VERSION: ") .append(android.os.Build.VERSION.SDK_INT).append("\n");	 
                Intent intent = new Intent(Intent.ACTION_SEND);
                String[] to = { mActivity.getString(mailAddressRid) };
                intent.putExtra(Intent.EXTRA_EMAIL, to);
                intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                intent.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(subjectRid));
                // The rfc822 type narrows the chooser to mail-capable apps. The recipient array
                // holds the single address from mailAddressRid.
                intent.setType("message/rfc822");
                mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(chooserRid)));
			}
		});
		
        return adb.create();
	}

	/**
	 * Despite two custom buttons, there are three buttons: positive button1, neutral button2, and
	 * a platform Cancel that only dismisses.
	 */
	public AlertDialog createTripleChoiceDialog(String title, String message,
			String button1text,DialogInterface.OnClickListener button1ClickListener,
			String button2text,DialogInterface.OnClickListener button2ClickListener) {
		AlertDialog.Builder adb = new AlertDialog.Builder(mActivity)
		.setTitle(title)
		.setMessage(message)
        .setPositiveButton(button1text, button1ClickListener)
        .setNeutralButton(button2text, button2ClickListener)
        .setNegativeButton( android.R.string.cancel,null);
        return adb.create();
	}

	/**
	 * l runs the positive button and l2 the negative. Either may be null, and then the button only
	 * dismisses. l3 runs only when the dialog is cancelled by Back or an outside touch, and only
	 * if isCancelable is true.
	 */
	public AlertDialog createAlertDialog(String title, String message,
			DialogInterface.OnClickListener l, String button1Text,DialogInterface.OnClickListener l2,String button2Text, boolean isCancelable, DialogInterface.OnCancelListener l3) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setCancelable(isCancelable);
		builder.setPositiveButton(button1Text, l);
		builder.setNegativeButton(button2Text,l2);
		builder.setOnCancelListener(l3);
		AlertDialog dialog = builder.create();
		dialog.setOwnerActivity(mActivity);
		return dialog;
	}

	/**
	 * The item list needs no cancel handling, and Back still closes the dialog.
	 */
	public AlertDialog createSelectDialog(String title, String[] items, OnClickListener l) {
		return createSelectDialog(title, items, l, null);
	}

	public AlertDialog createSelectDialog(String title, String[] items,
			OnClickListener l, OnCancelListener l2) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(title);
		// Tapping an item calls l with which set to that item's index, then closes the dialog.
		builder.setItems(items, l);
		builder.setOnCancelListener(l2);
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		dialog.setOwnerActivity(mActivity);
		return dialog;
	}
	
	/**
	 * Starts the picker at the current date in the default time zone.
	 */
	public DatePickerDialog creaetDatePickerDialog(String title, DatePickerDialog.OnDateSetListener l) {
		Calendar calendar = Calendar.getInstance();
		return creaetDatePickerDialog(title, calendar, l);
	}
	
	public DatePickerDialog creaetDatePickerDialog(String title, Calendar cal,DatePickerDialog.OnDateSetListener l) {
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, as DatePickerDialog expects, so no adjustment is made. For
		// example, March is 2.
		int monthOfYear = cal.get(Calendar.MONTH);
		int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dialog = new DatePickerDialog(mActivity, l, year, monthOfYear, dayOfMonth);
		dialog.setTitle(title);
		dialog.setOwnerActivity(mActivity);
		dialog.setCancelable(true);
		return dialog;
	}
	
	/**
	 * checked is the initially selected index, and -1 leaves none checked. Each tap reports
	 * through checkedChangeListener without closing. The only button sits in the negative slot but
	 * is labelled OK and runs l.
	 */
	public AlertDialog createSelectDialog(String title, String[] items,
			int checked,DialogInterface.OnClickListener checkedChangeListener ,DialogInterface.OnClickListener l) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(title);
		builder.setSingleChoiceItems(items, checked, checkedChangeListener);
		builder.setCancelable(true);
		builder.setNegativeButton(android.R.string.ok, l);
		AlertDialog dialog = builder.create();
		dialog.setOwnerActivity(mActivity);
		return dialog;
	}

	/**
	 * Replaces every existing filter on the EditText with one LengthFilter. For example, max 10
	 * truncates input or pasted text beyond 10 characters. Zero or negative max throws before
	 * anything changes.
	 */
	public void setMaxLength(EditText v, int max) {
		if (max <= 0) {
			throw new IllegalArgumentException("Max must be more tha 1");
		}
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(max);
		v.setFilters(filters);
	}

	/**
	 * Returns null if the file cannot be decoded as a bitmap. The window is sized to 80% of the
	 * given dimensions, so 1080x1920 becomes 864x1536.
	 */
	public PopupWindow createImagePopUpWindow(String filePath, int width, int height) throws IOException {
		int w = (int) (width * 0.8);
		int h = (int) (height * 0.8);
		PopupWindow popupWindow = createPopupWindow(w, h);
		// Overrides the FILL_PARENT layout mode set by createPopupWindow, so the explicit 80%
		// width and height apply.
		popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ImageView imageView = new ImageView(mActivity);
		Bitmap bm = BitmapFactory.decodeFile(filePath);
		if(bm == null) {
			popupWindow = null;
		}else {
			LinearLayout viewRoot = new LinearLayout(mActivity);
		    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		    viewRoot.setLayoutParams(lp);
		   
		    LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		    imageView.setImageBitmap(bm);
		    imageView.setAdjustViewBounds(true);
		    imageView.setLayoutParams(lpImage);
		    // CENTER_CROP fills the window and keeps the aspect ratio by trimming the bitmap's
		    // overflowing edges.
		    imageView.setScaleType(ScaleType.CENTER_CROP);
		    viewRoot.addView(imageView);
		    popupWindow.setContentView(viewRoot);
		    popupWindow.setOutsideTouchable(true);
		    final PopupWindow window = popupWindow;
		    // Any touch while showing, inside or outside, dismisses the window. Returning false
		    // lets the event continue to normal handling.
		    popupWindow.setTouchInterceptor(new OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					if(window.isShowing()) {
						window.dismiss();
					}
					return false;
				}
			});
		}
		return popupWindow;
	}

	/**
	 * Sized like createImagePopUpWindow, at 80%, with the image centered unscaled on
	 * white; outside touches do not dismiss it, so code must close it.
	 */
	public PopupWindow createImageSplashWindow(int id, int width, int height) {
		int w = (int) (width * 0.8);
		int h = (int) (height * 0.8);
		PopupWindow popupWindow = createPopupWindow(w, h);
		popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The white window background matches the ImageView's white background, so the area around
		// the unscaled image stays white.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));
		ImageView imageView = new ImageView(mActivity);
		LinearLayout viewRoot = new LinearLayout(mActivity);
	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	    viewRoot.setLayoutParams(lp);
	   
	    imageView.setImageResource(id); 
	    imageView.setLayoutParams(lp);
	    imageView.setScaleType(ScaleType.CENTER);
	    imageView.setBackgroundColor(Color.WHITE);
	    viewRoot.addView(imageView);
	    popupWindow.setContentView(viewRoot);
	    popupWindow.setOutsideTouchable(false);
	    return popupWindow;
	}
	/**
	 * Sets FILL_PARENT layout mode and then fixed pixel sizes. Both callers replace the mode with
	 * WRAP_CONTENT so that the fixed sizes apply.
	 */
	private PopupWindow createPopupWindow(int width, int height) {
		PopupWindow popupWindow = new PopupWindow(mActivity);
		popupWindow.setWindowLayoutMode(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
		popupWindow.setWidth(width);
		popupWindow.setHeight(height);
		return popupWindow;
	}
	/**
	 * Returns inclusive pixel bounds starting at 0,0. A 720x1280 display gives right 719 and
	 * bottom 1279, so the width is right + 1.
	 */
	public Rect getDisplaySizeWithPixcel() {
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Rect rect = new Rect();
		rect.right = metrics.widthPixels - 1;
		rect.bottom = metrics.heightPixels - 1;
		rect.top = 0;
		rect.left = 0;
		return rect;
	}
	/**
	 * The three state resources go into the background, while the icon stays the same in every
	 * state.
	 */
	public ImageView createImageView(int pressedBackGroundResourceId, int selectedBackGroundResourceId,
			int normalBackGroundResorceId,int iconResourceId) {
		ImageView imageView = new ImageView(mActivity);
		imageView.setImageResource(iconResourceId);
		imageView.setBackgroundDrawable(createStatesDrawable(pressedBackGroundResourceId, selectedBackGroundResourceId, 
				normalBackGroundResorceId));
		return imageView;
	}
	/**
	 * Here the states drive the image itself, and there is no background.
	 */
	public ImageView createImageView(int pressedIconResourceId, int selectedIconResourceId,
			int normalIconResorceId) {
		ImageView imageView = new ImageView(mActivity);
		imageView.setImageDrawable(createStatesDrawable(pressedIconResourceId, selectedIconResourceId, 
				normalIconResorceId));
		return imageView;
	}
	
	/**
	 * A zero width with a weight makes a horizontal LinearLayout share its spare width by weight.
	 * Weights 1 and 2 give one third and two thirds. Any previous layout params are discarded.
	 */
	public View setWeight(View view, int weight) {
		LinearLayout.LayoutParams lpBack = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT);
        lpBack.weight = weight;
        view.setLayoutParams(lpBack);
        return view;
	}

	public View createView (int backGroundResorceId) {
		View view = new View(mActivity);
		view.setBackgroundResource(backGroundResorceId);
		return view;
	}
	
	/**
	 * StateListDrawable uses the first matching entry, so pressed beats selected when both apply,
	 * and the empty state set must come last as the fallback. A zero id skips its state. With
	 * normalResorceId 0 there is no fallback, and nothing is drawn when neither pressed nor
	 * selected applies.
	 */
	public StateListDrawable createStatesDrawable(int pressedResourceId,
			int selectedResourceId, int normalResorceId) {
		StateListDrawable states = new StateListDrawable();
		if(pressedResourceId != 0){
			states.addState(new int[] { android.R.attr.state_pressed }, mActivity
					.getResources().getDrawable(
							pressedResourceId));
		}
		if(selectedResourceId != 0){
			states.addState(new int[] { android.R.attr.state_selected }, mActivity
					.getResources().getDrawable(
							selectedResourceId));
		}
		if(normalResorceId != 0) states.addState(new int[] {},
				mActivity.getResources().getDrawable(
				normalResorceId));
		return states;
	}
	
	/**
	 * Divides by the font-scaled density. With scaledDensity 2.0, 100 px gives 50.0.
	 */
	public float convertPixcelToDip(int pixcel){
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return pixcel / metrics.scaledDensity;	
	}
	
	public int convertDipToPixcel(int dip){
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The cast truncates: 3 dip at scaledDensity 1.5 gives 4.5, which becomes 4.
		return (int) (dip * metrics.scaledDensity);		
	}

	public StateListDrawable createStatesColorDrawable(int pressedColor,
			int normalColor) {
		// One drawable serves both pressed and selected, so the two states look the same. Anything
		// else shows normalColor.
		StateListDrawable states = new StateListDrawable();
		ColorDrawable pressedDrawable = new ColorDrawable(pressedColor);
		ColorDrawable normalDrawable = new ColorDrawable(normalColor);
		states.addState(new int[] { android.R.attr.state_pressed },pressedDrawable);
		states.addState(new int[] { android.R.attr.state_selected },pressedDrawable);
		states.addState(new int[] {}, normalDrawable);
		
		return states;
	}
	
	/**
	 * The arrays are parallel, and durations are in milliseconds. durations must be at least as
	 * long as resources, or indexing throws. An empty resources array yields an animation with no
	 * frames. Non-one-shot means it loops until stopped.
	 */
	public AnimationDrawable createAnimationDrawable(int[] resources, int[] durations){
		AnimationDrawable animDrawable = new AnimationDrawable();
		animDrawable.setOneShot(false);
		animDrawable.setVisible(true, true);
		for(int index=0; index < resources.length; index++){
			animDrawable.addFrame(mActivity.getResources().getDrawable(resources[index]), durations[index]);
		}
		return animDrawable;
	}

	/**
	 * Entry order makes pressed win over selected, and normal is the fallback for every other
	 * state.
	 */
	public StateListDrawable createButtonSelector(Drawable pressed,
			Drawable normal,Drawable selected) {
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed },pressed);
		states.addState(new int[] { android.R.attr.state_selected },selected);
		states.addState(new int[] {},normal);
		
		return states;
	}
	
	/**
	 * Backgrounds follow the same zero-id skipping and priority as createStatesDrawable. The text
	 * is centered in both axes.
	 */
	public TextView createTextView(String text,int pressedBackGroundResourceId, int selectedBackGroundResourceId, int normalBackGroundResorceId){
		TextView textView = new TextView(mActivity);
		textView.setText(text);
		textView.setBackgroundDrawable(this.createStatesDrawable(pressedBackGroundResourceId, selectedBackGroundResourceId, 
				normalBackGroundResorceId));
		textView.setGravity(Gravity.CENTER);
		return textView;
	}
	/**
	 * The picked image comes back in the activity's onActivityResult under requestCode.
	 */
	public void startGalleryIntent(int requestCode) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setType("image/*");
		mActivity.startActivityForResult(intent, requestCode);
	}
    /**
     * Picks how to open a gallery from the apps getGalleryList finds. With none, it opens the
     * media content URI through ACTION_VIEW. With exactly one, it launches that app directly. With
     * several, it shows a chooser titled by dialogTitleRid. It returns false only when none are
     * found and starting the view intent throws.
     */
    public boolean callGallery2(int dialogTitleRid) {
    	final PackageManager pm = mActivity.getPackageManager();
    	final ArrayList<ResolveInfo> list = getGalleryList();
    	if(list.size() == 0) {
        	try {
        		Intent intent = new Intent(Intent.ACTION_VIEW);
        		intent.setData(Uri.parse("content://media/external/images/media"));
				mActivity.startActivity(intent);
				return true;
        	}catch(Exception e) {
        	}
        }else if(list.size() != 1) {
        	// Labels are built in list order, so the index a tap reports maps straight back to
        	// list.get(which).
        	String[] items = new String[list.size()];
        	for(int i=0;i<list.size();i++) {
        		items[i] = list.get(i).loadLabel(pm).toString();
        	}
        	createSelectDialog(mActivity.getString(dialogTitleRid), items,
        			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ResolveInfo info = list.get(which);
					Intent intent = new Intent();
	        		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
	        		mActivity.startActivity(intent);
				}
			}).show();
        	return true;
        } else if(list.size() == 1) {
        	ResolveInfo info = list.get(0);
        	Intent intent = new Intent();
    		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    		mActivity.startActivity(intent);
    		return true;
        }
    	return false;
	}
    /**
     * Queries all launcher activities and keeps those whose package matches one of six fixed
     * package names. Results keep the query order. A package with several launcher entries appears
     * once per entry.
     */
    private ArrayList<ResolveInfo> getGalleryList() {
    	String[] galleryPackageList = {"com.alensw.PicFolder",
    		"com.justpictures", "com.google.android.gallery3d",
    		"com.android.gallery3d", "com.cooliris.media","com.htc.album"};
    	Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		final PackageManager pm = mActivity.getPackageManager();
		final List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		final ArrayList<ResolveInfo> appList = new ArrayList<ResolveInfo>();
		for(ResolveInfo item : list) {
			String packageName = item.activityInfo.packageName;
			for(int i=0;i<galleryPackageList.length;i++) {
				if(packageName.equals(galleryPackageList[i]) ) {
					appList.add(item);
					break;
				}
			}
		}
		return appList;
	}
	
	/**
	 * ギャラリーにデータを追加する。
	 * @param filepath
	 */
	public void addImageToGallery(String filepath) {// ギャラリーに画像filepathを取り込みます。
		// The scan runs asynchronously with no completion callback, so the image may not yet be
		// listed when this returns.
		String[] paths = {filepath};
		String[] mimeTypes = {TYPE_JPEG};
		MediaScannerConnection.scanFile(mActivity, paths, mimeTypes, null);
	}
	/**
	 * Like DialogInterface.OnClickListener, but it also receives the EditText content at the
	 * moment of the click.
	 */
	public static interface InputDialogListener {
		void onClick(DialogInterface dialog, int which, String text);
	}
	public AlertDialog createInputDialog(String title,String btnLeft,
			final InputDialogListener l,
			String btnRight,
			final InputDialogListener l2) {
		final EditText editView = new EditText(mActivity);
		OnClickListener listener = new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	           // BUTTON1 and BUTTON2 are the old names for the positive and negative buttons,
	           // matching btnLeft and btnRight. The dialog closes even when the matching listener
	           // is null.
	           if(DialogInterface.BUTTON1 == which) {
	        	
	        	   if(l != null) l.onClick(dialog, which, editView.getText().toString());
	           }else if(DialogInterface.BUTTON2 == which) {
		           	  if(l2 != null) l2.onClick(dialog, which, editView.getText().toString());
	    	   }
	        }
	    };
		return new AlertDialog.Builder(mActivity)
			.setIcon(android.R.drawable.ic_dialog_info).setTitle(title)
			.setView(editView).setPositiveButton(btnLeft, listener)
			.setNegativeButton(btnRight, listener).create();
	}
	/**
	 * Adding 0.5 before the cast rounds to the nearest whole number: 3 dp at scaledDensity 1.5 is
	 * 4.5 + 0.5, which gives 5. convertDipToPixcel gives 4 for the same input.
	 */
	public int getPixelFromDip(Context context, int dp){
		 WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		   DisplayMetrics dm = new DisplayMetrics();
		   wm.getDefaultDisplay().getMetrics(dm);
		   float displayScale = dm.scaledDensity;
		   return (int)(dp*displayScale+0.5f); // 四捨五入
	}

	/**
	 * メール添付などの目的で、ファイルを外部アプリと共有させるためのIntentを発行する。
	 * @param type "image/jpeg"等
	 * @param file
	 */
	public void postShareIntent(String type,int mailSubjectRid, int extraTextRid, File file, int chooserStrRid) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type);
		intent.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(mailSubjectRid));
		intent.putExtra(Intent.EXTRA_TEXT, mActivity.getString(extraTextRid));
		intent.putExtra(Intent.EXTRA_STREAM,Uri.parse("file://" + file.getAbsolutePath()));
		mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(chooserStrRid)));
	}

	/**
	 * テキストを外部アプリと共有させるためのIntentを発行する。
	 */
	public void postShareIntent(String subject, String text, String chooserTitle) {
		// The plain-text type lets any text-sharing app appear in the chooser titled chooserTitle.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		mActivity.startActivity(Intent.createChooser(intent, chooserTitle));
	}
}
