package com.fenralio.android.allways;

import android.content.ContentValues;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class RequestHttpConnection {

	public RequestHttpConnection() {
	}

	/**
	 * Sends the parameters as a POST body and returns the response text, or null when the status
	 * is not 200 or an I/O error occurs.
	 */
	public String request(String _url, ContentValues _params) {

		HttpURLConnection urlConn = null;
		StringBuffer sbParams = new StringBuffer();

		/**
		 * 1. StringBuffer에 파라매터 연결 2. 보낼 데이터가 없으면 파라매터를 비운다. 3. 보낼 데이터가 있으면
		 * 파라매터를 채운다. 4. 파라매터가 2개 이상이면 파라매터 연결에 &가 필요하므로 스트링 추가.
		 */
		if (_params == null)
			sbParams.append("");
		else {
			// Set only after the first pair when there are two or more entries, so "&" goes
			// between pairs and never before the first, e.g. {id=id1, pw=123} gives
			// "id=id1&pw=123".
			boolean isAnd = false;
			String key;
			String value;

			for (Map.Entry<String, Object> parameter : _params.valueSet()) {
				key = parameter.getKey();
				value = parameter.getValue().toString();

				if (isAnd)
					sbParams.append("&");

				sbParams.append(Uri.encode(key)).append("=").append(Uri.encode(value));

				// 파라매터가 2개이상일때, 파라매터 사이에 &를 붙임
				if (!isAnd) {
					if (_params.size() >= 2) {
						isAnd = true;
					}
				}
			}
		}

		try {
			URL url = new URL(_url);
			urlConn = (HttpURLConnection) url.openConnection();

			// [2-1]. urlConn 설정.
			urlConn.setRequestMethod("POST"); // URL 요청에 대한 메소드 설정 : POST.
			urlConn.setDoOutput(true); // the body below is written to the connection.
			urlConn.setRequestProperty("Accept-Charset", "UTF-8"); // charset 설정.
			urlConn.setRequestProperty("Context_Type",
					"application/x-www-form-urlencoded;cahrset=UTF-8");

			// [2-2]. 파리매터 전달 및 데이터 읽어오기.
			String strParams = sbParams.toString(); // sbParams에 정리한 파라매터들을 스트링으로 저장. 예)id=id1&pw=123;
			// The body must be written and closed before getResponseCode(), which completes the
			// request.
			OutputStream os = urlConn.getOutputStream();
			os.write(strParams.getBytes("UTF-8")); // 출력 스트림에 출력.
			os.flush(); // 출력 스트림을 플러시(비운다)하고 버퍼링 된 모든 출력 바이트를 강제 실행.
			os.close(); // 출력 스트림을 닫고 모든 시스템 자원을 해제한다.

			// [2-3]. 연결 요청 확인. 실패 시 null을 리턴하고 메서드를 종료.
			if (urlConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}

			// [2-4]. 읽어온 결과물 리턴.

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream(), "UTF-8"));

			String line;
			String page = "";

			// readLine() drops line breaks, so a multi-line body comes back joined on one line.
			while ((line = reader.readLine()) != null) {
				page += line;
			}

			return page;

		} catch (MalformedURLException e) { // for URL.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every return path, including the non-200 one.
			if (urlConn != null)
				urlConn.disconnect();
		}

		return null;
	}

}
