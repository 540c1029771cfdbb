package unnamed;

/**
 * 服务器返回数据
 */
public final class ResponseData {

	/** 数据长度 */
	public int length;

	/** 数据存储偏移量 */
	public int offset = 0;

	/** 数据报头 */
	public byte[] header;

	/** 数据内容 */
	public byte[] payload;

	/** 数据所在路径 */
	public String path;

	public int kind;

	/** 解析的标签 */
	public String tag;

	public String[] parts;

	public String note;

	public String name;

	public String extra;

	public String label;

	/**
	 * Both counters here start at zero. This class only holds values and enforces no ranges.
	 */
	public int retries = 0;

	public int flags;
	
	public int timestamp;

	public HttpRequest parent;
}
