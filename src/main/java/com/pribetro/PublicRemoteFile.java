/*
 * Holds one public search result as strings filled in piece by piece, plus a numeric id and an
 * untyped preview slot. getSize turns size text ending in "kb" into a scaled readable string and
 * returns any other size text unchanged. The id starts at -1 and every string starts empty, so
 * callers that append to the current value never meet null.
 */
package com.pribetro;

public class PublicRemoteFile
{
	private long mId = -1;
	private String mName = "";
	private String mUrl = "";
	private String mPreviewUrl = "";
	private String mFlashPreviewUrl = "";
	private String mDirectLink = "";
	private String mUser = "";
	private String mSize = "";
	
	/**
	 * Public and untyped; nothing in this class reads or writes it.
	 */
	public Object preview;
	
	public long getId() {
		return mId;
	}
	public void setId(long id) {
		this.mId = id;
	}
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	public String getUrl() {
		return mUrl;
	}
	public void setUrl(String url) {
		this.mUrl = url;
	}
	public String getFlashPreviewUrl() {
		return mFlashPreviewUrl;
	}
	public void setFlashPreviewUrl(String flashPreviewUrl) {
		this.mFlashPreviewUrl = flashPreviewUrl;
	}
	public String getPreviewUrl() {
		return mPreviewUrl;
	}
	public void setPreviewUrl(String previewUrl) {
		this.mPreviewUrl = previewUrl;
	}
	public String getDirectLink() {
		return mDirectLink;
	}
	public void setDirectLink(String directLink) {
		this.mDirectLink = directLink;
	}
	public String getUser() {
		return mUser;
	}
	public void setUser(String user) {
		this.mUser = user;
	}

	public String getSize() {
		
		// The match is case-insensitive, so "KB" qualifies too. Example: "1,536 KB" is cut to
		// "1,536 ", loses its comma, parses as 1536, becomes 1572864 bytes and prints as "1.5 Mb".
		if(mSize.toLowerCase().endsWith("kb"))
		{
			String tempSize = mSize.substring(0, mSize.toLowerCase().indexOf("kb"));
			
			tempSize = removeString(tempSize, ",");
			
			try
			{
				int intSize = Integer.parseInt(tempSize.trim());
				
				long size = intSize * 1024L;
			
				return getSizeString(size);
			}
			catch(NumberFormatException ex)
			{
				// Text that is not a plain integer once commas are gone, such as "1.5 KB", is
				// returned as stored.
				return mSize;
			}
		}
		else
		{
			return mSize;
		}
	}
	
	public void setSize(String size) {
		this.mSize = size;
	}
	
	/**
	 * Divides by 1024 until the whole part has fewer than four digits, or up to Gb. A one-digit
	 * result keeps one truncated decimal, as in "1.5 Mb". Two or three digits print as an integer,
	 * so 524288 gives "512 Kb".
	 */
	private String getSizeString(long size)
	{
		long newSize = 1;
		String compare = null;
		String symbol = null;
		int symbolIndex = 0;
		
    	while(true)
    	{
	    	int iCompare = (int)((double)size / newSize);
	    	
	    	compare = String.valueOf(iCompare);
	    	
			if(compare.length() < 2)
			{
				// Multiplying by ten before the int cast truncates to one decimal: 1572864 times
				// ten over 1048576 gives 15, which then becomes 1.5.
				double iCompareNew = (int)((double)size * 10 / newSize);
		    	
		    	iCompareNew = iCompareNew / 10;
		    	
				compare = String.valueOf(iCompareNew);
				
				break;
			}
			// Gb is the largest unit, so a larger size stays in Gb.
			else if(compare.length() >= 4 && symbolIndex < SYMBOLS.length - 1)
			{
				newSize = newSize * KB_VALUE;
				
				symbolIndex++;
				
				if(symbolIndex >= 4)
					break;
			}
			else
				break;
    	}
    
    	symbol = SYMBOLS[symbolIndex];
    	
		return compare + " " + symbol;
	}
	
	private static final int KB_VALUE = 1024;//kb value
	private static final String[] SYMBOLS = new String[]{"b","Kb","Mb","Gb"};
	
	private String removeString(String string, String remove)
	{
		// Removes every occurrence, rescanning from the start after each cut.
		while (string.indexOf(remove) > -1) {
			final int index = string.indexOf(remove);
			string = string.substring(0, Math.max(0, index)) + string.substring(Math.min(index + remove.length(), string.length()));
		}
		return string;
	}
}
