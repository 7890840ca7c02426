package com.jalnozo.lightspeed.downloader;

/**
 * ExtraExpansionFile contains structure for describing the extra expansion files along with their
 * download parameters
 *
 * Download parameters:
 * mUrl - Download URL - not needed if LVL is used
 * mFileName - Expansion file name
 * mFileSize - Expected file size
 * mMD5 - Encoded MD5 of the expected file
 * mMD5Blocks - (Optional) hash of blocks
 *
 */
public class ExtraExpansionFile {

    /**
     * Name used both to build the save path and to look the file up on disk.
     */
    private final String mFileName;
    private final String mUrl;
    private final long mFileSize;
    private final String mMD5;
    /**
     * Null when no per-block hashes are given; nothing shown here reads these.
     */
    private final String[] mMD5Blocks;

    /**
     * Builds an entry without checksums, so verifyFiles skips it and only its presence and size
     * are checked.
     */
    public ExtraExpansionFile(String url, String fileName, long fileSize) {
        this.mUrl = url;
        this.mFileName = fileName;
        this.mFileSize = fileSize;
        this.mMD5 = null; // if no MD5 is specified, we will not perform a checksum on this file
        this.mMD5Blocks = null;
    }

    /**
     * md5 is compared case-insensitively against the file's computed MD5; null disables that
     * check.
     */
    public ExtraExpansionFile(String url, String fileName, long fileSize, String md5, String[] md5blocks) {
        this.mUrl = url;
        this.mFileName = fileName;
        this.mFileSize = fileSize;
        this.mMD5 = md5;
        this.mMD5Blocks = md5blocks;
    }

    public String getFileName() {
        return this.mFileName;
    }

    public long getFileSize() {
        return this.mFileSize;
    }

    public String getMD5() {
        return this.mMD5;
    }

    public String[] getMD5Blocks() {
        return mMD5Blocks;
    }

    public String getUrl() {
        return this.mUrl;
    }

}
