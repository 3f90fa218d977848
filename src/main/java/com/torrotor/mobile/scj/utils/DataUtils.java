/*
 * Static helpers with no instance state. The public static fields are process-wide values that one
 * screen writes and another reads; they hold whatever was written last and have no
 * synchronization. The date helpers all go through reformat, which parses only the leading part
 * that matches the source pattern and returns the input unchanged on failure. Formatting uses
 * Locale.CHINA and a shared two-decimal DecimalFormat.
 */
package com.torrotor.mobile.scj.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.torrotor.mobile.scj.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 数据工具：请求时间戳、网络状态、缓存目录、日期/金额/距离的显示格式、图片处理，
 * 以及页面之间传递状态用的静态变量。
 * 服务器的时间格式为 "yyyy-MM-dd HH:mm:ss"；无法按预期格式解析的日期原样返回。
 */
public class DataUtils {

	/** 扫码结果（CaptureActivity 写入，读取的页面用后清空）。 */
	public static String sScanCode = "";
	/** 选中的车型：品牌 id、车系 id、车型 id、车型名称、排量。 */
	public static ArrayList<String> sCarModel = new ArrayList<String>();
	/** 会员卡刷新后的新余额，-1 表示没有变化。 */
	public static float sMoney = -1;
	public static boolean sHasNewCard;
	public static boolean sIsCardDeleted;
	public static boolean sIsFlowDeleted;
	public static boolean sHasNewPraise;
	/** 详情页新增的评论数。 */
	public static int sNewComment;
	public static boolean sIsAvatarChanged;
	/** 本次运行中是否已从服务器更新过本地服务分类库。 */
	public static boolean sIsCheckDb;
	/** 本次运行中是否已检查过首页广告图。 */
	public static boolean sIsBannerLoad;

	private static final DecimalFormat TWO_DECIMALS = new DecimalFormat("0.00");

	/** 请求时间戳：Unix 时间，单位秒。 */
	public static String getTimeStamp() {
		// Integer division truncates: 1400000000999 ms becomes "1400000000".
		return String.valueOf(System.currentTimeMillis() / 1000L);
	}

	public static boolean isConn(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null, which counts as not connected.
		return info != null && info.isConnected();
	}

	/** 无网络提示：可转到系统的网络设置。 */
	public static void setNetworkMethod(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.prompt)
				.setMessage(R.string.not_connect)
				.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/** 应用的进程是否已不在前台。 */
	public static boolean isAppBackgroundRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
			if (info.processName.equals(context.getPackageName())) {
				// Only this package's process entry is checked. Any importance other than
				// foreground, including visible, counts as background.
				return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		// A process missing from the list counts as not in the background.
		return false;
	}

	public static String getCurrentVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty string means the version name could not be read.
			return "";
		}
	}

	/** 手机号：1 开头的 11 位数字。 */
	public static boolean checkMobile(String mobile) {
		// matches requires the whole string to fit: a 1, a digit from 3 to 9, then nine more
		// digits, 11 in all. Calling it on a null mobile throws.
		return mobile.matches("1[3-9]\\d{9}");
	}

	/** 缓存目录（应用的内部缓存目录，图片缓存在其下的 temp 中），以分隔符结尾。 */
	public static String getCacheDirectory(Context context) {
		return context.getCacheDir().getPath() + File.separator;
	}

	/**
	 * 拍照、头像等图片文件的目录：外部存储的应用缓存目录（相机程序要能写入），不可用时用内部缓存目录；
	 * 以分隔符结尾。
	 */
	public static String getImageCacheDirectory(Context context) {
		// Returns null when external storage is not available.
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return dir.getPath() + File.separator;
	}

	/** 按当前时间生成的照片文件名。 */
	public static String getPhotoName() {
		// The name has one-second resolution, so two photos taken in the same second get the same
		// name.
		return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".jpg";
	}

	/** 网址最后一个 "/" 之后的部分。 */
	public static String getUrlFileName(String url) {
		// With no slash, lastIndexOf returns -1 and the whole url is returned.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/** 文件大小，如 "512B"、"3.20KB"、"1.25MB"。 */
	public static String getFileSize(long size) {
		// Example: 3277 bytes gives "3.20KB" (3277 / 1024 = 3.2001), and 1048576 bytes gives
		// "1.00MB".
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return TWO_DECIMALS.format(size / 1024d) + "KB";
		}
		return TWO_DECIMALS.format(size / (1024d * 1024d)) + "MB";
	}

	/** 挪车码：扫码内容中 "c=" 之后的参数值；没有 "c=" 时原样返回。 */
	public static String getPlateCode(String code) {
		// Example: "x?c=AB12&d=1" gives "AB12"; without a following '&', everything after "c=" is
		// returned.
		int start = code.indexOf("c=");
		if (start < 0) {
			return code;
		}
		String plate = code.substring(start + 2);
		int end = plate.indexOf('&');
		return end < 0 ? plate : plate.substring(0, end);
	}

	/** 距离：不足 1000 米显示为米，否则为公里，如 "850m"、"1.2km"。 */
	public static String convertMetre(int metre) {
		// Example: 999 gives "999m", and 1260 gives 1.26 km, shown as "1.3km".
		return metre < 1000 ? metre + "m" : new DecimalFormat("0.0").format(metre / 1000f) + "km";
	}

	/** 金额保留两位小数，withSymbol 时前加 "¥"。 */
	public static String convertMoney(double money, boolean withSymbol) {
		// Example: 12.5 with the symbol gives "¥12.50".
		return (withSymbol ? "¥" : "") + TWO_DECIMALS.format(money);
	}

	/** 价格保留两位小数，如 "12.5" 显示为 "12.50"。 */
	public static String getFormatPrice(String price) {
		// Double.parseDouble throws when price is not a number.
		return TWO_DECIMALS.format(Double.parseDouble(price));
	}

	/** 订单号、服务码每 4 位用空格隔开。 */
	public static String getFormatOrderNumber(String number) {
		// The lookahead (?=.) adds no trailing space: "123456789" becomes "1234 5678 9", and
		// "12345678" becomes "1234 5678".
		return number.replaceAll("(.{4})(?=.)", "$1 ");
	}

	/** 把 date 从格式 from 转为格式 to；解析不了时原样返回。 */
	private static String reformat(String date, String from, String to) {
		try {
			// SimpleDateFormat.parse(String) reads only what the pattern needs, so "2014-05-01
			// 12:30:00" parses under "yyyy-MM-dd" and the time is ignored.
			return new SimpleDateFormat(to, Locale.CHINA).format(new SimpleDateFormat(from, Locale.CHINA).parse(date));
		} catch (ParseException e) {
			return date;
		}
	}

	/** "2014-05-01 12:30:00" → "01 05月"（日在前两位）。 */
	public static String getDate(String date) {
		return reformat(date, "yyyy-MM-dd", "dd MM月");
	}

	/** "2014-05-01" → "01 05月 星期四"（星期从第 7 位起）；当天为 "今天"。 */
	public static String getDateWithWeek(String date) {
		// Only the first ten characters (the yyyy-MM-dd part) are compared with today's date; a
		// shorter string is compared whole.
		if (new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()).equals(date.substring(0, Math.min(10, date.length())))) {
			return "今天";
		}
		// With Locale.CHINA, EEEE gives the full Chinese weekday name.
		return reformat(date, "yyyy-MM-dd", "dd MM月 EEEE");
	}

	/** "2014-05-01 12:30:00" → "05-01 12:30"。 */
	public static String getShortDate(String date) {
		return reformat(date, "yyyy-MM-dd HH:mm", "MM-dd HH:mm");
	}

	/** "2014-05-01..." → "2014.05.01"。 */
	public static String getShortDateYMDDot(String date) {
		return reformat(date, "yyyy-MM-dd", "yyyy.MM.dd");
	}

	/** "2014.05.01" → "2014-05-01"（发给服务器的日期格式）。 */
	public static String getShortDateYMD(String date) {
		return reformat(date, "yyyy.MM.dd", "yyyy-MM-dd");
	}

	public static String getShortDateTimeYMDDotDate(Date date) {
		return new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA).format(date);
	}

	/** "2014-05-01 12:30:00" → "2014年"。 */
	public static String getCDateY(String date) {
		return reformat(date, "yyyy-MM-dd", "yyyy年");
	}

	/** "2014-05-01 12:30:00" → "05月01日 12:30"。 */
	public static String getCDateMDHM(String date) {
		return reformat(date, "yyyy-MM-dd HH:mm", "MM月dd日 HH:mm");
	}

	/** 毫秒时间 → "HH:mm"。 */
	public static String convertMillisToHourAndMinute(long millis) {
		return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(millis));
	}

	/**
	 * 两列瀑布流中一张图片的显示尺寸 {宽, 高}：宽为（屏宽 - 20dp）/ 2，高按原图比例。
	 */
	public static int[] calculateSize(Context context, int width, int height) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Example: 1080 px wide at density 3.0 gives (1080 - 60) / 2 = 510 per column.
		int columnWidth = (int) ((metrics.widthPixels - 20 * metrics.density) / 2);
		// Multiplying before dividing keeps precision: a 1000 x 800 image gets 800 * 510 / 1000 =
		// 408. A width of 0 throws ArithmeticException.
		return new int[] { columnWidth, height * columnWidth / width };
	}

	/** 按给定宽高缩放的图片。 */
	public static Bitmap getBitmapFromFile(File file, int width, int height) {
		// The file is decoded at full size before scaling, so memory briefly holds both the
		// original and the scaled bitmap.
		return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file.getPath()), width, height, true);
	}

	/** 读入图片并切成半径为 radius 像素的圆角。 */
	public static Bitmap cropToRoundCorner(String path, int radius) {
		Bitmap source = BitmapFactory.decodeFile(path);
		Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// radius is in pixels, not dp. The mask is drawn first and SRC_IN keeps only the source
		// pixels inside it.
		canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, 0, 0, paint);
		return output;
	}
}
