/*
 * Message payload asking for a share's QoS limit to be changed to match a new size.
 */
package com.kt.io.ncs.events;

public class QosModified {
    private String shareName;
    private String shareType;
    /**
     * The test's size 20 becomes a 200 IOPS limit.
     */
    private int size;

    public String getShareName() { return shareName; }
    public void setShareName(String shareName) { this.shareName = shareName; }
    public String getShareType() { return shareType; }
    public void setShareType(String shareType) { this.shareType = shareType; }
    public int getSize() { return size; }
    public void setSize(int size) { this.size = size; }
}
