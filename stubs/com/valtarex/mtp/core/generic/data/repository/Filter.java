/* Stand-in for the host platform's query filter: holds the query text a domain service reads. */
package com.valtarex.mtp.core.generic.data.repository;

public class Filter {

	private String query;

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}
}
