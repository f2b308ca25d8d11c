/*
 * Holds the status record of one ISO image and converts it from and to the caret-separated text
 * the server sends. The string constructor reads up to nine fields by position and keeps the
 * default for any field that is missing. toString writes the same nine fields in the same order.
 * equals and hashCode both cover all nine fields, so equal objects hash alike.
 */
package de.dalredor.evaarchiv.dbobject;

/**
 * Statusinformationen eines ISO-Images, wie sie vom Server geliefert werden.
 *
 */

public class IsoImage {


	// Datenbankindex
	private Integer dbIndex	= -1;
	// Status
	private Integer status	= -5;
	// Anzahl der Dateien
	private Integer numFiles = 0;
	// SHA1-Prüfsumme
	private String sha1Sum	="";
	// Größe des ISO-Images
	private Long isoSize	= 0L;
	// Gesamtgröße der einzelnen Dateien
	private Long fileSize	= 0L;
	// Zeitstempel der Archivierung
	private String archiveStamp= "";
	// Zeitstempel der Erzeugung
	private String nonStartedStamp	= "";
	// Zeitstempel der Ungültigkeit
	private String invalidStamp = "";

	
	/**
	 * Erzeugt das ISO-Image aus dem vom Server gelieferten, durch ^ getrennten String.
	 */
	public IsoImage(String server)
	{
		// kein String vom Server: Vorgabewerte bleiben
		if (server==null)
			return ;
		
		// split drops trailing empty parts, so "7^1^" yields two parts and fields 2 to 8 keep
		// their defaults; an empty string yields one empty part, whose failed parse sets dbIndex
		// to -1.
		String[] isoe = server.split("\\^");
		// Each position i maps to one field; parts past index 8 are read but assigned to nothing.
		for (int i=0; i < isoe.length; i++)
		{
			String e=isoe[i];
			// A field that does not parse gets a fallback value; for numFiles this is -1 rather
			// than the default 0, while 0 also results when the field is missing.
			if (i==0) try{dbIndex= Integer.parseInt(e);}  catch (NumberFormatException nfe){dbIndex=-1;}
			if (i==1) try{status= Integer.parseInt(e);}   catch (NumberFormatException nfe){status=-5;}
			if (i==2) try{numFiles = Integer.parseInt(e);}catch (NumberFormatException nfe){numFiles=-1;}
			if (i==3) sha1Sum=e;
			if (i==4) try{isoSize = Long.parseLong(e);}   catch (NumberFormatException nfe){isoSize=-1L;}
			if (i==5) try{fileSize= Long.parseLong(e);}   catch (NumberFormatException nfe){fileSize=-1L;}
			if (i==6) archiveStamp = e;
			if (i==7) nonStartedStamp = e;
			if (i==8) invalidStamp = e;
		}

	}
	
	/**
	 * Erzeugt ein ISO-Image aus den einzelnen Werten.
	 */
	public IsoImage(Integer dbIndex, Integer status, Integer numFiles, String sha1sum, Long lsoSize, Long fileSize, String archiveStamp, String nonStartedStamp, String invalidStamp)
	{
		// The values are stored as given, without null checks or defaults.
		this.dbIndex		= dbIndex;
		this.status			= status;
		this.numFiles		= numFiles;
		this.sha1Sum		= sha1sum;
		this.isoSize		= lsoSize;
		this.fileSize		= fileSize;
		this.archiveStamp	= archiveStamp;
		this.nonStartedStamp= nonStartedStamp;
		this.invalidStamp 	= invalidStamp;
	}


	public Integer getDBIndex()
	{ 
		return dbIndex;
	}
	public Integer getStatus() 
	{
			return status;
	} 
	public void setStatus(Integer st) 
	{
		status = st;
	}
	public Integer getNumFiles()
	{
			return numFiles;
	}
	public void setNumFiles(Integer num) 
	{
		numFiles = num;
	}
	public String getSha1sum()
	{
			return sha1Sum;
	}
	public void setSha1sum(String sha1sum) 
	{
			this.sha1Sum = sha1sum;
	} 
	public Long getSize() 
	{
		return isoSize;
	}
	
	public void setSize(Long size) 
	{ 
		isoSize = size;
	}
	public Long getSizeFiles() 
	{
		return fileSize;
	}
	public void setSizeFiles(Long sizeFiles) 
	{
		fileSize = sizeFiles;
	}
	public String getTimestampArchive() 
	{
			return archiveStamp;
	}  
	public void setTimestampArchive(String timestampArchive)
	{
		this.archiveStamp = timestampArchive;
	}
	public String getTimestampCreate()
	{
			return nonStartedStamp;
	}   
	public void setTimestampCreate(String timestampCreate)
	{
		nonStartedStamp = timestampCreate;
	}
	public String getTimestampInvalid() 
	{
		return invalidStamp;
	}  
	public void setTimestampInvalid(String timestampInvalid)
	{
		invalidStamp = timestampInvalid;
	}
	
	@Override
	public String toString() 
	{
			// The field order matches the string constructor, so a record whose strings contain no
			// caret is read back into the same values; a null field is written as the text null.
			return dbIndex+"^"+status+"^"+numFiles+"^"+sha1Sum+"^"+isoSize+"^"+fileSize+"^"
							+archiveStamp
							+"^"+nonStartedStamp
							+"^"+invalidStamp;
	}
	/**
	 * Vergleicht alle Werte.
	 */
	@Override
	public boolean equals(Object o) 
	{
		if (o == null)
		{
			return false;
		}

		if (o == this)
		{
			return true;
		}

		// Requires the exact same class, so an instance of a subclass never equals an IsoImage.
		if (!o.getClass().equals(this.getClass())) 
		{
			return false;
		}

		IsoImage i = (IsoImage)o;

		return dbIndex.equals(i.dbIndex) &&
						status.equals(i.status) &&
						numFiles.equals(i.numFiles) &&
						sha1Sum.equals(i.sha1Sum) &&
						isoSize.equals(i.isoSize) &&
						fileSize.equals(i.fileSize) &&
						archiveStamp.equals(i.archiveStamp) &&
						nonStartedStamp.equals(i.nonStartedStamp) &&
						invalidStamp.equals(i.invalidStamp);
	}

	/**
	 * Generiert aus allen Parametern einen Hashcode.
	 *
	 * @return Hashcode des ISO-Images
	 */
	@Override
	public int hashCode() {

			int hash=17;
			int multi=59;


			// Each step multiplies by 59 and adds one field, in the same order as equals; dbIndex
			// is added as its int value, e.g. dbIndex 5 gives 17 * 59 + 5 = 1008 before the next
			// field.
			hash = hash * multi + dbIndex;

			hash = hash * multi + (status==null?0:status.hashCode());
			hash = hash * multi + (numFiles==null?0:numFiles.hashCode());
			hash = hash * multi + (sha1Sum==null?0:sha1Sum.hashCode());

			hash = hash * multi + (isoSize==null?0:isoSize.hashCode());
			hash = hash * multi + (fileSize==null?0:fileSize.hashCode());
			
			hash = hash * multi + (archiveStamp==null?0:archiveStamp.hashCode());
			hash = hash * multi + (nonStartedStamp==null?0:nonStartedStamp.hashCode());
			hash = hash * multi + (invalidStamp==null?0:invalidStamp.hashCode());

			return hash;
	}


}
