package unnamed;

/**
 * 阅读中的章节信息
 */
public final class RankParams {
	/** 内容ID */
    public String contentId;
    
    public String catalogId;
    /** 版面ID */
    public String pageId;
    
    public String blockId;

	/** 书籍名称 */
	public String bookName;


	/** 章节ID */
	public String chapterId;
	
	/** 章节名称 */
	public String chapterName;
	
	/** 页码 */
	public String pageIndex;
	

	/** 文字偏移 */
	public String offset;

    /** 目录起始序号 */
    public String listStart;    

	/** 页数 */
	public int pageCount;
	
	/** 分册ID */
	public String fascicleId;
	
	/** 上一章ID */
    public String prevChapterId;
    
    public String nextChapterId;
    
    public String nextChargeMode;
    
    public String nextFascicleId;
    
    public String nextProductId;
    
    public String chargeMode;
	
    /** 不重复的各页起始偏移，满时容量加倍 */
    private int[] pageStarts = new int[5];
    private int pageStartCount;
    
    public final int getPageStart(int index){
    	// Indexes at or beyond the count return 0, which cannot be told apart from a stored 0.
    	if(index < pageStartCount){
    		return pageStarts[index];
    	}
    	return 0;
    }
    
    public final void addPageStart(int start){
    	// Duplicates are ignored by a linear scan.
    	for(int j = 0; j < pageStartCount; j++)
    	{
			if(start == pageStarts[j])
				return;
    	}
		pageStarts[pageStartCount++] = start;
        // The array grows right after it fills, so the next write always fits. The fifth start
        // doubles 5 slots to 10.
        if(pageStartCount == pageStarts.length){
        	int[] old = pageStarts;
        	pageStarts = new int[pageStarts.length<<1];
        	for(int j = 0; j < old.length; j++)
        	{
				pageStarts[j] = old[j];
        	}
        }
    }
    
    public final int size(){
    	return pageStartCount;
    }
}
