/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package com.torrotor.mobile.scj;

public final class Manifest {
  public static final class permission {
    /**
     * 自定义可以接收个推消息的权限
     */
    public static final String scj = "getui.permission.GetuiService.com.torrotor.mobile.scj";
  }
}
