/* Stand-in for the host platform's domain service, in memory; "transform" runs an entry's JSLT template. */
package com.valtarex.mtp.core.generic.service;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.schibsted.spt.data.jslt.Parser;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

public class DomainService {

	private static final ObjectMapper QUERY_MAPPER = new ObjectMapper()
			.enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES)
			.enable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES);

	private final Map<String, JsonNode> entries = new LinkedHashMap<>();

	public Collection<JsonNode> getEntries() {
		return entries.values();
	}

	public String getIdProperty() {
		return "id";
	}

	public JsonNode create(JsonNode entry) {
		ObjectNode stored = entry.deepCopy();
		String id = String.valueOf(entries.size() + 1);
		stored.put(getIdProperty(), id);
		entries.put(id, stored);
		return stored;
	}

	public Page<JsonNode> getPage(Pageable pageable, Filter filter) {
		JsonNode query;
		try {
			query = QUERY_MAPPER.readTree(filter.getQuery());
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
		List<JsonNode> found = entries.values().stream().filter(entry -> matches(entry, query)).collect(Collectors.toList());
		return new PageImpl<>(found.stream().skip(pageable.getOffset()).limit(pageable.getPageSize())
				.collect(Collectors.toList()), pageable, found.size());
	}

	private static boolean matches(JsonNode entry, JsonNode query) {
		Iterator<Map.Entry<String, JsonNode>> fields = query.fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			JsonNode value = entry.get(field.getKey());
			boolean found = field.getValue().equals(value);
			for (JsonNode option : field.getValue().path("$in")) {
				found |= option.equals(value);
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	public JsonNode executeAction(String id, String action, JsonNode body) {
		if (!"transform".equals(action)) {
			throw new UnsupportedOperationException(action);
		}
		JsonNode result = Parser.compileString(entries.get(id).get("template").asText()).apply(body);
		return result.isNull() ? null : result;
	}
}
