/*
 * Holds one page of list views as returned by the REST call, with the paging fields that tell
 * whether more pages follow.
 */
package com.raldefen.realfire.internal.connection.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of REST /sobjects/{object}/listviews.
 */
public class GetListViewsResponse {
	/**
	 * When done is false, nextRecordsUrl gives the REST path of the next page, which is appended
	 * to the session's serverUrl.
	 */
	private boolean done;
	private String nextRecordsUrl;
	private int size;
	/**
	 * Starts empty, so a page with no views still returns a list rather than null.
	 */
	private List<ListView> listviews = new ArrayList<>();

	public boolean isDone() {
		return done;
	}

	public GetListViewsResponse setDone(boolean done) {
		this.done = done;
		return this;
	}

	public String getNextRecordsUrl() {
		return nextRecordsUrl;
	}

	public GetListViewsResponse setNextRecordsUrl(String nextRecordsUrl) {
		this.nextRecordsUrl = nextRecordsUrl;
		return this;
	}

	public int getSize() {
		return size;
	}

	public GetListViewsResponse setSize(int size) {
		this.size = size;
		return this;
	}

	public List<ListView> getListviews() {
		return listviews;
	}

	public GetListViewsResponse setListviews(List<ListView> listviews) {
		this.listviews = listviews;
		return this;
	}
}
