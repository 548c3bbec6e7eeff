/*
 * Represents a remote file or directory whose fields arrive as SOAP properties. setProperty parses
 * each named value into the serializable RemoteFileInfo, or into mId for "id", and getPropertyInfo
 * describes the same eleven names by index. equals treats two objects as equal when their ids
 * match. compareTo puts directories first, then orders by a leading positive number in the name,
 * then by lowercased MP3 title or name. mp3Info is public and is read here only by compareTo.
 */
package com.pribetro;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapPrimitive;

public class RemoteFile implements Comparable<RemoteFile>
{	
	public static class RemoteFileInfo implements Serializable
	{
		private static final long serialVersionUID = 8515540626001713710L;
		
		/**
		 * Starts as a cleared Calendar, not the current time, until a date property is set.
		 */
		public Calendar date = getDefaultNodeDate();
		public boolean directory;
        public int downloadCount;
        public String downloadLink = "";
        public String md5 = "";
        public String name = "";
        public long parentId;
        public boolean removed;
        public boolean shared;
        public long size;
	}
	
	public RemoteFileInfo mInfo = new RemoteFileInfo();
	
	/**
	 * Kept outside mInfo, so setInfo never changes the id that equals compares.
	 */
	long mId;
	
	public Mp3Info mp3Info;
	
	public long getId()
	{
		return mId;
	}
	
	public long getParentId()
	{
		return mInfo.parentId;
	}
	
	public void setId( long id )
	{
		mId = id;
	}
	
	public String getName()
	{
		return mInfo.name;
	}
	
	public long getSize()
	{
		return mInfo.size;
	}
	
	public boolean isDirectory()
	{
		return mInfo.directory;
	}
	
	public RemoteFileInfo getInfo()
	{
		return mInfo;
	}
	
	public void setInfo( RemoteFileInfo info )
	{
		mInfo = info;
	}
	
	public void getPropertyInfo ( int index, Hashtable<?, ?> properties, PropertyInfo info )
	{
		// return fields in the same order as in setProperty
		switch( index )
		{
		// An index outside 0 to 10 leaves info untouched. Index 4 is the id, which setProperty
		// stores in mId rather than in mInfo.
		case 0:
			info.type = PropertyInfo.OBJECT_CLASS;
			info.name = "date";
			break;
		case 1:
			info.type = PropertyInfo.BOOLEAN_CLASS;
			info.name = "directory";
			break;
		case 2:
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "downloadCount";
			break;
		case 3:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "downloadLink";
			break;
		case 4:
			info.type = PropertyInfo.LONG_CLASS;
			info.name = "id";
			break;
		case 5:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "md5";
			break;
		case 6:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "name";
			break;
		case 7:
			info.type = PropertyInfo.LONG_CLASS;
			info.name = "parentId";
			break;
		case 8:
			info.type = PropertyInfo.BOOLEAN_CLASS;
			info.name = "removed";
			break;
		case 9:
			info.type = PropertyInfo.BOOLEAN_CLASS;
			info.name = "shared";
			break;
		case 10:
			info.type = PropertyInfo.LONG_CLASS;
			info.name = "size";
			break;
		}
	}
	
	// expects a "yyyy-MM-dd HH:mm:ss"-like layout
	private Calendar convertDateFromString( Object object )
	{
		if( object == null )
			return null;
		
		String str = object.toString();
		
		// Fixed offsets: characters 0-3 hold the year, 5-6 the month, 8-9 the day, 11-12 the hour,
		// 14-15 the minute and 17-18 the second. Separators are skipped, not checked. The month
		// gets minus one because Calendar months count from zero.
		int year = Integer.parseInt( str.substring( 0, 4 ) );
		int month = Integer.parseInt( str.substring( 5, 7 ) ) - 1;
		int day = Integer.parseInt( str.substring( 8, 10 ) );
		
		int hour = Integer.parseInt( str.substring( 11, 13 ) );
		int minute = Integer.parseInt( str.substring( 14, 16 ) );
		int second = Integer.parseInt( str.substring( 17, 19 ) );
		
		Calendar calendar = Calendar.getInstance();
		// Input shorter than 19 characters throws StringIndexOutOfBoundsException, which passes
		// through setProperty's NumberFormatException handler.
		calendar.set( year, month, day, hour, minute, second );
		
		return calendar;
	}
	
    public void setProperty (String propName, Object object)
    {
	    // A null value leaves the field as it was. A SoapPrimitive becomes its text, so the
	    // converters below see a String.
	    if( object == null )
	    	return;
    	if( object instanceof SoapPrimitive )
    		object = ((SoapPrimitive)object).toString();

	    try
	    {
		    // The names are distinct, so at most one branch runs; an unknown name changes nothing.
		    if( propName.equals( "date" ) )
		    	mInfo.date = convertDateFromString( object );
		    if( propName.equals( "directory" ) )
		    	mInfo.directory = convertBoolean( object );
		    if( propName.equals( "downloadCount" ) )
		    	if( object instanceof Integer )
		    		mInfo.downloadCount = (Integer)object;
		    	else
		    		mInfo.downloadCount = Integer.parseInt( object.toString() );
		    if( propName.equals( "downloadLink" ) )
		    	mInfo.downloadLink = object.toString();
		    if( propName.equals( "id" ) )
		    	if( object instanceof Long )
		    		mId = (Long)object;
		    	else
		    		mId = Long.parseLong( object.toString() );
		    if( propName.equals( "md5" ) )
		    	mInfo.md5 = convertString( object );
		    if( propName.equals( "name" ) )
		    	mInfo.name = convertString( object );
		    if( propName.equals( "parentId" ) )
		    	if( object instanceof Long )
		    		mInfo.parentId = (Long)object;
		    	else
		    		mInfo.parentId = Long.parseLong( object.toString() );
		    if( propName.equals( "removed" ) )
		    	mInfo.removed = convertBoolean( object );
		    if( propName.equals( "shared" ) )
		    	mInfo.shared = convertBoolean( object );
		    if( propName.equals( "size" ) )
		    	if( object instanceof Long )
		    		mInfo.size = (Long)object;
		    	else
		    		mInfo.size = Long.parseLong( object.toString() );
	    }
	    catch( NumberFormatException e )
	    {
	    }
    }

	private boolean convertBoolean( Object object )
    {
		if( object == null )
			return false;
		
	    String str = object.toString();
	    
	    str = str.toLowerCase();
	    
	    // Case-insensitive: "TRUE" and "true" give true, and any other text gives false.
	    return str.equals( "true" );
    }
    
    private String convertString( Object object )
    {
	    if(!(object instanceof String))
	    	return "";
	    
	    // The literal text "String{}" counts as empty, as does any non-String value.
	    if( object.equals( "String{}" ) )
	    	return "";
	    else
	    	return (String)object;
    }
    
    private static Calendar getDefaultNodeDate()
    {
    	Calendar calendar = Calendar.getInstance();
    	// clear unsets every field, so the date reads as Calendar's zero point instead of now.
    	calendar.clear();
        
        return calendar;
    }
    
    @Override
    public String toString()
    {
    	return mInfo.name;
    }
    
    @Override
    public boolean equals(Object object)
    {
	    // Only mId is compared; the name, size and other info play no part.
	    RemoteFile temp = (RemoteFile)object;
	    
	    return this.mId == temp.mId;
    }
    
    public int compareTo( RemoteFile another )
    {
		if(mInfo.directory == another.mInfo.directory)
		{
			// First words are split at '.', '_', '-' or space. Example: "02 - Intro" and
			// "10_Outro" give 2 and 10, so the first sorts earlier. If either word is not a
			// number, or either number is zero or below, the two fall back to text order.
			final String splitCharacter = "[._\\- ]";
			try{
				
				String thisFirstWord = mInfo.name.split(splitCharacter)[0];
				String anotherFirstWord = another.mInfo.name.split(splitCharacter)[0];
				
				int thisNum = Integer.valueOf(thisFirstWord);
				int anotherNum = Integer.valueOf(anotherFirstWord);
				
				if(thisNum > 0 && anotherNum > 0)
					return thisNum - anotherNum;

			}
			catch (NumberFormatException e) {
				// No op
			}
			
			// An MP3 title, when present, replaces the name as the sort key; titles are lowercased
			// but not trimmed, while names are both.
			String lValue = mp3Info != null && mp3Info.getTitle() != null ? mp3Info.getTitle().toLowerCase() 
																		: mInfo.name.trim().toLowerCase();
			String rValue = another.mp3Info != null && another.mp3Info.getTitle() != null ? another.mp3Info.getTitle().toLowerCase()
																						  : another.mInfo.name.trim().toLowerCase();
			return lValue.compareTo(rValue);
		}
		else
		{
			// directories come first
			if( mInfo.directory )
				return -1;
			else
				return 1;
		}
    }
}
