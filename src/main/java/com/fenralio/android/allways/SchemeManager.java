package com.fenralio.android.allways;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.webkit.WebView;

public class SchemeManager {

	public static Context mContext;
	public static SchemeManager mSchemeManager;
	
	/**
	 * Stores the given context in the same static field that getInstance sets.
	 */
	public void SchemeManager(Context mContext) {
		this.mContext = mContext;
	}
	
	/**
	 * Every call stores its context, so dialogs and launches use the screen that is open now.
	 */
	public static SchemeManager getInstance(Context ctx) {
		
		if(mSchemeManager == null) {
			mSchemeManager = new SchemeManager();
		}
		mContext = ctx;
		return mSchemeManager;
	}
	
	/**
	 * Returns true whenever the marker appears, whether or not a map is opened. After the first 12
	 * characters are dropped, a remainder such as "open/Map?app=car" becomes "Map?app=car", then
	 * "app=car", and the text after the first "=" ("car") selects the travel mode. The untouched
	 * uri is passed on so openMap can read lat/long from it.
	 */
	public boolean canOpenUri(String param, Location location) {
		boolean rslt = false;
		// openMap reads lat/long from the full uri
		String uri = param;
	
		if(param.contains("helpkakao")) {
			
			param = param.substring(12);
			
			if(param.startsWith("open")) {
				param = param.substring(5);
				if(param.startsWith("Map")) {
					param = param.substring(4);
					String app = param.split("=")[1];
					openMap(location, app, uri);
				}
			}
			
			rslt = true;
		}
		
		return rslt;
	}
	
	public void openMap(Location location, String app, String param) {
		String fromPos = "";
		String toPos = "";
	
		fromPos += location.getLatitude();
		fromPos += ",";
		fromPos += location.getLongitude();
		toPos = "37.286460, 127.058788";
		
		if(param.contains("lat") || param.contains("long")) {
			String arrFromTo[] = null;
			
			arrFromTo = param.split("&");
			
			try {
				// Pieces split on "&" are matched by prefix. For example, "lat=1.5" sets the
				// destination to "1.5" and a later "long=2.5" appends ", 2.5". If a long piece
				// comes before the lat piece, the lat value overwrites it.
				for(String pos : arrFromTo) {
					
					if(pos.startsWith("lat")) {
						toPos = pos.split("=")[1];
					} else if(pos.startsWith("long")) {
						toPos += ", ";
						toPos += pos.split("=")[1];
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		
		String mMapUrl = "";
		// If no mode matches, the url stays empty and nothing is started.
		if(app.contains("car")) {
			mMapUrl = "daummaps://route?sp="+fromPos+"&ep="+toPos+"&by=CAR";
		} else if(app.contains("transport")) {
			mMapUrl = "daummaps://route?sp="+fromPos+"&ep="+toPos+"&by=PUBLICTRANSIT";
		} else if(app.contains("walk")) {
			mMapUrl = "daummaps://route?sp="+fromPos+"&ep="+toPos+"&by=FOOT";
		}
		
		if (mMapUrl.length() == 0) {
			return;
		}
		// If no installed app handles the route intent, the catch block offers to open the map
		// app's store page.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mMapUrl));
			mContext.startActivity(intent);
		} catch (Throwable t) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
			 
	        // Setting Dialog Title
	        alertDialog.setTitle("다음맵 실행 오류");
	 
	        // Setting Dialog Message
	        alertDialog.setMessage("다음맵이 설치되어 있지 않습니다. 마켓으로 이동하시겠습니까?");
	 
	        // Setting Positive "Yes" Btn
	        
	        alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String packageName = "net.daum.android.map";
					mContext.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
				}
	        });
	        alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.cancel();
	            }
	        });
	 
	        alertDialog.show();
			t.printStackTrace();
		}

	}
	
	public Boolean openScheme(String scheme, WebView web) {
		
		try {
			
			if(scheme.startsWith("allways")) {
				
				String url = scheme;
				
				int firstQueryCmdIndex = url.indexOf('?');
				String path = null;
				String queryString = null;
				if (firstQueryCmdIndex > 0) {
					path = url.substring(0, firstQueryCmdIndex);
					if (url.length() > firstQueryCmdIndex + 1) {
						queryString = url.substring(firstQueryCmdIndex + 1);
					}
				} else {
					path = url;
				}
				
				
				String cmd = null;
				String param = null;
				String paramKey = null;
				String paramValue = null;
				cmd = path.substring(10).split("/")[0];					//allways:// 를 자르고 / 기준 파싱, index 0 이 cmd
				param = path.substring(10).split("/")[1];				//다음 인덱스
				
				String arrParam[] = null;
				if (queryString != null && queryString.split("=").length > 1) {  
					// The limit of 2 keeps any "=" inside the value, so the target URL's own query
					// string survives.
					arrParam = queryString.split("=", 2);
				}
				
				if (arrParam != null && arrParam.length > 1) {
					paramKey = arrParam[0];
					paramValue = arrParam[1];
				}
				
				// Only an http or https target is loaded. Every allways link still returns true,
				// meaning it was consumed.
				if(cmd.equals("open") && param.equals("webview") && paramKey.equals("url")
						&& isWebUrl(paramValue)) {
					web.loadUrl(paramValue);
				}
				
				return true;
				
			} else if(scheme.startsWith("http")) {
				web.loadUrl(scheme);
				return false;
			} else {
				return false;
			}
		
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
		
	}

	public boolean openUri(Context ctx, String scheme) {
		return false;
	}

	private static boolean isWebUrl(String value) {
		if (value == null) {
			return false;
		}
		String s = Uri.parse(value.trim()).getScheme();
		return s != null && (s.equalsIgnoreCase("http") || s.equalsIgnoreCase("https"));
	}
}
