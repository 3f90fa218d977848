// Stand-in for the Umeng update SDK's UpdateResponse (com.umeng.update), written from the app's callers.
package com.umeng.update;

/** A newer version found by an update check; the stand-in never finds one. */
public class UpdateResponse {
}
