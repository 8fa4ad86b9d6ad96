/*
 * Drives an in-app update of the host app's APK. updateGame stores the URL and dialog style and
 * posts to a main-thread handler, which shows a prompt; confirming on Wi-Fi, or after a
 * mobile-data warning, calls startDownload. startDownload either installs an APK already on disk
 * whose signatures match this app, or starts a worker thread that streams the file to a temp path
 * and posts progress and a final success or failure message back. The handler does all UI work:
 * progress label, status notification, renaming the temp file and opening the package installer.
 * State such as the context, URL, files, notification and dialogs is instance fields, shared
 * across calls through getInstance's static instance.
 */
package com.games.gp.sdks.account;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.games.gp.sdks.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Arrays;

public class GameUpdateUtil {
	/**
	 * Message codes for updateHandler; value 2 is not used.
	 */
	private static final int DOWNLOAD_COMPLETE = 0;
	private static final int DOWNLOAD_FAIL = 1;
	private static final int START_INSTALL = 3;
	private static final int START_DOWNLOAD_QZ = 4;
	private static final int REFRESH_DOWNLOAD = 5;
	private static final int START_DOWNLOAD = 6;
	private static GameUpdateUtil instance = null;
	
	/**
	 * Set by startDownload: the final APK path and the temp file the worker writes into until it
	 * is renamed on success.
	 */
	private File updateFile = null;
	private File updateTempFile = null;
	/**
	 * Created in startDownload before the worker starts; the handler's completion and failure
	 * branches use them, so they are non-null by then.
	 */
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;

	/**
	 * Package-visible so the listener classes can reach it; getInstance overwrites it on every
	 * call.
	 */
	Context context = null;
	private String mDownloadUrl = null;
	private String appName = null;
	
	/**
	 * Localized labels loaded once in the constructor from the first context passed in; later
	 * contexts do not reload them.
	 */
	private String labFreeGet = "";
	private String labUpdateContent = "";
	private String labUpdateNotice = "";
	private String labDownloadContinue = "";
	private String labDownloadCancel = "";
	private String labDownloadFinish = "";
	private String labCancel = "";
	private String labDownloadStart = "";
	private String labDownloadSpeed = "";
	private String labDownloadProcess = "";
	private String labNotice = "";
	private String labNoticeWifi = "";
	private String labDownloadFail = "";
	/**
	 * Above zero selects the custom-view dialogs; zero or below selects the plain message dialogs
	 * with a cancel button.
	 */
	private int curDownloadType = -1;
	
	/**
	 * Progress label inside whichever custom dialog was built last; stays null for the plain
	 * dialogs, hence the null checks in the handler.
	 */
	private TextView textView = null;
	private TextView tvMessage = null;
	private AlertDialog dialog = null;
	
	/**
	 * Bound to the main looper, so the worker thread can post UI and notification updates safely.
	 */
	private Handler updateHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Intent in;
			switch (msg.what) {
			case REFRESH_DOWNLOAD:
				if (textView!=null) {
					textView.setVisibility(View.VISIBLE);
					textView.setText((String) msg.obj);	
				}
				break;
			case DOWNLOAD_COMPLETE:
				if (textView!=null) {
					textView.setVisibility(View.VISIBLE);
					textView.setText(labDownloadFinish);	
				}
				// The installer is pointed at updateFile, so the temp file must be renamed first.
				updateTempFile.renameTo(updateFile);
				Uri uri = Uri.fromFile(updateFile);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				// Kept in the notification so that tapping it reopens the installer later.
				PendingIntent updatePendingIntent = PendingIntent.getActivity(
						context, 0, intent, 0);
				//开启更新
				Intent updateIntent = new Intent();
				updateIntent.setAction(Intent.ACTION_VIEW);
				updateIntent.setDataAndType(Uri.fromFile(updateFile), "application/vnd.android.package-archive");
				if (context != null) {
					context.startActivity(updateIntent);
				}
				
				//更新参数,注意这里的updatePendingIntent参数
				setLatestEventInfo(context, appName, labDownloadFinish,
						updatePendingIntent);
				// Every notify here uses id 0, so each call replaces the single update
				// notification.
				updateNotificationManager.notify(0, updateNotification);
				break;
			case DOWNLOAD_FAIL:
				setLatestEventInfo(context, appName, labDownloadFail,
						null);
				updateNotificationManager.notify(0, updateNotification);
				break;
			// Reached when a verified APK already exists, so only the installer is launched, with
			// no notification.
			case START_INSTALL:
				if (textView!=null) {
					textView.setVisibility(View.VISIBLE);
					textView.setText(labDownloadFinish);	
				}
				in = new Intent();
				in.setAction(Intent.ACTION_VIEW);
				in.setDataAndType(Uri.fromFile(updateFile), "application/vnd.android.package-archive");
				if (context != null) {
					context.startActivity(in);
				}
				break;
			// Posted by updateGame so the dialog is always built on the main thread.
			case START_DOWNLOAD_QZ:
				showUpdateDialog();
				break;
			case START_DOWNLOAD:
				Toast.makeText(context, labDownloadStart, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * Labels come from Res by resource name; appName is the app's label and is used as the
	 * notification title.
	 */
	public GameUpdateUtil(Context context) {
		this.context = context;
		labFreeGet = Res.getString(context, "lab_free_get");
		labUpdateContent = Res.getString(context, "lab_update_content");
		labUpdateNotice = Res.getString(context, "lab_update_notice");
		labDownloadContinue = Res.getString(context, "lab_download_continue");
		labDownloadCancel = Res.getString(context, "lab_download_cancel");
		labDownloadFinish = Res.getString(context, "lab_download_finish");
		labCancel = Res.getString(context, "lab_cancel");
		labDownloadStart = Res.getString(context, "lab_download_start");
		labDownloadSpeed = Res.getString(context, "lab_download_speed");
		labDownloadProcess = Res.getString(context, "lab_download_process");
		labNotice = Res.getString(context, "lab_notice");
		labNoticeWifi = Res.getString(context, "notice_wifi");
		labDownloadFail = Res.getString(context, "lab_download_failed");
		final PackageManager pm = context.getPackageManager();
		appName = context.getApplicationInfo().loadLabel(pm).toString();
	}

	/**
	 * Creates the shared instance once, then rebinds it to the caller's context so dialogs attach
	 * to the current screen.
	 */
	public static GameUpdateUtil getInstance(Context context) {
		if (instance == null){
			instance = new GameUpdateUtil(context);
		}
		instance.context = context;
		return instance;
	}

	/**
	 * Only stores the settings and posts a message; the dialog appears on a later main-looper
	 * pass.
	 */
	public void updateGame(String downloadUrl, int type) {
		Logger.i("downloadUrl="+downloadUrl +" type="+type);
		curDownloadType = type;
		mDownloadUrl = downloadUrl;
		updateHandler.sendEmptyMessage(START_DOWNLOAD_QZ);
	}

	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(labNotice);
		// The custom branch has no cancel button, and the dialog is made non-cancelable below, so
		// the user can only download or, off Wi-Fi, reach the warning page.
		if (curDownloadType > 0) {
			final Button button = new Button(context);
			LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);
			buttonParams.setMargins(0, 40, 0, 0);
			button.setLayoutParams(buttonParams);
			button.setText(labFreeGet);
			
			tvMessage = new TextView(context);
			LayoutParams tvMessageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);
			tvMessageParams.setMargins(40, 0, 40, 0);
			tvMessage.setLayoutParams(tvMessageParams);
			tvMessage.setTextColor(0xFFFFFFFF);
			tvMessage.setTextSize(16.0f);
			tvMessage.setText(labUpdateContent);
			
			// Kept hidden until the handler writes the first progress or finish text into it.
			textView = new TextView(context);
			LayoutParams textViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);
			textViewParams.setMargins(0, 40, 0, 0);
			textView.setLayoutParams(textViewParams);
			textView.setTextColor(0xFFFFFFFF);
			textView.setTextSize(16.0f);
			textView.setVisibility(View.GONE);
			
			LinearLayout layout=new LinearLayout(context);  
			layout.setGravity(Gravity.CENTER);
			layout.setOrientation(LinearLayout.VERTICAL);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(layoutParams);
			layout.addView(tvMessage);
			layout.addView(button);
			layout.addView(textView);
			
			builder.setView(layout);
			
			button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// On Wi-Fi the download starts inside this same dialog; any other network
					// closes it and shows the mobile-data warning instead.
					if (BaseNet.getNetType(context) == ConnectivityManager.TYPE_WIFI) {
						tvMessage.setText(labUpdateNotice);
						startDownload();
						button.setVisibility(View.GONE);
					} else {
						dialog.dismiss();
						show3GPage();
					}
				}
			});
		} else {
			builder.setMessage(labUpdateNotice);
			builder.setPositiveButton(labFreeGet,new 
					DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (BaseNet.getNetType(context) == ConnectivityManager.TYPE_WIFI) {
						startDownload();
						dialog.dismiss();
					} else {
						dialog.dismiss();
						show3GPage();
					}
				}
			});
			builder.setNegativeButton(labCancel,new 
					DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		// Stored in a field so the custom button's listener can dismiss it later.
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Called from click listeners on the main thread; the network transfer itself runs on the
	 * worker thread started at the end.
	 */
	final void startDownload() {
		String apkPath = Constants.PATH_DOWNLOAD;
		// External storage root when Tools reports an SD card, otherwise the app's private data
		// folder.
		if (Tools.hasSdCard(context)) {
			apkPath = Environment.getExternalStorageDirectory().getPath() + "/" +
					apkPath;
		} else {
			apkPath = "/data/data/" + context.getPackageName() + "/" + apkPath;
		}
		FileUtil.sureDirExists(apkPath);
		String apkName = FileUtil.getFileNameFromDownloadUrl(mDownloadUrl);
		updateFile = new File(apkPath + apkName);
		updateTempFile = new File(apkPath + "temp" + apkName); // 临时文件   
		// Skips the network only when an earlier download is on disk and signed like this app.
		if(updateFile.exists() && isSignedAsApp(updateFile)){
			updateHandler.sendEmptyMessage(START_INSTALL);
		}else{
			// Queues the start toast; it shows after this method returns, because the handler runs
			// on the same main thread.
			updateHandler.sendEmptyMessage(START_DOWNLOAD);
	 
			updateNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			updateNotification = new Notification();
			// Icon and ticker set here are what setLatestEventInfo copies into each rebuilt
			// notification.
			updateNotification.icon = getId(context, "icon", "drawable");
			updateNotification.tickerText = labDownloadStart;	
			setLatestEventInfo(context, appName, "0%", 
					null);
			updateNotificationManager.notify(0, updateNotification);
			
			// Each call starts a new thread; nothing stops a second concurrent download.
			new Thread(new updateRunnable()).start();
		}
			
	}
	
	/** 已存在的安装包与本应用签名相同才直接安装 */
	private boolean isSignedAsApp(File apk) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		try {
			// Arrays.equals compares element by element in order, so both sides need the same
			// signatures in the same order; an unparsable archive or one with no signatures gives
			// false.
			return archive != null && archive.signatures != null && archive.signatures.length > 0
					&& Arrays.equals(archive.signatures, pm.getPackageInfo(context.getPackageName(),
							PackageManager.GET_SIGNATURES).signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** 用Notification.Builder按原通知的图标和提示重建通知 */
	private void setLatestEventInfo(Context context, String title, String text,
			PendingIntent intent) {
		// Reads the icon and ticker from the current updateNotification, so that field must
		// already be set; the first object is made in startDownload.
		updateNotification = new Notification.Builder(context).setSmallIcon(updateNotification.icon)
				.setTicker(updateNotification.tickerText).setContentTitle(title)
				.setContentText(text).setContentIntent(intent).build();
	}

   /**
    * Looks up a resource id by name in this package; Android returns 0 when none matches.
    */
   public int getId(Context context, String name, String type) {
       return context.getResources().getIdentifier(name, type,
               context.getPackageName());
   }

	/**
	 * 下载文件并保存到saveFile
	 * 
	 * @param downloadUrl
	 * @param saveFile
	 * @return 已下载的字节数
	 * @throws Exception
	 */
	private long downloadUpdateFile(String downloadUrl, File saveFile)
			throws Exception {
		// downloadCount is the percentage shown in the notification; totalSize is the number of
		// bytes written so far.
		int downloadCount = 0;
		int currentSize = 0;
		long totalSize = 0;
		int updateTotalSize = 0;
		
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;
		
		try {
			URL url = new URL(downloadUrl);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
			if (currentSize > 0) {
				httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize
						+ "-");
			}
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			// The server's Content-Length in bytes, or -1 when the server does not send it.
			updateTotalSize = httpConnection.getContentLength();
			// A 404 throws, so the worker reports failure instead of saving an error page.
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new Exception("fail!");
			}
			is = httpConnection.getInputStream();
			// Append is false, so any leftover temp file from an earlier attempt is overwritten.
			fos = new FileOutputStream(saveFile, false);
			byte[] buffer = new byte[4096];
			int readsize = 0;
			DecimalFormat dcmFmt = new DecimalFormat("0.00");
			// Sizes are shown in KB with two decimals, for example 2,048,000 bytes gives 2000.00.
			String updateTotalSizeM = dcmFmt.format(updateTotalSize/1024.0);	
			int i = 0;
			while ((readsize = is.read(buffer)) > 0) {
				i++;
				fos.write(buffer, 0, readsize);
				totalSize += readsize;
				// The first chunk always shows 1; after that the value rises by one when the real
				// percentage minus one exceeds it. For a 1,000,000-byte file, 30,000 bytes is 3
				// percent, and 3-1>1 moves it to 2, so it trails the real value by about two and
				// grows by at most one per chunk.
				if(downloadCount == 0||(int) (totalSize * 100 / updateTotalSize) - 1>downloadCount){
					downloadCount+=1;
					setLatestEventInfo(context, String.format(
							labDownloadProcess, downloadCount), "", 
							null);
					updateNotificationManager.notify(0, updateNotification);
				}
				// Every sixth read, so at most about 24 KB with the 4096-byte buffer, the dialog
				// label gets a downloaded/total text through the handler.
				if ( i%6 == 0 ) {
					double totalSizeM = totalSize/1024.0;
					Message msg = new Message();
					msg.what = REFRESH_DOWNLOAD;
					msg.obj = String.format(labDownloadSpeed,
							dcmFmt.format(totalSizeM), updateTotalSizeM);
					updateHandler.sendMessage(msg);
				}
			}
		} finally {
			// Runs on success and on any exception, so the connection and both streams are
			// released before the worker reports.
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (is != null) {
				is.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
		// Zero bytes means the body was empty, which the worker treats as a failure.
		return totalSize;
	}
	
	/**
	 * Runs on the worker thread; it reports exactly one message, success or failure, to
	 * updateHandler.
	 */
	class updateRunnable implements Runnable {
		/**
		 * Obtained when startDownload constructs the runnable, on the calling thread, and then
		 * filled in on the worker.
		 */
		Message message = updateHandler.obtainMessage();
		

		public void run() {
			message.what = DOWNLOAD_COMPLETE;
			try {
				long downloadFileSize = downloadUpdateFile(mDownloadUrl,
						updateTempFile);
				// Only a non-empty download counts as success; an empty body or any exception
				// sends DOWNLOAD_FAIL.
				if (downloadFileSize > 0) {
					// 下载成功
					updateHandler.sendMessage(message);
				} else {
					message.what = DOWNLOAD_FAIL;
					updateHandler.sendMessage(message);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				message.what = DOWNLOAD_FAIL;
				updateHandler.sendMessage(message);
			}
		}
	}
	
	/**
	 * Shown when the device is not on Wi-Fi, to confirm downloading over mobile data.
	 */
	private void show3GPage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(labNotice);
		// The custom style's cancel button quits the game, while the plain style's cancel only
		// closes the dialog.
		if (curDownloadType > 0) {
			TextView message = new TextView(context);
			message.setTextColor(0xFFFFFFFF);
			message.setText(labNoticeWifi);
			Button btnContinue = new Button(context);
			btnContinue.setText(labDownloadContinue);
			Button btnCancel = new Button(context);
			btnCancel.setText(labDownloadCancel);
			LinearLayout row = new LinearLayout(context);
			row.addView(btnContinue);
			row.addView(btnCancel);
			btnContinue.setOnClickListener(new DownloadClickListener(this, row));
			btnCancel.setOnClickListener(new ExitClickListener(this));
			// Replaces the shared progress label so handler updates show in this dialog and not
			// the one just dismissed.
			textView = new TextView(context);
			textView.setTextColor(0xFFFFFFFF);
			textView.setVisibility(View.GONE);
			LinearLayout layout = new LinearLayout(context);
			layout.setGravity(Gravity.CENTER);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(message);
			layout.addView(row);
			layout.addView(textView);
			builder.setView(layout);
		} else {
			builder.setMessage(labNoticeWifi);
			builder.setPositiveButton(labDownloadContinue, new DownloadDialogListener(this));
			builder.setNegativeButton(labDownloadCancel, new DismissDialogListener(this));
		}
		// Overwrites the dialog field, so later dismiss calls target this warning dialog.
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}
	
}
