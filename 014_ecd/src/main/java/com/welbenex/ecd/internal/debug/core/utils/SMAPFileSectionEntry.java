/*
 * Holds one file entry: a numeric file id, a file name and an optional absolute path, all set only
 * by the constructors. The two-argument constructor leaves the path null, so callers of
 * getAbsolutePath must allow for null.
 */
package com.welbenex.ecd.internal.debug.core.utils;

public class SMAPFileSectionEntry
{
  private int fileId;
  private String filename;
  private String absolutePath;

  public SMAPFileSectionEntry (int fileId, String filename)
  {
    this (fileId, filename, null);
  }

  public SMAPFileSectionEntry (int fileId, String filename, String absolutePath)
  {
    this.fileId = fileId;
    this.filename = filename;
    this.absolutePath = absolutePath;
  }

  public int getFileId ()
  {
    return fileId;
  }

  public String getFilename ()
  {
    return filename;
  }

  public String getAbsolutePath ()
  {
    return absolutePath;
  }
}
