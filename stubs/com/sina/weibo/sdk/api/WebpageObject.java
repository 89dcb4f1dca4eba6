/*
 * Stand-in for com.sina.weibo.sdk.api.WebpageObject of the Sina Weibo SDK, which no registry
 * serves. A link as the media part of a Weibo message.
 */
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
}
