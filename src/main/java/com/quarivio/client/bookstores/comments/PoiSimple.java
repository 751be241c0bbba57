/*
 * Plain holder for a POI's id and name, filled through its setters.
 */
package com.quarivio.client.bookstores.comments;

// POI的编号和名称，PoiConcise的基类
public class PoiSimple {
	private String id;
	private String name;
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
