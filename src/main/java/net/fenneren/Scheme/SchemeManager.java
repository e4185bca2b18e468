package net.fenneren.Scheme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import net.fenneren.GPS.GpsInfo;

/**
 * Schemeurl 관련 이벤트 핸들링 하는곳
 */
public class SchemeManager {
	public static SchemeManager mSchemeManager = null;
	public static Context mContext = null;

	public void SchemeManager(Context context) {
		this.mContext = context;
	}

	/**
	 * Every call stores its context, which openMap and canOpenUri use, so they work on the screen
	 * that is open now.
	 */
	public static SchemeManager getInstance(Context context) {
		if (null == mSchemeManager) {
			mSchemeManager = new SchemeManager();
		}
		mContext = context;
		return mSchemeManager;
	}
	
	public boolean openUri(Context context, String uri) {
		boolean canOpen = false;
		return canOpen;
	}
	
	/**
	 * helpkakao 스킴이면 처리하고 true 반환
	 */
	public boolean canOpenUri(String uri) {
		// Any uri containing "helpkakao" returns true, even when it does not match the
		// "open"/"Map" path and nothing is launched.
		if( uri.contains("helpkakao")) {
			// These offsets are fixed: 12 characters are dropped, then "open" plus one character,
			// then "Map" plus one. A uri shorter than 12 characters throws
			// StringIndexOutOfBoundsException.
			String beforeUri = uri.substring(12);
			if( beforeUri.startsWith("open") ) {
				beforeUri = beforeUri.substring(5);
				if( beforeUri.startsWith("Map") ) {
					beforeUri = beforeUri.substring(4);
					// Everything after the first '=' is kept. For "x=car&lat=1" that is
					// "car&lat=1". Without any '=' this throws ArrayIndexOutOfBoundsException.
					String strLatLong = beforeUri.split("=", 2)[1];
					GpsInfo mGpsInfo = new GpsInfo(mContext);
					Location loc = mGpsInfo.getLocation();
					openMap(loc,strLatLong);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * 현재 위치에서 다음맵 길찾기 실행
	 */
	public void openMap(Location loc, String strAdd) {
		String strStartPoint = loc.getLatitude() + "," + loc.getLongitude();
		String direction = "";
		// Used where the uri has no lat or long.
		String strEndLat = "37.286460";
		String strEndLong = "127.058788";

		if (strAdd.contains("lat") || strAdd.contains("long")) {
			String[] latLong = strAdd.split("&");
			try {
				for (String str : latLong) {
					if (str.startsWith("lat")) {
						strEndLat = str.split("=")[1];
					} else if (str.startsWith("long")) {
						strEndLong = str.split("=")[1];
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		// The mode is matched by substring in the order car, transport, walk. If none matches,
		// nothing is started.
		if( strAdd.contains("car") ) {
			direction = "daummaps://route?sp="+ strStartPoint +"&ep=" + strEndLat + ", " + strEndLong + "&by=CAR";
		} else if( strAdd.contains("transport") ){
			direction = "daummaps://route?sp="+ strStartPoint +"&ep=" + strEndLat + ", " + strEndLong + "&by=PUBLICTRANSIT";
		} else if( strAdd.contains("walk") ) {
			direction = "daummaps://route?sp="+ strStartPoint +"&ep=" + strEndLat + ", " + strEndLong + "&by=FOOT";
		}
		if (direction.length() == 0) {
			return;
		}
		// Any Throwable from starting the map is treated as the map app being absent, so the
		// dialog offers its store page.
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(direction));
			mContext.startActivity(i);
		} catch (Throwable e) {
			AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(mContext);
			mAlertDialog.setTitle("다음맵 실행 오류");
			mAlertDialog.setMessage("다음맵이 설치되어 있지 않습니다. 마켓으로 이동하시겠습니까?");
			mAlertDialog.setPositiveButton("확인",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "net.daum.android.map")));
						}
					});

			// Cancel 버튼
			mAlertDialog.setNegativeButton("취소",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			mAlertDialog.show();
			e.printStackTrace();
		}
	}
}
