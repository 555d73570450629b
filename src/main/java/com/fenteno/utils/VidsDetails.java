package com.fenteno.utils;

import java.io.Serializable;

/**
 * One video of the media store as FetchVideoData reads it. Serializable, so it travels in the
 * "VideoDetailes" extra. Size and duration are kept as the formatted text that the lists show.
 */
public class VidsDetails implements Serializable {
	private int id;
	private String path;
	private String title;
	private String type;
	private String size;
	private String duration;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
}
