/*
 * Sends a multipart/form-data request over HttpURLConnection and returns the server's reply as a
 * string, reporting each stage to a listener. Callers queue text fields and files with
 * addParameter and addFile, then call request() on their own thread. request() encodes every part
 * up front so the exact body length is known, streams the parts while raising a byte-based
 * percentage, and then waits in receive() while a Timer re-sends progress. cancel() sets a
 * volatile flag that the upload loops and receive() check between steps. On every path after the
 * running check, finish() closes streams and the connection, then calls one of onSuccess, onFailed
 * or onCancelled and then onFinished, before request() returns or throws.
 */
package net.fenneren.Request;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.fenneren.Config.BuildConfig;
import net.fenneren.Util.LogUtil;

/**
 * ファイルアップロードを含むリクエストを発行するHTTPクライアントクラス．
 * <p>
 * 本クラスを使用してファイルアップロードを含むリクエストを発行するためには {@link MultipartRequestListener} でリスナ実装が必要である．<br/>
 * 本クラスはパラメータ，アップロードファイルの設定後 {@link #request()} にて通信を実行する．<br/>
 * リクエストの送信時に発生した例外（ {@link TimeoutException} ，{@link ServerException} ，{@link RequestException} ，その他の例外）は {@code onFailed(ErrorCode)} で種別ごとに通知される．<br/>
 * 各状態は以下のように遷移する．
 * <ul>
 * <li>PENDING<br/>リクエストが未実行の状態</li>
 * <li>RUNNING<br/>リクエストが実行中の状態</li>
 * <li>SUCCESS<br/>リクエストが成功した状態</li>
 * <li>FAILED<br/>リクエストが失敗した状態</li>
 * <li>CANCELED<br/>リクエストがキャンセルされた状態</li>
 * </ul>
 * 
 */
public class MultipartRequest {
	/** ログ出力用タグ */
	private static final String TAG = "MultipartRequest";
	
	/** 改行を示す文字列 */
	private static final String LINE_FEED = "\r\n";
	
	/** 入力時のバッファサイズ */
	public static final int BUFF_SIZE = 4096;
	/** 出力時のバッファサイズ */
	public static final int BUFF_SIZE_OUTPUT = 4096;
	
	/** Timerの実行周期 */
	private static final int PROGRESS_TIMER_PERIOD = 300;

	/** コンテキスト */
	private Context mContext;
	/** コールバック */
	private MultipartRequestListener mListener;
	
	/** リクエストURL */
	private String mRequestURL;
	/** 文字セット */
	private String mCharset = "UTF-8";

	/** ユーザ定義オブジェクト */
	private Object mUserContext;
	
	/** 接続用オブジェクト */
	private HttpURLConnection mConn;
	/** 接続タイムアウト */
	private int mTimeoutConnection = 10 * 1000;
	/** 読み取りタイムアウト */
	private int mTimeoutRead = 4  * 10 * 1000;
	
	/** 受信時のプログレスバー率 */
	private float mReceiverProgressRatio = 0.2f;
	
	/** 出力ストリーム */
	private OutputStream mOutputStream;
	
	/** 入力ストリーム */
	private InputStream mInputStream;
	/** バイト配列出力ストリーム */
	private ByteArrayOutputStream mBuffStream;
	
	/** パラメータ */
	private Map<String, String> mParams;
	/** ファイル */
	private Map<String, File> mFiles;
	/** バウンダリー */
	private String mBoundary;
	
	/** 全転送量 */
	private long mProgressLength;
	/** 成功した転送量 */
	private long mTransferredLength;
	/** 進行状況 */
	private int mPercent;
	
	/** Timer */
	private Timer mTimer;
	/** 受信待ちの間に進行状況を進めるタスク */
	TimerTask mTimerTask;
	
    /** キャンセル状態 */
    private volatile boolean mCancelled;
    
	/** 通信状況  */
	private Status mStatus;
	
	/**  通信結果  */
	private ErrorCode mErrorCode;
    
	/**
	 * 本クラスの状態
	 */
	public enum Status {
		/** アイドル状態 */
		PENDING,
		/** 実行中 */
		RUNNING,
		/** 正常終了 */
		SUCCESS,
		/** 異常終了 */
		FAILED,
		/** キャンセル */
		CANCELED
	}

	/**
	 * コンストラクタ．
	 *
	 * @param context コンテキスト
	 * @param requestURL リクエストURL
	 * @param listener リスナ実装
	 * @param userContext ユーザ定義オブジェクト
	 */
	public MultipartRequest(Context context, String requestURL, MultipartRequestListener listener, Object userContext) {
		// A new instance starts PENDING, with NOT_DEFINED_ERROR as its error code until a failure
		// records another.
		mStatus = Status.PENDING;
		mErrorCode = ErrorCode.NOT_DEFINED_ERROR;
		mContext = context;
		mListener = listener;
		mRequestURL = requestURL;
		mUserContext = userContext;
		mParams = new HashMap<String, String>();
		mFiles = new HashMap<String, File>();
		// The boundary is fixed per instance, so repeated request() calls reuse it; it separates
		// the parts and is announced in the Content-Type header set in request().
		mBoundary = "Boundary" + System.currentTimeMillis();
		mProgressLength = 0;
		mTransferredLength = 0;
		mPercent = 0;
	}

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param requestURL リクエストURL
	 * @param listener リスナ実装
	 */
	public MultipartRequest(Context context, String requestURL, MultipartRequestListener listener) {
		this(context, requestURL, listener, null);
	}

    /**
     * ユーザーコンテキストを取得する
     * @return ユーザーコンテキスト
     */
    public Object getUserContext() {
        return mUserContext;
    }

    /**
     * ユーザーコンテキストを設定する
     * @param userContext ユーザーコンテキスト
     */
    public void setUserContext(Object userContext) {
        mUserContext = userContext;
    }
    
    /**
     * リクエストを中止する
     */
    public void cancel() {
        // Only raises the flag; the request thread notices it at its next check (between parts,
        // between file chunks, after the response code), and request() clears it at start, so
        // calling this before request() has no effect.
        mCancelled = true;
    }
    
    /**
     * リクエストが中止済みかどうかを取得する
     * @return リクエストが中止済みの場合：true 中止されていない場合：false
     */
    public boolean isCancelled() {
        return mCancelled;
    }

    
	/**
	 * リクエストが実行中かどうかを取得する
	 * @return リクエストが実行中の場合：true 実行中ではない場合：false
	 */
	public boolean isRunning() {
		return (mStatus == Status.RUNNING);
	}
	
    /**
	 * リクエストの状態を取得する
     * @return リクエストの状態
     */
    public Status getStatus() {
		return mStatus;
	}

	/**
     * リスナを取得する
     * @return リスナ
     */
    public MultipartRequestListener getListener() {
        return mListener;
    }

    /**
     * リスナを設定する
     * @param listener リスナ
     */
    public void setListener(MultipartRequestListener listener) {
        mListener = listener;
    }

    /**
     * 文字セットを取得する
     * @return 文字セット
     */
    public String getCharset() {
        return mCharset;
    }

    /**
     * 文字セットを設定する
     * @param charset 文字セット
     */
    public void setCharset(String charset) {
        // This charset encodes every part header and field value, decodes the response, and is
        // advertised in Accept-Charset and in each field's Content-Type.
        mCharset = charset;
    }

    /**
     * 接続タイムアウト（ミリ秒）を取得する
     * @return 接続タイムアウト（ミリ秒）
     */
    public int getTimeoutConnection() {
        return mTimeoutConnection;
    }

    /**
     * 接続タイムアウト（ミリ秒）を設定する
     * @param timeoutConnection 接続タイムアウト（ミリ秒）
     */
    public void setTimeoutConnection(int timeoutConnection) {
        mTimeoutConnection = timeoutConnection;
    }

    /**
     * 読み込みタイムアウト（ミリ秒）を取得する
     * @return 読み込みタイムアウト（ミリ秒）
     */
    public int getTimeoutRead() {
        return mTimeoutRead;
    }

    /**
     * 読み込みタイムアウト（ミリ秒）を設定する
     * @param timeoutRead 読み込みタイムアウト（ミリ秒）
     */
    public void setTimeoutRead(int timeoutRead) {
        mTimeoutRead = timeoutRead;
    }

	/**
	 * 受信時のプログレス率を取得する
	 * @return プログレス率
	 */
	public float getReceiverProgressRatio() {
		return mReceiverProgressRatio;
	}

	/**
	 * 受信時のプログレス率を設定する
	 * @param percent プログレス率
	 */
	public void setReceiverProgressRatio(float percent) {
		mReceiverProgressRatio = percent;
	}

	/**
	 * リクエストパラメータを追加する
	 *
	 * @param name パラメータ名
	 * @param value パラメータ値
	 */
	public void addParameter(String name, String value) {
		// Fields may be added or replaced whenever no request is running; entries stay for later
		// requests, since nothing clears the map.
		if(mStatus == Status.RUNNING) {
			LogUtil.e(TAG, "Can't add parameter on running.");
		} else {
			if(name != null) {
				// A null value is sent as an empty field; a repeated name replaces the earlier
				// value, since the map holds one value per name.
				mParams.put(name, value == null ? "" : value);
			} else {
				LogUtil.e(TAG, "Ignore null parameter name");
			}
		}
	}

	/**
	 * リクエストファイルを追加する
	 *
	 * @param name ファイル種別パラメータ名
	 * @param file ファイル
	 */
	public void addFile(String name, File file) {
		if(mStatus == Status.RUNNING) {
			LogUtil.e(TAG, "Can't add file on running.");
		} else {
			if(name != null && file != null) {
				// A repeated field name replaces the earlier file. The file is read only when
				// request() runs, and its length at that moment sizes the body.
				mFiles.put(name, file);
			} else {
				LogUtil.e(TAG, "Ignore null file or fieldName");
			}
		}
	}

	/**
	 * リクエストを完了する
	 *
	 * @param response HTTPレスポンス
	 */
	protected void finish(String response) {
		// Stops the progress timer so it schedules no further ticks once the request is over.
		mTimer.cancel();
		
		// Streams already closed and nulled on the normal path are skipped; after a failure or
		// cancel they may still be open, and close errors are only printed so cleanup and the
		// callbacks still run.
		if(mOutputStream != null) {
			try {
				mOutputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mOutputStream = null;
			}
		}
		
		if(mInputStream != null) {
			try {
				mInputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mInputStream = null;
			}
		}
		
		if(mBuffStream != null) {
			try {
				mBuffStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mBuffStream = null;
			}
		}
		
		if(mConn != null) {
			mConn.disconnect();
		}

        // The cancel flag is checked before the status, so a request cancelled at any point
        // reports onCancelled; otherwise SUCCESS gives onSuccess with the response and any other
        // status gives onFailed with the last recorded error code.
        if(this.mCancelled) {
            mStatus = Status.CANCELED;
            if(mListener != null) {
                mListener.onCancelled(mUserContext);
            }
        } else if(mStatus == Status.SUCCESS) {
			if(mListener != null) {
                mListener.onSuccess(mUserContext, response);
			}
		} else {
			if(mListener != null) {
                mListener.onFailed(mUserContext, mErrorCode);
			}
		}
		
		// onFinished follows whichever outcome callback ran, so listeners can put shared cleanup
		// there.
		if(mListener != null) {
            mListener.onFinished(mUserContext);
		}
	}

	/**
	 * リクエストを実行する（同期）．<br/>
	 * 本メソッドでHTTPリクエストの送信とレスポンスの受信が完了する．
	 *
	 * @return サーバーからのレスポンス
	 * @throws RequestException
	 */
	public String request() throws RequestException {
		// A second call while running returns null at once, without calling the listener or
		// touching the running request.
		if(mStatus == Status.RUNNING) {
			LogUtil.e(TAG, "Can't request on running.");
            return null;
		} else {
			mStatus = Status.RUNNING;
		}
		
		// Counters and the cancel flag are reset so one instance can be used again after a
		// finished request.
		mProgressLength = 0;
		mTransferredLength = 0;
		mPercent = 0;
        mCancelled = false;
		// A cancelled Timer takes no task, so each request gets its own.
		mTimer = new Timer();
		// The task runs on the Timer's own thread once receive() schedules it: each tick raises
		// mPercent by one until it reaches 100 and re-sends it unless cancelled. After the whole
		// body is counted the byte-based figure is already 100 if file sizes did not change, so
		// ticks then repeat 100.
		mTimerTask = new TimerTask()  {
			@Override
			public void run() {
				if(mPercent < 100) {
					mPercent++;
				}
				if(mListener != null && !mCancelled) {
					mListener.onProgressChanged(mUserContext, mPercent);
					if(LogUtil.DEBUG) {
						LogUtil.v(TAG, "Progress is changed. percent2: " + mPercent);
					}
				}
			}
		};
		long start = System.nanoTime();
        
		String response = null;
		try {
			URL url = new URL(mRequestURL);

			// Release builds log only the URL's path and query, not the full address.
			if (LogUtil.DEBUG) {
				LogUtil.i(TAG, "Request[Multipart] to: " + mRequestURL);
			} else {
				LogUtil.i(TAG, "Request[Multipart] to: " + url.getFile());
			}
			
			// Kept in a field so receive() can read the response and finish() can disconnect it.
			mConn = (HttpURLConnection)url.openConnection();
			mConn.setConnectTimeout(mTimeoutConnection);
			mConn.setReadTimeout(mTimeoutRead);
			mConn.setDoOutput(true);	// 出力可
			mConn.setDoInput(true);		// 入力可
			mConn.setRequestProperty("Accept-Charset", mCharset);
			// The boundary in this header must match the one written at the start of every part.
			mConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);

			// onStart fires before any part is encoded or any body byte is sent.
			if (mListener != null) {
				mListener.onStart(mUserContext);
			}

			// Each part is encoded once here so its byte length can be counted before sending; the
			// same arrays are written later, keeping the declared length equal to the bytes sent.
			List<byte[]> fieldBytesList = new ArrayList<byte[]>(mParams.size());
			List<byte[]> fileHeadPartBytesList = new ArrayList<byte[]>(mParams.size());
			List<File> fileList = new ArrayList<File>(mParams.size());

			byte[] fileEndBytes = getFilePartEndString().getBytes(mCharset);
			byte[] multipartEndBytes = getMultipartEndString().getBytes(mCharset);

			long progressLength = 0;
			for(Map.Entry<String, String> entry : mParams.entrySet()) {
				String field = getFormFieldString(entry.getKey(), entry.getValue());
				byte[] fieldBytes = field.getBytes(mCharset);
				fieldBytesList.add(fieldBytes);
				progressLength += fieldBytes.length;
			}
			// File headers and files are added in the same loop, so index i in both lists refers
			// to the same file.
			for(Map.Entry<String, File> entry : mFiles.entrySet()) {
				String key = entry.getKey();
				File file = entry.getValue();
				byte[] headerPartBytes = getFilePartStartString(key, file).getBytes(mCharset);
				fileHeadPartBytesList.add(headerPartBytes);
				fileList.add(file);

				progressLength += headerPartBytes.length + file.length() + fileEndBytes.length;
			}

			// Example: a 120-byte field, one file with a 150-byte header, 10,000 bytes of content
			// and the 2-byte CRLF end, plus a 30-byte closing boundary, total 120 + 150 + 10,000 +
			// 2 + 30 = 10,302.
			progressLength += multipartEndBytes.length;

			mProgressLength = progressLength;

			// Fixed-length streaming sends the body without buffering it in memory and requires
			// exactly this many bytes to be written.
			mConn.setFixedLengthStreamingMode((int)progressLength);

			// App headers are added only when a Context was given, and must come before
			// getOutputStream(), which connects, after which request headers can no longer be set.
			if (mContext != null) {
				RequestHeaderManager.getInstance().setAppRequestHeader(mContext, mConn);
			}
			
			mOutputStream = new BufferedOutputStream(mConn.getOutputStream(), BUFF_SIZE_OUTPUT);

			// Fields go first, then files, each in HashMap iteration order; a cancel stops before
			// the next part.
			int fieldSize = fieldBytesList.size();
			for(int i = 0; i < fieldSize; i++) {
                if(mCancelled) {
                    break;
                }
				flushFormField(fieldBytesList.get(i));
			}

			int fileSize = fileList.size();
			for(int i = 0; i < fileSize; i++) {
                if(mCancelled) {
                    break;
                }
				flushFilePart(fileList.get(i), fileHeadPartBytesList.get(i), fileEndBytes);
			}

            // The closing boundary is written only if not cancelled; flushMultipartEnd also closes
            // the stream, which completes the body.
            if(!mCancelled) {
                flushMultipartEnd(multipartEndBytes);
            }

            // A cancel during upload skips receive(), so no response is awaited.
            if(mCancelled) {
                response = null;
            } else {
                response = receive();
            }

            // SUCCESS is set only when receive() returned without throwing; finish() uses this
            // status to choose its callback.
            if(mCancelled) {
                mStatus = Status.CANCELED;
            } else {
                mStatus = Status.SUCCESS;
            }

		} catch (SocketTimeoutException ex) {
			// A connect or read timeout becomes TimeoutException with code TIMEOUT; it is thrown
			// from this catch, so the Throwable clause below does not see it.
			mStatus = Status.FAILED;
			mErrorCode = ErrorCode.TIMEOUT;
			throw new TimeoutException("Timeout occurred.", ex);
		} catch (Throwable ex) {
			mStatus = Status.FAILED;
			// RequestException and its subclasses, such as NetworkException thrown in receive(),
			// pass through unchanged with the error code already recorded.
			if (ex instanceof RequestException) {
				throw (RequestException)ex;
			}

			// Any other failure is reported as NOT_CONNECTED when the network is down, else as
			// RESPONSE_FAILURE; both keep the original exception as cause.
			if (mContext != null && !NetworkUtil.isConnected(mContext)) {
				mErrorCode = ErrorCode.NOT_CONNECTED;
				throw new NetworkException("Not connected network." + ex.getMessage(), ex);
			}
			mErrorCode = ErrorCode.RESPONSE_FAILURE;
			throw new RequestException("Failed to request." + ex.getMessage(), ex);
		} finally {
			// finish() runs on every path, including cancel and every throw, so listener callbacks
			// complete before request() returns or its exception reaches the caller.
			finish(response);

			long end = System.nanoTime();
			// Nanoseconds divided by 1,000,000 give whole milliseconds, e.g. 2,500,000,000 ns logs
			// 2500 ms.
			LogUtil.i(TAG, String.format("%s finished in %d ms.%n", mRequestURL, (end - start) / 1000000));
		}
		// Null when the request was cancelled.
		return response;
	}
	
	/**
	 * 成功したバイト数を通知し，進捗状況を更新する
	 *
	 * @param progress 成功したバイト数
	 */
	private void notifyTransfered(long progress) {
		// Bytes accumulate and the percentage is recomputed from the running total: with 10,000
		// bytes planned and 2,500 sent, 2,500 × 100 / 10,000 gives 25, multiplied in long before
		// dividing.
		mTransferredLength += progress;
		// A zero total would divide by zero, so the percentage stays 0.
		if(mProgressLength != 0) {
			mPercent = (int)(mTransferredLength * 100 / mProgressLength);
		} else {
			mPercent = 0;
		}
		// Progress is not reported after a cancel, though the counters keep advancing.
		if(mListener != null && !mCancelled) {
            mListener.onProgressChanged(mUserContext, mPercent);
			if(LogUtil.DEBUG) {
				LogUtil.v(TAG, "Progress is changed. percent1: " + mPercent);
			}
		}
	}
	
	/**
	 * Form部分の文字列を生成する
	 *
	 * @param name フィールド名
	 * @param value パラメータ値
	 * @return Form部分の文字列
	 */
	private String getFormFieldString(String name, String value) {
		// The part is the boundary line, Content-Disposition with the field name, a text/plain
		// Content-Type with the charset, a blank line, then the value and CRLF; name and value are
		// inserted as given.
		StringBuilder sb = new StringBuilder();
		sb.append("--" + mBoundary + LINE_FEED);
		sb.append("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED);
		sb.append("Content-Type: text/plain; charset=" + mCharset + LINE_FEED);
		sb.append(LINE_FEED);
		sb.append(value + LINE_FEED);
		return sb.toString();
	}
	
	/**
	 * ファイル部分のスタート文字列を生成する
	 *
	 * @param fieldName フィールド名
	 * @param file ファイル
	 * @return ファイルパートのスタート文字列
	 */
	private String getFilePartStartString(String fieldName, File file) {
		StringBuilder sb = new StringBuilder();
		// The part carries only the file's name, not its directory.
		String filename = file.getName();
		sb.append("--" + mBoundary + LINE_FEED);
		sb.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + filename + "\"" + LINE_FEED);
		// The type is guessed from the file name's extension alone, e.g. "photo.png" gives
		// image/png; the file's content is not examined.
		String contentType = URLConnection.guessContentTypeFromName(filename);
		// An unknown or missing extension is sent as generic binary data.
		sb.append("Content-Type: " + (contentType != null ? contentType : "application/octet-stream") + LINE_FEED);
		// The blank line ends the part headers; flushFilePart writes the file bytes directly after
		// it.
		sb.append(LINE_FEED);
		return sb.toString();
	}
	
	/**
	 * ファイル部分のエンド文字列を生成する
	 *
	 * @return ファイルパートのエンド文字列
	 */
	private String getFilePartEndString() {
		StringBuilder sb = new StringBuilder();
		// This CRLF after the file content precedes the next boundary line.
		sb.append(LINE_FEED);
		return sb.toString();
	}

	/**
	 * マルチパートのエンド文字列を生成する
	 *
	 * @return マルチパートのエンド文字列
	 */
	private String getMultipartEndString() {
		StringBuilder sb = new StringBuilder();
		// The two dashes after the boundary mark the end of the whole body.
		sb.append("--" + mBoundary + "--" + LINE_FEED);
		return sb.toString();
	}

	/**
	 * Form部分をセットする
	 *
	 * @param name フィールド名
	 * @param value パラメータ値
	 * @throws IOException
	 */
	private void flushFormField(String name, String value) throws IOException {
		flushFormField(getFormFieldString(name, value).getBytes(mCharset));
	}

	/**
	 * Form部分をセットする
	 *
	 * @param bytes Form部分のバイト配列
	 * @throws IOException
	 */
	private void flushFormField(byte[] bytes) throws IOException {
		// Each write is followed by a progress update of its size, so the percentage tracks bytes
		// handed to the buffered stream, not bytes the server has received.
		mOutputStream.write(bytes);
		notifyTransfered(bytes.length);
	}

	/**
	 * ファイル部分をセットする
	 *
	 * @param name ファイル種類フィールド名
	 * @param file ファイル
	 * @throws IOException
	 */
	private void flushFilePart(String name, File file) throws IOException {
		flushFilePart(file,
				getFilePartStartString(name, file).getBytes(mCharset),
				getFilePartEndString().getBytes(mCharset));
	}

	/**
	 * ファイル部分をセットする
	 *
	 * @param file ファイル
	 * @param headerPartBytes ファイルヘッダー部分
	 * @param endPartBytes ファイルエンド部分
	 * @throws IOException
	 */
	private void flushFilePart(File file, byte[] headerPartBytes, byte[] endPartBytes) throws IOException {
		mOutputStream.write(headerPartBytes);
		notifyTransfered(headerPartBytes.length);

		// The file is read in 4096-byte chunks; a cancel between chunks closes the file and
		// returns without writing this part's ending CRLF.
		BufferedInputStream iStream = new BufferedInputStream(new FileInputStream(file), BUFF_SIZE);
   		byte[] buff = new byte[BUFF_SIZE];
   		int len;
   		while((len = iStream.read(buff)) != -1) {
            if(mCancelled) {
                iStream.close();
                return;
            }
   			mOutputStream.write(buff, 0, len);
   			notifyTransfered(len);
   		}
   		iStream.close();
   		mOutputStream.write(endPartBytes);
   		notifyTransfered(endPartBytes.length);

		LogUtil.d(TAG, "Flushed file " + file.getName());
	}

	/**
	 * マルチパートのエンド部分をセットする
	 *
	 * @throws IOException
	 */
	private void flushMultipartEnd() throws IOException {
		flushMultipartEnd(getMultipartEndString().getBytes(mCharset));
	}

	/**
	 * マルチパートのエンド部分をセットする
	 *
	 * @param bytes マルチパートのエンド部分
	 * @throws IOException
	 */
	private void flushMultipartEnd(byte[] bytes) throws IOException {
		// Closing flushes the buffer and completes the fixed-length body; the field is nulled so
		// finish() skips it. The final progress update, bringing the count to the total, comes
		// after the close.
		mOutputStream.write(bytes);
		mOutputStream.close();
		mOutputStream = null;
		notifyTransfered(bytes.length);
	}

	/**
	 * サーバーからレスポンスを受信する
	 *
	 * @return サーバーからのレスポンス
	 * @throws Exception
	 */
	private String receive() throws Exception {
		// Progress ticks start at once and repeat every 300 ms while waiting for the reply.
		mTimer.schedule(mTimerTask, 0, PROGRESS_TIMER_PERIOD);
		
		LogUtil.i(TAG, "Multipart request flushed to : " + mConn.getURL().getFile());
		// Blocks until the server answers or the read timeout expires; a timeout reaches request()
		// as SocketTimeoutException.
		int status = mConn.getResponseCode();
		// A cancel while waiting discards the reply unread.
		if(mCancelled) {
			return null;
		}
		// 200 reads the whole body into memory and decodes it with the request charset, not with
		// the charset named in the response's Content-Type.
		if (status == HttpURLConnection.HTTP_OK) {
			mInputStream = new BufferedInputStream(mConn.getInputStream(), BUFF_SIZE);
			mBuffStream = new ByteArrayOutputStream(BUFF_SIZE);
			byte[] buff = new byte[BUFF_SIZE];
			int len;
			while((len = mInputStream.read(buff)) != -1) {
				mBuffStream.write(buff, 0, len);
			}
			mInputStream.close();
			mInputStream = null;
			
			String response = new String(mBuffStream.toByteArray(), mCharset);
			mBuffStream.close();
			mBuffStream = null;

			if (LogUtil.DEBUG) {
				LogUtil.i(TAG, "Success get response from : " + mConn.getURL().getFile() + " response: " + response);
			} else {
				LogUtil.i(TAG, "Success get response from : " + mConn.getURL().getFile());
			}
			
			return response;
		} else if (status == HttpURLConnection.HTTP_INTERNAL_ERROR) {
			// 500 records INTERNAL_SERVER_ERROR, reads the error body only to log it, and throws
			// ServerException.
			mErrorCode = ErrorCode.INTERNAL_SERVER_ERROR;
			mInputStream = new BufferedInputStream(mConn.getErrorStream(), BUFF_SIZE);
			mBuffStream = new ByteArrayOutputStream(BUFF_SIZE);
			byte[] buff = new byte[BUFF_SIZE];
			int len;
			while((len = mInputStream.read(buff)) != -1) {
				mBuffStream.write(buff, 0, len);
			}
			mInputStream.close();
			mInputStream = null;
			
			String response = new String(mBuffStream.toByteArray(), mCharset);
			mBuffStream.close();
			mBuffStream = null;

			// Debug builds also log the request URL.
			if (BuildConfig.DEBUG) {
				LogUtil.e(TAG, "Internal server error.\nrequest: " + mRequestURL + "\n" + response);
			}else {
				LogUtil.e(TAG, "Internal server error.\n" + response);
			}
			throw new ServerException("Internal server error. http status code: " + status + " request: " + mRequestURL);
		} else if (status == HttpURLConnection.HTTP_UNAVAILABLE) {
			// 503 shares INTERNAL_SERVER_ERROR, but its body is not read.
			mErrorCode = ErrorCode.INTERNAL_SERVER_ERROR;
			throw new ServerException("Unavailable server. http status code: " + status + " request: " + mRequestURL);
		} else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
			// 404 is recorded as BAD_REQUEST and thrown as a plain RequestException.
			mErrorCode = ErrorCode.BAD_REQUEST;
			throw new RequestException("Not found request page. http status code: " + status + " request: " + mRequestURL);
		} else {
			// Any other status, including 2xx codes besides 200, is checked against connectivity
			// first: NOT_CONNECTED with NetworkException when offline, else BAD_RESPONSE with
			// ServerException.
			if (mContext != null && !NetworkUtil.isConnected(mContext)) {
				mErrorCode = ErrorCode.NOT_CONNECTED;
				throw new NetworkException("Not connected network. http status code: " + status + " request: " + mRequestURL);
			}
			mErrorCode = ErrorCode.BAD_RESPONSE;
			throw new ServerException("Response error. http status code: " + status + " request: " + mRequestURL);
		}
	}
	
	/**
	 * レスポンスの文字コード種別を取得する
	 *
	 * @return 文字コード種別
	 */
	private String getResponseCharset() {
		// Starts from the request charset and takes the response's charset parameter if present:
		// "text/html; charset=Shift_JIS" loses its spaces, splits into "text/html" and
		// "charset=Shift_JIS", and yields "Shift_JIS".
		String charset = mCharset;
		String contentType = mConn.getHeaderField("Content-Type");
		if(contentType != null) {
			for (String s : contentType.replace(" ", "").split(";")) {
				// The prefix match is case-sensitive, so "Charset=" is not recognized.
				if(s.startsWith("charset=")) {
					// The limit of 2 keeps any further '=' inside the value.
					charset = s.split("=", 2)[1];
					break;
				}
			}
		}
		return charset;
	}
    
	/**
	 * リクエストの実行状態
	 *
	 */
	public interface MultipartRequestListener {
		/**
		 * リクエスト開始時に実行される
		 * @param userContext ユーザが定義可能なデータ
		 */
		void onStart(Object userContext);

		/**
		 * 送信したデータのサイズ変化時に実行される
		 * @param userContext ユーザが定義可能なデータ
		 * @param percent 送信済みデータの割合（送信データのサイズ×{@code percent}÷100）
		 */
		void onProgressChanged(Object userContext, int percent);

		/**
		 * リクエストが正常終了時に実行される
		 * @param userContext ユーザが定義可能なデータ
		 * @param response Webサーバから返されるレスポンス
		 */
		void onSuccess(Object userContext, String response);

		/**
		 * リクエスト失敗時に実行される
		 * @param userContext ユーザが定義可能なデータ
		 * @param errorCode Webサーバからエラーコード
		 */
		void onFailed(Object userContext, ErrorCode errorCode);

        /**
         * リクエストがキャンセルされた時に実行される
         * @param userContext ユーザが定義可能なデータ
         */
        void onCancelled(Object userContext);

        /**
		 * リクエスト正常/失敗いずれかの場合のリクエスト完了時に実行される
		 * @param userContext ユーザが定義可能なデータ
		 */
		void onFinished(Object userContext);
	}
}
