/*
 * Loads the country_phone XML resource into CountryCode rows: each country element's code,
 * phoneCode and name attributes become one row, and all rows are saved in one transaction once
 * parsing reaches the end of the document.
 */
package com.peldevia.wei.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.peldevia.wei.R;
import com.peldevia.wei.model.CountryCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlUtil {
	public static void convertXML(Context ctx){
		Resources res = ctx.getResources();
		 
		List<CountryCode> insert = new ArrayList<CountryCode>();	         
		XmlResourceParser xpp = res.getXml(R.xml.country_phone);
		try {
			// Steps past the start-of-document event so the loop begins at the first real event.
			xpp.next();
			int eventType = xpp.getEventType();
		 
			while (eventType != XmlPullParser.END_DOCUMENT) {	        	
				if (eventType == XmlPullParser.START_TAG) {
					if(xpp.getName().equals("country")){
						CountryCode c = new CountryCode();
						c.code = xpp.getAttributeValue(null, "code");
						c.phoneCode = xpp.getAttributeValue(null, "phoneCode");	        			
						c.name = xpp.getAttributeValue(null, "name");	        			
					    insert.add(c);
					}
				}	        	
				eventType = xpp.next();
			}
			// Reached only after a complete parse; a parse or read error skips the save, so
			// nothing is stored.
			CountryCode.saveInTx(insert);
		} catch (XmlPullParserException | IOException e) {			
			e.printStackTrace();
		} finally {
			// The parser is closed whether or not parsing succeeded.
			xpp.close();
		}
	}
}
