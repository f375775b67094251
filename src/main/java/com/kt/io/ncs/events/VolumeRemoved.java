/*
 * Message payload naming a removed share, its share type and its svm.
 */
package com.kt.io.ncs.events;

public class VolumeRemoved {
    private String shareName;
    private String shareType;
    /**
     * Arrives without the os_ prefix: the test sends a, and the cluster is queried for os_a.
     */
    private String svmName;

    public String getShareName() { return shareName; }
    public void setShareName(String shareName) { this.shareName = shareName; }
    public String getShareType() { return shareType; }
    public void setShareType(String shareType) { this.shareType = shareType; }
    public String getSvmName() { return svmName; }
    public void setSvmName(String svmName) { this.svmName = svmName; }
}
