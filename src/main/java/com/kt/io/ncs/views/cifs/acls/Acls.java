/*
 * Answer body listing the users granted on a share, serialized as userIds.
 */
package com.kt.io.ncs.views.cifs.acls;

import java.util.ArrayList;

public class Acls {
    private ArrayList<String> userIds;

    public ArrayList<String> getUserIds() { return userIds; }
    public void setUserIds(ArrayList<String> userIds) { this.userIds = userIds; }
}
