/*
 * Holds three string lists named by the locale tags en_US, zh_HK and zh_CN.
 */
package com.peldevia.wei.model;

import java.util.List;

public class Wording {
	public List<String> en_US;
	public List<String> zh_HK;
	public List<String> zh_CN;
}
