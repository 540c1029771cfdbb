package unnamed;

/**
 * 服务器返回数据
 */
public final class ResponseData {

	/** 数据长度 */
	public int length;

	/** HTTP 状态码 */
	public int responseCode = 0;

	/** 数据内容 */
	public byte[] body;

	/** 读取缓冲区 */
	public byte[] buffer;

	/** 结果码 */
	public String resultCode;

	public int kind;

	/** 请求地址 */
	public String requestUrl;

	public String[] headerValues;

	public String encodingType;

	public String contentType;

	public String cacheKey;

	public String cookie;

	/**
	 * responseCode and contentLength start at zero. This class only holds values and enforces no
	 * ranges.
	 */
	public int contentLength = 0;

	public int code;
	
	public int requestType;

	public HttpRequest parent;
}
