package net.fenneren.Request;

import android.content.Context;

/**
 * Outcome of a request, with an English message and a Korean one.
 */
public enum ErrorCode {
	NOT_DEFINED_ERROR("Unknown error.", "알 수 없는 오류가 발생했습니다."),
	SUCCESS("Success.", "성공했습니다."),
	TIMEOUT("The request timed out.", "요청 시간이 초과되었습니다."),
	NOT_CONNECTED("The network is not connected.", "네트워크에 연결되어 있지 않습니다."),
	INTERNAL_SERVER_ERROR("The server had an error.", "서버에 오류가 발생했습니다."),
	RESPONSE_FAILURE("The request failed.", "요청에 실패했습니다."),
	BAD_RESPONSE("The response is not valid.", "응답이 올바르지 않습니다."),
	NOT_FOUND_DATA("No data was found.", "데이터가 없습니다."),
	RECEIVED_FAILURE_MESSAGE("The server reported a failure.", "서버가 실패를 알려왔습니다."),
	BAD_REQUEST("The request is not valid.", "요청이 올바르지 않습니다.");

	private final String mMessage;
	private final String mKoreanMessage;

	ErrorCode(String message, String koreanMessage) {
		mMessage = message;
		mKoreanMessage = koreanMessage;
	}

	public String getErrorMessage() {
		return mMessage;
	}

	/**
	 * The Korean message when the context's locale is Korean, the English one otherwise.
	 */
	public String getLocalizedMessage(Context context) {
		String language = context.getResources().getConfiguration().locale.getLanguage();
		return "ko".equals(language) ? mKoreanMessage : mMessage;
	}
}
