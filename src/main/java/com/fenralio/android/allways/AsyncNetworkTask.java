/*
 * Sends one request through RequestHttpConnection on a worker thread and returns its string
 * result. onPostExecute only defers to the base class, so a caller that needs the result must read
 * it some other way, such as through get().
 */
package com.fenralio.android.allways;

import android.content.ContentValues;
import android.os.AsyncTask;

public class AsyncNetworkTask extends AsyncTask<Void, Void, String> {
    private String url;
    private ContentValues values;

    public AsyncNetworkTask(String url, ContentValues values) {
        this.url = url;
        this.values = values;
    }

    @Override
    protected String doInBackground(Void... params) {
        String result; // 요청 결과를 저장할 변수.
        RequestHttpConnection requestHttpConnection = new RequestHttpConnection();
        result = requestHttpConnection.request(url, values); // 해당 URL로 부터 결과물을 얻어온다.
        return result;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
}
