/* Stand-in for the host platform: runs the plug-in on the rules in file args[0] and entries in args[1]. */
package com.valtarex.mtp.host;

import com.valtarex.mtp.core.generic.handlers.OnEntryAdded;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.plugin.notification.config.PluginConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class PluginHost {

	/** Loads the plug-in's configuration with the factory as a bean, so Spring injects it. */
	public static AnnotationConfigApplicationContext load(DomainServiceFactory factory) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		context.getBeanFactory().registerSingleton("domainServiceFactory", factory);
		context.register(PluginConfiguration.class);
		context.refresh();
		return context;
	}

	public static void main(String[] args) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		DomainServiceFactory factory = new DomainServiceFactory();
		AnnotationConfigApplicationContext context = load(factory);
		for (JsonNode rule : mapper.readTree(new File(args[0]))) {
			factory.get("transformationrules").create(rule);
		}
		for (JsonNode entry : mapper.readTree(new File(args[1]))) {
			for (OnEntryAdded listener : context.getBeansOfType(OnEntryAdded.class).values()) {
				System.out.println("returned: " + listener.onEntryAdded(entry));
			}
		}
		System.out.println("emails: " + factory.get("emails").getEntries());
		System.out.println("smsmessages: " + factory.get("smsmessages").getEntries());
		context.close();
	}
}
