/*
 * Stand-in for com.baidu.mapapi.search.route.DrivingRoutePlanOption of the Baidu Map SDK, which
 * no registry serves. The start and end nodes of a driving route search.
 */
package com.baidu.mapapi.search.route;

public class DrivingRoutePlanOption {

	PlanNode from;
	PlanNode to;

	public DrivingRoutePlanOption from(PlanNode from) {
		this.from = from;
		return this;
	}

	public DrivingRoutePlanOption to(PlanNode to) {
		this.to = to;
		return this;
	}
}
