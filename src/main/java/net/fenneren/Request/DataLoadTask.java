/*
 * Abstract AsyncTask that runs a subclass's loadData on a background thread and reports the
 * outcome to a RequestListener on the main thread. During loadData, subclasses fill data, errCode
 * and errMessage through the setters. onPostExecute then reads them to choose the success or error
 * callback, building a message from the error code when none was set. Context and caller are held
 * through weak references. The listener is held weakly only when it is itself a Context, so a
 * finished activity can be collected. As a result, a callback may receive a null caller, or be
 * skipped and replaced by a log line when the listener is gone.
 */
package net.fenneren.Request;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import net.fenneren.Util.LogUtil;

public abstract class DataLoadTask extends AsyncTask<Void, Integer, Boolean> {
	public static String TAG = "DataLoadTask";
	public static enum RequestType {
		ACTION_LOAD,
		DATA_LOAD,
		PAGE_LOAD
	}
	public interface RequestListener {
		public void onSuccessLoadRequest(Object caller, RequestType requestType, String uri, HashMap option, Object data);
		public void onErrorLoadRequest(Object caller, ErrorCode errCode, String errMessage, RequestType requestType, String uri, HashMap option, Object data);
		public void onCancelledLoadData(Object caller, RequestType requestType, String uri, HashMap option);
	}
	
	private WeakReference<Object> callerReference;
	/**
	 * Typed Object because it holds either the RequestListener itself or a WeakReference to it;
	 * getListener unwraps both forms.
	 */
	private Object listener;
	private WeakReference<Context> contextReference;
	private String uri;
	private HashMap option;
	private RequestType requestType;
	private Object data;
	/**
	 * Reported with the error callback when loadData fails without setting a code.
	 */
	private ErrorCode errCode = ErrorCode.NOT_DEFINED_ERROR;
	private String errMessage;
	
	public DataLoadTask(Context context, String url, Object caller, RequestListener listener){
		// Defaults to ACTION_LOAD with no option map.
		this(context, url, caller, listener, RequestType.ACTION_LOAD, null);
	}
	
	public DataLoadTask(Context context, String url, Object caller, RequestListener listener, RequestType requestType, HashMap option) {
		// A listener that is also a Context is wrapped weakly so a running task does not keep that
		// Context alive.
		if (listener instanceof Context) {
			this.listener = new WeakReference<Object>(listener);
		}
		else {
			this.listener = listener;
		}
		contextReference = new WeakReference<Context>(context);
		callerReference = new WeakReference<Object>(caller);
		this.uri = url;
		this.requestType = requestType;
		this.option = option;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Returning false sends onPostExecute down the error path.
		return loadData(this.uri);
	}
	
	@Override
	protected void onCancelled(){
		// AsyncTask calls this instead of onPostExecute once the task is cancelled, so a listener
		// gets exactly one of the three callbacks.
		RequestListener requestListener = getListener();
		if (requestListener != null) {
			requestListener.onCancelledLoadData(this.callerReference.get(), requestType, this.uri, this.option);
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result){
		RequestListener requestListener = getListener();
		if (requestListener != null) {
			if (result) {
				requestListener.onSuccessLoadRequest(this.callerReference.get(), requestType, this.uri, this.option, this.data);
			}
			else {
				// Fallback order is an explicit non-empty message first, then the localized text
				// if the context still exists, then the code's plain message.
				if (errMessage == null ||
						errMessage.length() == 0) {
					Context context = this.contextReference.get();
					if (context != null) {
						errMessage = errCode.getLocalizedMessage(context);
					}
					else {
						errMessage = errCode.getErrorMessage();
					}
				}
				requestListener.onErrorLoadRequest(this.callerReference.get(), errCode, errMessage, requestType, this.uri, this.option, this.data);
			}
		}
		else {
			// Reached when no listener was given or a weakly held one was collected.
			LogUtil.e(TAG, "Listener is null. Request uri is " + this.uri);
		}
	}

	/*
	 * Data를 loading 한다.
	 * 이 작업은 백그라운드 쓰레드에서 실행되므로 UI 관련 코드를 포함할 수 없다.
	 */
	public abstract boolean loadData(String url);

	/**
	 * context를 리턴한다
	 * 
	 * @return context
	 */
	public Context getContext(){
		// May be null once the Context has been garbage collected.
		return contextReference.get();
	}
	
	/**
	 * 리스너를 리턴한다. 
	 * Weak reference가 걸려 있어 null일 수도 있다.
	 * @return
	 */
	public RequestListener getListener(){
		if (listener instanceof WeakReference) {
			@SuppressWarnings("unchecked")
			WeakReference<RequestListener> listenerWeakRef = (WeakReference<RequestListener>) listener;
			return listenerWeakRef.get();
		}
		return (RequestListener) listener;
	}

	/**
	 * @return the RequestType
	 */
	public RequestType getRequestType() {
		return requestType;
	}

	/**
	 * @param type the RequestType to set
	 */
	public void setRequestType(RequestType type) {
		this.requestType = type;
	}

	/**
	 * @return the uri
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * @param uri the uri to set
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * @return the option
	 */
	public HashMap getOption() {
		return option;
	}

	/**
	 * @param option the option to set
	 */
	public void setOption(HashMap option) {
		this.option = option;
	}

	/**
	 * @return the data
	 */
	public Object getData() {
		return data;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(Object data) {
		// Set inside loadData; passed unchanged to both the success and error callbacks.
		this.data = data;
	}
	
	
	/**
	 * @return the errCode
	 */
	public ErrorCode getErrCode() {
		return errCode;
	}

	/**
	 * @param errCode the errCode to set
	 */
	public void setErrCode(ErrorCode errCode) {
		this.errCode = errCode;
	}

	/**
	 * @return the errMessage
	 */
	public String getErrMessage() {
		return errMessage;
	}

	/**
	 * @param errMessage the errMessage to set
	 */
	public void setErrMessage(String errMessage) {
		// A non-empty value set here replaces the message derived from errCode.
		this.errMessage = errMessage;
	}
}
