/* Stand-in for the host platform's factory: one in-memory domain service per path, made on first use. */
package com.valtarex.mtp.core.generic.service;

import java.util.HashMap;
import java.util.Map;

public class DomainServiceFactory {

	private final Map<String, DomainService> services = new HashMap<>();

	public DomainService get(String path) {
		return services.computeIfAbsent(path, p -> new DomainService());
	}
}
