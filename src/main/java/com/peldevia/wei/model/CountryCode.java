/*
 * Sugar ORM row holding a country's name, code and phone code.
 */
package com.peldevia.wei.model;

import com.orm.SugarRecord;

public class CountryCode extends SugarRecord<CountryCode> {
	public String name;
	public String code;
	public String phoneCode;
	
	public CountryCode() {
		
	}

}
