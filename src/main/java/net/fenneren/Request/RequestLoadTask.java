/*
 * Runs one HTTP request with set options and turns the response map into stored data plus an error
 * code. Callers set the method, multipart, encoding and keep-alive flags, the parameters and the
 * response keys; loadData passes these to an HttpRequest, enables cookie sync when a context
 * exists, and checks the result. The value under dataRootKey goes to setData, the success and
 * error-message keys decide the code and message, and exceptions are mapped to error codes.
 * getAppParameters separately builds a map of device and app details.
 */
package net.fenneren.Request;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fenneren.Util.LogUtil;

public class RequestLoadTask extends DataLoadTask {

    private static final String TAG = "RequestLoadTask";
    /**
     * Key whose value becomes the payload; an empty or null key keeps the whole response map.
     */
    private String dataRootKey = "result";
    /**
     * If the payload map holds this key, loadData records RECEIVED_FAILURE_MESSAGE and returns
     * false; an empty or null key turns the check off.
     */
    private String dataSuccessKey = "success";
    /**
     * When set, the payload's value under this key becomes the error message, on success and
     * failure alike.
     */
    private String errMsgKey;
    private boolean isMultipart;
    private boolean isPostMethod;
    private boolean isUrlEncoding;
    private boolean isKeepAlive;
    private Map<String, Object> parameters;
    private int tag;

    /**
     * Create parameter to server.
     *
     * @param context activity context
     * @return LinkedHashMap
     */

    public static LinkedHashMap getAppParameters(Context context) {

        // LinkedHashMap keeps the keys in insertion order, os first and versionName last.
        LinkedHashMap parameters = new LinkedHashMap();
        parameters.put("os", DeviceUtil.getOS());
        parameters.put("osVersion", DeviceUtil.getOSVersion());
        parameters.put("model", DeviceUtil.getModel());
        parameters.put("deviceId", DeviceUtil.getDeviceID(context));
        parameters.put("deviceType", DeviceUtil.getDeviceType(context));
        parameters.put("versionName", DeviceUtil.getVersionName(context));

        return parameters;

    }

    public RequestLoadTask(Context context, String cacheKey, Object dataSource, RequestListener listener) {

        // Uses RequestType.ACTION_LOAD and no extra params.
        this(context, cacheKey, dataSource, listener, RequestType.ACTION_LOAD, null);
    }

    public RequestLoadTask(Context context,
                           String cachingKey,
                           Object dataSource,
                           RequestListener listener,
                           RequestType requestType,
                           HashMap params) {

        super(context, cachingKey, dataSource, listener, requestType, params);

    }

    public boolean isUrlEncoding() {
        return isUrlEncoding;
    }

    public void setUrlEncoding(boolean urlEncoding) {
        this.isUrlEncoding = urlEncoding;
    }

    public boolean isMultipart() {
        return isMultipart;
    }

    public void setMultipart(boolean isMultipart) {
        this.isMultipart = isMultipart;
    }


    public boolean isPostMethod() {
        return isPostMethod;
    }

    public void setPostMethod(boolean isPostMethod) {
        this.isPostMethod = isPostMethod;
    }

    public boolean isKeepAlive() {
        return isKeepAlive;
    }

    public void setKeepAlive(boolean isKeepAlive) {
        this.isKeepAlive = isKeepAlive;
    }

    public String getDataRootKey() {
        return dataRootKey;
    }

    public void setDataRootKey(String dataRootKey) {
        this.dataRootKey = dataRootKey;
    }

    public String getDataSuccessKey() {
        return dataSuccessKey;
    }

    public void setDataSuccessKey(String dataSuccessKey) {
        this.dataSuccessKey = dataSuccessKey;
    }

    public String getErrMsgKey() {
        return errMsgKey;
    }

    public void setErrMsgKey(String errMsgKey) {
        this.errMsgKey = errMsgKey;
    }


    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }



    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }


    /**
     * True for null or an empty map.
     */
    public static boolean isInValidResponse(HashMap response) {
        if (response == null || response.size() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean loadData(String url) {
        boolean isSuccess = false;
        try {
            HttpRequest request = new HttpRequest();
            // The flags are copied before the request runs, so setters called later do not affect
            // this load.
            request.setPostMethod(isPostMethod);
            request.setMultipart(isMultipart);
            request.setUrlEncoding(isUrlEncoding);
            request.setKeepAlive(isKeepAlive);
            Context context = this.getContext();
            if (context != null) {
                // Without a context the request runs with no cookie sync.
                request.enableCookieSync(context);
            }
            HashMap response = request.requestData(context, url, parameters);
            Object oData = response;

            // Data is invalid.
            if (oData == null || response.size() == 0) {
                setErrCode(ErrorCode.BAD_RESPONSE);
                return false;

            } else if (isInValidResponse(response)) {
                setErrCode(ErrorCode.NOT_FOUND_DATA);
                return false;
            } else {// Get success data.
                if (!TextUtils.isEmpty(dataRootKey)) {

                    // Only an empty map under the root key is rejected; any other value, such as a
                    // list, passes through unchecked.
                    oData = response.get(dataRootKey);

                    if (oData instanceof HashMap) {
                        if (((HashMap) oData).size() == 0) {
                            setErrCode(ErrorCode.NOT_FOUND_DATA);
                            return false;
                        }
                    }
                }
            }

            // Data is stored before the success check, so it is kept even when the result below is
            // a failure.
            setData(oData);

            if (errMsgKey != null) {
                if (oData instanceof HashMap) {
                    String errMsg = DataUtil.getString((HashMap) oData, errMsgKey);
                    setErrMessage(errMsg);
                }
            }

	        	/*
                 * check the success key of the response.
	        	 */
            if (!TextUtils.isEmpty(dataSuccessKey) && oData instanceof HashMap) {
                // Every branch under a present success key sets RECEIVED_FAILURE_MESSAGE and
                // leaves isSuccess false; only a payload map without that key counts as success
                // here.
                if (((HashMap) oData).containsKey(dataSuccessKey)) {
                    if (TextUtils.isEmpty("")) {
                        setErrCode(ErrorCode.RECEIVED_FAILURE_MESSAGE);
                    } else {
                        if (((HashMap) oData).containsKey("")) {

                            String fail = DataUtil.getString(((HashMap) oData), "");
                            setErrCode(ErrorCode.RECEIVED_FAILURE_MESSAGE);
                        } else {
                            setErrCode(ErrorCode.RECEIVED_FAILURE_MESSAGE);
                        }
                    }
                } else {

                    setErrCode(ErrorCode.SUCCESS);
                    isSuccess = true;
                }
            } else {

                // Non-map payloads and an empty success key are treated as success.
                setErrCode(ErrorCode.SUCCESS);
                isSuccess = true;
            }

        } catch (TimeoutException e) {

            // TimeoutException extends RequestException, so this catch has to stay ahead of the
            // RequestException one, or timeouts would report RESPONSE_FAILURE.
            setErrCode(ErrorCode.TIMEOUT);
            LogUtil.e(TAG, "Error on request to " + url, e);
        } catch (NetworkException e) {

            setErrCode(ErrorCode.NOT_CONNECTED);

            LogUtil.e(TAG, "Error on request to " + url, e);
        } catch (ServerException e) {

            setErrCode(ErrorCode.INTERNAL_SERVER_ERROR);

            LogUtil.e(TAG, "Error on request to " + url, e);
        } catch (RequestException e) {

            setErrCode(ErrorCode.RESPONSE_FAILURE);

            LogUtil.e(TAG, "Error on request to " + url, e);
        } catch (Throwable e) {

            // Any other failure, runtime errors included, reports BAD_RESPONSE and leaves
            // isSuccess false.
            setErrCode(ErrorCode.BAD_RESPONSE);

            LogUtil.e(TAG, "Error on request to " + url, e);
        }

        return isSuccess;
    }

}
