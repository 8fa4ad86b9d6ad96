/*
 * HTTP client for the ad server. The base URL is read from the manifest meta-data when the client
 * is built. Each public call appends a path to that base and goes through one request routine,
 * which sends a GET, or a POST when given a body, and copies a 200 response into a stream. The
 * string form decodes that response as UTF-8 and turns any failure into an empty string. Downloads
 * stream straight into a file.
 */
package com.games.gp.sdks.ad.net;

import android.content.Context;
import android.content.pm.PackageManager;

import com.games.gp.sdks.Logger;
import com.games.gp.sdks.account.GPSDK;
import com.games.gp.sdks.ad.models.ShowData.PushType;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 与广告服务器的通信，服务器地址为manifest的meta-data "gmg_ad_server"
 */
public class ADNet {
	private Context mContext;
	/**
	 * Stays empty when the meta-data is missing; each request URL is then only a relative path, so
	 * parsing fails and the request returns an empty result.
	 */
	private String mServer = "";

	public ADNet(Context context) {
		mContext = context;
		try {
			mServer = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("gmg_ad_server");
		} catch (Exception e) {
			Logger.e("gmg_ad_server not set: " + e.getMessage());
		}
	}

	/** 广告规则，JSON数组 */
	public String GetAdRules() {
		// Paths are plainly concatenated, so the configured base must end with a slash.
		return Request(mServer + "ad_rules.json", null);
	}

	/** 内推游戏列表，JSON数组 */
	public String GetGameList() {
		return Request(mServer + "games.json", null);
	}

	/** 发送日志，返回服务器的应答，失败时为"" */
	public String SendAdResult(String action, PushType type, int position, String info) {
		JSONObject log = new JSONObject();
		try {
			log.put("action", action);
			log.put("type", type.value);
			log.put("position", position);
			log.put("info", info);
			log.put("uid", GPSDK.getUid());
			log.put("package", mContext.getPackageName());
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
		return Request(mServer + "log", log.toString());
	}

	/** 下载文件到file，成功返回true */
	public boolean DownloadFile(String url, File file) {
		try {
			// The stream is closed on every path; a failed download can still leave a partial or
			// empty file behind.
			FileOutputStream fos = new FileOutputStream(file);
			try {
				return Request(url, null, fos);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			Logger.e("download " + url + " : " + e.getMessage());
			return false;
		}
	}

	private String Request(String url, String post) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		return Request(url, post, out) ? new String(out.toByteArray(), StandardCharsets.UTF_8) : "";
	}

	/** GET，post不为null时POST；应答写入out，应答码为200时返回true */
	private boolean Request(String url, String post, OutputStream out) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Timeouts in ms: 10 s to connect and 20 s for each read.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (post != null) {
				conn.setDoOutput(true);
				conn.getOutputStream().write(post.getBytes(StandardCharsets.UTF_8));
			}
			// Any code other than 200 returns false without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			InputStream is = conn.getInputStream();
			byte[] buffer = new byte[4096];
			int readsize;
			// read returns -1 at the end of the stream and never 0 for a non-empty buffer, so the
			// loop ends only at the end.
			while ((readsize = is.read(buffer)) > 0) {
				out.write(buffer, 0, readsize);
			}
			is.close();
			return true;
		} catch (Exception e) {
			Logger.e("request " + url + " : " + e.getMessage());
			return false;
		} finally {
			// disconnect runs on every path, including the early return for a non-200 code.
			if (conn != null)
				conn.disconnect();
		}
	}
}
