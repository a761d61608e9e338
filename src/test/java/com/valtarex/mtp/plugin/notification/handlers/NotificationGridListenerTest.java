/*
 * These tests check the bean named "notificationGridListener" against in-memory services. Each
 * test stores transformation rules under "transformationrules" and passes one or more entries
 * through the listener. It then reads which rules produced messages in "emails" or "smsmessages".
 * Every sent entry must also come back unchanged from the listener.
 */
package com.valtarex.mtp.plugin.notification.handlers;

import static org.junit.Assert.assertEquals;

import com.valtarex.mtp.core.generic.handlers.OnEntryAdded;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.host.PluginHost;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;

public class NotificationGridListenerTest {

	private static final String SOURCE = "notificationgridlistener";
	private final DomainServiceFactory factory = new DomainServiceFactory();
	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own factory and
	 * context, and rules or messages never carry over between tests.
	 */
	private final OnEntryAdded listener = PluginHost.load(factory).getBean("notificationGridListener", OnEntryAdded.class);

	private void rule(String sourcePath, String key, String template) {
		factory.get("transformationrules").create(JsonNodeFactory.instance.objectNode()
				.put("sourcePath", sourcePath).put("type", key).put("template", template));
	}

	/** Rules whose bare result names their key. */
	private void rules(String... keys) {
		for (String key : keys) {
			rule(SOURCE, key, "{\"rule\": \"" + key + "\"}");
		}
	}

	private void send(String type, String severity) {
		ObjectNode entry = JsonNodeFactory.instance.objectNode().put("type", type).put("severityProgrammaticName", severity);
		// The expected value is a deep copy taken before the call, so a listener that changed the
		// entry in place fails here.
		assertEquals(entry.deepCopy(), listener.onEntryAdded(entry));
	}

	private String sent(String path) {
		String rules = "";
		for (JsonNode message : factory.get(path).getEntries()) {
			rules += " " + message.path("rule").asText();
		}
		// The result joins each stored message's "rule" field in storage order, so the expected
		// strings also fix the order in which messages were created.
		return rules.trim();
	}

	@Test
	public void emailResultIsCreatedInEmails() {
		// Expecting "disk" means the template must see the sent entry under "source", since
		// .source.type is read from it.
		rule(SOURCE, "disk:major", "{\"type\": \"email\", \"message\": {\"rule\": .source.type}}");
		send("disk", "major");
		assertEquals("disk", sent("emails"));
		assertEquals("", sent("smsmessages"));
	}

	@Test
	public void smsResultIsCreatedInSmsMessages() {
		rule(SOURCE, "disk:major", "{\"type\": \"sms\", \"message\": {\"rule\": .source.type}}");
		send("disk", "major");
		assertEquals("disk", sent("smsmessages"));
		assertEquals("", sent("emails"));
	}

	@Test
	public void exactAndWildcardKeysOfItsSourceMatchAndBareResultsGoAsEmail() {
		// For disk/major only disk:major, *:major and disk:* fire. net:major and disk:minor miss,
		// *:* fires for neither entry, and cpu/minor fires nothing.
		rules("disk:major", "*:major", "disk:*", "net:major", "disk:minor", "*:*");
		// This rule has the same key but a different sourcePath, so it must not fire.
		rule("other", "disk:major", "{\"rule\": \"other\"}");
		send("disk", "major");
		send("cpu", "minor");
		assertEquals("disk:major *:major disk:*", sent("emails"));
	}

	@Test
	public void typeWithQuoteOrPlaceholderFindsOnlyItsOwnRules() {
		// The type "%SEVERITY%" must match only its own literal rule and never major:major, and
		// the quote in "it's" must not break its lookup.
		rules("it's:major", "%SEVERITY%:major", "major:major");
		send("it's", "major");
		send("%SEVERITY%", "major");
		assertEquals("it's:major %SEVERITY%:major", sent("emails"));
	}

	@Test
	public void failingOrEmptyRuleDoesNotStopTheNext() {
		// error() makes the JSLT template throw, and .missing gives null, which the stub's
		// transform returns as null. Only the third rule should produce a message.
		rule(SOURCE, "disk:major", "error(\"boom\")");
		rule(SOURCE, "disk:major", ".missing");
		rules("disk:major");
		send("disk", "major");
		assertEquals("disk:major", sent("emails"));
	}
}
