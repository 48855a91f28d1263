// Stand-in for the Umeng social share library (com.umeng.socialize): the weibo sign-in handler, a no-op.
package com.umeng.socialize.sso;

import com.umeng.socialize.controller.UMSsoHandler;

public class SinaSsoHandler extends UMSsoHandler {
}
