package com.video.bean;

/**
 * A document of the media store: size in bytes, modified date in seconds, doc_type the file's
 * extension.
 */
public class DocumentFile {
    public String path;
    public String displayName;
    public long size;
    public long modified_date;
    public String doc_type;
}
