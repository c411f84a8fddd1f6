package jp.co.vellato.android.extension;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import jp.co.vellato.android.mangagenerator.R;

/**
 * 異常終了のレポート。
 * setup installs an uncaught-exception handler that saves a report file before the app dies;
 * bugreport, at the next start, offers that report by mail and then removes it.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {
	/** Report file, in the app's internal files folder. */
	public static final String REPORT_FILE_NAME = "bug_report.txt";

	/** Indexes into the texts array (R.array.error_reporter). */
	public static final int TEXT_TITLE = 0;
	public static final int TEXT_MESSAGE = 1;
	public static final int TEXT_SEND = 2;
	public static final int TEXT_CANCEL = 3;
	public static final int TEXT_MAIL_ADDRESS = 4;
	public static final int TEXT_MAIL_SUBJECT = 5;

	private static Context sContext;
	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	private ErrorReporter(Thread.UncaughtExceptionHandler defaultHandler) {
		mDefaultHandler = defaultHandler;
	}

	/**
	 * Several screens call this in onCreate: the handler is installed once, later calls only
	 * refresh the context it writes with.
	 */
	public static void setup(Context context) {
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (!(current instanceof ErrorReporter)) {
			Thread.setDefaultUncaughtExceptionHandler(new ErrorReporter(current));
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			Context context = sContext;
			if (context != null) {
				FileEx.writeByteArray(createReport(context, ex).getBytes("UTF-8"),
						getReportFile(context).getAbsolutePath());
			}
		} catch (Throwable t) {
			Logger.e("Failed to save the error report", t);
		}
		// The platform's handler still ends the process as usual.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private static File getReportFile(Context context) {
		return new File(context.getFilesDir(), REPORT_FILE_NAME);
	}

	private static String createReport(Context context, Throwable ex) {
		String versionName = "unknown";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.w("Package info not found", e);
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println("DATE: " + DateTimeEx.getPresentDateTime("yyyy/MM/dd HH:mm:ss"));
		pw.println("APP VERSION: " + versionName);
		pw.println("DEVICE: " + Build.DEVICE);
		pw.println("MODEL: " + Build.MODEL);
		pw.println("OS VERSION: " + Build.VERSION.SDK_INT);
		pw.println();
		ex.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/**
	 * 前回の異常終了のレポートがあれば、アプリのアイコンとR.array.error_reporterの文言で送信を尋ねる。
	 */
	public static void bugreport(Activity activity) {
		bugreport(activity, activity.getApplicationInfo().icon,
				activity.getResources().getStringArray(R.array.error_reporter));
	}

	/**
	 * 前回の異常終了のレポートがあれば、メールで送るかを尋ねるダイアログを出す。
	 * Either answer removes the report, so it is offered once; the dialog cannot be cancelled.
	 * @param iconRid ダイアログのアイコン
	 * @param texts タイトル, メッセージ, 送信ボタン, キャンセルボタン, 宛先, 件名 (TEXT_* の順)
	 */
	public static void bugreport(final Activity activity, int iconRid, final String[] texts) {
		final File file = getReportFile(activity);
		if (!file.exists()) {
			return;
		}
		final String report;
		try {
			report = new String(FileEx.readByteArray(file), "UTF-8");
		} catch (IOException e) {
			Logger.e("Failed to read the error report", e);
			file.delete();
			return;
		}
		new AlertDialog.Builder(activity)
				.setIcon(iconRid)
				.setTitle(texts[TEXT_TITLE])
				.setMessage(texts[TEXT_MESSAGE])
				.setCancelable(false)
				.setPositiveButton(texts[TEXT_SEND], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						file.delete();
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("message/rfc822");
						intent.putExtra(Intent.EXTRA_EMAIL, new String[] { texts[TEXT_MAIL_ADDRESS] });
						intent.putExtra(Intent.EXTRA_SUBJECT, texts[TEXT_MAIL_SUBJECT]);
						intent.putExtra(Intent.EXTRA_TEXT, report);
						activity.startActivity(Intent.createChooser(intent, texts[TEXT_TITLE]));
					}
				})
				.setNegativeButton(texts[TEXT_CANCEL], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						file.delete();
					}
				})
				.show();
	}
}
