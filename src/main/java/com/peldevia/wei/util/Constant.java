package com.peldevia.wei.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Constant {

	/**
	 * Row colours, read with position % 10 and fixed indices 0..9 (Color.parseColor format).
	 */
	public static final List<String> COLORLIST = Collections.unmodifiableList(Arrays.asList(
			"#1ABC9C", "#2ECC71", "#3498DB", "#9B59B6", "#34495E",
			"#16A085", "#27AE60", "#2980B9", "#8E44AD", "#E67E22"));
}
