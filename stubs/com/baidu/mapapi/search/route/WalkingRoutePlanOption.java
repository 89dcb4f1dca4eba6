/*
 * Stand-in for com.baidu.mapapi.search.route.WalkingRoutePlanOption of the Baidu Map SDK, which
 * no registry serves. The start and end nodes of a walking route search.
 */
package com.baidu.mapapi.search.route;

public class WalkingRoutePlanOption {

	PlanNode from;
	PlanNode to;

	public WalkingRoutePlanOption from(PlanNode from) {
		this.from = from;
		return this;
	}

	public WalkingRoutePlanOption to(PlanNode to) {
		this.to = to;
		return this;
	}
}
