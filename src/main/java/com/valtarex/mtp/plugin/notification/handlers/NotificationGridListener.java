/*
 * Turns each added entry into email or SMS notifications. The event's type and severity are read
 * and used to query the transformation-rules service for rules keyed by the exact pair or by a
 * wildcard on either side. Each matching rule's transform action runs on the event, and the result
 * is created in the email or SMS service according to its type. The three services are looked up
 * from the injected factory on every call. A failure on one rule is logged and the remaining rules
 * still run, and the incoming event is returned unchanged in every case.
 */
package com.valtarex.mtp.plugin.notification.handlers;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnEntryAdded;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

public class NotificationGridListener implements OnEntryAdded {
		
	private static final Logger LOGGER = LoggerFactory.getLogger(NotificationGridListener.class);
	/**
	 * The placeholders are filled with escaped event values, and the $in list lets a rule match
	 * the exact pair or a wildcard on either side; for example, type alarm with severity MAJOR
	 * matches "alarm:MAJOR", "*:MAJOR" and "alarm:*".
	 */
	private static final String FILTER_TEMPLATE = "{sourcePath :'notificationgridlistener', type : { $in: [ '%TYPE%:%SEVERITY%', '*:%SEVERITY%', '%TYPE%:*' ] } }";
	private static final String EMAIL_NOTIFICATION_TYPE = "email";
	private static final String SMS_NOTIFICATION_TYPE = "sms";
	private static final String TRANSFORMATION_RULES_SERVICE_PATH = "transformationrules";
	private static final String EMAIL_SERVICE_PATH = "emails";
	private static final String SMS_SERVICE_PATH = "smsmessages";
	
	/**
	 * onEntryAdded dereferences this without a check, so it must be injected before the first
	 * event arrives.
	 */
	@Autowired
	private DomainServiceFactory factory;
	
	private static final JsonNodeFactory JSONFACTORY = JsonNodeFactory.instance;
	
	@Override
	public JsonNode onEntryAdded(JsonNode dataIn) {
		LOGGER.debug("event received: {}", dataIn);
		
		// Grab services
		DomainService transformerService = factory.get(TRANSFORMATION_RULES_SERVICE_PATH);
		DomainService emailService = factory.get(EMAIL_SERVICE_PATH);
		DomainService smsService = factory.get(SMS_SERVICE_PATH);
		
		// path() yields a missing node rather than null for an absent field, so asText() can be
		// called directly.
		String eventType = dataIn.path("type").asText();
		String eventSeverity = dataIn.path("severityProgrammaticName").asText();
		String combinedKey = eventType + ":" + eventSeverity;
		
		// Create filter
		Filter filter = new Filter();
		filter.setQuery(FILTER_TEMPLATE.replace("%TYPE%", escapeQueryValue(eventType))
				.replace("%SEVERITY%", escapeQueryValue(eventSeverity)));
		
		// Make query
		Page<JsonNode> page = transformerService.getPage(new PageRequest(0, 100), filter);
		if (page == null || !page.iterator().hasNext()) {
			LOGGER.debug("Could not find templates for: '{}'", combinedKey);
			return dataIn;
		}
		
		// For each transformation rule matching the combined key (type:severity)
		Iterator<JsonNode> rules = page.iterator();
		while(rules.hasNext()) {
			try {
				// Ask the transformation service to transform the event
				JsonNode rule = rules.next();
				// The transform action receives the event wrapped as {"source": event}, and the
				// rule is addressed by the id property the service reports.
				ObjectNode source = JSONFACTORY.objectNode();
				source.set("source", dataIn);
				JsonNode notificationJson = transformerService.executeAction(rule.get(transformerService.getIdProperty()).asText(),
																				"transform", source);
				// A null result skips only this rule; the loop moves on to the next one.
				if (notificationJson == null) {
					LOGGER.debug("Template for '{}' didn't return anything.", combinedKey);
					continue;
				}
								
				// Get the json representation of the notification
				JsonNode notificationMessage = getNotificationMessage(notificationJson);
				String notificationType = getNotificationType(notificationJson);
				
				// Send notification to notification services (email, sms)
				if (notificationType.equals(EMAIL_NOTIFICATION_TYPE)) {
					LOGGER.debug("About to send email : {}", notificationJson);
					emailService.create(notificationMessage);
					LOGGER.debug("Successfully sent email : {}", notificationJson);
				}
				if (notificationType.equals(SMS_NOTIFICATION_TYPE)) {
					LOGGER.debug("About to send sms : {}", notificationJson);
					smsService.create(notificationMessage);
					LOGGER.debug("Successfully sent sms : {}", notificationJson);
				}
			} catch(Exception e) {
				LOGGER.warn("Exception trying to send email.", e);
			}
		}
		
		return dataIn;
		
	}

	private static String escapeQueryValue(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '%' || c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private JsonNode getNotificationMessage(JsonNode node) {
		JsonNode messageNode = null;
		// A result with neither a type nor a message field is itself the message; otherwise only
		// its message field is sent.
		if (node.get("type") == null && node.get("message") == null) {
			messageNode = node;
		} else {
			messageNode = node.get("message");
		}
		return messageNode;
	}
	
	private String getNotificationType(JsonNode notificationJson) {
		String notificationType = null;
		// This uses the same shape test as getNotificationMessage: a result with neither field
		// defaults to email, otherwise the text of its type field decides.
		if (notificationJson.get("type") == null && notificationJson.get("message") == null) {
			notificationType = EMAIL_NOTIFICATION_TYPE;
		} else {
			notificationType = notificationJson.get("type").asText();
		}
		return notificationType;
	}
}
