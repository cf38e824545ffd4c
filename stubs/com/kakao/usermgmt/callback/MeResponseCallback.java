// Stand-in for the Kakao SDK's MeResponseCallback: answers UserManagement.requestMe.
package com.kakao.usermgmt.callback;

import com.kakao.network.callback.ResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;

public abstract class MeResponseCallback extends ResponseCallback<UserProfile> {
}
