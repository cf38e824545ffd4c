// Stand-in for the Kakao SDK's UnLinkResponseCallback: answers UserManagement.requestUnlink with the user id.
package com.kakao.usermgmt.callback;

import com.kakao.network.callback.ResponseCallback;

public abstract class UnLinkResponseCallback extends ResponseCallback<Long> {
}
