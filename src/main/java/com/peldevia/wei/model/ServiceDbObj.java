/*
 * Sugar ORM row describing a service with permanent and subscription flags; getLastUpdate returns
 * the numeric lastUpdate field.
 */
package com.peldevia.wei.model;

import com.orm.SugarRecord;

public class ServiceDbObj extends SugarRecord<ServiceDbObj> {
	public String sid;
	public String name;
	public String profilePic;
	public String description;
	
	public boolean isPermanent;
	public boolean isSubscribe;
	
	public long lastUpdate;
	public long getLastUpdate() {
		return lastUpdate;
	}
    
    public ServiceDbObj() {
    	
    }

}
