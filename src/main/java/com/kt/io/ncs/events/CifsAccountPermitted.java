/*
 * Message payload naming a share and its share type, filled from the JSON keys shareName and
 * shareType as in the tests.
 */
package com.kt.io.ncs.events;

public class CifsAccountPermitted {
    private String shareName;
    private String shareType;

    public String getShareName() { return shareName; }
    public void setShareName(String shareName) { this.shareName = shareName; }
    public String getShareType() { return shareType; }
    public void setShareType(String shareType) { this.shareType = shareType; }
}
