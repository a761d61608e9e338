/* Stand-in for the host platform's hook: the host calls each such bean with every added entry. */
package com.valtarex.mtp.core.generic.handlers;

import com.fasterxml.jackson.databind.JsonNode;

public interface OnEntryAdded {

	JsonNode onEntryAdded(JsonNode dataIn);
}
