package unnamed;

/**
 * 书籍详细信息
 */
public final class RankParams {
	/** 书籍名称 */
    public String title;
    
    public String subtitle;
    /** 作者名称 */
    public String author;
    
    public String coverUrl;

	/** 出版商 */
	public String publisher;


	/** 类别 */
	public String category;
	
	/** 梗概 */
	public String summary;
	
	/** 标签 */
	public String tags;
	

	/** 状态 */
	public String status;

    /** 更新时间 */
    public String updateTime;    

	/** 页数 */
	public int pageCount;
	
	/** 语言 */
	public String language;
	
	/** ISBN码 */
    public String isbn;
    
    public String price;
    
    public String rating;
    
    public String url;
    
    public String thumbnailUrl;
    
    public String source;
	
    /** 不重复的ID列表，满时容量加倍 */
    private int[] ids = new int[5];
    private int idCount;
    
    public final int getIdAt(int index){
    	// Indexes at or beyond the count return 0, which cannot be told apart from a stored 0.
    	if(index < idCount){
    		return ids[index];
    	}
    	return 0;
    }
    
    public final void addId(int id){
    	// Duplicates are ignored by a linear scan.
    	for(int j = 0; j < idCount; j++)
    	{
			if(id == ids[j])
				return;
    	}
		ids[idCount++] = id;
        // The array grows right after it fills, so the next write always fits. The fifth ID
        // doubles 5 slots to 10.
        if(idCount == ids.length){
        	int[] old = ids;
        	ids = new int[ids.length<<1];
        	for(int j = 0; j < old.length; j++)
        	{
				ids[j] = old[j];
        	}
        }
    }
    
    public final int size(){
    	return idCount;
    }
}
